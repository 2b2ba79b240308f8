package com.taltevik.posisoft;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import javax.imageio.ImageIO;

import org.apache.commons.codec.binary.Base64;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;

public class pdfGenerator {
	Properties lang;
	int x;
	int y;
	PDDocument document;
	PDPageContentStream cos;
	float pageHeight;
	int fontSize;
	int pageLeft;
	int pageRight;
	int pageWidth;
	int padding;
	int pageNumber;
	HashMap<String, Integer> columnDict;
	ArrayList<pdfElement> elements;

	public void batchReadingsNote(batch b, reading r, String prefType) {
		if (b.ataNotes && getBooleanConfig("ataLayers")) {
			int yAfterLayer;
			int yBeforeLayer = y;
			String[] layerNames = { "B", "C", "D", "E", "F", "Y" };
			// r.attr holds the layer count followed by pairs of values per layer/interface
			int[] layers = util.intArrayFromStringSplitOnSpace(r.attr);
			// r.attr starts with the layer count n, then value pairs from the substrate upward, so
			// the last pair sits at 4+2n. For n=2, lastIndex=8: glue reads [7],[8], layer 2 reads
			// [5],[6], layer 1 reads [3],[4], substrate reads [1],[2]. The array needs at least
			// 5+2n entries.
			int lastIndex = 4 + 2 * layers[0];
			x = pageLeft + columnDict.get("ataNoteColumn1");
			printStringWidthLeftAlign(String.valueOf(lang.getProperty("Glue")) + " Y:", columnDict.get("ataNoteColumn2").intValue());
			printStringWidthLeftAlign(String.valueOf(layers[lastIndex - 1]), columnDict.get("ataNoteColumn3").intValue());
			printStringWidthLeftAlign("Y/Z " + lang.getProperty("Interface") + ":", columnDict.get("ataNoteColumn4").intValue());
			printStringWidthLeftAlign(String.valueOf(layers[lastIndex]), columnDict.get("ataNoteColumn5").intValue());
			resetStringWidth();
			lastIndex -= 2;
			// Layers are printed top-down. layerNames is indexed by count-i-1, so the count must
			// be between 0 and 6.
			for (int i = 0; i < layers[0]; i++) {
				x = pageLeft + columnDict.get("ataNoteColumn1");
				printStringWidthLeftAlign(String.valueOf(lang.getProperty("Layer")) + " " + (layers[0] - i) + ": " + layerNames[layers[0] - i - 1],
						columnDict.get("ataNoteColumn2").intValue());
				printStringWidthLeftAlign(String.valueOf(layers[lastIndex - 1]), columnDict.get("ataNoteColumn3").intValue());
				// The topmost layer meets the glue (Y). Every lower layer meets the layer printed
				// just before it.
				if (i == 0)
					printStringWidthLeftAlign(String.valueOf(layerNames[layers[0] - i - 1]) + "/Y " + lang.getProperty("Interface") + ":",
							columnDict.get("ataNoteColumn4").intValue());
				else
					printStringWidthLeftAlign(String.valueOf(layerNames[layers[0] - i - 1]) + "/" + layerNames[layers[0] - i] + " " + lang.getProperty("Interface") + ":",
							columnDict.get("ataNoteColumn4").intValue());
				printStringWidthLeftAlign(String.valueOf(layers[lastIndex]), columnDict.get("ataNoteColumn5").intValue());
				resetStringWidth();
				lastIndex -= 2;
			}
			x = pageLeft + columnDict.get("ataNoteColumn1");
			printStringWidthLeftAlign(String.valueOf(lang.getProperty("Substrate")) + ": A", columnDict.get("ataNoteColumn2").intValue());
			printStringWidthLeftAlign(String.valueOf(layers[lastIndex - 1]), columnDict.get("ataNoteColumn3").intValue());
			printStringWidthLeftAlign("A/B " + lang.getProperty("Interface") + ":", columnDict.get("ataNoteColumn4").intValue());
			printStringWidthLeftAlign(String.valueOf(layers[lastIndex]), columnDict.get("ataNoteColumn5").intValue());
			resetStringWidth();
			y += padding;
			yAfterLayer = y;
			if (getBooleanConfig(String.valueOf(prefType) + "Notes") && !r.note_text.equals("")) {
				// The note is printed beside the layer table, starting from the table's top row. y
				// then takes whichever of the two ends lower, so the next content clears both.
				y = yBeforeLayer;
				printStringRight(r.note_text, pageLeft + pageWidth - columnDict.get("ataNoteColumn6").intValue(), pageLeft + pageWidth, true);
				y = Math.max(y, yAfterLayer);
			}
		} else if (getBooleanConfig(String.valueOf(prefType) + "Notes") && !r.note_text.equals("")) {
			printStringRight(r.note_text, pageLeft + pageWidth - columnDict.get("noteColumn1").intValue(), pageLeft + pageWidth, true);
		}
		// Pictures are placed from the note column onward. x goes back to pageLeft afterwards for
		// the next row.
		x = pageRight - columnDict.get("noteColumn1").intValue();
		if (getBooleanConfig(String.valueOf(prefType) + "Pictures") && (!r.picture.equals("") || !r.rpic1.equals("") || !r.rpic2.equals("")))
			readingPicture(r, Boolean.valueOf(true));
		x = pageLeft;
	}

