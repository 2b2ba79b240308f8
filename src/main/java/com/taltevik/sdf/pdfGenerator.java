/*
 * Builds a one-page Letter PDF report of a sample's surface measurements and returns the saved
 * file as a Base64 string. generatePDF resets the shared layout fields, creates the document and
 * first page, and may draw two images. It then writes a parameters section and one row per
 * statistic whose flag in configDict is "true". All helpers share static fields: the content
 * stream cos and a cursor x, y, where y counts down from the top edge and is turned into PDF's
 * bottom-up coordinates as pageHeight - y. The helpers need newPage to have run first so that cos
 * exists.
 */
package com.taltevik.sdf;

import com.taltevik.posisoft.batch;
import com.taltevik.posisoft.main;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Properties;

import org.apache.commons.codec.binary.Base64;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType0Font;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;

public class pdfGenerator
{
	/**
	 * The PDF being built; generatePDF creates it anew and closes it after saving.
	 */
	static PDDocument document;
	static PDPage page;
	static PDFont font;
	/**
	 * Content stream of the current page; every drawing helper writes through it, and newPage
	 * closes it before replacing it.
	 */
	static PDPageContentStream cos;
	/**
	 * Height of a Letter page in points, used to flip the top-down cursor y into PDF coordinates.
	 */
	static float pageHeight;
	static int fontSizeSections;
	static int fontSizeHeader;
	static int fontSize;
	static int pageLeft;
	static int pageRight;
	static int pageTop;
	/**
	 * Distance from the top edge to the lowest usable line; generatePDF sets it 3 points above the
	 * bottom margin.
	 */
	static int pageBottom;
	static int pageWidth;
	static int padding;
	static int pageNumber;
	static Properties lang;
	/**
	 * Column widths in points, keyed by column name and filled by generatePDF before any row is
	 * printed.
	 */
	static HashMap<String,Integer> columnDict;
	/**
	 * Cursor: x is measured from the left page edge, and y from the top edge down to the top of
	 * the next line.
	 */
	static int x;
	static int y;
	/**
	 * Digits after the decimal point in formatted statistics, so the format becomes "%.1f".
	 */
	static int decimals = 1;//relevant decimals

	
	/**
	 * Draws a 1-point light grey rule across the content width 2 points below y, then the title at
	 * section size. It then moves y down by the title size plus padding (14 + 5 = 19 points by
	 * default). x is not reset, so the title starts at the current x.
	 */
	private static void printStringSectionTitle(String text)
	{
		try
		{
			cos.setNonStrokingColor(new Color(230,230,230));
			cos.addRect(pageLeft, pageHeight - y-2, pageWidth, 1);
			cos.fill();
			cos.setNonStrokingColor(Color.BLACK);
			printAtCoordinatesWithSize(x, pageHeight - y-fontSizeSections, text, fontSizeSections);
			y += (fontSizeSections + padding);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Here x and y are PDF coordinates with the origin at the bottom left, and they hide the
	 * cursor fields. The text block is ended even if setting the font or showing the text fails,
	 * so the stream's begin/end pairs stay matched. That failure is rethrown only after endText,
	 * while failures of beginText or endText are just printed.
	 */
	private static void printAtCoordinatesWithSize(float x, float y, String text, int size)
	{
		try
		{
			cos.beginText();
		} catch (Exception e1)
		{
			e1.printStackTrace();
		}
		
		RuntimeException failure = null;
		try
		{
			cos.setFont(font, size);
			cos.newLineAtOffset(x, y);
			cos.showText(text);
		} catch (Exception e)
		{
			e.printStackTrace();
			failure = new RuntimeException(e);
		}
		
		try
		{
			cos.endText();
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		if (failure != null)
			throw failure;
	}
	
	/**
	 * Draws text with its baseline fontSize below y at the current x, then moves x by the full
	 * column width whatever the text width, so text longer than w runs into the next column.
	 */
	private static void printStringWidthLeftAlign(String text, int w)
	{
		printAtCoordinatesWithSize(x, pageHeight - y-fontSize, text, fontSize);
		x += w;
	}
	
	/**
	 * Moves x to the column's right edge first, then starts the text its rendered width left of
	 * that edge, so the text ends exactly at the edge. Example: with x at 72 and a 156-point
	 * column, x becomes 228 and a 25-point string starts at 203.
	 */
	private static void printStringWidthRightAlign(String text, int w)
	{
		x += w;
		printAtCoordinatesWithSize(x-getStringWidth(text,fontSize), pageHeight - y-fontSize, text, fontSize);
	}
	
	/**
	 * PDFont.getStringWidth gives glyph units at 1000 per em, so dividing by 1000 and multiplying
	 * by the size gives points: 2500 units at size 10 is 25 points. The measurement is tried a
	 * second time if the first throws, and 0 is returned if both fail.
	 */
	private static Float getStringWidth(String text, int textSize)
	{
		Float ret = 0.0f;
		try {
			ret = font.getStringWidth(text) / 1000.0f * textSize;
		} 
		catch (Exception e) {
			try {
				ret = font.getStringWidth(text) / 1000.0f * textSize;
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}
		return ret;
	}
	
	/**
	 * Ends a row: y moves down by one font size with no added leading, and x returns to the left
	 * margin.
	 */
	private static void resetStringWidth()
	{
		y+=fontSize;
		x = pageLeft;
	}
	
	/**
	 * The previous stream is closed before a new page's stream is opened, because every helper
	 * writes to whatever cos holds. Errors are printed, not thrown.
	 */
	private static void newPage()
	{
		try
		{
			if(cos != null)
			{
				cos.close();
			}
			page = new PDPage(PDRectangle.LETTER);
			document.addPage(page);
			cos = new PDPageContentStream(document, page);
			x = pageLeft;
			y = pageTop;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	/**
	 * Fills a light grey band across the content width behind the row about to be printed, so it
	 * must be called before that row's text. Its bottom edge is 2 points below y + height (1 point
	 * for font sizes of 6 or less). Math.max keeps the bottom edge no lower than pageBottom, and
	 * Math.min limits the height to the space left above it. Example: y = 300, height 10 on a
	 * 792-point page gives a band from 480 to 490.
	 */
	private static void readingGreyBox(int height) 
	{
		try {
			cos.setNonStrokingColor(new Color(230,230,230));
			if(fontSize > 6)
				cos.addRect(pageLeft, Math.max(pageHeight-pageBottom,pageHeight-y-height-2), pageWidth, Math.min(pageBottom - y, height));
			else
				cos.addRect(pageLeft, Math.max(pageHeight-pageBottom,pageHeight-y-height-1), pageWidth, Math.min(pageBottom - y, height));

			cos.fill();
			cos.setNonStrokingColor(Color.BLACK);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	/**
	 * Returns the Base64 text of the PDF bytes; configDict flags equal to "true" choose the
	 * content, and any exception reaches the caller wrapped in a RuntimeException.
	 */
	public static String generatePDF(HashMap<String, String> configDict, BufferedImage twoDImage, BufferedImage threeDImage, batch Batch, sample data)
	{
		document = null;
		cos = null;
		boolean greybox = false;
		pageNumber = 0;
		lang = main.lang;
		fontSize = 10;
		// Defaults: body text 10, section titles 14, header 12, padding 5 points.
		fontSizeSections = fontSize + 4;
		fontSizeHeader = 12;
		padding = fontSize / 2;
		try
		{
			document = new PDDocument();
		    pageLeft = 72;//72 for 1 inch margin
		    pageTop = 72;
		    pageHeight = PDRectangle.LETTER.getHeight();
		    pageRight = (int) (PDRectangle.LETTER.getWidth() - pageLeft);
		    pageBottom = (int) (pageHeight - pageTop);
		    // On Letter (612 x 792 points) this gives pageRight 540 and pageBottom 792 - 72 - 3 =
		    // 717.
		    pageBottom -= 3;
		    pageWidth = (pageRight - pageLeft);
			//set column widths
		    columnDict = new HashMap<String,Integer>();
			// Column widths are given for a 450-point content area and scaled to the real one.
			// With 468 points the ratio is 1.04, giving columns of 156, 78 and 234 that add up to
			// 468, so the third column ends at the right margin.
			float ratio = ((float)(pageRight-pageLeft)/450.0f);
			System.out.println((pageRight-pageLeft) + "-" + ratio);
			columnDict.put("statsColumn1", (int) (150 * ratio));
			columnDict.put("statsColumn2", (int) (75 * ratio));
			columnDict.put("statsColumn3", (int) (225 * ratio));
			// A Type 0 font is loaded from the bytes in main.fontStream and embedded, so text is
			// not limited to a single-byte encoding; the λ, µ and ² used below depend on this.
			font = PDType0Font.load(document, new ByteArrayInputStream(main.fontStream));

			//start drawing
			newPage();
			// Leaves 36 points of space below the top margin before the first content.
			y+=36;
			// surfaceCheck and traceCheck must be present. A missing key throws, and the catch
			// then passes the failure to the caller.
			if(configDict.get("surfaceCheck").equals("true"))
			{
				PDImageXObject ximage = LosslessFactory.createFromImage(document, threeDImage);
				// The larger of the width and twice the height is scaled to 432 points, so the
				// image is at most 432 wide and 216 tall. Example: 800 x 600 gives scale 1200 →
				// 0.36, an image of 288 x 216, and a left edge of 72 + (468 - 288) / 2 = 162.
				float scale = 432.0f / Math.max(ximage.getWidth(), ximage.getHeight()*2);
				float imageHeight = ximage.getHeight() * scale;
				float imageWidth = ximage.getWidth() * scale;
				y+=padding;
				// drawImage takes the bottom-left corner, so subtracting imageHeight puts the
				// image's top at the cursor.
				cos.drawImage(ximage, pageLeft+((pageWidth-imageWidth)/2), pageHeight-y-imageHeight, ximage.getWidth() * scale,  imageHeight);
				y+=((imageHeight+padding));
			}
			if(configDict.get("traceCheck").equals("true"))
			{
				PDImageXObject ximage = LosslessFactory.createFromImage(document, twoDImage);
				// The longer side is scaled to 432 points: a 1000 x 500 image gets scale 0.432 and
				// is drawn at 432 x 216.
				float scale = 432.0f / Math.max(ximage.getWidth(), ximage.getHeight());
				float imageHeight = ximage.getHeight() * scale;
				float imageWidth = ximage.getWidth() * scale;
				y+=padding;
				cos.drawImage(ximage, pageLeft+((pageWidth-imageWidth)/2), pageHeight-y-imageHeight, ximage.getWidth() * scale,  imageHeight);
				y+=((imageHeight+padding));
			}
			
			//parameters
			printStringSectionTitle(Batch.batch_name + " " + lang.getProperty("Parameters"));
			printStringWidthLeftAlign(lang.getProperty("Short Filter") + " (λs):", columnDict.get("statsColumn1"));
			printStringWidthRightAlign(configDict.get("shortCutoff"), columnDict.get("statsColumn2"));
			resetStringWidth();
			// Drawn after resetStringWidth, so the band sits behind the Cutoff row, not the Short
			// Filter row.
			readingGreyBox(fontSize);
			printStringWidthLeftAlign(lang.getProperty("Cutoff Filter") + " (λc):", columnDict.get("statsColumn1"));
			printStringWidthRightAlign(configDict.get("cutoff"), columnDict.get("statsColumn2"));
			resetStringWidth();
			printStringWidthLeftAlign(lang.getProperty("Discard") + ":", columnDict.get("statsColumn1"));
			// The label stays "None" unless data.discard is exactly 0.5 (Half) or exactly 1
			// (printed as "1").
			String discard = lang.getProperty("None");
			if(data.discard == 0.5)
				discard = lang.getProperty("Half");
			if(data.discard == 1)
				discard = "1";
			printStringWidthRightAlign(discard, columnDict.get("statsColumn2"));
			resetStringWidth();
			//print data
			//statistics
			y+=fontSize;
			{//cpr
				
				// A row is printed only when its key exists and equals "true". greybox flips on
				// each printed row, so bands fall on the 1st, 3rd and later shown rows. If only Rq
				// and Rz are on, Rq is grey and Rz is plain.
				if(configDict.containsKey("raCheck") && configDict.get("raCheck").equals("true"))
				{
					greybox = !greybox;
					if(greybox) readingGreyBox(fontSize);
					printStringWidthLeftAlign("Ra:", columnDict.get("statsColumn1"));
					// String.format uses the default locale, so 1.234 prints as "1.2 µm" or, in
					// some locales, "1,2 µm".
					printStringWidthRightAlign(String.format("%." + decimals + "f µm",data.Ra), columnDict.get("statsColumn2"));
					// The description is right-aligned in the third column, so it ends at the
					// right margin.
					printStringWidthRightAlign("roughness average", columnDict.get("statsColumn3"));
					resetStringWidth();
				}
				if(configDict.containsKey("rqCheck") && configDict.get("rqCheck").equals("true"))
				{
					greybox = !greybox;
					if(greybox) readingGreyBox(fontSize);
					printStringWidthLeftAlign("Rq:", columnDict.get("statsColumn1"));
					printStringWidthRightAlign(String.format("%." + decimals + "f µm",data.Rq), columnDict.get("statsColumn2"));
					printStringWidthRightAlign("root mean square roughness", columnDict.get("statsColumn3"));
					resetStringWidth();
				}
				if(configDict.containsKey("rzCheck") && configDict.get("rzCheck").equals("true"))
				{
					greybox = !greybox;
					if(greybox) readingGreyBox(fontSize);
					printStringWidthLeftAlign("Rz:", columnDict.get("statsColumn1"));
					printStringWidthRightAlign(String.format("%." + decimals + "f µm",data.Rz), columnDict.get("statsColumn2"));
					printStringWidthRightAlign("average maximum height of the profile", columnDict.get("statsColumn3"));
					resetStringWidth();
				}
				if(configDict.containsKey("rpCheck") && configDict.get("rpCheck").equals("true"))
				{
					greybox = !greybox;
					if(greybox) readingGreyBox(fontSize);
					printStringWidthLeftAlign("Rp:", columnDict.get("statsColumn1"));
					printStringWidthRightAlign(String.format("%." + decimals + "f µm",data.Rp), columnDict.get("statsColumn2"));
					printStringWidthRightAlign("maximum profile peak height", columnDict.get("statsColumn3"));
					resetStringWidth();
				}
				if(configDict.containsKey("rvCheck") && configDict.get("rvCheck").equals("true"))
				{
					greybox = !greybox;
					if(greybox) readingGreyBox(fontSize);
					printStringWidthLeftAlign("Rv:", columnDict.get("statsColumn1"));
					printStringWidthRightAlign(String.format("%." + decimals + "f µm",data.Rv), columnDict.get("statsColumn2"));
					printStringWidthRightAlign("maximum profile valley depth", columnDict.get("statsColumn3"));
					resetStringWidth();
				}
				if(configDict.containsKey("rtCheck") && configDict.get("rtCheck").equals("true"))
				{
					greybox = !greybox;
					if(greybox) readingGreyBox(fontSize);
					printStringWidthLeftAlign("Rt:", columnDict.get("statsColumn1"));
					printStringWidthRightAlign(String.format("%." + decimals + "f µm",data.Rt), columnDict.get("statsColumn2"));
					printStringWidthRightAlign("maximum height of the profile", columnDict.get("statsColumn3"));
					resetStringWidth();
				}

				// Rpc prints two rows but flips greybox only once, so its c1 row takes the same
				// shading and the pair counts as one step in the alternation.
				if(configDict.containsKey("rpcCheck") && configDict.get("rpcCheck").equals("true"))
				{
					greybox = !greybox;
					if(greybox) readingGreyBox(fontSize);
					printStringWidthLeftAlign("Rpc:", columnDict.get("statsColumn1"));
					printStringWidthRightAlign(String.format("%." + decimals + "f /cm",data.Rpc), columnDict.get("statsColumn2"));
					printStringWidthRightAlign("peak density", columnDict.get("statsColumn3"));
					resetStringWidth();
					if(greybox) readingGreyBox(fontSize);
					printStringWidthLeftAlign("   c1:", columnDict.get("statsColumn1"));
					// c1 is copied from the config text without formatting, with " µm" added.
					printStringWidthRightAlign(configDict.get("c1") + " µm", columnDict.get("statsColumn2"));
					printStringWidthRightAlign("Rpc boundary c1", columnDict.get("statsColumn3"));
					resetStringWidth();
				}
				// A blank line separates the profile (R) rows from the area (S) rows; the
				// alternation of shading carries on across it.
				y+=fontSize;
				if(configDict.containsKey("spdCheck") && configDict.get("spdCheck").equals("true"))
				{
					greybox = !greybox;
					if(greybox) readingGreyBox(fontSize);
					printStringWidthLeftAlign("Spd:", columnDict.get("statsColumn1"));
					printStringWidthRightAlign(String.format("%." + decimals + "f /mm²",data.Spd), columnDict.get("statsColumn2"));
					printStringWidthRightAlign("area peak density", columnDict.get("statsColumn3"));
					resetStringWidth();
				}
				if(configDict.containsKey("saCheck") && configDict.get("saCheck").equals("true"))
				{
					greybox = !greybox;
					if(greybox) readingGreyBox(fontSize);
					printStringWidthLeftAlign("Sa:", columnDict.get("statsColumn1"));
					printStringWidthRightAlign(String.format("%." + decimals + "f µm",data.Sa), columnDict.get("statsColumn2"));
					printStringWidthRightAlign("average roughness", columnDict.get("statsColumn3"));
					resetStringWidth();
				}
				if(configDict.containsKey("sqCheck") && configDict.get("sqCheck").equals("true"))
				{
					greybox = !greybox;
					if(greybox) readingGreyBox(fontSize);
					printStringWidthLeftAlign("Sq:", columnDict.get("statsColumn1"));
					printStringWidthRightAlign(String.format("%." + decimals + "f µm",data.Sq), columnDict.get("statsColumn2"));
					printStringWidthRightAlign("root mean square roughness", columnDict.get("statsColumn3"));
					resetStringWidth();
				}
				if(configDict.containsKey("szCheck") && configDict.get("szCheck").equals("true"))
				{
					greybox = !greybox;
					if(greybox) readingGreyBox(fontSize);
					printStringWidthLeftAlign("Sz:", columnDict.get("statsColumn1"));
					printStringWidthRightAlign(String.format("%." + decimals + "f µm",data.Sz), columnDict.get("statsColumn2"));
					printStringWidthRightAlign("maximum area height", columnDict.get("statsColumn3"));
					resetStringWidth();
				}
				if(configDict.containsKey("spCheck") && configDict.get("spCheck").equals("true"))
				{
					greybox = !greybox;
					if(greybox) readingGreyBox(fontSize);
					printStringWidthLeftAlign("Sp:", columnDict.get("statsColumn1"));
					printStringWidthRightAlign(String.format("%." + decimals + "f µm",data.Sp), columnDict.get("statsColumn2"));
					printStringWidthRightAlign("maximum area peak height", columnDict.get("statsColumn3"));
					resetStringWidth();
				}
				if(configDict.containsKey("svCheck") && configDict.get("svCheck").equals("true"))
				{
					greybox = !greybox;
					if(greybox) readingGreyBox(fontSize);
					printStringWidthLeftAlign("Sv:", columnDict.get("statsColumn1"));
					printStringWidthRightAlign(String.format("%." + decimals + "f µm",data.Sv), columnDict.get("statsColumn2"));
					printStringWidthRightAlign("maximum area valley depth", columnDict.get("statsColumn3"));
					resetStringWidth();
				}
			}
			y+=fontSize;
			// The page stream is closed before saving so that its drawing commands are written to
			// the page.
			cos.close();
			ByteArrayOutputStream outputBytes = new ByteArrayOutputStream();
			// The document is saved into memory, so no file is written.
			document.save(outputBytes);
			document.close();
			
			// The saved bytes are returned as Base64 text.
			return org.apache.commons.codec.binary.Base64.encodeBase64String(outputBytes.toByteArray());
		}
		catch (Exception e)
		{
			// Any failure is passed to the caller instead of returning a result.
			e.printStackTrace();
			throw new RuntimeException(e);
		}
		
	}
}
