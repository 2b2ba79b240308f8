package com.taltevik.posisoft;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import javax.imageio.ImageIO;

import org.apache.commons.codec.binary.Base64;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;

public class pdfGenerator {
	Properties lang;
	int y;
	PDDocument document;
	PDPageContentStream cos;
	float pageHeight;
	int fontSizeSections;
	int fontSize;
	int pageLeft;
	int pageWidth;
	int padding;
	int pageNumber = 0;
	HashMap<String, Integer> columnDict;
	ArrayList<pdfElement> elements;

	public void batchPicture(batch b) throws IOException {
		if(
			(getBooleanConfig(probe.prefType(b)+"BPicture") && b.picture.trim().length() > 0)
			&& !(b.probe_type.equals("PDF") || b.probe_type.equals("SDF"))
		)
		{
			ByteArrayInputStream bais = new ByteArrayInputStream(Base64.decodeBase64(b.picture));
			BufferedImage img = ImageIO.read(bais);
			PDImageXObject ximage = LosslessFactory.createFromImage(document, img);

			// Longest image side becomes batchPictureSize × 7.2 points, so the setting counts
			// tenths of an inch at 72 points per inch. Example: size 50 with a 1000×500 image
			// gives scale 0.36, drawn at 360×180.
			float scale = (getIntConfig("batchPictureSize") * 7.2f) / Math.max(ximage.getWidth(),  ximage.getHeight());

			float imageHeight = ximage.getHeight()*scale;
			float imageWidth = ximage.getWidth()*scale;
			// OTL batches skip the main picture. Their page-break check and rule are done once
			// before the extra pictures instead.
			if (!b.probe_type.equals("OTL")) {
				newPageCheck(getBooleanConfig("pageBreakBefore3"));
				hr();
				// Reserve the padding above and below plus the image before moving y, so the
				// picture is not split across a page.
				spaceNeeded(padding*2+(int)imageHeight);
				y += padding;
				// PDF coordinates rise from the page bottom while y counts down from the top, so
				// the image's lower edge is pageHeight − y − imageHeight.
				cos.drawImage(
					ximage,
					pageLeft + (pageWidth - imageWidth)/2,
					pageHeight - y - imageHeight,
					ximage.getWidth()*scale,
					imageHeight
				);
				// Records the placement using top-down y, matching the page layout rather than PDF
				// coordinates.
				elements.add(new pdfElement.pdfElementBatch(
					b.batch_uid,
					b.jobLink.job_id,
					"batchPictureSize",
					pageNumber,
					(int)(pageLeft + (pageWidth - imageWidth)/2),
					y,
					(int)(ximage.getWidth()*scale),
					(int)imageHeight
				));
				y += imageHeight + padding;
			}
			if(b.pictures.size() > 0) {
				if(b.probe_type.equals("OTL")) {
					newPageCheck(getBooleanConfig("pageBreakBefore3"));
					hr();
				}
				for(Map.Entry<Integer, String> entry : b.pictures.entrySet()){
					bais = new ByteArrayInputStream(Base64.decodeBase64(entry.getValue()));
					img = ImageIO.read(bais);
					ximage = LosslessFactory.createFromImage(document, img);

					scale = (getIntConfig("batchPictureSize") * 7.2f) / Math.max(ximage.getWidth(),  ximage.getHeight());

					imageHeight = ximage.getHeight()*scale;
					imageWidth = ximage.getWidth()*scale;
					spaceNeeded(padding*2+(int)imageHeight);
					y += padding;
					cos.drawImage(
						ximage,
						pageLeft + (pageWidth - imageWidth)/2,
						pageHeight - y - imageHeight,
						ximage.getWidth()*scale,
						imageHeight
					);
					elements.add(new pdfElement.pdfElementBatch(
						b.batch_uid,
						b.jobLink.job_id,
						"batchPictureSize",
						pageNumber,
						(int)(pageLeft + (pageWidth - imageWidth)/2),
						y,
						(int)(ximage.getWidth()*scale),
						(int)imageHeight
					));
					y += imageHeight + padding;
				}
			}
		}
	}

	public void ovenRecorderBatchThresholds(batch b, java.util.List<reading> pdfReadings) {
		if (getBooleanConfig(probe.prefType(b)+"Summary")) {
			// pdfReadings must not be empty. Its first reading supplies the units for every label.
			String units = pdfReadings.get(0).units();
			xmlParser xmlP = new xmlParser(b.batch_defn);
			// Nothing is printed when there are no thresholds and the cure schedule is shorter
			// than 4 characters.
			if (xmlP.getString("thresholds").replace("|","").equals("") && xmlP.getString("cure_schedule").length() <4) return;
			// The -1 limit keeps trailing empty entries. Empty entries are skipped wherever
			// thresholds are used.
			String[] thresholdStrings = xmlP.getString("thresholds").split("\\|", -1);

			// Check page breaks, headers...
			y += padding;
			newPageCheck(getBooleanConfig("pageBreakBefore4"));
			spaceNeeded(fontSizeSections + fontSize * 6);

			printStringSectionTitle(
			batchName(b.batch_name+" ") + lang.getProperty("Time Above Temperature"));

			// Labels
				printStringWidthLeftAlign("", columnDict.get("statsColumn1"));
				for (String s : thresholdStrings) {
					if (!s.equals("")) {
						printStringWidthRightAlign("Abv "+s + " " + units, columnDict.get("ataNoteColumn4"));
					}
				}
				if (xmlP.getString("cure_schedule").length() >3)
					printStringWidthRightAlign(lang.getProperty("Cure Index") +" %", columnDict.get("ataNoteColumn4"));

				resetStringWidth();

			// The first row is never grey. Rows then alternate.
			boolean greyBoxReading = false;
			for (int i=0; i< b.measurements.length; i++) {
				if (b.measurements[i].userEnabled && b.measurements[i].primaryColumn) {
					// Alternating grey for rows
					if (greyBoxReading) readingGreyBox(fontSize);
					greyBoxReading = !greyBoxReading;

					printStringWidthLeftAlign(b.measurements[i].displayLabel, columnDict.get("statsColumn1"));
					for (String s : thresholdStrings)
						if (!s.equals(""))
							printStringWidthRightAlign(viewOTL.timeAboveThreshold(pdfReadings, b.measurements[i].index, new BigDecimal(s)), columnDict.get("ataNoteColumn4"));
					if (xmlP.getString("cure_schedule").length() >3)
						printStringWidthRightAlign(viewOTL.cureIndexPercent(pdfReadings, b.measurements[i].index, units, xmlP.getString("cure_schedule")) , columnDict.get("ataNoteColumn4"));
					resetStringWidth();
				}
			}
			
			resetStringWidth();
		}
	}
}