	public void batchChartComparison(String job_name, List<batch> batches, String yLabel, int vNo1, String type) throws IOException {
		if (getBooleanConfig("jobCompareChart")) {
			List<String> batchUIDs = new ArrayList<>();
			List<String> batchNames = new ArrayList<>();
			for (batch b : batches) {
				System.out.println(String.valueOf(type) + "||" + probe.reportType(b) + "||" + b.jobLink.ignored + "||" + b);
				// Only batches of the requested report type that are not ignored by the job are
				// compared. At least two must qualify or no chart is drawn.
				if (probe.reportType(b).equals(type) && !b.jobLink.ignored) {
					batchUIDs.add(b.batch_uid);
					batchNames.add(b.batch_name);
					System.out.println("Add");
				} else {
					System.out.println("No Add");
				}
			}
			// Colours are picked by batch position and repeat from the eighth batch on.
			Color[] colors = new Color[] { Color.RED, Color.BLUE, Color.GREEN, new Color(205, 190, 110), Color.CYAN, Color.MAGENTA, Color.YELLOW };
			if (batchUIDs.size() > 1) {
				newPageCheck(getBooleanConfig("pageBreakBefore6"));
				boolean isTimestamped = getBooleanConfig("timestampedCharts");
				taltevikChart.chart c = new taltevikChart.chart(job_name, isTimestamped ? main.lang.getProperty("Time") : main.lang.getProperty("Reading Number"), null,
						isTimestamped);
				boolean firstvalue = true;
				for (int j = 0; j < batchUIDs.size(); j++) {
					List<reading> pdfReadings = database.getReadingsLite(batchUIDs.get(j));
					if (pdfReadings.size() <= 1)
						continue;
					taltevikChart.dataset d = new taltevikChart.dataset(batchNames.get(j), colors[j % colors.length]);
					// drop leading invalid readings
					while (!pdfReadings.get(0).validReading()) {
						pdfReadings.remove(0);
						if (pdfReadings.size() == 0)
							break;
					}
					if (pdfReadings.size() == 0)
						continue;
					if (firstvalue) {
						// The unit shown in the label comes from the first batch that still has
						// readings.
						yLabel = String.valueOf(yLabel) + " (" + pdfReadings.get(0).units() + ")";
						firstvalue = false;
					}
					for (int i = 0; i < pdfReadings.size(); i++) {
						if (pdfReadings.get(i).value_no.intValue() == vNo1 && !Boolean.valueOf(pdfReadings.get(i).ignored) && !pdfReadings.get(i).valueNoLocale().equals("---")) {
							// The x value is the position in the list after leading invalid
							// readings were removed, or the timestamp in milliseconds when charts
							// are timestamped.
							long index = (i + 1);
							if (isTimestamped)
								index = pdfReadings.get(i).unixTimeStamp() * 1000L;
							d.add(index, pdfReadings.get(i));
						}
					}
					c.add(d);
				}
				// If no batch had usable readings, nothing is drawn, even though a page break may
				// already have happened.
				if (firstvalue)
					return;
				c.ylegend = yLabel;
				// Each unit of chartSize is 7.2 points, a tenth of an inch at 72 points per inch.
				// For example, 50 gives 360 points.
				int chartSize = (int) (getIntConfig("chartSize").intValue() * 7.2F);
				// The bitmap is rendered at twice the size it is drawn at, with the font doubled
				// to match, so the chart stays sharp once it is scaled down.
				int width = this.pageWidth * 2;
				int height = chartSize * 2;
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				saveImage(c.drawChart(width, height, this.fontSize * 2), baos, 1.0F);
				PDImageXObject ximage = LosslessFactory.createFromImage(this.document, ImageIO.read(new ByteArrayInputStream(baos.toByteArray())));
				// Space is reserved before y moves, so the padding and the chart land on the same
				// page.
				spaceNeeded(this.padding + chartSize);
				y += this.padding;
				// y counts down from the top of the page, but PDF coordinates start at the
				// bottom-left. pageHeight-y-chartSize is therefore the image's lower edge.
				this.cos.drawImage(ximage, this.pageLeft, this.pageHeight - y - chartSize, this.pageWidth, chartSize);
				// The chart is recorded with its page and top y, after the padding.
				this.elements.add(new pdfElement.pdfElementChart(c, "chartSize", this.pageNumber, this.pageLeft, y, this.pageWidth, chartSize, this.fontSize));
				y += chartSize + this.padding;
			}
		}
	}

	public void batchChartGen3Lines(String batch_name, String yLabel, int vNo1, String l1, int vNo2, String l2, int vNo3, String l3, int VPR, List<reading> pdfReadings,
			String pref) throws IOException {
		if (pdfReadings.size() > 1) {
			newPageCheck(getBooleanConfig("pageBreakBefore6"));
			boolean isTimestamped = getBooleanConfig("timestampedCharts");
			taltevikChart.chart c = new taltevikChart.chart(batch_name, isTimestamped ? main.lang.getProperty("Time") : main.lang.getProperty("Reading Number"), null, isTimestamped);
			taltevikChart.dataset readingsSet1 = new taltevikChart.dataset(l1, Color.blue);
			taltevikChart.dataset readingsSet2 = new taltevikChart.dataset(l2, Color.red);
			taltevikChart.dataset readingsSet3 = new taltevikChart.dataset(l3, Color.green);
			String units = pdfReadings.get(0).units();
			for (int i = 0; i < pdfReadings.size(); i++) {
				// Readings come in groups of VPR values. With VPR=3, i=7 is reading 3, value slot
				// 1.
				long index = (i / VPR + 1);
				if (isTimestamped)
					index = pdfReadings.get(i).unixTimeStamp() * 1000L;
				// The ignored flag is taken from the first value of the group, so a whole reading
				// is dropped together.
				if (i % VPR == vNo1 && !Boolean.valueOf(pdfReadings.get(i - vNo1).ignored))
					if (!pdfReadings.get(i).value().equals("null")) {
						readingsSet1.add(index, pdfReadings.get(i));
					} else {
						readingsSet1.add(index, null);
					}
				if (i % VPR == vNo2 && !Boolean.valueOf(pdfReadings.get(i - vNo2).ignored))
					if (!pdfReadings.get(i).value().equals("null")) {
						readingsSet2.add(index, pdfReadings.get(i));
					} else {
						readingsSet2.add(index, null);
					}
				if (i % VPR == vNo3 && !Boolean.valueOf(pdfReadings.get(i - vNo3).ignored))
					if (!pdfReadings.get(i).value().equals("null")) {
						readingsSet3.add(index, pdfReadings.get(i));
					} else {
						readingsSet3.add(index, null);
					}
			}
			c.add(readingsSet1);
			c.add(readingsSet2);
			// The third line is only charted when it has a label.
			if (l3.length() > 0)
				c.add(readingsSet3);
			yLabel = String.valueOf(yLabel) + " (" + units + ")";
			c.ylegend = yLabel;
			int chartSize = (int) (getIntConfig("chartSize").intValue() * 7.2F);
			int width = this.pageWidth * 2;
			int height = chartSize * 2;
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			saveImage(c.drawChart(width, height, this.fontSize * 2), baos, 1.0F);
			PDImageXObject ximage = LosslessFactory.createFromImage(this.document, ImageIO.read(new ByteArrayInputStream(baos.toByteArray())));
			spaceNeeded(this.padding + chartSize);
			y += this.padding;
			this.cos.drawImage(ximage, this.pageLeft, this.pageHeight - y - chartSize, this.pageWidth, chartSize);
			this.elements.add(new pdfElement.pdfElementChart(c, "chartSize", this.pageNumber, this.pageLeft, y, this.pageWidth, chartSize, this.fontSize));
			y += chartSize + this.padding;
		}
	}

	public void batchChartGenLayers(String batch_name, String yLabel, int vNo1, int vNo2, int vNo3, String batch_defn, int VPR, List<reading> pdfReadings, String pref) throws IOException {
		if (pdfReadings.size() > 1) {
			boolean isTimestamped = getBooleanConfig("timestampedCharts");
			taltevikChart.chart c = new taltevikChart.stackedChart(batch_name, isTimestamped ? main.lang.getProperty("Time") : main.lang.getProperty("Reading Number"), null, isTimestamped);
			xmlParser xmlP = new xmlParser(batch_defn);
			newPageCheck(getBooleanConfig("pageBreakBefore6"));
			String units = pdfReadings.get(0).units();
			taltevikChart.dataset readingsSet1 = new taltevikChart.dataset(xmlP.getString("Layer3Name"), Color.blue);
			taltevikChart.dataset readingsSet2 = new taltevikChart.dataset(xmlP.getString("Layer2Name"), Color.red);
			taltevikChart.dataset readingsSet3 = new taltevikChart.dataset(xmlP.getString("Layer1Name"), Color.green);
			for (int i = 0; i < pdfReadings.size(); i++) {
				long index = (i / VPR + 1);
				if (isTimestamped)
					index = pdfReadings.get(i).unixTimeStamp() * 1000L;
				// The third layer exists only when VPR is above 2. Unlike the three-line chart,
				// null and invalid values are skipped rather than added as nulls.
				if (VPR > 2 && i % VPR == vNo1 &&
						!Boolean.valueOf(pdfReadings.get(i - vNo1).ignored) &&
						!pdfReadings.get(i).value().equals("null") &&
						pdfReadings.get(i).validReading()) {
					readingsSet1.add(index, pdfReadings.get(i));
				}
				if (i % VPR == vNo2 &&
						!Boolean.valueOf(pdfReadings.get(i - vNo2).ignored) &&
						!pdfReadings.get(i).value().equals("null") &&
						pdfReadings.get(i).validReading()) {
					readingsSet2.add(index, pdfReadings.get(i));
				}
				if (i % VPR == vNo3 &&
						!Boolean.valueOf(pdfReadings.get(i - vNo3).ignored) &&
						!pdfReadings.get(i).value().equals("null") &&
						pdfReadings.get(i).validReading()) {
					readingsSet3.add(index, pdfReadings.get(i));
				}
			}
			// Datasets are added bottom layer first (Layer1Name, then Layer2Name, then
			// Layer3Name).
			c.add(readingsSet3);
			c.add(readingsSet2);
			readingsSet2.color = colorFromString(xmlP.getString("Layer2Colour"));
			readingsSet3.color = colorFromString(xmlP.getString("Layer1Colour"));
			if (VPR > 2) {
				c.add(readingsSet1);
				readingsSet1.color = colorFromString(xmlP.getString("Layer3Colour"));
			}
			yLabel = String.valueOf(yLabel) + " (" + units + ")";
			c.ylegend = yLabel;
			int chartSize = (int) (getIntConfig("chartSize").intValue() * 7.2F);
			int width = this.pageWidth * 2;
			int height = chartSize * 2;
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			saveImage(c.drawChart(width, height, this.fontSize * 2), baos, 1.0F);
			PDImageXObject ximage = LosslessFactory.createFromImage(this.document, ImageIO.read(new ByteArrayInputStream(baos.toByteArray())));
			spaceNeeded(this.padding + chartSize);
			y += this.padding;
			this.cos.drawImage(ximage, this.pageLeft, this.pageHeight - y - chartSize, this.pageWidth, chartSize);
			this.elements.add(new pdfElement.pdfElementChart(c, "chartSize", this.pageNumber, this.pageLeft, y, this.pageWidth, chartSize, this.fontSize));
			y += chartSize + this.padding;
		}
	}

	public Color colorFromString(String colorName) {
		// Unknown names fall back to red. A null name throws from the switch.
		switch (colorName) {
		case "red":
			return Color.RED;
		case "green":
			// "green" maps to RGB 0,100,0, a darker green than Color.GREEN.
			float[] c = Color.RGBtoHSB(0, 100, 0, null);
			return Color.getHSBColor(c[0], c[1], c[2]);
		case "blue":
			return Color.BLUE;
		}
		return Color.RED;
	}

	public void ovenRecorderBatchChart(batch b) throws IOException {
		if (getBooleanConfig("otlCharts") && b.probe_type.equals("OTL") && !b.picture.equals("")) {
			newPageCheck(getBooleanConfig("pageBreakBefore6"));
			hr();
			ByteArrayInputStream bais = new ByteArrayInputStream(Base64.decodeBase64(b.picture));
			BufferedImage img = ImageIO.read(bais);
			PDImageXObject ximage = LosslessFactory.createFromImage(this.document, img);
			// The longer side is scaled to 432 points (six inches). For example, 800x600 becomes
			// 432x324.
			float scale = 432.0F / Math.max(ximage.getWidth(), ximage.getHeight());
			float imageHeight = ximage.getHeight() * scale;
			float imageWidth = ximage.getWidth() * scale;
			if (getBooleanConfig("twoColumns")) {
				// In two-column layout the image instead fills the column width and keeps its
				// aspect ratio.
				imageWidth = this.pageWidth;
				imageHeight = imageWidth * ximage.getHeight() / ximage.getWidth();
			}
			// This reserves padding both above and below the image.
			spaceNeeded(this.padding * 2 + (int) imageHeight);
			y += this.padding;
			// The image is centred horizontally within the page width.
			this.cos.drawImage(ximage, this.pageLeft + (this.pageWidth - imageWidth) / 2.0F, this.pageHeight - y - imageHeight, imageWidth, imageHeight);
			y = (int) (y + (imageHeight + this.padding));
		}
	}

	public void batchChartGen(String batch_name, String yLabel, int valueNumber, int VPR, List<reading> chartReadings, Boolean ChartOn, Boolean HistOn, String linePref, String histPref)
			throws IOException {
		batchChartGen(batch_name, yLabel, valueNumber, VPR, chartReadings, ChartOn, HistOn, null, linePref, histPref);
	}
}
