/*
 * Builds a PDF inspection report for a selection of jobs and batches with PDFBox, laying out text,
 * tables, pictures, charts and embedded PDFs page by page. generatePDF loads the settings and sets
 * up margins, fonts and column widths. It then walks an ordered list of section numbers and calls
 * the job and batch section printers for each one. Every printer shares the cursor fields x and y,
 * the open content stream cos and the page state. Each one calls spaceNeeded or newPageCheck
 * before drawing, so newPage can open a new page or column, and each drawn region is logged in
 * elements with its page and box.
 */
package com.taltevik.posisoft;

import java.awt.Color;
import java.awt.Font;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicBoolean;
import javax.imageio.ImageIO;
import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.Map;
import java.awt.Graphics;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.FilteredImageSource;
import java.awt.image.ImageProducer;
import java.awt.image.RGBImageFilter;
import java.util.Arrays;
import java.io.ByteArrayOutputStream;
import javax.imageio.IIOImage;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Iterator;

import org.apache.commons.codec.binary.Base64;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.MessageBox;
import com.taltevik.sdf.viewSDFConfig;
import org.apache.pdfbox.util.Matrix;
import org.apache.pdfbox.pdmodel.font.PDType0Font;

/**
 * One instance holds the layout state of one report at a time. generatePDF resets most fields at
 * the start of each run, so the section methods below expect the document, stream, fonts and
 * column widths that it sets up.
 */
public class pdfGenerator {
	
	// Config options
	HashMap<String, String> configDict;

	// Word wraping needs the exact x spot where the last text was left off to continue
	int x;
	/**
	 * x and y use a top-down system: y is 0 at the top edge and grows down the page. Every draw
	 * call converts with pageHeight - y, because PDF space grows upward from the bottom edge.
	 */
	int y;
	
	PDDocument document; // main document
	PDPage page; // current page
	PDFont font; // Font for current page
	PDFont fontCB; // Fallback font for current page
	PDPageContentStream cos; // content stream for current page
	/**
	 * On US Letter this is 792 points, so a top-down y of 72 is drawn 720 points above the bottom
	 * edge.
	 */
	float pageHeight; // Height of the page
	int fontSizeSections; // font size of section headers
	int fontSizeHeader; // font size of header
	int fontSize; // Font size of all other text
	int truePageLeft; // Raw left margin
	int truePageWidth; // Raw page width
	int truePageRight; // Raw page right margin
	int pageTop; // top margin
	/**
	 * This is a top-down limit set to pageHeight - pageTop - fontSize - 3, which keeps the footer
	 * band clear. spaceNeeded breaks the page once y plus the height about to be drawn would pass
	 * it.
	 */
	int pageBottom; // bottom margin
	/**
	 * Set to half the body font size, so a body font of 10 gives 5 points.
	 */
	int padding; // internal padding / spreading
	/**
	 * pageFooter increments this for each page that gets a footer. Cover pages and embedded pages
	 * without a footer increment it at their own call sites. It is decremented when a freshly
	 * opened empty page is removed.
	 */
	int pageNumber; // current page number
	/**
	 * Set to the y just below the header. When y still equals it, nothing has been drawn yet in
	 * the current page or column, and several methods use that to skip rules, breaks or blank
	 * pages.
	 */
	int pageStartY; // Current page starting y coorinate
	
	// Page margins including padding
	int pageWidth;
	/**
	 * In two-column mode this moves to the right column. Comparing it with truePageLeft tells
	 * newPage and the blank-page checks whether the left column is active.
	 */
	int pageLeft;
	/**
	 * newPage recomputes this as pageLeft + pageWidth after every page or column change.
	 */
	int pageRight;
	
	/**
	 * Source documents whose pages were added to document. They stay open until after
	 * document.save, because document refers to their page objects.
	 */
	List<PDDocument> embeddedPDFs; // List of embedded PDFs

	
	// Setup
	Properties lang;

	/**
	 * This flag is static, so it is shared by every instance. generatePDF clears it at the start
	 * of a run and reads it before each batch section, so setting it stops generation at the next
	 * section boundary.
	 */
	public static AtomicBoolean cancel = new AtomicBoolean(false);
	
	// Column widths
	HashMap<String, Integer> columnDict;
	/**
	 * Widths for full-width output in two-column reports, copied from the single-column
	 * dictionary. twoColumnCheck points columnDict here.
	 */
	HashMap<String, Integer> columnDict1;
	/**
	 * Widths for one column of a two-column report, scaled down from the single-column values.
	 * resetTwoColumn points columnDict here.
	 */
	HashMap<String, Integer> columnDict2;
	
	// Chart font
	Font chartFont;

	boolean fontLoaded = false; // flag to ensure Fonts are Only loaded once
	
	// Two column output
	boolean inTwoColumnMode;
	/**
	 * Records whether the current page was opened in two-column mode. newPage only moves on to a
	 * right column when the page itself was laid out in columns, even if inTwoColumnMode has
	 * changed since.
	 */
	boolean currentPageIsTwoColumn;
	
	/**
	 * The batch ids to report, filled by generatePDF. batchName uses the size of this list in
	 * grouped mode.
	 */
	List<String> batch_uids;

	final int lineSpacing = 1; // single spacing amount
	/**
	 * Each entry records a page number and a box in top-down coordinates for a drawn region:
	 * header, footer, note, picture, chart, reading row or custom field.
	 */
	ArrayList<pdfElement> elements; // All the elements of the pdf with their coordinates
	
	// Header stuff
	boolean batchNamed=false;
	/**
	 * The date of the last printed date row. newPage clears it, so readingDate repeats the date at
	 * the top of each new page or column.
	 */
	String currentDate="";
	/**
	 * Job and batch names and the probe type shown by pageHeader. setCurrentBatch and generatePDF
	 * fill them before the pages they label are opened.
	 */
	String currentJob="";
	String currentBatch="";
	String currentProbeType="";
	
	// deletes the temp file job
	boolean deleteTempJob;

	
	//Variable for ensuring a new page when starting a new section
	private void newPageCheck(boolean allowPageBreak) {
		// we can always force a page break
		if(y> pageStartY) {
			// A forced break (allowPageBreak) or the sectionPageBreak setting opens a new page or
			// column. Otherwise the section only gets a padding gap. Nothing happens while y is
			// still at pageStartY, so a section that starts at the top of a page never leaves an
			// empty page. getBooleanConfig treats a missing sectionPageBreak as true.
			if(allowPageBreak || getBooleanConfig("sectionPageBreak")) {
				newPage(false);
			}else {
				y += padding;
			}
		}
	}
	
	/**
	 * Moves on to the next column or page. With forcePageNotJustColumn true it always opens a real
	 * page. With false, a two-column page fills its right column first. Both paths end by
	 * recomputing pageRight, copying inTwoColumnMode into currentPageIsTwoColumn and clearing
	 * currentDate.
	 */
	private void newPage(boolean forcePageNotJustColumn) {
		// In two column mode, while in the left column, continue in the right column instead of a new page
		if(pageLeft == truePageLeft && inTwoColumnMode && currentPageIsTwoColumn && !forcePageNotJustColumn) {
			// Worked example on Letter with a 72-point margin: pageWidth is 198 in two-column
			// mode, so the right column starts at 72*2 + 198 = 342 and ends at 540, which equals
			// truePageRight.
			pageLeft = truePageLeft*2 + pageWidth; // Start column 2
			x = pageLeft; // Also set the output x starting point (pageLeft)
			y = pageStartY; // Reset to the same head height because it's not a new page
			
			// Draw center line
			try {
				cos.setNonStrokingColor(new java.awt.Color(230, 230, 230));
				// With y just reset to pageStartY, the light divider is pageBottom - y tall and is
				// drawn upward from the PDF coordinate pageHeight - pageBottom. It therefore spans
				// from below the header down to the bottom margin.
				cos.addRect(truePageLeft + truePageWidth/2 - 1, (pageHeight - pageBottom), 2, pageBottom - y);
				cos.fill();
				cos.setNonStrokingColor(Color.BLACK);
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}else {	
			//close the last page; it happens automatically when we save and close the doc, but not until then.
			batchNamed=false;
			pageLeft = truePageLeft; // set next page to start right output
			try {
				// The previous page's stream must be closed before a stream for the new page is
				// opened. cos is still null before the first page has been made.
				if(cos!=null)
					cos.close();
				
				// Which paper size to use
				switch(getStringConfig("pageSize")) {
				case "a4":
					page = new PDPage(PDRectangle.A4);
					break;
				case "usletter":
				default:
					page = new PDPage(PDRectangle.LETTER);	
				}
				document.addPage(page);
				// The stream is opened without append mode, so each fresh page starts with an
				// empty content stream.
				cos = new PDPageContentStream(document, page);
				x = pageLeft;
				y = pageTop;
				// The header is drawn first and leaves y below itself. The footer then numbers the
				// page. pageStartY is taken only after both, so it marks the first body line.
				pageHeader();
				pageFooter();
				pageStartY = y;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		pageRight = pageLeft + pageWidth;
		currentPageIsTwoColumn = inTwoColumnMode;
		currentDate = "";
	}
	
	// Display the repeating footer
	private void pageFooter() throws IOException {
		// truePageBottom is the top-down y of the bottom margin, pageHeight - pageTop, so the
		// footer mirrors the top margin. The footer text sits one font size above that point and
		// the rule sits just above the text.
		float truePageBottom = pageHeight - pageTop;
		// Every page that gets a footer is counted here. Pages added without a footer, such as
		// cover or embedded pages, are counted by their callers instead.
		pageNumber++;
		String text = getStringConfig("footerText");
		String pageNumberString = "" + pageNumber;

		if (!text.equals("")) {
			int startY = y;
			int startX = x;
			
			// With y at truePageBottom - fontSize, the cell printers draw at pageHeight - y -
			// fontSize, which works out to pageTop in PDF space. With pageTop 72 the footer
			// baseline is 72 points above the bottom edge.
			y = (int) (truePageBottom - (float) fontSize);
			
			switch (getStringConfig("footerTextAlign")) {
			case "right":
				// Right alignment puts the page number at the left margin and the text at the
				// right. The default alignment puts them the other way round.
				if (getBooleanConfig("footerPageNumber")) {
					x = pageLeft;
					printStringWidthLeftAlign(pageNumberString, pageWidth);
				}
				x = pageLeft;
				printStringWidthRightAlign(text, pageWidth);
				break;
			case "left":
			default:
				x = pageLeft;
				printStringWidthLeftAlign(text, pageWidth);
				if (getBooleanConfig("footerPageNumber")) {
					x = pageLeft;
					printStringWidthRightAlign(pageNumberString, truePageWidth);
				}
			}

			// The caller's cursor is restored, so drawing the footer never moves the body
			// position.
			y = startY;
			x = startX;
		} else {
			// If the footer text is blank, just show page number on footer center
			if (getBooleanConfig("footerPageNumber")) {
				cos.beginText();
				cos.setFont(font, fontSize);
				// PDFBox glyph widths are in thousandths of the font size, so width / 1000 *
				// fontSize gives points. Half of the spare width centres the number. The baseline,
				// pageHeight - truePageBottom, equals pageTop, the same height as the footer text.
				cos.newLineAtOffset(pageLeft + (truePageWidth - font.getStringWidth(pageNumberString)/1000 * fontSize)/2, (pageHeight - truePageBottom));
				cos.showText(pageNumberString);
				cos.endText();
			}
		}
		
		// add rectangle and add to elements array
		cos.addRect(pageLeft, (pageHeight - truePageBottom) + fontSize, truePageWidth, 2);
		// The footer is logged as a config element starting at the rule's top-down y
		// (truePageBottom - fontSize), with 4 points of extra height over the text size.
		elements.add(new pdfElement.pdfElementConfig("Footer", pageNumber, pageLeft, truePageBottom - fontSize, truePageWidth, fontSize + 4));
		cos.fill();
	}
	
	// Display the repeating header
	private void pageHeader() throws IOException {
		// textHeight and bodyHeight collect the heights of the text lines and of the picture
		// separately. Both are drawn from the same starting y, so the header band takes the larger
		// of the two.
		int textHeight = 0, bodyHeight = 0;
		String text = getStringConfig("headerText");
		String picture = getStringConfig("headerPicture");
		String headerType = getStringConfig("headerTextStyle");
		
		// headerTextStyle is a set of letters: j adds the job name, b the batch name, and t a
		// second, smaller line with the probe type. When the style is set, it replaces the fixed
		// headerText.
		if(headerType.length() > 0) {
			// Set the header text
			// If our header should be grouped by pages instead of sections, remove the batchname and probe type from the header
			if(!getBooleanConfig("batchPageBreak") || getBooleanConfig("sectionGrouping")) { headerType = headerType.replace("b", ""); headerType = headerType.replace("t", ""); }
			text = "";
			if(headerType.contains("j"))
				text = currentJob;
			if(headerType.contains("b") && currentBatch.length() > 0){
				if(text.length() > 0) { text += " - "; }
				text += currentBatch;
				// Marking the batch as named makes batchName return an empty string for the first
				// section title on this page, because the header already shows the name.
				batchNamed = true;
			}
		}

		if (!text.equals("")) {
			// Start y position so we can reset after printing the string
			int startY = y;
			// The loop below runs at most twice. The first pass prints the job and batch text at
			// fontSizeHeader, and a second pass prints the probe type 4 points smaller.
			int localFontSizeHeader = fontSizeHeader;

			// loop through rather than do this just once so we can put probe type on the next line
			while(!text.equals("")) {
				
				// Each alignment first measures the wrapped text with enable false and draws it
				// only if the header plus one body line still ends above pageBottom. The height
				// added is the wrapped height plus 20% of the font size plus 6. For one line at 16
				// points that is 18 + 3.2 + 6, truncated to 27.
				switch (getStringConfig("headerTextAlign")) {
				case "right":
					if (y + (printStringRight(text, pageLeft, truePageRight, false, localFontSizeHeader) + localFontSizeHeader*0.2 + 6.0) + fontSize < pageBottom)
						textHeight += (int) (printStringRight(text, pageLeft, truePageRight, true, localFontSizeHeader) + localFontSizeHeader*0.2 + 6.0);
					else {
						// Text that cannot fit is cleared from the in-memory settings for the rest
						// of this run. The user is told through a dialog queued on the UI thread
						// with asyncExec, so report generation does not wait for it.
						configDict.put("headerText", "");
						main.display.asyncExec(new Runnable() {
							@Override
							public void run() {
								MessageBox errorDialog = new MessageBox(main.shell, SWT.OK | SWT.ICON_INFORMATION);
								errorDialog.setMessage(main.lang.getProperty("The header text is too long to be displayed."));
								errorDialog.open();
							}
						});
					}
					break;
				case "center":
					if (y + (printStringCenter(text, pageLeft, truePageRight, false, localFontSizeHeader) + localFontSizeHeader*0.2 + 6.0) + fontSize < pageBottom)
						textHeight += (int) (printStringCenter(text, pageLeft, truePageRight, true, localFontSizeHeader) + localFontSizeHeader*0.2 + 6.0);
					else {
						configDict.put("headerText", "");
						main.display.asyncExec(new Runnable() {
							@Override
							public void run() {
								MessageBox errorDialog = new MessageBox(main.shell, SWT.OK | SWT.ICON_INFORMATION);
								errorDialog.setMessage(main.lang.getProperty("The header text is too long to be displayed."));
								errorDialog.open();
							}
						});
					}
					break;
				case "left":
				default:
					if (y + (printString(text, pageLeft, truePageRight, false, localFontSizeHeader) + localFontSizeHeader*0.2 + 6.0) + fontSize < pageBottom)
						textHeight += (int) (printString(text, pageLeft, truePageRight, true, localFontSizeHeader) + localFontSizeHeader*0.2 + 6.0);
					else {
						configDict.put("headerText", "");
						main.display.asyncExec(new Runnable() {
							@Override
							public void run() {
								MessageBox errorDialog = new MessageBox(main.shell, SWT.OK | SWT.ICON_INFORMATION);
								errorDialog.setMessage(main.lang.getProperty("The header text is too long to be displayed."));
								errorDialog.open();
							}
						});
					}
				}
			
				// The size check allows the probe-type line only once. Subtracting 6 pulls it up
				// against the line above, since each pass added 6 points of spacing.
				if(localFontSizeHeader == fontSizeHeader && headerType.contains("t") && currentProbeType !=null && currentProbeType.length() > 0){
					text = currentProbeType;
					localFontSizeHeader-=4;
					textHeight-=6 ;
				}else
					text = "";
			}
			
			// Reset the y coordinate
			y = startY;
			// Printing moved y down line by line. y is put back to the header top, so the picture
			// is drawn from the same height and the header height is added only once, at the end.
			x = pageLeft;
		}
		if (!picture.equals("")) {
			float px = 0, py = 0;
			// headerPicturePadding pushes the picture down. The same amount is added to bodyHeight
			// below, so the band still covers the picture.
			y += getIntConfig("headerPicturePadding");
			// We have to load the base64 string into an object because it's too big to draw all at once
			ByteArrayInputStream bais = new ByteArrayInputStream(Base64.decodeBase64(picture));
			BufferedImage img = ImageIO.read(bais);
			PDImageXObject ximage = LosslessFactory.createFromImage(document, img);
			
			// headerPictureSize is in tenths of an inch. Multiplying by 7.2 gives points, and
			// dividing by the larger pixel dimension keeps the aspect ratio. Size 20 on an 800 by
			// 400 image gives 144 / 800 = 0.18, so the picture is 144 by 72 points.
			float scale = ((float)getIntConfig("headerPictureSize")) * 7.2f / (((float)Math.max(ximage.getWidth(), ximage.getHeight())));
			float imageHeight = ximage.getHeight() * scale;
			float imageWidth = ximage.getWidth() * scale;
			
			
			switch (getStringConfig("headerPictureAlign")) {
			case "right":
				px = pageLeft + truePageWidth - imageWidth;
				// PDF images are placed by their lower-left corner, so pageHeight - y -
				// imageHeight hangs the picture from the top-down y.
				py = pageHeight-y-imageHeight;
				cos.drawImage(ximage,
						px,
						py, imageWidth, imageHeight);
				break;
			case "left":
			default:
				px = pageLeft;
				py = pageHeight-y-imageHeight;
				cos.drawImage(ximage, px, py, imageWidth, imageHeight);
				break;
			case "center":
				px = pageLeft + (pageWidth - imageWidth)/2.0f;
				py = pageHeight-y-imageHeight;
				cos.drawImage(ximage, px, py, imageWidth, imageHeight);
				
			}

			// The picture's height plus one padding becomes the picture part of the band.
			bodyHeight = (int)imageHeight +padding;

		}
		
		// When both text and picture are present, the taller of the two sets the band height.
		int headerHeight = Math.max(bodyHeight + getIntConfig("headerPicturePadding"), textHeight );
		
		// Add element to reading elements; pageFooter numbers this page after the header is drawn
		if(headerHeight < fontSize) {
			elements.add(new pdfElement.pdfElementConfig("Header", pageNumber + 1, pageLeft, y - fontSizeHeader - 4, truePageWidth, fontSizeHeader));
		}else {
			elements.add(new pdfElement.pdfElementConfig("Header", pageNumber + 1, pageLeft, y - 4, truePageWidth, headerHeight));
		}
		
		// After y moves below the band, the header rule is drawn 3 points above the new y, across
		// the full page width.
		y += headerHeight;
		cos.addRect(pageLeft, (pageHeight - y) + 3  , truePageWidth , 2);
		cos.fill();
		
	}
	
	// Before printing an item, this is used to figure out if we should add a new page
	private boolean spaceNeeded(int neededHeight) {
		// ensure there's enough room on this page for however much text we're about to print
		// otherwise print a whole new page worth of data
		if ((y+neededHeight) > pageBottom){
			// Returning true tells callers that a break happened, so they can reprint a table
			// header or restore their x. newPage resets both x and y. In two-column mode the break
			// may only be a move to the right column.
			newPage(false);
			return true;
		}else
			return false;
	}

	// Output a string at a set x, y coordinate
	private void printAtCoordinatesWithSize(float x, float y, String text, int size) {
		// Replace tabs with 4 spaces minimum
		text = text.replace("\t","    ");
		// Each step has its own try, so endText is still attempted when beginText or showText
		// fails. A text block left open would make later image drawing fail, and generatePDF
		// reports that case as a font problem.
		try {
			cos.beginText();
		} catch (Exception e) {e.printStackTrace();}
		try {
			cos.setFont(font, size);
			cos.newLineAtOffset(x, y);
			cos.showText(text);
		}catch(Exception e) {
			// If showText fails with the page font, the block is ended and the same text is drawn
			// again at the same position with the fallback font fontCB.
			try {
				cos.endText();
				cos.beginText();
				cos.setFont(fontCB, size);
				cos.newLineAtOffset(x, y);
				cos.showText(text);
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}
		try {
			cos.endText();
		} catch (Exception e) {e.printStackTrace();}
	}
	
	// Attempts to get the string width, if it fails it will fall back on fontCB
	private Float getStringWidth(String inputText, int textSize) {
		// Remove the combining underline and overline characters before measuring
		String text = inputText.replace("\u0332","");
		text = text.replace("\u0305","");
		text = text.replace("\t","    "); // Replace tabs with 4 spaces minimum
				
		Float ret = (float) 0.0;
		try {
			ret = font.getStringWidth(text)/(float)1000.0 * textSize;
		} catch (Exception e) {
			try {
				ret = fontCB.getStringWidth(text)/(float)1000.0 * textSize;
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}
		return ret;
	}
	
	// Print a text string that is left aligned
	private void printStringWidthLeftAlign(String text, int w) {
		// normally y position starts from the bottom, + fontSize adjusts to start printing on the top
		printAtCoordinatesWithSize(x, pageHeight -y - fontSize, text, fontSize);
		// output the width of the cell
		x += w;
	}
	
	// Print a text string that is right aligned
	private void printStringWidthRightAlign(String text, int w) {
		// set x = to our new width
		x += w;
		// The cell is taken first: x moves to the right edge of the cell and the text ends there,
		// so a row of right-aligned calls fills consecutive cells. With x = 72, w = 55 and text 20
		// points wide, x becomes 127 and the text starts at 107.
		printAtCoordinatesWithSize(x-  getStringWidth(text, fontSize) , pageHeight -y - fontSize, text, fontSize);
	}
	
	// Add extra space to a tab x position
	private void horizontalGap() {
		// add one character straight thickness to the gap
		x+=fontSize;
	}

	// Print a image that is the size of one character
	private void printImageWidth(String filename, int w) {
		// Like a right-aligned text cell, the icon is a fontSize square at the right end of the
		// w-wide cell, two points lower than the text. x moves before loading, so a failed load or
		// draw is only printed and the cell is still used up.
		try {
			x += w;
			PDImageXObject ximage = PDImageXObject.createFromFile(filename, document);
			cos.drawImage(ximage, x - fontSize, pageHeight -y - fontSize - 2, fontSize, fontSize);
		} catch (Exception e){
			e.printStackTrace();
		}
	}
	
	// Draw a box below the regular text indicating that this text was ignored
	private void readingIgnoredBox(int height) {
		// The box starts just below y and is height tall. It is drawn in light grey to mark an
		// ignored reading row.
		try {
			cos.setNonStrokingColor(Color.LIGHT_GRAY);
			// The bottom is clamped to the bottom margin and the height to the space left above
			// it, so a row near the end of the page never shades into the footer. Fonts above 6
			// points get a 2-point offset, smaller ones 1.
			if(fontSize > 6)
				cos.addRect(pageLeft, Math.max(pageHeight - pageBottom, pageHeight -y - height-2), pageWidth, Math.min(pageBottom - y, height));
			else
				cos.addRect(pageLeft, Math.max(pageHeight - pageBottom, pageHeight -y - height-1), pageWidth, Math.min(pageBottom - y, height));
			cos.fill();
			cos.setNonStrokingColor(Color.BLACK);
		} catch (Exception e){e.printStackTrace();}
	}

	// Draw a light grey box below the regular text
	private void readingGreyBox(int height) {
		// Same shape and clamping as readingIgnoredBox, but in a lighter grey. Callers draw it on
		// every other row to stripe tables.
		try {
			cos.setNonStrokingColor(new java.awt.Color(230, 230, 230));
			if(fontSize > 6)
				cos.addRect(pageLeft, Math.max(pageHeight - pageBottom, pageHeight -y - height-2), pageWidth, Math.min(pageBottom - y, height));
			else
				cos.addRect(pageLeft, Math.max(pageHeight - pageBottom, pageHeight -y - height-1), pageWidth, Math.min(pageBottom - y, height));
			cos.fill();
			cos.setNonStrokingColor(Color.BLACK);
		} catch (Exception e){e.printStackTrace();}
	}
	
	// Drop y and reset x to the beginning of pageLeft. This ends a line of left aligned text output.
	private void resetStringWidth() {
		// +1 for line spacing
		y += fontSize+1;// drop y to draw text
		x = pageLeft; // reset x position back to start of column
	}

	// Draw a line across the page
	private void hr() {
		// No rule is drawn at the very top of a page or column, where the header rule already
		// separates the content.
		if(y!=pageStartY) {
			try {
				cos.setNonStrokingColor(new java.awt.Color(230, 230, 230));
				cos.addRect(pageLeft, pageHeight -y -1, pageWidth, 1);
				cos.fill();
				cos.setNonStrokingColor(Color.BLACK);
			} catch (Exception e) {e.printStackTrace();}
		}
	}

	// Print a string top of page Section Title
	private void printStringSectionTitle(String text) {
		try {
			// The separator above a title is skipped at the top of a page or column for the same
			// reason as in hr.
			if(y!=pageStartY) {
				// draw a separator line above the title, then go back to black
				cos.setNonStrokingColor(new java.awt.Color(230, 230, 230));
				cos.addRect(pageLeft, pageHeight -y -2, pageWidth, 1);
				cos.fill();
				cos.setNonStrokingColor(Color.BLACK);
			}
			// The title is drawn one section font size below y, then y advances by that size plus
			// padding. With a body font of 10 that is 14 + 5 = 19 points.
			printAtCoordinatesWithSize(x, pageHeight -y - fontSizeSections, text, fontSizeSections);
			y += fontSizeSections + padding;

		}catch (Exception e) {e.printStackTrace();}
	}
	
	// Print a string and wrap the text if it is too long
	private int printString(String text, int startx, int endx, boolean enable) { return printString(text, startx, endx, enable, fontSize); }
	/**
	 * Wraps text into lines no wider than endx - startx and, when enable is true, draws them
	 * left-aligned from startx while moving y down. With enable false it only measures; the header
	 * and batchReadingsHeight use that to plan space. The return value is lines × (textSize + 2)
	 * in both modes. Drawing also advances y by textSize + 2 for each non-empty line. On an
	 * exception the trace is printed and the height of the lines gathered so far is returned.
	 */
	private int printString(String text, int startx, int endx, boolean enable, final int textSize) {
		final int width = endx - startx;
		List<String> outputLines = new ArrayList<String>();
		try {
			final String[] lines = text.split("\n");
			for(int i =0; i < lines.length; i++){
				// Lines that fit are kept whole. Only lines that are too wide are broken at
				// spaces.
				if(getStringWidth(lines[i], textSize) > width){
					// Combine words so we can print the words back up too big of a block to print in the cell
					String[] words = lines[i].split(" ");
					String tmpLine = "";
					for (int j = 0; j < words.length; j++){
						// add the modifier's string length to current word
						if(getStringWidth(tmpLine + words[j], textSize) > width ) {
							outputLines.add(tmpLine);
							tmpLine = "";
						}
						// Reconstruct the string and append the space
						tmpLine += "" + words[j] + " ";
					}
					outputLines.add(tmpLine);
				
				}else {	
					outputLines.add(lines[i]);
				}
			}
			if (enable){
				for (int i =0; i < outputLines.size(); i++){
					// One point of leading comes before each line. When the line would cross
					// pageBottom, the page or column breaks and the text continues at the new
					// column's left edge.
					y+=1;
					// if there's no space on the page, make a new one and set x to the beginning of the page
					if (spaceNeeded(textSize + 1)) // Returns true if we need to make a new page
						startx = pageLeft; 
					x = startx;
					printAtCoordinatesWithSize(x, pageHeight -y - textSize, outputLines.get(i), textSize);
					// Empty lines, such as those from blank lines in the text, only advance by the
					// one point of leading.
					if (!outputLines.get(i).equals(""))
						y = y+textSize+1;
				}
			}

		} catch (Exception e){
			e.printStackTrace();
		}
		return outputLines.size() * (textSize+2);
	}
	
	private int printStringRight(String text, int startx, int endx, boolean enable) { return printStringRight(text, startx, endx, enable, fontSize); }
	/**
	 * Wraps and measures exactly like printString, but each drawn line is right-aligned against
	 * endx. After a page break the lines keep the original endx, whereas printString moves its
	 * start to the new pageLeft.
	 */
	private int printStringRight(String text, int startx, int endx, boolean enable, final int textSize) {
		int width = endx - startx;
		List<String> outputLines = new ArrayList<String>();
		try {
			String[] lines = text.split("\n");
			for(int i =0; i < lines.length; i++){
				if(getStringWidth(lines[i], textSize) > width){
					// Combine words so we can print the words back up too big of a block to print in the cell
					String[] words = lines[i].split(" ");
					String tmpLine = "";
					for (int j = 0; j < words.length; j++){
						// add the modifier's string length to current word
						if(getStringWidth(tmpLine + words[j], textSize) > width ) {
							outputLines.add(tmpLine);
							tmpLine = "";
						}
						// Reconstruct the string and append the space
						tmpLine += "" + words[j] + " ";
					}
					outputLines.add(tmpLine);
				
				}else {	
					outputLines.add(lines[i]);
				}
			}
			if (enable){
				for (int i =0; i < outputLines.size(); i++){
					y+=1;
					// if there's no space on the page, make a new one
					spaceNeeded(textSize + 1);
					// x is the right edge minus the line width, truncated to whole points. Lines
					// made by wrapping end in a space, and that space counts toward the width.
					x = (int) (endx - (getStringWidth(outputLines.get(i), textSize) ));
					printAtCoordinatesWithSize(x, pageHeight -y - textSize, outputLines.get(i), textSize);
					if (!outputLines.get(i).equals(""))
						y = y+textSize+1;
				}
			}

		} catch (Exception e){
			e.printStackTrace();
		}
		return outputLines.size() * (textSize+2);
	}
	
	/**
	 * Same as printStringRight, but each line is centred between startx and endx with x = startx +
	 * (width - lineWidth) / 2. A 40-point line in a 100-point column at startx 72 starts at 102.
	 */
	private int printStringCenter(String text, int startx, int endx, boolean enable, final int textSize) {
		int width = endx - startx;
		List<String> outputLines = new ArrayList<String>();
		try {
			String[] lines = text.split("\n");
			for(int i =0; i < lines.length; i++){
				if(getStringWidth(lines[i], textSize) > width){
					// Combine words so we can print the words back up too big of a block to print in the cell
					String[] words = lines[i].split(" ");
					String tmpLine = "";
					for (int j = 0; j < words.length; j++){
						// add the modifier's string length to current word
						if(getStringWidth(tmpLine + words[j], textSize) > width ) {
							outputLines.add(tmpLine);
							tmpLine = "";
						}
						// Reconstruct the string and append the space
						tmpLine += "" + words[j] + " ";
					}
					outputLines.add(tmpLine);
				
				}else {	
					outputLines.add(lines[i]);
				}
			}
			if (enable){
				for (int i =0; i < outputLines.size(); i++){
					y+=1;
					// if there's no space on the page, make a new one
					spaceNeeded(textSize + 1);
					x = (int) (startx + (endx - startx - getStringWidth(outputLines.get(i), textSize))/2f );
					printAtCoordinatesWithSize(x, pageHeight -y - textSize, outputLines.get(i), textSize);
					if (!outputLines.get(i).equals(""))
						y = y+textSize+1;
				}
			}

		} catch (Exception e){
			e.printStackTrace();
		}
		return outputLines.size() * (textSize+2);
	}
	


    /**
     * Returns the batch name for a section title only when it has not yet been shown on the
     * current page. newPage clears batchNamed and pageHeader can set it. With sectionGrouping on
     * and more than one batch, every call returns the name, so each title in a grouped section
     * names its own batch.
     */
    public String batchName(String n) {
        if (getBooleanConfig("sectionGrouping")) {
            // A single batch in grouped mode behaves like ungrouped mode: its name appears once
            // per page.
            if (batch_uids.size() == 1) {
                if (!batchNamed) {
                    batchNamed = true;
                    return n;
                } else {
                    return "";
                }
            }
            batchNamed = true;
            return n;
        }
        if (!batchNamed) {
            batchNamed = true;
            return n;
        }
        return "";
    }

    /**
     * Prints the companyDetails text as a wrapped block across the column, optionally followed by
     * a break. An empty setting prints nothing.
     */
    public void companyInfo() {
        String note = getStringConfig("companyDetails");
        if (!note.equals("")) {
            newPageCheck(false);
            printString(note, pageLeft, pageRight, true);

            if (getBooleanConfig("companyDetailsPageBreak")) { newPage(false); }

        }
    }

    public void jobNote(job j) {
        // The note is printed only when the jobNote setting is on and the text is not empty. Its
        // element spans from the y before printing to the y after, plus 2 points. The temporary
        // REPORT job, which is deleted once the report is saved, gets no element.
        if(getBooleanConfig("jobNote") && !j.note_text.equals("")){
            newPageCheck(getBooleanConfig("pageBreakBefore2"));
            // spaceNeeded(fontSize) only makes sure the first line fits. printString breaks pages
            // for the remaining lines itself.
            spaceNeeded(fontSize);
            int yBefore = y;
            printString(j.note_text, pageLeft, pageRight, true);
            if(j.job_id.equals("REPORT")) return;
            elements.add(new pdfElement.pdfElementJob(j.job_id,
                    null, pageNumber, pageLeft, yBefore, pageWidth, (2+y-yBefore)));
        }
    }

    /**
     * Draws the job picture centred in the column when the jobPicture setting is on and a picture
     * is stored.
     */
    public void jobPicture(job j) throws IOException {
        if(getBooleanConfig("jobPicture") && !j.picture.equals("")) {
            newPageCheck(getBooleanConfig("pageBreakBefore3"));
            ByteArrayInputStream bais = new ByteArrayInputStream(Base64.decodeBase64(j.picture));
            BufferedImage img = ImageIO.read(bais);
            PDImageXObject ximage = LosslessFactory.createFromImage(document, img);

            // The job picture uses the batchPictureSize setting. A size of 30 caps the longer side
            // at 216 points.
            float scale = ((getIntConfig("batchPictureSize") * (7.2f)) / Math.max(ximage.getWidth(), ximage.getHeight())); // single size value maximum image dimension
            float imageHeight = ximage.getHeight() * scale;
            float imageWidth = ximage.getWidth() * scale;
            // Room for the picture plus a padding above and below is reserved first, so the image
            // never splits across a page.
            spaceNeeded(padding*2+(int)imageHeight);

            y+=padding;
            // The picture is centred and hung from y. The element records the top-down y of its
            // top edge, with the batchPictureSize key, and is skipped for the temporary REPORT
            // job.
            cos.drawImage(ximage, pageLeft+(pageWidth-imageWidth)/2, pageHeight-y-imageHeight, ximage.getWidth() * scale, imageHeight);
            if(!j.job_id.equals("REPORT")) elements.add(new pdfElement.pdfElementJob(j.job_id, "batchPictureSize", pageNumber, pageLeft, y, pageWidth, (int)imageHeight));

            y+= (imageHeight)+padding;
        }
    }

    /**
     * Prints the job summary table. One header row holds symbols for count, mean, sigma, minimum
     * and maximum, followed by one row per measurement label and unit pair gathered over all
     * batches in the job.
     */
    public void jobStatistics3(job j) {
        if(getBooleanConfig("jobSummary")) {
            System.out.println("jobStats3["+y+"]["+pageHeight+"]["+getBooleanConfig("pageBreakBefore4")+"]["+(fontSizeSections + (fontSize * 2) + padding)+"]");
            newPageCheck(getBooleanConfig("pageBreakBefore4"));
            // Reserves room for the title, the header row and one data row.
            spaceNeeded(fontSizeSections + (fontSize * 2) + padding);
            printStringSectionTitle(j.job_name + " " + lang.getProperty("Summary"));
            printStringWidthRightAlign("", columnDict.get("jobStatsColumn1")); //Reading
            printStringWidthRightAlign("", columnDict.get("jobStatsColumn2")); //Units
            // The header glyphs carry combining overline and underline marks, which getStringWidth
            // leaves out when measuring for right alignment.
            printStringWidthRightAlign("#  ", columnDict.get("jobStatsColumn3")); //Count
            printStringWidthRightAlign("x\u0305  ", columnDict.get("jobStatsColumn4")); // mean
            printStringWidthRightAlign("\u03c3  ", columnDict.get("jobStatsColumn5")); // sigma
            printStringWidthRightAlign("\u2193\u0332  ", columnDict.get("jobStatsColumn6")); // min
            printStringWidthRightAlign("\u2191\u0305  ", columnDict.get("jobStatsColumn7")); // max
            resetStringWidth();
            y += padding;

            // Readings are grouped by label plus units, so the same measurement in different units
            // gets separate rows. LinkedHashMap keeps the groups in first-seen order.
            LinkedHashMap<String, ArrayList<reading>> jsReadings = new LinkedHashMap<>();

            for (batch b : database.getBatchUIDsAndProbeType(j.job_id)) {
                // Batches marked ignored within the job contribute no readings.
                if (b.jobLink.ignored) continue;
                for (reading r : database.getReadingsLite(b.batch_uid)) {
                    System.out.println("v_no:"+r.value_no+" b:"+b.batch_uid);
                    // Values whose measurement definition excludes them from statistics are
                    // skipped.
                    if (!b.getMeasurementByValueNo(r.value_no).includedInStats())
                        continue;
                    String readingLabel = b.getMeasurementByValueNo(r.value_no.intValue()).verboseDisplayLabel+ " ("+r.units()+")";
                    if(!jsReadings.containsKey(readingLabel))
                        jsReadings.put(readingLabel, new ArrayList<reading>());
                    jsReadings.get(readingLabel).add(r);
                }
            }
            for (Map.Entry<String, ArrayList<reading>> entry : jsReadings.entrySet())
                if(entry.getValue().size()>0) jobStatisticsByType3(entry.getKey(), entry.getValue());
        }
    }

    /**
     * Builds the same label-and-units groups as jobStatistics3 and draws a line chart, a histogram
     * or both for each group. When enabled, it then adds comparison charts that overlay the
     * batches of one report type.
     */
    public void jobChart3(job j) throws IOException {
        if(getBooleanConfig("jobCharts") || getBooleanConfig("jobHist") || getBooleanConfig("jobCompareChart")) {
            LinkedHashMap<String, ArrayList<reading>> jsReadings = new LinkedHashMap<>();
            for (batch b : database.getBatchUIDsAndProbeType(j.job_id)) {
                if (b.jobLink.ignored) continue;
                for (reading r : database.getReadingsLite(b.batch_uid)) {
                    batch.measurement m = b.getMeasurementByValueNo(r.value_no);
                    if (m.includedInStats()) {
                        String readingLabel = m.verboseDisplayLabel+ " ("+r.units()+")";
                        if(!jsReadings.containsKey(readingLabel))
                            jsReadings.put(readingLabel, new ArrayList<reading>());
                        jsReadings.get(readingLabel).add(r);
                    }
                }
            }
            for (Map.Entry<String, ArrayList<reading>> entry : jsReadings.entrySet())
                if(entry.getValue().size()>0) {
                    // The label is cut at the first "(" so the chart title drops the units;
                    // batchChartGen adds them back from the readings. With one value per reading,
                    // every reading in the group becomes a point.
                    batchChartGen(j.job_name, entry.getKey().split("\\(")[0], 0, 1, entry.getValue(), getBooleanConfig("jobCharts"), getBooleanConfig("jobHist"), "jobCharts", "jobHist");
                }


            if(getBooleanConfig("jobCompareChart")){
                List<batch> batches = database.getBatchUIDsAndProbeType(j.job_id);
                // Walking backwards lets remove(i) drop a batch without shifting the batches still
                // to be checked.
                for (int i= batches.size()-1; i > -1 ; i--) {
                    if(batches.get(i).probe_type.equals("ata") || batches.get(i).jobLink.ignored)
                        batches.remove(i);
                }

                // Each call draws only when at least two batches match the given report type, so
                // types absent from the job produce nothing. The spg and rtr types share one axis
                // label.
                batchChartComparison(j.job_name, batches, lang.getProperty("Coating Thickness"), 0, "6000");
                batchChartComparison(j.job_name, batches, lang.getProperty("Wall Thickness"), 0, "utg");
                batchChartComparison(j.job_name, batches, lang.getProperty("Surface Profile"), 0, "spg");
                batchChartComparison(j.job_name, batches, lang.getProperty("Surface Profile"), 0, "rtr");
            }
        }
    }

    /**
     * Prints one job summary row. The label is indented by one font size and followed by count,
     * mean, sigma, minimum and maximum in the job statistics columns.
     */
    public void jobStatisticsByType3(String name, List<reading> pdfReadings) {
        int starty = y;

        stats stat = new stats();
        for (reading r : pdfReadings) {
            stat.addReading(r);
        }
        spaceNeeded(fontSize+1);

        x+= fontSize;
        // If the label and count do not fit in the first three columns with 6 points spare, the
        // label takes a line of its own and the numbers go on the next line.
        if((getStringWidth(name + " "+ stat.getCount(), fontSize)) + 6 > (columnDict.get("jobStatsColumn1") + columnDict.get("jobStatsColumn2") + columnDict.get("jobStatsColumn3"))) {
            printStringWidthLeftAlign(name, columnDict.get("jobStatsColumn1"));
            resetStringWidth();
            x+= columnDict.get("jobStatsColumn1")+fontSize;
        }else printStringWidthLeftAlign(name, columnDict.get("jobStatsColumn1"));
        // Both branches reach the same x. Normally it is pageLeft + fontSize + column1 - fontSize.
        // After a wrap it is pageLeft + column1 + fontSize - fontSize. Either way the numbers
        // start at column 2.
        x-=fontSize;
        printStringWidthRightAlign("", columnDict.get("jobStatsColumn2")); //Units
        printStringWidthRightAlign(stat.getCount()+"", columnDict.get("jobStatsColumn3")); //Count
        printStringWidthRightAlign(stat.getMean(), columnDict.get("jobStatsColumn4")); // mean
        printStringWidthRightAlign(stat.getStdev(), columnDict.get("jobStatsColumn5")); // sigma
        printStringWidthRightAlign(stat.getMin(), columnDict.get("jobStatsColumn6")); // min
        printStringWidthRightAlign(stat.getMax(), columnDict.get("jobStatsColumn7")); // max
        resetStringWidth();

        if (y != starty) y += (padding+1);
    }

    /**
     * Prints the batch information block as label/value rows: creation time, serial numbers, probe
     * type and probe-specific settings. For PDF and SDF batches it instead appends the PDF pages
     * stored with the batch to the document.
     */
    public void batchInfo(batch b){
        if (b.probe_type.equals("PDF") || b.probe_type.equals("SDF")) {
            try {
                // For an SDF batch with no stored data, viewSDFConfig is run for the batch on the
                // UI thread. syncExec blocks until that run finishes, and the batch is then
                // reloaded so its note is checked again.
                if (b.probe_type.equals("SDF") && b.note_text.equals("")){
                    final String batch_uid = b.batch_uid;
                    main.display.syncExec(new Runnable() {
                        @Override
                        public void run() {
                            viewSDFConfig sdf = new viewSDFConfig();
                            sdf.run(main.display, batch_uid,true);
                        }
                    });
                    b = database.getBatch(b.batch_uid, b.jobLink.job_id);
                }

                if (!b.note_text.equals("")) {

                    // The current page is ended so the embedded pages follow it. If nothing was
                    // drawn on that page yet (y at pageStartY in the left column), the page is
                    // removed and its number taken back.
                    if (cos != null) {
                        cos.close();
                        if (y == pageStartY && pageLeft == truePageLeft) {
                            // trying to check if new page was just initiated, if so remove
                            pageNumber--; //remove pagenumber increment
                            document.removePage(document.getNumberOfPages()-1);
                        }
                    }

                    // load the embedded pdf
                    PDDocument embedDoc = PDDocument.load(Base64.decodeBase64(b.note_text));
                    // The source document stays open in embeddedPDFs until after save, because
                    // document refers to its pages.
                    embeddedPDFs.add(embedDoc);

                    for (int i = 0; i < embedDoc.getNumberOfPages(); i++) {

                        PDPage embedPage = embedDoc.getPage(i);
                        if(getBooleanConfig("pdfHeaderFooter")){
                            // With pdfHeaderFooter on, the header and footer are drawn over each
                            // embedded page through a content stream in append mode. Otherwise the
                            // page is only counted.
                            cos = new PDPageContentStream(document, embedPage, true, true, true);
                            y = pageTop;
                            pageLeft = truePageLeft;
                            pageHeader();
                            pageFooter();
                            cos.close();
                        }else {
                            pageNumber++;
                        }

                        document.addPage(embedPage);

                    }
                }

                // A fresh page is forced so later sections never draw on the last embedded page.
                newPage(true);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // PDF and SDF batches never print the regular info block.
            return;
        }

        // Each probe family has its own on/off key, made from probe.prefType plus "Info".
        if (getBooleanConfig(probe.prefType(b) +"Info")){
            newPageCheck(getBooleanConfig("pageBreakBefore1"));
            // Reserves the title plus five lines up front, so the start of the block stays
            // together.
            spaceNeeded(fontSizeSections+(fontSize*5)+padding);

            // print title
            int startY = y;

            // The title carries the batch name only the first time on a page. Later blocks on the
            // same page get a separator rule instead.
            if(!batchNamed){
                printStringSectionTitle(batchName(b.batch_name));
            }else{
                hr();
            }
            y+= 1;
            // Every row follows the same pattern: label right-aligned in infoColumn1, a gap of one
            // font size, value left-aligned in infoColumn2, then resetStringWidth to drop one
            // line.
            printStringWidthRightAlign(lang.getProperty("Created")+":",  columnDict.get("infoColumn1"));
            horizontalGap();
            printStringWidthLeftAlign(b.timestamp, columnDict.get("infoColumn2"));
            resetStringWidth();

            // gage info
            if (b.gage_type.equals("PC")) {
                y+= 1;
                printStringWidthRightAlign("PosiTest PC S/N:", columnDict.get("infoColumn1"));
                horizontalGap();
                printStringWidthLeftAlign(b.gagesn+"", columnDict.get("infoColumn2"));
                resetStringWidth();
            } else if (b.gage_type.equals("OTL")) {
                y+=1;
                printStringWidthRightAlign("PosiTest OTL S/N:", columnDict.get("infoColumn1"));
                horizontalGap();
                printStringWidthLeftAlign(b.gagesn+"", columnDict.get("infoColumn2"));
                resetStringWidth();
            } else if (b.gage_type.equals("CMM")) {
                y+=1;
                printStringWidthRightAlign("PosiTest CMM S/N:",  columnDict.get("infoColumn1"));
                horizontalGap();
                printStringWidthLeftAlign(b.gagesn+"", columnDict.get("infoColumn2"));
                resetStringWidth();
            } else if (b.gage_type.equals("RTM")) {
                y+=1;
                printStringWidthRightAlign("Testex Micrometer S/N:",  columnDict.get("infoColumn1"));
                horizontalGap();
                printStringWidthLeftAlign(b.gagesn+"", columnDict.get("infoColumn2"));
                resetStringWidth();
            } else if (probe.reportType(b).equals("ata")) {
                y+=1;
                printStringWidthRightAlign("PosiTest AT-A S/N:",  columnDict.get("infoColumn1"));
                horizontalGap();
                printStringWidthLeftAlign(b.gagesn+"", columnDict.get("infoColumn2"));
                resetStringWidth();
            } else if (!probe.reportType(b).equals("oldAT") && !probe.prefType(b).equals("ata")) {
                // DPM L gages print no body serial number
                if (!b.gage_type.equals("DPM L") && !b.gage_type.equals("DPML") && !b.gage_type.equals("DPM L+")) {
                    y+=1;
                    if (b.gage_type.equals("WiEx")) {
                        printStringWidthRightAlign("PosiTector SmartLink S/N:",  columnDict.get("infoColumn1"));
                    } else {
                        printStringWidthRightAlign("PosiTector Body S/N:", columnDict.get("infoColumn1"));
                    }
                    horizontalGap();
                    printStringWidthLeftAlign(b.gagesn+"", columnDict.get("infoColumn2"));
                    resetStringWidth();
                }
                // The 6000 and duplex report types name the probe with a family prefix unless the
                // probe type is PC.
                if (probe.reportType(b).equals("6000") || probe.reportType(b).equals("duplex")){
                    if(!b.probe_type.equals("PC")){
                        y+=1;
                        printStringWidthRightAlign(lang.getProperty("Probe Type")+":",  columnDict.get("infoColumn1"));
                        horizontalGap();
                        printStringWidthLeftAlign("PosiTector 6000 "+b.probe_type+"",  columnDict.get("infoColumn2"));
                        resetStringWidth();
                    }else {
                        y+=1;
                        printStringWidthRightAlign(lang.getProperty("Probe Type")+":",  columnDict.get("infoColumn1"));
                        horizontalGap();
                        printStringWidthLeftAlign("PosiTector "+b.probe_type+"",  columnDict.get("infoColumn2"));
                        resetStringWidth();
                    }
                } else {
                    y+=1;
                    printStringWidthRightAlign(lang.getProperty("Probe Type")+":",  columnDict.get("infoColumn1"));
                    horizontalGap();
                    printStringWidthLeftAlign("PosiTector "+b.probe_type+"",  columnDict.get("infoColumn2"));
                    resetStringWidth();
                }
                y+=1;
                printStringWidthRightAlign(lang.getProperty("Probe S/N")+":",  columnDict.get("infoColumn1"));
                horizontalGap();
                printStringWidthLeftAlign(b.probe_sn+"", columnDict.get("infoColumn2"));
                resetStringWidth();

            } else {
                y+=1;
                printStringWidthRightAlign("PosiTest "+b.probe_type+" S/N:",  columnDict.get("infoColumn1"));
                horizontalGap();
                printStringWidthLeftAlign(b.gagesn+"", columnDict.get("infoColumn2"));
                resetStringWidth();
            }

            // Emissivity is shown only when the batch definition XML contains an emissivity
            // element.
            if (b.batch_defn.contains("<emissivity>")) {
                y += padding;
                y+=1;
                printStringWidthRightAlign(lang.getProperty("Emissivity")+":",  columnDict.get("infoColumn1"));
                horizontalGap();
                printStringWidthLeftAlign(b.emissivityDPMIR(),  columnDict.get("infoColumn2"));
                resetStringWidth();
            }

            // rtr3d batches add tape grade, orientation, filter and discard settings read from the
            // batch definition XML.
            if (probe.reportType(b).equals("rtr3d")){
                xmlParser xmlP = new xmlParser(b.batch_defn);

                y += padding;
                // Reserves room for the six rows of this block.
                spaceNeeded(fontSize*6+padding);
                // orientation and filter information
                if (b.reading_count > 0) {
                    y+=1;
                    printStringWidthRightAlign(lang.getProperty("Tape Grade")+":",  columnDict.get("infoColumn1"));
                    horizontalGap();
                    printStringWidthLeftAlign(database.getRTRFirstReadingTapeType(b.batch_uid, false),  columnDict.get("infoColumn2"));
                    resetStringWidth();
                }
                y+=1;
                printStringWidthRightAlign(lang.getProperty("Orientation")+":",  columnDict.get("infoColumn1"));
                horizontalGap();
                printStringWidthLeftAlign(xmlP.getString("orientation"),  columnDict.get("infoColumn2"));
                resetStringWidth();
                y+=1;
                printStringWidthRightAlign(lang.getProperty("Short Filter")+":",  columnDict.get("infoColumn1"));
                horizontalGap();
                // Filter values are divided by 1000 and shown in mm with trailing zeros stripped;
                // toPlainString avoids exponent form. A stored 2500 prints "2.5 mm", 800 prints
                // "0.8 mm", and anything below 0.000001 prints the localised "None".
                printStringWidthLeftAlign((xmlP.getFloat("s_cutoff")< 0.000001? lang.getProperty("None") : (new BigDecimal(""+(xmlP.getFloat("s_cutoff")/(1000.0f))+"").stripTrailingZeros()).toPlainString()+" mm"),  columnDict.get("infoColumn2"));
                resetStringWidth();
                y+=1;
                printStringWidthRightAlign(lang.getProperty("Cutoff Filter")+":",  columnDict.get("infoColumn1"));
                horizontalGap();
                printStringWidthLeftAlign((xmlP.getFloat("l_cutoff")< 0.000001? lang.getProperty("None") : (new BigDecimal(""+(xmlP.getFloat("l_cutoff")/(1000.0f))+"").stripTrailingZeros()).toPlainString()+" mm"),  columnDict.get("infoColumn2"));
                resetStringWidth();
                y+=1;
                printStringWidthRightAlign(lang.getProperty("Discard")+":",  columnDict.get("infoColumn1"));
                horizontalGap();
                // Discard shows the raw XML text, trimmed, when it is not effectively zero.
                printStringWidthLeftAlign((xmlP.getFloat("discard")< 0.000001? lang.getProperty("None") : xmlP.getString("discard").trim()),  columnDict.get("infoColumn2"));
                resetStringWidth();

                // The Rpc boundary row appears only when the Rpc value is switched on for the
                // batch.
                if (b.valueOn("Rpc")) {
                    y+=1;
                    printStringWidthRightAlign(lang.getProperty("Rpc Boundary c1")+":",  columnDict.get("infoColumn1"));
                    horizontalGap();
                    printStringWidthLeftAlign(xmlP.getString("c1").trim()+" \u00b5m",  columnDict.get("infoColumn2"));
                    resetStringWidth();
                }
            }

            // The element spans the whole block, from the title to the last row, plus 2 points.
            elements.add(new pdfElement.pdfElementBatch(b.batch_uid, b.jobLink.job_id,
                    null, pageNumber, pageLeft, startY, pageWidth, (2+y-startY)));
        }
    }


	
    /**
     * Draws a custom-fields layout, either for the job (b null) or for a batch. The layout object
     * is deserialised from a Base64 setting. A wholePage layout gets pages of its own, possibly
     * overlaid on a background PDF. An inline layout is drawn as a block cf.height tall at the
     * current position.
     */
    public void batchCustomFields(job j, batch b) {
        // Job-level fields are skipped for the temporary REPORT job.
        if (b == null && j != null && j.job_id.equals("REPORT"))
            return;
        // Job fields need the jobCF setting. Batch fields need the per-probe CustomFields setting
        // and are never drawn for PDF or SDF batches.
        if ((j != null && getBooleanConfig("jobCF") && b == null) || (b != null && getBooleanConfig(probe.prefType(b)+"CustomFields") && !b.probe_type.equals("PDF") && !b.probe_type.equals("SDF"))) {
            int startPageBottom = pageBottom;
            // The bottom margin is moved to the page edge while fields are drawn, so spaceNeeded
            // and wrapping allow cells down to the bottom. The saved value is restored at the end
            // of this block.
            pageBottom = (int)pageHeight;
        	// Job layouts are stored under jobCustomFields and batch layouts under customFields.
        	String cfString = configDict.get( b==null?"jobCustomFields" : "customFields");
        	if(cfString!=null && !cfString.equals("")) {
        		newPageCheck(getBooleanConfig("pageBreakBefore0"));
        		// twoColumnCheck switches to full width before the layout, and resetTwoColumn
        		// returns to columns afterwards, when two-column output is on.
        		twoColumnCheck();
                // spaceNeeded(0) still breaks when y is already past the bottom. For example,
                // after twoColumnCheck set y to pageHeight + 1, which is past the pageBottom of
                // pageHeight set above.
                spaceNeeded(0);
	        	try {
	                ByteArrayInputStream fileIn = new ByteArrayInputStream( Base64.decodeBase64(cfString) );
					// customFieldsInput limits which classes this stream may create.
					ObjectInputStream in = customFieldsInput(fileIn);
					pdfCustomFields cf = (pdfCustomFields) in.readObject();
					in.close();
					fileIn.close();
					if(cf.wholePage) {
						if(cos!=null) {
							cos.close();
							// A page that was opened but not yet drawn on is dropped, so the
							// layout pages follow the previous content directly.
							if(y==pageStartY && pageLeft==truePageLeft) { //then that was a page we just opened and we need to delete it
				        		pageNumber--;
				        		document.removePage(document.getNumberOfPages()-1);
							}
						}
						// Without a background, one new page is made for each layout page index
						// from 0 through cf.lastPage().
						if(cf.backgroundName.equals("")) {
							for(int p=0;p<=cf.lastPage();p++) {
								newPage(true);
					            customFields(j,b,cf,0,p);
							}
						} else {
							//add page and embed existing PDF
							PDDocument embedDoc = PDDocument.load(cf.backgroundPDF);
							// embedDoc is not closed here. Its pages are added to document, so it
							// is held in embeddedPDFs.
							embeddedPDFs.add(embedDoc);
							// The loop covers whichever is longer, the background PDF or the
							// layout. Background pages get the fields drawn on top, and extra
							// layout pages get blank report pages.
							for(int p=0;p<=cf.lastPage() || p<embedDoc.getNumberOfPages();p++) {
								if(p<embedDoc.getNumberOfPages()) {
									PDPage embedPage = embedDoc.getPage(p);
									// APPEND mode with a reset context draws over the page's
									// existing content.
									cos = new PDPageContentStream(document, embedPage,PDPageContentStream.AppendMode.APPEND,true,true);
									y=pageTop;
									pageLeft=truePageLeft;
									pageNumber++;
									// For pages rotated 90 degrees, the stream is rotated and then
									// shifted by the crop box height, so cell coordinates land as
									// they would on an upright page.
									if (embedPage.getRotation() == 90) {
										//rotated.. so pdfBox intends for us to transform the output for it, otherwise it upends everything
										PDRectangle cropBox = embedPage.getCropBox();
										cos.transform(Matrix.getRotateInstance(Math.toRadians(90), 0, 0));
										cos.transform(Matrix.getTranslateInstance(0, -cropBox.getHeight()));
									}
						            // The offset is the background page height minus the report
						            // page height. Cells then keep their distance from the top of
						            // the background page: on an 842-point page with a 792-point
						            // report page, a cell at y 101 lands at PDF 742, 100 points
						            // from the top.
						            customFields(j,b,cf,(int) (embedPage.getMediaBox().getHeight() - pageHeight),p);
									cos.close();
						            document.addPage(embedPage);
								} else {
									newPage(true);
						            customFields(j,b,cf,0,p);
								}									
							}
						}
						// After a whole-page layout, the report continues on a fresh page.
						newPage(true);
					} else {
		                // An inline layout starts after a padding gap and always advances y by
		                // cf.height, whatever the cells drew.
		                y+=padding;
		                int startY = y; 
						if(cf.cells.size()>0) {
			                // The whole block must fit, so the page breaks when cf.height does not
			                // fit on it.
			                spaceNeeded(cf.height);
			                customFields(j,b,cf,0, 0);
			                y=startY+cf.height;
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
                // x is reset because the cell printers leave it inside the last cell.
                x = pageLeft;
                resetTwoColumn();
        	}
            pageBottom = startPageBottom;
        }
    }
    
    /**
     * Wraps the stream in an ObjectInputStream that resolves only classes in java.* or this
     * class's package, plus primitive array types. Any other class name, and any proxy class,
     * throws InvalidClassException. That exception reaches batchCustomFields' catch, and the
     * layout is skipped.
     */
    private static ObjectInputStream customFieldsInput(ByteArrayInputStream fileIn) throws IOException {
        final String ownPackage = pdfGenerator.class.getPackage().getName() + ".";
        return new ObjectInputStream(fileIn) {
            @Override
            protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                // Array prefixes are stripped first: "[Ljava.lang.String;" is checked as
                // "java.lang.String;", and "[I" becomes "I". A one-letter primitive code like that
                // is let through.
                String name = desc.getName().replaceFirst("^\\[+L?", "");
                if (name.length() != 1 && !name.startsWith("java.") && !name.startsWith(ownPackage))
                    throw new InvalidClassException(desc.getName(), "class not accepted for custom fields");
                return super.resolveClass(desc);
            }

            @Override
            protected Class<?> resolveProxyClass(String[] interfaces) throws IOException, ClassNotFoundException {
                throw new InvalidClassException("proxy", "class not accepted for custom fields");
            }
        };
    }

    /**
     * Draws every cell of layout cf that belongs to the given page index, filling values from the
     * job and batch custom-field maps and the readings. Each cell sets y from its own position, so
     * the order of cells does not matter. Interactive cells are logged in elements with their box.
     */
    private void customFields(job j, batch b, pdfCustomFields cf, int pageOffset, int page) {
        int yStart = y;
    	List<customFields.jobReading> r = customFields.getReadings(j,b);
		HashMap<String, String> batchDict = new HashMap<String, String>();
		HashMap<String, String> jobDict = new HashMap<String, String>();
    	// Stored values are keyed by layout uid and cell key, as "uid:key".
    	if(b!=null)
            batchDict = database.getBatchCustomFields(b.batch_uid);
    	if(j!=null)
            jobDict = database.getJobCustomFields(j.job_id);
        for(pdfCell cell:cf.cells) {
        	if(cell.page == page ) {
	        	boolean interactive = true;
				if(cf.wholePage) {
					// Whole-page cells use absolute top-down positions shifted by pageOffset.
					// Inline cells are placed relative to yStart with the layout's minimum y and
					// the padding removed, so the topmost cell starts at yStart - padding.
					y = cell.y -1 - pageOffset;
				} else {
		        	y = yStart + cell.y - cf.minY - padding;
				}
				int startY = y;
	        	if(cell.type.equals("check")) {
	            	// The box outline is drawn only on plain pages. On a background page only the
	            	// mark is drawn.
	            	if(cf.backgroundName.equals("")) {
		        		try {
		            		cos.addRect(cell.x, pageHeight - y - cell.h - 1, cell.w, cell.h);
		     				cos.stroke();
		        		} catch(Exception ce) {
		        			ce.printStackTrace();
		        		}
	            	}

		            // An X across the box is drawn when the stored value exists and is empty or
		            // "true". A missing key or any other value leaves the box unmarked.
		            if(batchDict.containsKey(cf.uid+":"+cell.key) && ( batchDict.get(cf.uid+":"+cell.key).equals("") || batchDict.get(cf.uid+":"+cell.key).equals("true") )) { //either exists and will be true by default, or selected true
		        		try {
		            		cos.moveTo(cell.x,  pageHeight - y - 1);
		            		cos.lineTo(cell.x + cell.w, pageHeight - y - cell.h - 1);
		            		cos.moveTo(cell.x, pageHeight - y - cell.h - 1);
		            		cos.lineTo(cell.x + cell.w, pageHeight - y - 1);
		            		cos.stroke();
		        		} catch(Exception ce) {
		        			ce.printStackTrace();
		        		}
		            }
	        	} else if(cell.type.equals("jobcheck")) {
	        		// Job checkboxes read the job map and draw only the mark, never an outline.
	        		if(jobDict.containsKey(cf.uid+":"+cell.key) && ( jobDict.get(cf.uid+":"+cell.key).equals("") || jobDict.get(cf.uid+":"+cell.key).equals("true") )) { //either exists and will be true by default, or selected true
		        		try {
		            		cos.moveTo(cell.x,  pageHeight - y - 1);
		            		cos.lineTo(cell.x + cell.w, pageHeight - y - cell.h - 1);
		            		cos.moveTo(cell.x, pageHeight - y - cell.h - 1);
		            		cos.lineTo(cell.x + cell.w, pageHeight - y - 1);
		            		cos.stroke();
		        		} catch(Exception ce) {
		        			ce.printStackTrace();
		        		}
		            }
	        	} else if(cell.type.equals("colorlegend")) {
	        		interactive = false;
		        	try {
						// Cells wider than they are tall get a horizontal colour bar with low,
						// middle and high labels beneath it. Taller cells get a vertical bar with
						// the labels to its right.
						if(cell.w > cell.h) {
							// Setup the buffered image to store the color bar
							BufferedImage bufferedImage = new BufferedImage(255, 1, BufferedImage.TYPE_INT_RGB);
							Graphics g = bufferedImage.getGraphics();
							for (int legendx = 0; legendx < 255; legendx++) {
				            	// Each of the 255 pixel columns gets the hue (x - 48) / 280 at
				            	// brightness 0.7. Saturation rises from 0.3 and reaches 1 by x =
				            	// 23. drawImage stretches the strip to the cell.
				            	float s = (float) Math.min(1.0,(0.3+(legendx/32.0f)));
				                g.setColor(Color.getHSBColor((legendx-48.0f)/280.0f, s, 0.7f));            
				                g.drawLine(legendx, 0, legendx, 1);
				            }
							g.dispose();
							PDImageXObject ximage = LosslessFactory.createFromImage(document,bufferedImage);
							// The bar fills the cell minus one text line and 2 points, leaving
							// room for the labels below it.
							int barHeight = cell.h - fontSize - 2;
							cos.drawImage(ximage, cell.x, pageHeight - y - cell.h + 2 +fontSize, cell.w, barHeight);
							cos.addRect(cell.x, pageHeight - y - cell.h + 2 + fontSize, cell.w, barHeight);
		     				cos.stroke();
		     				// y moves to the text line under the bar, and each of the three labels
		     				// is printed from that same y.
		     				y+=cell.h - fontSize - 3;
		        			int starty = y;
							printString(cf.colorRangeLow, cell.x+1, cell.x + cell.w, true);
							y=starty;
							printStringCenter(cf.colorRangeMid(), cell.x+1, cell.x + cell.w, true, fontSize);
							y=starty;
							printStringRight(cf.colorRangeHigh, cell.x+1, cell.x + cell.w, true);
						} else {
				        	int localFont= fontSize;
							int textWidth = (int) Math.max( Math.max(getStringWidth(cf.colorRangeLow, localFont), getStringWidth(cf.colorRangeHigh, localFont)) , getStringWidth(cf.colorRangeMid(), localFont) );
							// The label font drops one point at a time until the widest of the
							// three labels fits in the cell with 5 points to spare.
							while( textWidth >= cell.w - 5) {
								localFont--;
								textWidth = (int) Math.max( Math.max(getStringWidth(cf.colorRangeLow, localFont), getStringWidth(cf.colorRangeHigh, localFont)) , getStringWidth(cf.colorRangeMid(), localFont) );
							}
							// Setup the buffered image to store the color bar
							BufferedImage bufferedImage = new BufferedImage(1, 255, BufferedImage.TYPE_INT_RGB);
							Graphics g = bufferedImage.getGraphics();
							for (int legendy = 0; legendy < 255; legendy++) {
				            	// The vertical gradient uses the same colours in reverse, so the
				            	// top of the bar carries the colours of the high end.
				            	float s = (float) Math.min(1.0,(0.3+((255-legendy)/32.0f)));
				                g.setColor(Color.getHSBColor((255-legendy-48.0f)/280.0f, s, 0.7f));            
				                g.drawLine(0, legendy, 1, legendy);
				            }
							g.dispose();
							PDImageXObject ximage = LosslessFactory.createFromImage(document,bufferedImage);
							// The bar takes the cell width left over after the labels and a
							// 2-point gap.
							int barWidth = cell.w - textWidth - 2;
	System.out.println("textWidth:"+textWidth+" cell.w:"+ cell.w);
							cos.drawImage(ximage, cell.x, pageHeight - y - cell.h - 1,cell.w - textWidth - 2 , cell.h);
							cos.addRect(cell.x, pageHeight - y - cell.h - 1,cell.w - textWidth - 2 , cell.h);
		     				cos.stroke();
		        			int starty = y;
		        			y-=2;
		     				// The high label goes at the top, the middle label at the cell's mid
		     				// height and the low label at the bottom, each in the strip to the
		     				// right of the bar.
		     				printString(cf.colorRangeHigh, cell.x + barWidth + 3, cell.x + cell.w - 1, true,localFont);
							y = starty - 2 + (cell.h - fontSize)/2;
							printString(cf.colorRangeMid(), cell.x + barWidth + 3, cell.x + cell.w - 1, true,localFont);
							y=starty + cell.h - fontSize - 2;
							printString(cf.colorRangeLow, cell.x + barWidth + 3, cell.x + cell.w - 1, true,localFont);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
	        	} else {
	        		// Other cell types print text from customFields.cellString. Only the text and
	        		// combo types, for job or batch, count as interactive.
	        		interactive =  cell.type.equals("jobtext") || cell.type.equals("text") || cell.type.equals("jobcombo") || cell.type.equals("combo");
	        		String text = "";
					try {
						// Any failure while looking up the colour or text leaves the text empty.
						Color c = customFields.cellColor(jobDict, batchDict,j,b,r,cf,cell);
						if(c!=null)
							cos.setNonStrokingColor(c);
						text = customFields.cellString(jobDict, batchDict, j,  b, r, cf, cell);
		        	} catch(Exception e) {
		        		
		        	}
			    	if(cell.alignment.equals("right")) {
					    printStringRight(text, cell.x+1, cell.x + cell.w , true);
			    	} else if(cell.alignment.equals("center")) {
					    printStringCenter(text, cell.x+1, cell.x + cell.w, true, fontSize);
			    	} else {
					    printString(text, cell.x+1, cell.x + cell.w , true);
			    	}
        			try {
        				// The colour is reset to black, since cellColor may have changed it for
        				// this cell.
        				cos.setNonStrokingColor(Color.BLACK);
        			} catch(Exception e) {}
	        	}
	        	// The element box uses the cell's own x, width and height, at the y where the cell
	        	// started.
	        	if(interactive)
	        		elements.add(new pdfElement.pdfElementCustomFields(cf,cell,batchDict,jobDict,b==null?null:b.batch_uid,j==null?null:j.job_id,pageNumber,cell.x,startY,cell.w, cell.h));
        	}
        }
    }
    
    /**
     * One calibration row: left is the label column and right is the value. The one-argument
     * constructor leaves the label empty. batchCals gives the first such row the method label, and
     * later unlabeled rows line up under it.
     */
    private class StringPair {
        String left;
        String right;
        StringPair(String left, String right) {
            this.left = left;
            this.right = right;
        }
        StringPair(String right) {
        	this("",right);
        }
    }
    
    /**
     * Prints calibration details. Each calAdj record becomes a block of label/value rows, with
     * shading on alternate blocks. Without records, a named calibration gives a single Cal Name
     * row.
     */
    public void batchCals(batch b) {
        if( getBooleanConfig(probe.prefType(b)+"Cals") ) {
        	newPageCheck(getBooleanConfig("pageBreakBefore7"));
            int leftWidth = columnDict.get("infoColumn1");
            // Values get the column width left after the label column and a one-font gap.
            int rightWidth = pageWidth - leftWidth - fontSize;
        	if( b.calAdjs.size() >= 1 ) {
        		// Room for the title and five rows is checked first.
        		spaceNeeded( fontSizeSections + ((fontSize + 1) * 5) + padding); 
                printStringSectionTitle(batchName(b.batch_name + " ")+lang.getProperty("Calibration"));
                boolean greyBox = false;
                for(calAdj ca:b.calAdjs) {
                	ArrayList<StringPair> stringPairs = new ArrayList<StringPair>();
                	String prefix = "";
                	// The substrate name prefixes each value, so the entries of different
                	// substrates in one block can be told apart.
                	if(ca.substrate != null)
                		prefix = ca.substrate+" ";
                	if(ca.name != null)
                		stringPairs.add(new StringPair(lang.getProperty("Cal Name"), ca.name));
                	if(ca.datetime != null)
                		stringPairs.add(new StringPair(lang.getProperty("Adjustment Date"),ca.datetime));
    				// The calibration kind is chosen in this order: two-point, one-point, user
    				// zero, non-factory zero offset, factory zero. Only the first match is
    				// printed. A point calibration is followed by a zero offset row when one is
    				// present.
    				if(ca.pt2Target != null) {
                		stringPairs.add(new StringPair(String.format("%s: %s, %s %s",prefix+lang.getProperty("2 Point"),ca.pt1Target, ca.pt2Target,b.cal_units)));
                    	if(ca.zero != null)
                    		stringPairs.add(new StringPair("", String.format("%s: %s %s",prefix+lang.getProperty("Zero Offset"),ca.zero,b.cal_units)));	                		
                	} else if(ca.pt1Target != null) {
                		stringPairs.add(new StringPair(String.format("%s: %s %s",prefix+lang.getProperty("1 Point"),ca.pt1Target,b.cal_units)));
                    	if(ca.zero != null)
                    		stringPairs.add(new StringPair( "", String.format("%s: %s %s",prefix+lang.getProperty("Zero Offset"),ca.zero,b.cal_units)));
                    } else if(ca.user) {
                		stringPairs.add(new StringPair(lang.getProperty("User Zero")));
                    } else if(ca.factory==false && ca.zero!=null) {
						stringPairs.add(new StringPair(String.format("%s: %s %s", prefix+lang.getProperty("Zero Offset"), ca.zero,b.cal_units)));
                    } else if(ca.factory==true) {
                		stringPairs.add(new StringPair(prefix+lang.getProperty("Factory Zero")));
                    }

                	
                    // Adjustment takes precedence over calibrate when both are set.
                    if(ca.adjustment !=null) {
                		stringPairs.add(new StringPair(String.format("%s: %s %s",prefix+lang.getProperty("Adjustment"),ca.adjustment, b.cal_units)));
                    } else if( ca.calibrate !=null) {
                		stringPairs.add(new StringPair( String.format("%s: %s %s",prefix+lang.getProperty("Calibrate"), ca.calibrate, b.cal_units)));
                    	}
                	if(ca.material !=null)
                		stringPairs.add(new StringPair(String.format("%s: %s",prefix+lang.getProperty("Material"), ca.material)));
                	if(ca.thickness !=null)
                		stringPairs.add(new StringPair(String.format("%s: %s %s",prefix+lang.getProperty("Thickness"), ca.thickness, b.cal_units)));
                	if(ca.velocity !=null)
                		stringPairs.add(new StringPair(String.format("%s: %s %s",prefix+lang.getProperty("Velocity"), ca.velocity, b.cal_vel_units)));
                	if(ca.tape_type !=null)
                		stringPairs.add(new StringPair(String.format("%s: %s",prefix+lang.getProperty("Tape Type"), ca.tape_type)));
                	if(ca.linearize !=null)
						stringPairs.add( new StringPair( ca.linearize==true?lang.getProperty("Linearize On"):lang.getProperty("Linearize Off")));
                	if(ca.range !=null)
                		stringPairs.add(new StringPair(String.format("%s: %s %s",prefix+lang.getProperty("Range"), ca.range, b.cal_units)));
                	// the first row without a label gets the method label
                	for(StringPair sp:stringPairs) {
                		if(sp.left.length()<1) {
                			sp.left = lang.getProperty("Adjustment Method");
                			break;
                		}
                	}

                	//now split up right sides
                	for(int i=0;i<stringPairs.size();i++) {
                		StringPair sp = stringPairs.get(i);
                    	// A value that is too wide is split at its last ";", ignoring a ";" at the
                    	// very end. While the left part is still too wide, the split moves to the
                    	// previous ";". The remainder becomes a new row inserted right after, and
                    	// the loop then checks that row as well. For example, "a;b;c" with "a;b;"
                    	// also too wide becomes "a;" and "b; c".
                    	if(getStringWidth(sp.right,fontSize) > rightWidth && sp.right.substring(0, sp.right.length()-1).contains(";")) {
                			int indexOfComma = sp.right.lastIndexOf(";");
                			String left = sp.right.substring(0, indexOfComma + 1 );
                			String right = sp.right.substring(indexOfComma+1).trim();
                        	while(getStringWidth(left,fontSize) > rightWidth && left.substring(0, left.length()-1).contains(";")) {
                        		System.out.println("left["+left+"] ["+left.lastIndexOf(",")+"]["+left.length()+"]");
                				String temp = left;
                				indexOfComma = temp.substring(0, temp.length()-1).lastIndexOf(";");
                				left = temp.substring(0, indexOfComma +1 );
                				right = temp.substring(indexOfComma+1).trim() + " " + right;                        	
                            }
        					sp.right = left;
        					stringPairs.add( i+1, new StringPair( right) );
                    	}                		
                	}
                	// Each printed row takes fontSize + 2 points: resetStringWidth adds fontSize +
                	// 1, and the y++ below adds one more.
                	spaceNeeded(fontSize * stringPairs.size()); 
                    if(greyBox) {
	                	// The grey box starts half a padding above the block, so the shading
	                	// covers part of the gap above it.
	                	y-=padding/2;
	                	readingGreyBox( (fontSize+1) * stringPairs.size() + padding);
	                	y+=padding/2;
                    }
                    // Blocks alternate between plain and shaded, starting plain.
                    greyBox = !greyBox;
                    for(StringPair sp:stringPairs) {
        				if(sp.left.length()>0) {
	        				printStringWidthRightAlign(sp.left+":", leftWidth);
	    	                x+=fontSize;
        				} else {
    	                	x+=fontSize + leftWidth;        					
        				}
	        			// The semicolons that served as split points are shown as commas.
	        			printStringWidthLeftAlign(sp.right.replace(";",","),columnDict.get("infoColumn2"));
	        			resetStringWidth();
	        			y++;
                    }
                	y+=padding;
                }
                // The padding after the last block is taken back.
                y-=padding;
        	} else if(b.cal_name!=null && !b.cal_name.replace(" ","").equals("")) {
        		// Without adjustment records, a cal_name that is not blank (spaces ignored) still
        		// gets a one-row section.
        		spaceNeeded( fontSizeSections + (fontSize*1) + padding); 
                printStringSectionTitle(batchName(b.batch_name + " ")+lang.getProperty("Calibration"));
            	printStringWidthRightAlign(lang.getProperty("Cal Name")+":",leftWidth);
                x+=fontSize;
        		printStringWidthLeftAlign(b.cal_name, columnDict.get("infoColumn2"));
        		resetStringWidth();
        	}
        }    
    }

    /**
     * Prints the batch note under a rule. PDF and SDF batches keep their PDF data in note_text, as
     * batchInfo shows, so they are excluded here.
     */
    public void batchNote(batch b) {
        if ( getBooleanConfig(probe.prefType(b)+"BNote") && b.note_text.trim().length() > 0) {
            if(!b.probe_type.equals("PDF") && !b.probe_type.equals("SDF")) {
            	newPageCheck(getBooleanConfig("pageBreakBefore2"));
	            hr();
	            int yBefore = y;
	            printString(b.note_text, pageLeft, pageRight, true);
	            // The element spans from above the note to below its last line, plus 2 points.
	            elements.add(new pdfElement.pdfElementBatch(b.batch_uid, b.jobLink.job_id, null, pageNumber, pageLeft, yBefore, pageWidth, (2 + y -yBefore)));
            }
        }
    }


	/**
	 * Draws the batch picture and then any extra pictures in b.pictures. Each is centred and
	 * scaled so its longer side is batchPictureSize tenths of an inch. OTL batches skip the main
	 * picture and show only the extra pictures.
	 */
	public void batchPicture(batch b) throws IOException {
		if(
			(getBooleanConfig(probe.prefType(b)+"BPicture") && b.picture.trim().length() > 0)
			&& !(b.probe_type.equals("PDF") || b.probe_type.equals("SDF"))
		)
		{
			ByteArrayInputStream bais = new ByteArrayInputStream(Base64.decodeBase64(b.picture));
			BufferedImage img = ImageIO.read(bais);
			PDImageXObject ximage = LosslessFactory.createFromImage(document, img);

			float scale = (getIntConfig("batchPictureSize") * 7.2f) / Math.max(ximage.getWidth(),  ximage.getHeight());

			float imageHeight = ximage.getHeight()*scale;
			float imageWidth = ximage.getWidth()*scale;
			if (!b.probe_type.equals("OTL")) {
				newPageCheck(getBooleanConfig("pageBreakBefore3"));
				hr();
				// Space for the image plus a padding on each side is checked first, so the image
				// is never split across pages.
				spaceNeeded(padding*2+(int)imageHeight);
				y += padding;
				cos.drawImage(
					ximage,
					pageLeft + (pageWidth - imageWidth)/2,
					pageHeight - y - imageHeight,
					ximage.getWidth()*scale,
					imageHeight
				);
				// The element records the image's actual box, not the full column.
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
				// For OTL batches the section break and rule come here, because the main-picture
				// branch that does this for other probes was skipped.
				if(b.probe_type.equals("OTL")) {
					newPageCheck(getBooleanConfig("pageBreakBefore3"));
					hr();
				}
				// Extra pictures are drawn in the map's iteration order.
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

	/**
	 * Prints a table with one row per enabled primary measurement: the time above each configured
	 * temperature threshold and, when a cure schedule is set, the cure index percentage. Units
	 * come from the first reading, so pdfReadings must not be empty.
	 */
	public void ovenRecorderBatchThresholds(batch b, java.util.List<reading> pdfReadings) {
		if (getBooleanConfig(probe.prefType(b)+"Summary")) {
			String units = pdfReadings.get(0).units();
			xmlParser xmlP = new xmlParser(b.batch_defn);
			// Nothing is printed when every threshold is blank and the cure schedule is shorter
			// than 4 characters. The cure column itself needs more than 3 characters.
			if (xmlP.getString("thresholds").replace("|","").equals("") && xmlP.getString("cure_schedule").length() <4) return;
			// split with -1 keeps empty entries. They are skipped when printing, so "100||150"
			// gives two threshold columns.
			String[] thresholdStrings = xmlP.getString("thresholds").split("\\|", -1);

			// Check page breaks, headers...
			y += padding;
			newPageCheck(getBooleanConfig("pageBreakBefore4"));
			spaceNeeded(fontSizeSections + fontSize * 6);

			printStringSectionTitle(
			batchName(b.batch_name+" ") + lang.getProperty("Time Above Temperature"));

			// Labels
				printStringWidthLeftAlign("", columnDict.get("statsColumn1"));
				// The first header cell is left blank over the label column. Each threshold and
				// the cure index get a column of ataNoteColumn4 width.
				for (String s : thresholdStrings) {
					if (!s.equals("")) {
						printStringWidthRightAlign("Abv "+s + " " + units, columnDict.get("ataNoteColumn4"));
					}
				}
				if (xmlP.getString("cure_schedule").length() >3)
					printStringWidthRightAlign(lang.getProperty("Cure Index") +" %", columnDict.get("ataNoteColumn4"));

				resetStringWidth();

			boolean greyBoxReading = false;
			// Rows alternate shading, starting unshaded.
			for (int i=0; i< b.measurements.length; i++) {
				if (b.measurements[i].userEnabled && b.measurements[i].primaryColumn) {
					// Alternating grey for rows
					if (greyBoxReading) readingGreyBox(fontSize);
					greyBoxReading = !greyBoxReading;

					printStringWidthLeftAlign(b.measurements[i].displayLabel, columnDict.get("statsColumn1"));
					// Each threshold that is not blank is parsed as a BigDecimal and passed to
					// viewOTL.timeAboveThreshold along with the measurement's value index.
					for (String s : thresholdStrings)
						if (!s.equals(""))
							printStringWidthRightAlign(viewOTL.timeAboveThreshold(pdfReadings, b.measurements[i].index, new BigDecimal(s)), columnDict.get("ataNoteColumn4"));
					if (xmlP.getString("cure_schedule").length() >3)
						printStringWidthRightAlign(viewOTL.cureIndexPercent(pdfReadings, b.measurements[i].index, units, xmlP.getString("cure_schedule")) , columnDict.get("ataNoteColumn4"));
					resetStringWidth();
				}
			}
			
			// The second reset leaves an empty line after the table.
			resetStringWidth();
		}
	}

/*
 * Public class for generating PDF's based on input batch.
 */
	

	/**
	 * Batch Statistics
	 * 
	 * Print the batch definition parameters and the summary table
	 * (# / mean / std. dev. / min / max) for each measurement or set.
	 * 
	 * @param b The batch
	 */
	public void batchStatistics(batch b) {
		/* If the Summary preference is enabled for this probe type:
		 *    First, gather up all the data into a stat array (one entry per set or per value)
		 *    Second, print the parameter table and the summary table
		 */

		if (getBooleanConfig(probe.prefType(b) + "Summary")) {
			// Readings are loaded in full. The method ends early for a batch without readings or
			// with no measurement included in statistics.
			List<reading> readings = database.getReadings(b.batch_uid);
			
			if (readings.size() < 1){ return;}
			
			boolean measurementProcessingEnabled = false;
			for (batch.measurement m : b.measurements) if (m.includedInStats()) measurementProcessingEnabled = true;
			if (!measurementProcessingEnabled) return;
			
			// There is one stats bucket per value of a reading (vpr). Batches with more than one
			// set use one bucket per set number instead, sized max set + 1 so the set number
			// indexes the bucket directly.
			stats[] stat = new stats[b.vpr.intValue()];

			if (database.getBatchSetCount(b.batch_uid) > 1) {
				int max_set = database.getBatchMaxSet(b.batch_uid);
				stat = new stats[max_set + 1];
			}
			for (int z = 0; z < stat.length; z++) {
				stat[z] = new stats();
			}
			int count = readings.size();

			if (database.getBatchSetCount(b.batch_uid) > 1) {
				for (int z = 0; z < count; z++) {
					// In set mode, only the first value of each reading (value_no 0) feeds its
					// set's bucket.
					if (readings.get(z).value_no == 0) {
						stat[readings.get(z).set_no].addReading(readings.get(z));
					}
				}
			} else {
				for (int z = 0; z < count; z++) {
					// Otherwise readings are stored value by value in reading order, so the index
					// modulo vpr is the value number. With vpr 3, readings 0 to 5 go to buckets 0,
					// 1, 2, 0, 1, 2.
					int set = z % b.vpr.intValue();
					stat[set].addReading(readings.get(z));
				}
			}

			// Print out the batch definition parameter table, if any
			newPageCheck(getBooleanConfig("pageBreakBefore4"));
			// PA9 parameters take precedence when present. Otherwise the PA2 keys are read.
			String paX = "PA2";
			if (!b.batchDefnParser.getString("PA9MIN").equals("")) {
				paX = "PA9";
			}
			if (!b.batch_defn.equals("")) {
			  // Only the first matching kind of batch definition prints a parameter table, in the
			  // order of this else-if chain: PA, setpoint, smart batch, HiLo, 19840, differential.
			  if (!b.batchDefnParser.getString(paX + "MIN").equals("")) {
				spaceNeeded(fontSizeSections + (fontSize * 6));
				printStringSectionTitle(batchName(b.batch_name + " ") + "SSPC-" + paX);
				printStringWidthRightAlign(lang.getProperty( paX + " Min") + ":",columnDict.get("infoColumn1"));
				printStringWidthRightAlign(b.batchDefnParser.getString( paX + "MIN"), columnDict.get("statsColumn2"));
				resetStringWidth();
				printStringWidthRightAlign(lang.getProperty( paX + " Max") + ":",columnDict.get("infoColumn1"));
				printStringWidthRightAlign(b.batchDefnParser.getString( paX + "MAX"), columnDict.get("statsColumn2"));
				resetStringWidth();
				printStringWidthRightAlign(lang.getProperty("Readings/Spot") + ":",columnDict.get("infoColumn1"));
				printStringWidthRightAlign(b.batchDefnParser.getString( paX + "READ"), columnDict.get("statsColumn2"));
				resetStringWidth();
				printStringWidthRightAlign(lang.getProperty("# Spots") + ":",columnDict.get("infoColumn1"));
				printStringWidthRightAlign(b.batchDefnParser.getString( paX + "SPOTS"), columnDict.get("statsColumn2"));
				resetStringWidth();
				printStringWidthRightAlign(lang.getProperty(paX + " % Min") + ":",columnDict.get("infoColumn1"));
				// The percent limits are shown rounded to whole numbers.
				printStringWidthRightAlign(String.format("%.0f", Float.valueOf(b.batchDefnParser.getString( paX + "PMIN"))), columnDict.get("statsColumn2"));
				resetStringWidth();
				printStringWidthRightAlign(lang.getProperty(paX + " % Max") + ":",columnDict.get("infoColumn1"));
				printStringWidthRightAlign(String.format("%.0f", Float.valueOf(b.batchDefnParser.getString( paX + "PMAX"))), columnDict.get("statsColumn2"));
				resetStringWidth();
				y += padding;
			  }
			  else if (!b.batchDefnParser.getString("SETPOINT").equals("")) {
			  	// Counts the non-ignored readings at or above NDFT, and all non-ignored readings.
			  	// The loop variable set_no here indexes readings.
			  	int upperCount = 0;
			  	int totalCount = 0;
				float NDFT = b.batchDefnParser.getFloat("SETPOINT");
			  	for (int set_no=0; set_no< readings.size(); set_no++) {
			  		if (Boolean.valueOf(readings.get(set_no).ignored) == false) {
					  	float value = Float.valueOf(readings.get(set_no).valueNoLocale());
					  	totalCount++;
					  	if (value == NDFT) {
					  		upperCount++;
					  	} else if (value > NDFT) {
							upperCount++;
						}
			  		}
			  	}
				// Print the IMO PSPC 90/10 parameters
				spaceNeeded(fontSizeSections + (fontSize * 4));
				printStringSectionTitle(batchName(b.batch_name + " ") + "IMO PSPC 90/10");
				printStringWidthRightAlign("NDFT: ",columnDict.get("infoColumn1"));
				printStringWidthRightAlign(b.batchDefnParser.getString("SETPOINT"), columnDict.get("statsColumn2"));
				resetStringWidth();
				printStringWidthRightAlign("% >= NDFT: ",columnDict.get("infoColumn1"));
				printStringWidthRightAlign(b.batchDefnParser.getString("PCTUPPER"), columnDict.get("statsColumn2"));
				resetStringWidth();
				printStringWidthRightAlign("Min. (% NDFT): ",columnDict.get("infoColumn1"));
				printStringWidthRightAlign(b.batchDefnParser.getString("PCTNLOWER"), columnDict.get("statsColumn2"));
				resetStringWidth();
				y += padding;
				
				// Print out the results of the tests
				spaceNeeded(fontSize * 2);
				printStringWidthRightAlign("Test 1 (% >= NDFT):", columnDict.get("infoColumn1"));
				// Test 1 is the share at or above NDFT, in percent. 9 of 10 gives 90.0, which
				// passes when PCTUPPER is 90 or less.
				float testVal = (((float)upperCount / (float)totalCount) * 100);
				printStringWidthRightAlign(String.format("%.1f", Float.valueOf(testVal)), columnDict.get("statsColumn2"));
				if (testVal >= b.batchDefnParser.getFloat("PCTUPPER")) {
					printImageWidth(main.basePath + "res/img/pa2_pass.png", columnDict.get("statsColumn7"));
				} else {
					printImageWidth(main.basePath + "res/img/pa2_fail.png", columnDict.get("statsColumn7"));
				}
				resetStringWidth();
				// Test 2's threshold is SETPOINT / 100 × PCTNLOWER, truncated to an int: SETPOINT
				// 125 and PCTNLOWER 90 give 112. It is compared with the minimum in stat[0].
				Integer minVal = (int) ((b.batchDefnParser.getFloat("SETPOINT") / 100) * b.batchDefnParser.getFloat("PCTNLOWER"));
				printStringWidthRightAlign("Test 2 (Min >= " + minVal + "): ", columnDict.get("infoColumn1"));
				printStringWidthRightAlign(stat[0].getMin(), columnDict.get("statsColumn2"));
				if (stat[0].getMinVal() >= minVal) {
					printImageWidth(main.basePath + "res/img/pa2_pass.png", columnDict.get("statsColumn7"));
				} else {
					printImageWidth(main.basePath + "res/img/pa2_fail.png", columnDict.get("statsColumn7"));
				}
				resetStringWidth();
				y += padding;
			  } else if (!b.batchDefnParser.getString("READ_PER_SPT").equals("")) {
			    // print out the Smart Batch parameters in a table
				spaceNeeded(fontSizeSections + (fontSize * 8));
				printStringSectionTitle(batchName(b.batch_name + " ") + "Smart Batch Parameters");
				printStringWidthRightAlign("#/Spot: ",columnDict.get("infoColumn1"));
				printStringWidthRightAlign(b.batchDefnParser.getString("READ_PER_SPT"), columnDict.get("statsColumn2"));
				resetStringWidth();
				printStringWidthRightAlign("Low Ignore: ",columnDict.get("infoColumn1"));
				printStringWidthRightAlign(b.batchDefnParser.getString("SPT_LO_IGNORE"), columnDict.get("statsColumn2"));
				resetStringWidth();
				printStringWidthRightAlign("High Ignore: ",columnDict.get("infoColumn1"));
				printStringWidthRightAlign(b.batchDefnParser.getString("SPT_HI_IGNORE"), columnDict.get("statsColumn2"));
				resetStringWidth();
				printStringWidthRightAlign("Spot Min: ",columnDict.get("infoColumn1"));
				printStringWidthRightAlign(b.batchDefnParser.getString("SPT_MIN"), columnDict.get("statsColumn2"));
				resetStringWidth();
				printStringWidthRightAlign("Spot Max: ",columnDict.get("infoColumn1"));
				printStringWidthRightAlign(b.batchDefnParser.getString("SPT_MAX"), columnDict.get("statsColumn2"));
				resetStringWidth();
				printStringWidthRightAlign("Spot / Batch: ",columnDict.get("infoColumn1"));
				printStringWidthRightAlign(b.batchDefnParser.getString("SPT_PER_BCH"), columnDict.get("statsColumn2"));
				resetStringWidth();
				printStringWidthRightAlign("Batch Min: ",columnDict.get("infoColumn1"));
				printStringWidthRightAlign(b.batchDefnParser.getString("B_MIN"), columnDict.get("statsColumn2"));
				resetStringWidth();
				printStringWidthRightAlign("Batch Max: ",columnDict.get("infoColumn1"));
				printStringWidthRightAlign(b.batchDefnParser.getString("B_MAX"), columnDict.get("statsColumn2"));
				resetStringWidth();
				y += padding;
				
			  } else if (b.hiloEnabledCount() > 0){
				  /******** Print out a HiLo Summary table */
				  boolean printHeader = b.vpr > 1;
				  // A header row of measurement labels is printed only when a reading has more
				  // than one value, and the space check includes it only then.
				  spaceNeeded(fontSizeSections + (fontSize * (printHeader ? 3 : 2)) + padding);
				  printStringSectionTitle(batchName(b.batch_name + " ") + "HiLo");
				  if (printHeader) {
					  x+=columnDict.get("infoColumn1");
					  for (batch.measurement m : b.measurements)
						  if (m.hiloEnabled) printStringWidthRightAlign(m.displayLabel, columnDict.get("statsColumn2"));
					  resetStringWidth();
					  y+=padding;
				  }
				  printStringWidthRightAlign("Lo Limit: ",columnDict.get("infoColumn1"));
				  for (batch.measurement m : b.measurements)
						  if (m.hiloEnabled) printStringWidthRightAlign(m.loLimit,columnDict.get("statsColumn2"));
				  resetStringWidth();
				  printStringWidthRightAlign("Hi Limit: ",columnDict.get("infoColumn1"));
				  for (batch.measurement m : b.measurements)
						  if (m.hiloEnabled) printStringWidthRightAlign(m.hiLimit,columnDict.get("statsColumn2"));
				  resetStringWidth();
			      y += padding;
			      
			      // count num cells in each area
			      int[] countHigh = new int[b.vpr];
			      int[] countLow = new int[b.vpr];
			      int[] countGood = new int[b.vpr];
			      
			      // Counts are indexed by value number. A reading counts as low if under loLimit,
			      // else high if over hiLimit, else good, so with only one limit set the other
			      // side never counts. Ignored and invalid readings are left out.
			      for (int i = 0; i < readings.size(); i++) {
			    	  reading r = readings.get(i);
			    	  if (!Boolean.valueOf(r.ignored) && r.validReading()) {
			    		  batch.measurement m = b.getMeasurementByValueNo(r.value_no);
					      if (m.hiloEnabled) {
					          float value = Float.valueOf(r.valueNoLocale());
					          if (m.loLimit.length() > 0 && value < Float.valueOf(m.loLimit)) countLow[r.value_no]++;
					          else if (m.hiLimit.length() > 0 && value > Float.valueOf(m.hiLimit)) countHigh[r.value_no]++;
					          else countGood[r.value_no]++;
					      }
			    	  }
			      }
			      
			      // print out how many in low area
			      spaceNeeded(fontSize * 3);
			      // Icons mark the low, good and high rows in the label column.
			      printImageWidth(main.basePath + "res/img/hilo_low.png", (columnDict.get("infoColumn1")));
			      for (batch.measurement m : b.measurements) {
					      if (m.hiloEnabled) printStringWidthRightAlign(countLow[m.index] + "", columnDict.get("statsColumn2"));
			      }
			      resetStringWidth();
			      printImageWidth(main.basePath + "res/img/pa2_pass.png", (columnDict.get("infoColumn1")));
			      for (batch.measurement m : b.measurements) {
					      if (m.hiloEnabled) printStringWidthRightAlign(countGood[m.index] + "", columnDict.get("statsColumn2"));
			      }
			      resetStringWidth();
			      printImageWidth(main.basePath + "res/img/hilo_high.png", (columnDict.get("infoColumn1")));
			      for (batch.measurement m : b.measurements) {
					      if (m.hiloEnabled) printStringWidthRightAlign(countHigh[m.index] + "", columnDict.get("statsColumn2"));
			      }
			      resetStringWidth();
			      y += padding;
			      
			  } else if (b.batch_defn.contains("ISO19840")) {
				  boolean test9b = true;
				  boolean test9c = true;
				  boolean test9d = true;
				  // The maximum-NDFT limit and test 9d apply only when USE_MAX_NDFT is "1".
				  boolean useMaxNDFT = (b.batchDefnParser.getString("USE_MAX_NDFT").equals("1"));
				  int repeatCount = 0;
				  int between80and100Count = 0;
				  
				  BigDecimal ndft80per = new BigDecimal(b.batchDefnParser.getString("NDFT")).multiply(new BigDecimal(".8"));
				  stats stat1 = new stats();
				  for (reading r : readings) {
					  if (!Boolean.valueOf(r.ignored)) {
						  // For value 1, a stored "1" counts as a repeat. Value 0 readings go into
						  // the statistics and the band tests.
						  if (r.value_no == 1 && r.value().equals("1")) {
							  repeatCount++;
						  } else if (r.value_no == 0) {
							  stat1.addReading(r);
							  // Each value-0 reading lands in the first matching band: below 80%
							  // of NDFT fails 9b, at or below NDFT counts toward 9c, and above
							  // MAX_NDFT fails 9d. With NDFT 100 and a maximum of 120, 75 fails
							  // 9b, 90 counts, and 130 fails 9d.
							  if (new BigDecimal(r.valueNoLocale()).compareTo(ndft80per) < 0) {
								  test9b = false;
							  } else if (new BigDecimal(r.valueNoLocale()).compareTo(new BigDecimal(b.batchDefnParser.getString("NDFT"))) <= 0) {
								  between80and100Count++;
							  } else if (useMaxNDFT && new BigDecimal(r.valueNoLocale()).compareTo(new BigDecimal(b.batchDefnParser.getString("MAX_NDFT"))) > 0){
								  test9d = false;
							  }
						  }
					  }
				  }
				  // 9c passes when under 20% of the readings fall between 80% and 100% of NDFT, in
				  // whole percent rounded down. 3 of 20 gives 15% and passes; 4 of 20 gives 20%
				  // and fails.
				  int percentBetween80and100 = (int) Math.floor((100*(double)between80and100Count)/((double)stat1.count));
				  if (percentBetween80and100 < 20) test9c = true;
				  else test9c = false;
				  
				  
				  spaceNeeded(fontSizeSections + (fontSize * 4));
				  printStringSectionTitle(batchName(b.batch_name + " ") + "ISO 19840");
				  printStringWidthRightAlign("NDFT: ",columnDict.get("infoColumn1"));
				  printStringWidthRightAlign(b.batchDefnParser.getString("NDFT"), columnDict.get("statsColumn2"));
				  resetStringWidth();
				  printStringWidthRightAlign("Min. #: ",columnDict.get("infoColumn1"));
				  printStringWidthRightAlign(b.batchDefnParser.getString("MIN_N"), columnDict.get("statsColumn2"));
				  resetStringWidth();
				  if (useMaxNDFT) {
					  printStringWidthRightAlign("Max NDFT: ",columnDict.get("infoColumn1"));
					  printStringWidthRightAlign(b.batchDefnParser.getString("MAX_NDFT"), columnDict.get("statsColumn2"));
					  resetStringWidth();
				  }
				  y += padding;
				  
				  // Print out the results of the tests
				  spaceNeeded(fontSize * 6);
				  printStringWidthRightAlign("# Repeats:", columnDict.get("infoColumn1"));
				  // Repeats are shown out of 2.
				  printStringWidthRightAlign(String.valueOf(repeatCount) + " / 2", columnDict.get("statsColumn2"));
				  resetStringWidth();
				  printStringWidthRightAlign("Test (# >= " + b.batchDefnParser.getString("MIN_N") + "):", columnDict.get("infoColumn1"));
				  printStringWidthRightAlign(stat1.getCount(), columnDict.get("statsColumn2"));
				  if (stat1.count >= b.batchDefnParser.getFloat("MIN_N")) {
					  printImageWidth(main.basePath + "res/img/pa2_pass.png", columnDict.get("statsColumn7"));
				  } else {
					  printImageWidth(main.basePath + "res/img/pa2_fail.png", columnDict.get("statsColumn7"));
				  }
				  resetStringWidth();
				  printStringWidthRightAlign("Test 9a (Mean >= NDFT):", columnDict.get("infoColumn1"));
				  printStringWidthRightAlign(stat1.getMean() + "", columnDict.get("statsColumn2"));
				  if (stat1.getMeanVal() >= b.batchDefnParser.getFloat("NDFT")) {
					  printImageWidth(main.basePath + "res/img/pa2_pass.png", columnDict.get("statsColumn7"));
				  } else {
					  printImageWidth(main.basePath + "res/img/pa2_fail.png", columnDict.get("statsColumn7"));
				  }
				  resetStringWidth();
				  printStringWidthRightAlign("Test 9b (All >= 80% NDFT):", columnDict.get("infoColumn1"));
				  printStringWidthRightAlign("", columnDict.get("statsColumn2"));
				  if (test9b) {
					  printImageWidth(main.basePath + "res/img/pa2_pass.png", columnDict.get("statsColumn7"));
				  } else {
					  printImageWidth(main.basePath + "res/img/pa2_fail.png", columnDict.get("statsColumn7"));
				  }
				  resetStringWidth();
				  printStringWidthRightAlign("Test 9c (#[80%,100%]):", columnDict.get("infoColumn1"));
				  printStringWidthRightAlign(percentBetween80and100 + "%", columnDict.get("statsColumn2"));
				  if (test9c) {
					  printImageWidth(main.basePath + "res/img/pa2_pass.png", columnDict.get("statsColumn7"));
				  } else {
					  printImageWidth(main.basePath + "res/img/pa2_fail.png", columnDict.get("statsColumn7"));
				  }
				  resetStringWidth();
				  if (useMaxNDFT) {
					  printStringWidthRightAlign("Test 9d (All <= Max NDFT):", columnDict.get("infoColumn1"));
					  printStringWidthRightAlign("", columnDict.get("statsColumn2"));
					  if (test9d) {
						  printImageWidth(main.basePath + "res/img/pa2_pass.png", columnDict.get("statsColumn7"));
					  } else {
						  printImageWidth(main.basePath + "res/img/pa2_fail.png", columnDict.get("statsColumn7"));
					  }
					  resetStringWidth();					  
				  }
				  y += padding;
			  } else if(b.batch_defn.contains("DIFF_data")) {
	                // print the differential targets in a table
	                spaceNeeded(fontSizeSections + (fontSize * 2) + padding);
	                // The columns are the measurements whose label starts with "diff_", shown
	                // without that prefix. The targets row reads the batch definition value stored
	                // under the full label.
	                printStringSectionTitle(batchName(b.batch_name + " ") + main.lang.getProperty( "Differential"));
	                printStringWidthRightAlign("",columnDict.get("infoColumn1"));
	                for(batch.measurement m : b.measurements) {
	                	String label = m.label;
	                	if (label.startsWith("diff_")) {
		                    label = label.replace("diff_", "");
	                		printStringWidthRightAlign(label, columnDict.get("statsColumn2"));
	                	}
	                }
	                resetStringWidth();
	                y += padding;
	                printStringWidthRightAlign(main.lang.getProperty( "Targets")+":",columnDict.get("infoColumn1"));
	                for(batch.measurement m : b.measurements) {
	                	String label = m.label;
	                	if (label.startsWith("diff_")) {
	    	                printStringWidthRightAlign(b.batchDefnParser.getString(label), columnDict.get("statsColumn2"));
	                	}
	                }
	                resetStringWidth();
	                y += padding;
			  }
			}

			// Print out the statistics summary table
			boolean pa_sb = ((!b.batchDefnParser.getString(paX + "MIN").equals("")) || (!b.batchDefnParser.getString("READ_PER_SPT").equals("")));
			// Reserves room for the title and paddings plus vpr + 1 lines for each set up to the
			// highest set number.
			spaceNeeded(fontSizeSections + (padding * 2) + (fontSize * (b.vpr + 1) * database.getBatchMaxSet(b.batch_uid)));
			printStringSectionTitle(batchName(b.batch_name + " ") + lang.getProperty( "Summary"));
			// When a PA or smart-batch pass column is present, statsColumn7 keeps its own column.
			// Otherwise its width is merged into the label column.
			printStringWidthRightAlign("", columnDict.get("statsColumn1") + (pa_sb ? 0 : columnDict.get("statsColumn7"))); 
			printStringWidthRightAlign("# ", columnDict.get("statsColumn2"));
			printStringWidthRightAlign("x\u0305 ", columnDict.get("statsColumn3"));
			printStringWidthRightAlign("\u03C3 ", columnDict.get("statsColumn4"));
			printStringWidthRightAlign("\u2193\u0332 ", columnDict.get("statsColumn5"));
			printStringWidthRightAlign("\u2191\u0305 ", columnDict.get("statsColumn6"));
			if (!b.batchDefnParser.getString(paX + "MIN").equals("")) {
				printStringWidthRightAlign(paX + " ", columnDict.get("statsColumn7"));
			} else if (!b.batchDefnParser.getString("READ_PER_SPT").equals("")) {
				printStringWidthRightAlign("SB ", columnDict.get("statsColumn7"));
			}
			resetStringWidth();
			y += padding;

			if (database.getBatchSetCount(b.batch_uid) > 1) {
				int length = stat.length;
				// In set mode the batch row summarises the set means. Each non-empty set adds its
				// mean, with its getMeanSig, as one value, so the count shown is the number of
				// sets.
				stats topStat = new stats();
				for (int h = 1; h < length; h++) {
					if (stat[h].count > 0) {
						topStat.addReading(stat[h].getMeanVal(), stat[h].getMeanSig());
					}
				}
				printStringWidthLeftAlign(batchName(b.batch_name), columnDict.get("statsColumn1") + (pa_sb ? 0 : columnDict.get("statsColumn7")));				
				printStringWidthRightAlign(topStat.getCount() + "",columnDict.get("statsColumn2"));
				printStringWidthRightAlign(topStat.getMean(),columnDict.get("statsColumn3"));
				printStringWidthRightAlign(topStat.getStdev(),columnDict.get("statsColumn4"));
				printStringWidthRightAlign(topStat.getMin() + "", columnDict.get("statsColumn5"));
				printStringWidthRightAlign(topStat.getMax() + "", columnDict.get("statsColumn6"));

				if (!b.batchDefnParser.getString(paX + "MIN").equals("")) {
					// A PA pass needs the mean of set means to be at least MIN, at most MAX unless
					// MAX is 0, and at least SPOTS sets. Each set then needs at least READ
					// readings and a mean between MIN × PMIN% and MAX × PMAX%. With MIN 100 and
					// PMIN 80, a set mean of 79 fails.
					Boolean pass = true;
					if (topStat.getMeanVal() < b.batchDefnParser.getFloat(paX + "MIN")) {
						pass = false;
					} else if ((b.batchDefnParser.getFloat(paX + "MAX")) != 0 && (topStat.getMeanVal() > b.batchDefnParser.getFloat(paX + "MAX"))) {
						pass = false;
					} else if ((database.getBatchSetCount(b.batch_uid)) < (b.batchDefnParser.getFloat(paX + "SPOTS"))) {
						pass = false;
					}
					if (pass) { // Calculate any lower level stat's failures
						for (int h = 1; h < (database.getBatchMaxSet(b.batch_uid) + 1); h++) {
							if (stat[h].count > 0) {
								if (stat[h].getCountVal() < (b.batchDefnParser.getFloat(paX + "READ"))) {
									pass = false;
								} else if ((stat[h].getMeanVal()) < (b.batchDefnParser.getFloat(paX + "MIN")) * (b.batchDefnParser.getFloat(paX + "PMIN")) / 100) {
									pass = false;
								} else if (((b.batchDefnParser.getFloat(paX + "MAX")) != 0) && ((stat[h].getMeanVal()) > (b.batchDefnParser.getFloat(paX + "MAX")) * (b.batchDefnParser.getFloat(paX + "PMAX")) / 100)) {
									pass = false;
								}
							}
						}
					}
					if (pass) {
						printImageWidth(main.basePath + "res/img/pa2_pass.png", columnDict.get("statsColumn7"));
					} else {
						printImageWidth(main.basePath + "res/img/pa2_fail.png", columnDict.get("statsColumn7"));
					}
				} else if (!b.batchDefnParser.getString("READ_PER_SPT").equals("")) {
					// A smart-batch pass needs at least SPT_PER_BCH sets and a mean of set means
					// within B_MIN to B_MAX, with no maximum when B_MAX is 0. Each set then needs
					// READ_PER_SPT minus both ignore counts readings (for example 5 - 1 - 1 = 3)
					// and a mean within SPT_MIN to SPT_MAX.
					Boolean pass = true;
					if (topStat.getCountVal() < (b.batchDefnParser.getFloat("SPT_PER_BCH"))) {
						pass = false;
					} else if (topStat.getMeanVal() < (b.batchDefnParser.getFloat("B_MIN"))) {
						pass = false;
					} else if (((b.batchDefnParser.getFloat("B_MAX"))) != 0 && (topStat.getMeanVal() > (b.batchDefnParser.getFloat("B_MAX")))) {
						pass = false;
					}
					if (pass) { // Calculate any lower level stat's failures
						for (int h = 1; h < (database.getBatchMaxSet(b.batch_uid) + 1); h++) {
							if (stat[h].count > 0) {
								if (stat[h].getCountVal() < (b.batchDefnParser.getFloat("READ_PER_SPT")) - (b.batchDefnParser.getFloat("SPT_LO_IGNORE")) - (b.batchDefnParser.getFloat("SPT_HI_IGNORE"))) {
									pass = false;
									break;
								} else if ((stat[h].getMeanVal()) < (b.batchDefnParser.getFloat("SPT_MIN"))) {
									pass = false;
									break;
								} else if (((b.batchDefnParser.getFloat("SPT_MAX"))) != 0 && ((stat[h].getMeanVal()) > (b.batchDefnParser.getFloat("SPT_MAX")))) {
									pass = false;
									break;
								}
							}
						}
					}
					if (pass) {
						printImageWidth(main.basePath + "res/img/pa2_pass.png", columnDict.get("statsColumn7"));
					} else {
						printImageWidth(main.basePath + "res/img/pa2_fail.png", columnDict.get("statsColumn7"));
					}
				}
				resetStringWidth();
				y += padding;

				// Set rows alternate shading, starting unshaded. Each row repeats the per-set part
				// of the pass test for its own icon.
				Boolean lightToggle = false;
				for (int h = 1; h < (database.getBatchMaxSet(b.batch_uid) + 1); h++) {
					if (stat[h].count > 0) {
						spaceNeeded(fontSize + 2);
						if (lightToggle) {
							readingGreyBox(fontSize + 2);
						}
						lightToggle = !lightToggle;
						y++;
						printStringWidthLeftAlign("s" + h, columnDict.get("statsColumn1") + (pa_sb ? 0 : columnDict.get("statsColumn7")));
						printStringWidthRightAlign(stat[h].getCount() + "",columnDict.get("statsColumn2"));
						printStringWidthRightAlign(stat[h].getMean(),columnDict.get("statsColumn3"));
						printStringWidthRightAlign(stat[h].getStdev(),columnDict.get("statsColumn4"));
						printStringWidthRightAlign(stat[h].getMin() + "", columnDict.get("statsColumn5"));
						printStringWidthRightAlign(stat[h].getMax() + "", columnDict.get("statsColumn6"));
						if (!b.batchDefnParser.getString(paX + "MIN").equals("")) {
							Boolean pass = true;
							if (stat[h].getCountVal() < b.batchDefnParser.getFloat(paX + "READ")) {
								pass = false;
							} else if ((stat[h].getMeanVal()) < (b.batchDefnParser.getFloat(paX + "MIN")) * (b.batchDefnParser.getFloat(paX + "PMIN")) / 100) {
								pass = false;
							} else if (((b.batchDefnParser.getFloat(paX + "MAX")) != 0) && ((stat[h].getMeanVal()) > (b.batchDefnParser.getFloat(paX + "MAX")) * (b.batchDefnParser.getFloat(paX + "PMAX")) / 100)) {
								pass = false;
							}
							if (pass) {
								printImageWidth(main.basePath + "res/img/pa2_pass.png", columnDict.get("statsColumn7"));
							} else {
								printImageWidth(main.basePath + "res/img/pa2_fail.png", columnDict.get("statsColumn7"));
							}
						} else if (!b.batchDefnParser.getString("READ_PER_SPT").equals("")) {
							Boolean pass = true;
							if (stat[h].getCountVal() < (b.batchDefnParser.getFloat("READ_PER_SPT")) - (b.batchDefnParser.getFloat("SPT_LO_IGNORE")) - (b.batchDefnParser.getFloat("SPT_HI_IGNORE"))) {
								pass = false;
							} else if ((stat[h].getMeanVal()) < (b.batchDefnParser.getFloat("SPT_MIN"))) {
								pass = false;
							} else if (((b.batchDefnParser.getFloat("SPT_MAX"))) != 0 && ((stat[h].getMeanVal()) > (b.batchDefnParser.getFloat("SPT_MAX")))) {
								pass = false;
							}
							if (pass) {
								printImageWidth(main.basePath + "res/img/pa2_pass.png", columnDict.get("statsColumn7"));
							} else {
								printImageWidth(main.basePath + "res/img/pa2_fail.png", columnDict.get("statsColumn7"));
							}
						}
						resetStringWidth();
					}
				}
			} else {
				Boolean lightToggle = false;
				for (batch.measurement m : b.measurements) {
					if (m.includedInStats()) {
						if (lightToggle) {
							readingGreyBox(fontSize + 2);
						}
						lightToggle = !lightToggle;
						y++;
						// m.index selects both the stats bucket and the reading whose units label
						// the row, which is the first stored entry for that value.
						int i = m.index;
						String units;
						if (readings.get(i).units().length() > 0) {
							units = " (" + readings.get(i).units() + ")";
						} else {
							units = "";
						}
						String tmp = m.verboseDisplayLabel + units;
						// Labels too wide for the column get a line of their own
						if (getStringWidth(tmp + " " + stat[i].getCount(), fontSize) > (columnDict.get("statsColumn1") + (pa_sb ? 0 : columnDict.get("statsColumn7") + columnDict.get("statsColumn2")))) {
							// lightToggle has already flipped, so false here means the row is
							// shaded. Its box is redrawn two lines tall to cover the wrapped
							// label.
							if (!lightToggle) {
								readingGreyBox((fontSize+2)*2);
							}
							printStringWidthLeftAlign(tmp, columnDict.get("statsColumn1") + (pa_sb ? 0 : columnDict.get("statsColumn7")));
							resetStringWidth();
							x += columnDict.get("statsColumn1") + (pa_sb ? 0 : columnDict.get("statsColumn7"));
						} else {
							printStringWidthLeftAlign(tmp, columnDict.get("statsColumn1") + (pa_sb ? 0 : columnDict.get("statsColumn7")));
						}
						printStringWidthRightAlign(stat[i].getCount() + "",columnDict.get("statsColumn2"));
						printStringWidthRightAlign(stat[i].getMean(),columnDict.get("statsColumn3"));
						printStringWidthRightAlign(stat[i].getStdev(),columnDict.get("statsColumn4"));
						printStringWidthRightAlign(stat[i].getMin(), columnDict.get("statsColumn5"));
						printStringWidthRightAlign(stat[i].getMax(), columnDict.get("statsColumn6"));
						resetStringWidth();
					}
				}
			}
			// OTL batches follow the summary with the time-above-temperature table.
			if (b.probe_type.equals("OTL")) {
				// Print out the oven recorder threshold sections
				ovenRecorderBatchThresholds(b, readings);
			}
		}
	}



    /**
     * Handles up to three pictures on a reading: picture, rpic1 and rpic2. Each is scaled so its
     * longer side is readingPictureSize tenths of an inch and drawn against the right edge of the
     * column. With enable false nothing is drawn and only the height is returned; each picture
     * adds its height plus two paddings.
     */
    public int readingPicture(reading r, Boolean enable) {
        int ret = 0;
        try {
            if(!r.picture.equals("")) {
                //This if statement is called to format and print images found in a single reading.
                ByteArrayInputStream bais = new ByteArrayInputStream(Base64.decodeBase64(r.picture));
                BufferedImage img = ImageIO.read(bais);
                PDImageXObject ximage = LosslessFactory.createFromImage(document, img);
                float scale = (getIntConfig("readingPictureSize") * 7.2f) / Math.max(ximage.getWidth(), ximage.getHeight());
                float imageHeight = ximage.getHeight() * scale;
                float imageWidth = ximage.getWidth() * scale;
                if(enable){
                    // x is saved because a page break inside spaceNeeded resets it to pageLeft.
                    int priorx = x;
                    spaceNeeded((int)imageHeight);    //if not enough space for the image move to a new page
                    x = priorx;
                    y += padding;
                    cos.drawImage(ximage, pageLeft + pageWidth - imageWidth, pageHeight - y - imageHeight, imageWidth, imageHeight);
                    //create pdfElement reference
                    elements.add(new pdfElement.pdfElementReading(r.batch_uid, r.seq_no, "readingPictureSize", pageNumber, (int)(pageLeft + (pageWidth - imageWidth)), y, (int)Math.ceil(imageWidth), (int)Math.ceil(imageHeight)));
                    y += (imageHeight + padding);
                }
                ret += (int)imageHeight + (padding * 2);
            }
            if(!r.rpic1.equals("")) {
                ByteArrayInputStream bais = new ByteArrayInputStream(Base64.decodeBase64(r.rpic1));
                BufferedImage img = ImageIO.read(bais);
                PDImageXObject ximage = LosslessFactory.createFromImage(document, img);
                float scale = (getIntConfig("readingPictureSize") * 7.2f) / Math.max(ximage.getWidth(), ximage.getHeight());
                float imageHeight = ximage.getHeight() * scale;
                float imageWidth = ximage.getWidth() * scale;
                if(enable){
                    int priorx = x;
                    spaceNeeded((int)imageHeight);    //if not enough space for the image move to a new page
                    x = priorx;
                    y += padding;
                    cos.drawImage(ximage, pageLeft + pageWidth - imageWidth, pageHeight - y - imageHeight, imageWidth, imageHeight);
                    //create pdfElement reference
                    elements.add(new pdfElement.pdfElementReading(r.batch_uid, r.seq_no, "readingPictureSize", pageNumber, (int)(pageLeft + (pageWidth - imageWidth)), y, (int)Math.ceil(imageWidth), (int)Math.ceil(imageHeight)));
                    y += (imageHeight + padding);
                }
                ret += (int)imageHeight + (padding * 2);
            }
            if(!r.rpic2.equals("")) {
                ByteArrayInputStream bais = new ByteArrayInputStream(Base64.decodeBase64(r.rpic2));
                BufferedImage img = ImageIO.read(bais);
                // rpic2 is copied with its pure white pixels made fully transparent. The alpha
                // bits are forced on before comparing, so a white pixel matches whatever its
                // original alpha.
                RGBImageFilter filter = new RGBImageFilter() {
                    // the color we are looking for... Alpha bits are set to opaque
                    public int markerRGB = Color.WHITE.getRGB() | 0xFF000000;

                    @Override
                    public final int filterRGB(int x, int y, int rgb) {
                        if ((rgb | 0xFF000000) == markerRGB) {
                            // Mark the alpha bits as zero - transparent
                            return 0x00FFFFFF & rgb;
                        }
                        else {
                            // nothing to do
                            return rgb;
                        }
                    }
                };

                ImageProducer ip = new FilteredImageSource(img.getSource(), filter);
                Image im = Toolkit.getDefaultToolkit().createImage(ip);
                // Drawing the filtered image into a new ARGB buffer turns it back into a
                // BufferedImage that LosslessFactory can embed along with its transparency.
                BufferedImage dest = new BufferedImage(img.getWidth(), img.getHeight(), BufferedImage.TYPE_INT_ARGB);
                Graphics2D g2 = dest.createGraphics();
                g2.drawImage(im, 0, 0, null);
                g2.dispose();
                img = dest;
                PDImageXObject ximage = LosslessFactory.createFromImage(document, img);
                float scale = (getIntConfig("readingPictureSize") * 7.2f) / Math.max(ximage.getWidth(), ximage.getHeight());
                float imageHeight = ximage.getHeight() * scale;
                float imageWidth = ximage.getWidth() * scale;
                if(enable){
                    int priorx = x;
                    spaceNeeded((int)imageHeight);    //if not enough space for the image move to a new page
                    x = priorx;
                    y += padding;
                    cos.drawImage(ximage, pageLeft + pageWidth - imageWidth, pageHeight - y - imageHeight, imageWidth, imageHeight);
                    //create pdfElement reference
                    elements.add(new pdfElement.pdfElementReading(r.batch_uid, r.seq_no, "readingPictureSize", pageNumber, (int)(pageLeft + (pageWidth - imageWidth)), y, (int)Math.ceil(imageWidth), (int)Math.ceil(imageHeight)));
                    y += (imageHeight + padding);
                }
                ret += (int)imageHeight + (padding * 2);
            }
        } catch (Exception e) {e.printStackTrace();}
        return ret;
    }

    /**
     * Prints a date row above a reading whenever its date differs from the last one printed.
     * Batches with custom timestamps, and probe types with Time off, get no date rows.
     */
    private void readingDate(batch b, reading r, boolean greyBox, int columnWidths[]){
        if(getBooleanConfig(probe.prefType(b) + "Time")) { //if time is enabled for this probe
            if(!b.customTimestamps) {
                if (!currentDate.equals(r.date())) {
                    boolean timeEnabled = false;
                    int i=0;
                    // The date is right-aligned to the end of the date/time column: the widths of
                    // the counter column and of every shown column up to and including
                    // Reading_Date/Time are summed. No date row is printed when that column is not
                    // shown.
                    int rightMargin = columnWidths[i++];//first column
                    if(b.reportLines <= 1) {
                        for (batch.measurement m : b.measurements) {
                            if (m.userEnabled) {
                                if (m.reportPref == null || getBooleanConfig(m.reportPref)) {
                                    rightMargin += columnWidths[i++];
                                    if (m.label.equals("Reading_Date/Time")) {
                                        timeEnabled = true;
                                        break;
                                    }
                                }
                            }
                        }
                    } else{
                        //right align even if a reading is disabled
                         rightMargin = pageWidth;
                    }
                    if (timeEnabled) {
                        currentDate = r.date();
                        if (greyBox) {
                            readingGreyBox(fontSize + 2);
                        }
                        printStringWidthRightAlign(r.date(),rightMargin);
                        resetStringWidth();
                    }
                }
            }

        }
    }

    //generate the column widths for the table
    public int[] calcIdealColumnWidths(batch b, List<reading> pdfReadings){
        // Computes one width per table column: column 0 for the reading counter, then one per
        // shown measurement. Each column starts at the widest of its label, its units and the
        // first reading's formatted value. The free width is then shared out by weight: 4 for text
        // columns, 1 for image columns, 0 for the counter.
        int[] ret = new int[b.displayColumns(configDict)+1];//readings must be displayed in a table for this to be accurate
        int[] weights = new int[ret.length];
        // The counter column is wide enough for five digits.
        ret[0] = (int)getStringWidth("99999",fontSize).floatValue();
        weights[0] = 0;
        for(int line=1; line<=b.reportLines; line++) {
            int i = 0;
            for (int j = 0; j < b.measurements.length; j++) {
                batch.measurement m = b.measurements[j];
                if(m.userEnabled) {
                    if (m.reportLine == line) {
                        if (m.reportPref == null || getBooleanConfig(m.reportPref)) {
                            i++;
                            // The last measurement, the note, always takes the last column,
                            // whatever its position in the line.
                            if(j == b.measurements.length-1) { //allow the note to take up however much space it needs
                                i = ret.length - 1;
                            }
                            //batch label
                            ret[i] = Math.max(ret[i], (int)getStringWidth(m.displayLabel,fontSize).floatValue());
                            //units label
                            if (m.validUnits && m.reportUnits) {
                                String unitsText = "(" + pdfReadings.get(m.index).units() + ")";
                                ret[i] = Math.max(ret[i], (int) getStringWidth(unitsText,fontSize).floatValue());
                            }
                            //measurements
                            if(m.rts.reportImage(b, pdfReadings.get(m.index)) == null) {
                                ret[i] = Math.max(ret[i], (int)getStringWidth(m.rts.toStringReport(b, pdfReadings.get(m.index), true), fontSize).floatValue());
                                weights[i] = 4;
                            } else{ //print image
                                // A value shown as an image needs only one font size of width.
                                ret[i] = Math.max(ret[i], fontSize);
                                weights[i] = 1;
                            }
                        }
                    }
                }
            }
        }
        //distribute padding by weight
        int currentWidthsum = 0;
        for(int w:ret) { currentWidthsum+=w;}
        int weightSum = 0;
        for(int w:weights) { weightSum+=w;}
        System.out.println("widthsOfTheColumns:"+currentWidthsum+" pageWidth:" + pageWidth);
        // Worked example: pageWidth 468, starting widths summing to 268, and weights 4, 4 and 1.
        // Then 200 / 9 = 22 per weight, so the text columns gain 88 each and the image column 22.
        // The 2 points left over from rounding are added below.
        int remainingSpacePerColumn = (pageWidth - currentWidthsum) / weightSum;
        // give each column its weighted share of the remaining space
        for(int i=0; i < ret.length; i++) {
            ret[i] +=remainingSpacePerColumn*weights[i];
        }
        //check if there is any leftover space
        currentWidthsum = 0;
        for(int w:ret) {currentWidthsum+=w;}
        System.out.println("widthsOfTheColumns:"+currentWidthsum+" pageWidth:" + pageWidth);
        // Any rounding remainder, positive or negative, goes to the counter column so that a row
        // fills pageWidth exactly.
        ret[0] += (pageWidth - currentWidthsum);
        System.out.println("columns:"+ Arrays.toString(ret));
        return ret;
    }

    /**
     * Prints the readings table for each set: a header, then one row per reading with date rows,
     * shading, note and pictures. It breaks pages as needed and reprints the header after each
     * break.
     */
    public void batchReadings(batch b){
        System.out.println("batch readings["+b.batch_uid+"]");
        Boolean greyBoxReading = false;
        String prefType = probe.prefType(b);
        List<reading> pdfReadings = database.getReadings(b.batch_uid);
        // If this probe type's FullWidth option is set, twoColumnCheck first switches to full
        // width in two-column output. resetTwoColumn at the end returns to columns.
        if((getBooleanConfig(prefType + "Readings")) && (pdfReadings.size() > 0)) {
            //add blank page for two column layout if necessary
            twoColumnCheck(prefType);
            newPageCheck(getBooleanConfig("pageBreakBefore5"));
            //set up columns
            int[] columnWidths = calcIdealColumnWidths(b,pdfReadings);
            //process readings
            if(pdfReadings.size() == 0) return;
            // Sets are numbered from 1 to maxSet. Batches without sets use an empty set label in
            // the header.
            for(int s=1;s<b.maxSet+1;s++){
                String headerText = "s"+s+" ";
                if(!b.hasSets){
                    headerText = "";
                 }
                //print header for this set
                batchReadingsHeader(b, headerText, pdfReadings, columnWidths, prefType + "Readings");
                int count = 0;
                // Entries are stepped by vpr because each reading is stored as vpr consecutive
                // values, and the first value carries set_no and ignored. The bound stops before a
                // trailing incomplete group.
                for(int i=0;i<pdfReadings.size()-(b.vpr-1);i+=b.vpr){
                    reading r = pdfReadings.get(i);
                    if (r.set_no == s) {
                        count++;
                        // Ignored readings are printed, shaded, unless the probe type's Ignored
                        // option is on.
                        if ((!Boolean.valueOf(r.ignored)) || (Boolean.valueOf(r.ignored) && !getBooleanConfig(prefType + "Ignored"))) {
                            //Move to a new page if the page is rendered incomplete
                            if (spaceNeeded(batchReadingsHeight(b, r, prefType) + fontSize)) {
                                // The check above reserves one extra line for a possible date row.
                                // After a break, the table header is printed again.
                                batchReadingsHeader(b, headerText, pdfReadings, columnWidths, prefType + "Readings");
                            }
                            //date/time
                            readingDate(b, r, greyBoxReading, columnWidths);
                            // The second check runs after the date row, which may itself have used
                            // up the remaining room.
                            if (spaceNeeded(batchReadingsHeight(b, r, prefType))) {
                                //move to new page and reprint header
                                batchReadingsHeader(b, headerText, pdfReadings, columnWidths, prefType + "Readings");
                            }
                            //print grey background box
                            if (Boolean.valueOf(r.ignored)) {
                                readingIgnoredBox(batchReadingsHeight(b, r, prefType));
                            } else {
                                if (greyBoxReading) {
                                    readingGreyBox(batchReadingsHeight(b, r, prefType));
                                }
                            }
                            greyBoxReading = !greyBoxReading;
                            y+=1;//print a line of empty space to space out readings in the table
                            //print reading values
                            for(int line=1; line<=b.reportLines; line++) {
                                int columnsDisplayed = 0;
                                if(line==1){
                                    printStringWidthRightAlign(count + "",columnWidths[columnsDisplayed]);
                                }else{
                                    x+=columnWidths[0];
                                }
                                for (int j = 0; j < b.measurements.length; j++) {
                                    batch.measurement m = b.measurements[j];
                                    if(m.userEnabled) {
                                        if (m.reportLine == line) {
                                            if (m.reportPref == null || getBooleanConfig(m.reportPref)) {
                                                // On multi-line layouts the last measurement jumps
                                                // to the last column at the right edge, matching the
                                                // header.
                                                if(j==b.measurements.length-1 && b.reportLines>1) {
                                                    x=pageLeft+pageWidth-columnWidths[columnWidths.length-1];
                                                    columnsDisplayed=columnWidths.length-2;
                                                }
                                                // Each value is printed as text right-aligned in its
                                                // column, or as an icon from res/img when the value
                                                // has an image form.
                                                if(m.rts.reportImage(b, pdfReadings.get(i+m.index)) == null) {
                                                    printStringWidthRightAlign(m.rts.toStringReport(b, pdfReadings.get(i+m.index), true), columnWidths[columnsDisplayed+1]);
                                               }else{
                                                    printImageWidth(main.basePath + "res/img/"+m.rts.reportImage(b, pdfReadings.get(i+m.index))+".png",columnWidths[columnsDisplayed+1]);
                                                }
                                                columnsDisplayed++;
                                            }
                                        }
                                    }
                                }
                                resetStringWidth();//tell string prints to consume remaining space and correct lines
                            }
                            //record reference information
                            elements.add(new pdfElement.pdfElementReading(b.batch_uid, r.seq_no, null, pageNumber, pageLeft, y - fontSize*b.reportLines, pageWidth, batchReadingsHeight(b, r, prefType)));
                            //print note & picture below if applicable
                            batchReadingsNote(b, r, prefType);
                       }
                    }
                }
                y+=padding; //small space after all readings
            }
            resetTwoColumn();
       }
    }

    //add header for list of readings
    public void batchReadingsHeader(batch b, String name, List<reading> pdfReadings, int[] columnWidths, String prefType){
        spaceNeeded(fontSizeSections + (2 * padding) + fontSize*(2+b.reportLines));    //make sure there is room for a heading, the label lines, and a row of units
        printStringSectionTitle(batchName(b.batch_name+" ")+name+lang.getProperty("Readings"));
        //first column
        for(int line=1; line<=b.reportLines; line++) {
            int columnsDisplayed = 0;
            if(line==1){
                // On the label lines, the counter column header "#" appears only on the first
                // line.
                printStringWidthRightAlign("#", columnWidths[0]);
            }else{
                x+=columnWidths[0];
            }

            for (int j = 0; j < b.measurements.length; j++) {
                batch.measurement m = b.measurements[j];
                if (m.userEnabled) {
                        if (m.reportLine == line) {
                            if (m.reportPref == null || getBooleanConfig(m.reportPref)) {
                                if(j==b.measurements.length-1 && b.reportLines>1) { //force note to last column
                                    x=pageLeft+pageWidth-columnWidths[columnWidths.length-1];
                                    columnsDisplayed=columnWidths.length-2;
                                }
                                printStringWidthRightAlign(m.displayLabel, columnWidths[columnsDisplayed+1]);
                                columnsDisplayed++;
                            }
                        }
                    }
                }
                resetStringWidth();//tell string prints to consume remaining space and correct lines
            }
        //then print units
        //first column. Don't actually print the label here, this resets x to beginning of the start of units
        printStringWidthRightAlign("", columnWidths[0]);
        int columnsDisplayed = 0;
        int baseFontSize = fontSize;
        for (int i = 0; i < b.measurements.length; i++) {
            if(b.measurements[i].userEnabled) {
                    if (b.measurements[i].reportLine ==1) {
                        if (b.measurements[i].reportPref == null || getBooleanConfig(b.measurements[i].reportPref)) {
                            String unitsText = "";
                            if (b.measurements[i].validUnits && b.measurements[i].reportUnits && pdfReadings.get(b.measurements[i].index).units().length() > 0) {
                                unitsText = "(" + pdfReadings.get(b.measurements[i].index).units() + ")";
                            }
                            int width = columnWidths[columnsDisplayed+1];
                            fontSize = baseFontSize;
                            //shrink the font until the units fit the column
                            while (getStringWidth(unitsText, fontSize) > width) {
                                fontSize--;
                            }
                            printStringWidthRightAlign(unitsText, width);
                            fontSize = baseFontSize;
                            columnsDisplayed++;
                        }
                    }
            }
        }
        resetStringWidth();
    }

    public int batchReadingsHeight(batch b, reading r, String prefType){ //get the height that readings and notes will consume
        int ret = fontSize+1; //one line spacing
        // Each extra report line adds one line plus a padding.
        ret += (fontSize+padding)*(b.reportLines-1);
        //note
        if(b.ataNotes) {
            if (getBooleanConfig("ataLayers")) {
                //get layers count
                int[] layers = util.intArrayFromStringSplitOnSpace(r.attr);
                int start = pageRight - columnDict.get("ataNoteColumn6");
                //check that space isn't left below note
                ret += Math.max(fontSize * (layers[0] + 2), printString(r.note_text, start, pageRight, false));
            } else {
                // The note height is measured by a printString call that does not draw, in the
                // note column at the right edge.
                ret += printString(r.note_text, pageRight - columnDict.get("noteColumn1"), pageRight, false);
            }
        }else{
            if(getBooleanConfig(prefType + "Notes")) {
                //add height for notes
                if (!r.note_text.equals("")) {
                    ret += printString(r.note_text, pageRight - columnDict.get("noteColumn1"), pageRight,false);//on the next line below readings
                }
            }
        }
        //pictures both the picture in the note, and rpic1/rpic2 attached to the reading
        if(getBooleanConfig(prefType + "Pictures")) {
            if(!r.picture.equals("") || !r.rpic1.equals("") || !r.rpic2.equals("")){
                // readingPicture with enable false only adds up the picture heights.
                ret += readingPicture(r,false);
            }
        }
        return ret;
    }


	/**
	 * Prints what goes below a reading row. Layered ata readings get a layer table with the note
	 * to its right. Other readings get the note right-aligned in the note column. Any pictures
	 * follow.
	 */
	public void batchReadingsNote(batch b, reading r, String prefType) {
		if (b.ataNotes && getBooleanConfig("ataLayers")) {
			int yAfterLayer;
			int yBeforeLayer = y;
			String[] layerNames = { "B", "C", "D", "E", "F", "Y" };
			// r.attr holds the layer count followed by pairs of values per layer/interface
			int[] layers = util.intArrayFromStringSplitOnSpace(r.attr);
			// The table is printed from the top pair down. With 2 layers, lastIndex starts at 8:
			// the glue row uses values 7 and 8, the layer rows use 5, 6 and then 3, 4, and the
			// substrate row uses 1 and 2.
			int lastIndex = 4 + 2 * layers[0];
			x = pageLeft + columnDict.get("ataNoteColumn1");
			printStringWidthLeftAlign(String.valueOf(lang.getProperty("Glue")) + " Y:", columnDict.get("ataNoteColumn2").intValue());
			printStringWidthLeftAlign(String.valueOf(layers[lastIndex - 1]), columnDict.get("ataNoteColumn3").intValue());
			printStringWidthLeftAlign("Y/Z " + lang.getProperty("Interface") + ":", columnDict.get("ataNoteColumn4").intValue());
			printStringWidthLeftAlign(String.valueOf(layers[lastIndex]), columnDict.get("ataNoteColumn5").intValue());
			resetStringWidth();
			lastIndex -= 2;
			for (int i = 0; i < layers[0]; i++) {
				x = pageLeft + columnDict.get("ataNoteColumn1");
				printStringWidthLeftAlign(String.valueOf(lang.getProperty("Layer")) + " " + (layers[0] - i) + ": " + layerNames[layers[0] - i - 1],
						columnDict.get("ataNoteColumn2").intValue());
				printStringWidthLeftAlign(String.valueOf(layers[lastIndex - 1]), columnDict.get("ataNoteColumn3").intValue());
				// The first layer row pairs its layer letter with Y for the interface. Later rows
				// pair it with the letter of the layer printed before them; with 2 layers that
				// gives "C/Y", then "B/C".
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
				// The note starts back at the top of the layer table, and y ends at whichever of
				// the two is lower.
				y = yBeforeLayer;
				printStringRight(r.note_text, pageLeft + pageWidth - columnDict.get("ataNoteColumn6").intValue(), pageLeft + pageWidth, true);
				y = Math.max(y, yAfterLayer);
			}
		} else if (getBooleanConfig(String.valueOf(prefType) + "Notes") && !r.note_text.equals("")) {
			printStringRight(r.note_text, pageLeft + pageWidth - columnDict.get("noteColumn1").intValue(), pageLeft + pageWidth, true);
		}
		// x is set to the note column before the pictures. readingPicture draws against the right
		// edge and restores this x after a page break.
		x = pageRight - columnDict.get("noteColumn1").intValue();
		if (getBooleanConfig(String.valueOf(prefType) + "Pictures") && (!r.picture.equals("") || !r.rpic1.equals("") || !r.rpic2.equals("")))
			readingPicture(r, Boolean.valueOf(true));
		// Leaves x at the column start for the next row.
		x = pageLeft;
	}

	/**
	 * Draws one line chart overlaying the readings of every non-ignored batch whose report type
	 * equals type, when at least two batches match. Each batch gets its own dataset, with colours
	 * from a list of seven that repeats after seven batches.
	 */
	public void batchChartComparison(String job_name, List<batch> batches, String yLabel, int vNo1, String type) throws IOException {
		if (getBooleanConfig("jobCompareChart")) {
			List<String> batchUIDs = new ArrayList<>();
			List<String> batchNames = new ArrayList<>();
			for (batch b : batches) {
				System.out.println(String.valueOf(type) + "||" + probe.reportType(b) + "||" + b.jobLink.ignored + "||" + b);
				if (probe.reportType(b).equals(type) && !b.jobLink.ignored) {
					batchUIDs.add(b.batch_uid);
					batchNames.add(b.batch_name);
					System.out.println("Add");
				} else {
					System.out.println("No Add");
				}
			}
			Color[] colors = new Color[] { Color.RED, Color.BLUE, Color.GREEN, new Color(205, 190, 110), Color.CYAN, Color.MAGENTA, Color.YELLOW };
			if (batchUIDs.size() > 1) {
				newPageCheck(getBooleanConfig("pageBreakBefore6"));
				boolean isTimestamped = getBooleanConfig("timestampedCharts");
				taltevikChart.chart c = new taltevikChart.chart(job_name, isTimestamped ? main.lang.getProperty("Time") : main.lang.getProperty("Reading Number"), null,
						isTimestamped);
				boolean firstvalue = true;
				for (int j = 0; j < batchUIDs.size(); j++) {
					List<reading> pdfReadings = database.getReadingsLite(batchUIDs.get(j));
					// Batches with one reading or none are skipped and get no legend entry, but
					// their colour slot is still used up.
					if (pdfReadings.size() <= 1)
						continue;
					taltevikChart.dataset d = new taltevikChart.dataset(batchNames.get(j), colors[j % colors.length]);
					// drop leading invalid readings
					while (!pdfReadings.get(0).validReading()) {
						// The loop stops once the list is empty, so get(0) is never called on an
						// empty list.
						pdfReadings.remove(0);
						if (pdfReadings.size() == 0)
							break;
					}
					if (pdfReadings.size() == 0)
						continue;
					// The units of the first batch that is drawn name the y axis.
					if (firstvalue) {
						yLabel = String.valueOf(yLabel) + " (" + pdfReadings.get(0).units() + ")";
						firstvalue = false;
					}
					for (int i = 0; i < pdfReadings.size(); i++) {
						// Only entries for value vNo1 that are not ignored and not "---" become
						// points. x is the position in the list plus 1, or the timestamp in
						// milliseconds.
						if (pdfReadings.get(i).value_no.intValue() == vNo1 && !Boolean.valueOf(pdfReadings.get(i).ignored) && !pdfReadings.get(i).valueNoLocale().equals("---")) {
							long index = (i + 1);
							if (isTimestamped)
								index = pdfReadings.get(i).unixTimeStamp() * 1000L;
							d.add(index, pdfReadings.get(i));
						}
					}
					c.add(d);
				}
				// If no batch had drawable readings, the chart is dropped.
				if (firstvalue)
					return;
				c.ylegend = yLabel;
				// chartSize is set in tenths of an inch, so 30 gives 216 points of height.
				int chartSize = (int) (getIntConfig("chartSize").intValue() * 7.2F);
				int width = this.pageWidth * 2;
				int height = chartSize * 2;
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				// The chart is rendered at twice the width and height with a doubled font size,
				// encoded as JPEG, decoded and embedded losslessly. It is then drawn at half that
				// size, which gives two pixels per point.
				saveImage(c.drawChart(width, height, this.fontSize * 2), baos, 1.0F);
				PDImageXObject ximage = LosslessFactory.createFromImage(this.document, ImageIO.read(new ByteArrayInputStream(baos.toByteArray())));
				spaceNeeded(this.padding + chartSize);
				y += this.padding;
				this.cos.drawImage(ximage, this.pageLeft, this.pageHeight - y - chartSize, this.pageWidth, chartSize);
				// The element keeps the chart object and font size alongside its box.
				this.elements.add(new pdfElement.pdfElementChart(c, "chartSize", this.pageNumber, this.pageLeft, y, this.pageWidth, chartSize, this.fontSize));
				y += chartSize + this.padding;
			}
		}
	}

	/**
	 * Plots up to three values of each reading as separate lines, in blue, red and green, against
	 * reading number or time. A reading is skipped for a line when its first value is ignored. A
	 * stored "null" value becomes a null point in that line.
	 */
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
				// i / VPR + 1 is the reading number: with VPR 3, entries 0, 1 and 2 are reading 1,
				// and entry 3 starts reading 2.
				long index = (i / VPR + 1);
				if (isTimestamped)
					index = pdfReadings.get(i).unixTimeStamp() * 1000L;
				// i - vNo1 is the first entry of the same reading, which carries the ignored flag.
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
			// The third line is left out when its label is empty.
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

	/**
	 * Draws a stacked chart of two or three layer values per reading, with series names and
	 * colours read from the batch_defn XML. Only valid, non-null, non-ignored entries are plotted.
	 * The third-layer series is used only when VPR is above 2.
	 */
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
			// Series are added bottom layer first, and their colours are set after adding. The top
			// series joins only for three-value readings.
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

	/**
	 * Maps the layer colour names red, green and blue to colours. Any other name, including an
	 * empty one, gives red.
	 */
	public Color colorFromString(String colorName) {
		switch (colorName) {
		case "red":
			return Color.RED;
		case "green":
			// Green is built through HSB from RGB (0, 100, 0), a darker green than Color.GREEN.
			float[] c = Color.RGBtoHSB(0, 100, 0, null);
			return Color.getHSBColor(c[0], c[1], c[2]);
		case "blue":
			return Color.BLUE;
		}
		return Color.RED;
	}

	/**
	 * Draws the OTL batch's stored chart picture, centred, with its longer side scaled to 432
	 * points (six inches). In two-column output the width is set to the column width instead,
	 * keeping the aspect ratio.
	 */
	public void ovenRecorderBatchChart(batch b) throws IOException {
		if (getBooleanConfig("otlCharts") && b.probe_type.equals("OTL") && !b.picture.equals("")) {
			newPageCheck(getBooleanConfig("pageBreakBefore6"));
			hr();
			ByteArrayInputStream bais = new ByteArrayInputStream(Base64.decodeBase64(b.picture));
			BufferedImage img = ImageIO.read(bais);
			PDImageXObject ximage = LosslessFactory.createFromImage(this.document, img);
			float scale = 432.0F / Math.max(ximage.getWidth(), ximage.getHeight());
			float imageHeight = ximage.getHeight() * scale;
			float imageWidth = ximage.getWidth() * scale;
			if (getBooleanConfig("twoColumns")) {
				imageWidth = this.pageWidth;
				imageHeight = imageWidth * ximage.getHeight() / ximage.getWidth();
			}
			spaceNeeded(this.padding * 2 + (int) imageHeight);
			y += this.padding;
			this.cos.drawImage(ximage, this.pageLeft + (this.pageWidth - imageWidth) / 2.0F, this.pageHeight - y - imageHeight, imageWidth, imageHeight);
			y = (int) (y + (imageHeight + this.padding));
		}
	}

	/**
	 * Chart generation without a measurement, so the chart shows max, average and min lines rather
	 * than HiLo limits.
	 */
	public void batchChartGen(String batch_name, String yLabel, int valueNumber, int VPR, List<reading> chartReadings, Boolean ChartOn, Boolean HistOn, String linePref, String histPref)
			throws IOException {
		batchChartGen(batch_name, yLabel, valueNumber, VPR, chartReadings, ChartOn, HistOn, null, linePref, histPref);
	}



  /**
   * Draws a line chart, a histogram or both for one value of a batch's readings. The list is cut
   * down to that value, and statistics are taken over valid, non-ignored, non-null readings. Each
   * chart is rendered at double size, JPEG-encoded and drawn at pageWidth by chartSize.
   */
  public void batchChartGen(String batch_name, String yLabel, int valueNumber, final int VPR, final List<reading> chartReadings, final Boolean ChartOn, final Boolean HistOn, batch.measurement m, String linePref, String histPref) throws IOException {
    if (!ChartOn && !HistOn) {
      return;
    }

    List<reading> pdfReadings = new ArrayList<reading>();
    if (VPR > 1) {
      // Picks every VPR-th entry starting at valueNumber; with VPR 2 and value 1 that is entries
      // 1, 3, 5 and so on. The ignored flag of each reading's first entry is written onto the
      // picked reading object, which is the same object held in chartReadings.
      for (int i = valueNumber; i < chartReadings.size(); i += VPR) {
        reading r = chartReadings.get(i);
        r.ignored = chartReadings.get(i-valueNumber).ignored; //propagate the ignored flag from the first value of the reading
        pdfReadings.add(r);
      }
    } else {
      pdfReadings.addAll(chartReadings);
    }

    List<reading> pdfReadingsNotIgnored = new ArrayList<reading>();

    // The non-ignored list is built back to front, so it is in reverse reading order.
    for (int i = pdfReadings.size()-1; i > -1; i--) {
      if (Boolean.valueOf(pdfReadings.get(i).ignored) != true) {
        pdfReadingsNotIgnored.add(pdfReadings.get(i));
      }

    }

    stats readingStat = new stats();
    List<Double> readings = new ArrayList<Double>();

    for (int i = 0; i < pdfReadingsNotIgnored.size(); i++){
      if (!pdfReadingsNotIgnored.get(i).value().equals("null") && pdfReadingsNotIgnored.get(i).validReading()) {
        readings.add(Double.valueOf(pdfReadingsNotIgnored.get(i).valueNoLocale()));
        readingStat.addReading(pdfReadingsNotIgnored.get(i));
      }
    }
    double[] readingsArray = new double[readings.size()];
    for (int i = 0; i<readings.size(); i++) {
      readingsArray[i] = readings.get(i);
    }

    // The title drops the units part of the label, from " (" onward.
    String chartTitle = batch_name + " - " + yLabel.split(" \\(")[0];

    // A line chart needs at least two readings.
    if (ChartOn && pdfReadings.size() > 1) {

      newPageCheck(getBooleanConfig("pageBreakBefore6") );

      String units = pdfReadings.get(0).units();

      int firstIndexNotIgnored = 0;

      while (firstIndexNotIgnored <= pdfReadings.size() - 1 && Boolean.valueOf(pdfReadings.get(firstIndexNotIgnored).ignored) == true) {
        firstIndexNotIgnored++;
      }

      // every reading is ignored: no chart and no histogram
      if (firstIndexNotIgnored > pdfReadings.size() - 1) {
        return;
      }
      boolean timestampMode = false;
      if (getBooleanConfig("timestampedCharts")) {
        // if the first reading has a timestamp we assume the rest of them will, too
        // if not then plot against the reading number
        timestampMode = !pdfReadings.get(firstIndexNotIgnored).timestamp.equals("");
      }

      taltevikChart.chart c = new taltevikChart.chart(chartTitle, timestampMode ? main.lang.getProperty(("Time")) : main.lang.getProperty("Reading Number"), null, timestampMode);
      taltevikChart.dataset ds = new taltevikChart.dataset(lang.getProperty("Readings"), Color.RED);


      for (int i = 0; i < pdfReadings.size(); i++) {
        if (Boolean.valueOf(pdfReadings.get(i).ignored) != true) {
          long index = i+1;
          if (timestampMode) {
            index = pdfReadings.get(i).unixTimeStamp()*1000L;
          }
          // Invalid or "null" values become null points. Ignored readings are left out but still
          // use up their reading number.
          if (pdfReadings.get(i).value().equals("null") || !pdfReadings.get(i).validReading()) {
            ds.add(index, null);
          } else {
            ds.add(index, pdfReadings.get(i));
          }
        }
      }

      c.add(ds);

      // A measurement with HiLo on shows its limits as reference lines. Otherwise the max, average
      // and min of the counted readings are shown.
      if (m != null && m.hiloEnabled) {
        if (m.hiLimit.length() > 0) c.add(new taltevikChart.hr(String.format("%s: %s",lang.getProperty("Hi Limit"),m.hiLimit), Double.valueOf(m.hiLimit), Color.BLUE, 6, 6));
        if (m.loLimit.length() > 0) c.add(new taltevikChart.hr(String.format("%s: %s",lang.getProperty("Lo Limit"),m.loLimit), Double.valueOf(m.loLimit), Color.GREEN, 12, 6));
      } else {
        c.add(new taltevikChart.hr(String.format("%s: %s",lang.getProperty("Max"),readingStat.getMax()), readingStat.getMaxVal() , Color.BLUE, 6, 6));
        c.add(new taltevikChart.hr(String.format(lang.getProperty("Avg") + ": %s",readingStat.getMean()), readingStat.getMeanVal() , Color.ORANGE, 3, 6));
        c.add(new taltevikChart.hr(String.format("%s: %s",lang.getProperty("Min"),readingStat.getMin()), readingStat.getMinVal() , Color.GREEN, 12, 6));
      }

      if(units.length() >0){
        yLabel += " (" + units +")";
      }
      c.ylegend = yLabel;

      // Same size rule as elsewhere: 72 / 10 points per configured unit.
      int chartSize = (int) (72 /10f * getIntConfig("chartSize"));

      int width = pageWidth*2;
      int height = chartSize*2;

      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      saveImage(c.drawChart(width, height, fontSize*2), baos, 1.0f);
      PDImageXObject ximage = LosslessFactory.createFromImage(document, ImageIO.read(new ByteArrayInputStream(baos.toByteArray())));

      spaceNeeded(padding + chartSize);
      y+= padding;
      cos.drawImage(ximage, pageLeft, pageHeight - y - chartSize, pageWidth, chartSize);

      elements.add(new pdfElement.pdfElementChart(c, "chartSize", pageNumber, pageLeft, y, pageWidth, chartSize, fontSize));

      y+= chartSize;
      y+=padding;

    }

       // A histogram needs at least two counted readings. Its reference lines are the mean and the
       // mean ± one standard deviation, printed with getMeanSig decimal places; 2 gives "%.2f".
       if (HistOn && readingStat.getCountVal() > 1) {


         taltevikChart.chart c = new taltevikChart.histogram(chartTitle, lang.getProperty("Number of Readings"), yLabel);

         taltevikChart.dataset ds = new taltevikChart.dataset(lang.getProperty("Readings"), Color.BLUE, readingsArray);
         c.add(ds);

         Color orange = new Color(255,120,0);

         c.add(new taltevikChart.hr(String.format(lang.getProperty("Avg") + ": %s",readingStat.getMean()), readingStat.getMeanVal() , orange, 12, 3));
         c.add(new taltevikChart.hr(String.format("+1 \u03c3: %."+readingStat.getMeanSig()+"f",readingStat.getMeanVal()+ readingStat.getStdevVal()), readingStat.getMeanVal() + readingStat.getStdevVal(), orange, 3, 3));
         c.add(new taltevikChart.hr(String.format("-1 \u03c3: %."+readingStat.getMeanSig()+"f",readingStat.getMeanVal()- readingStat.getStdevVal()), readingStat.getMeanVal() - readingStat.getStdevVal(), orange, 3, 3));

         int chartSize = (int) (72 /10f * getIntConfig("chartSize"));

         int width = pageWidth*2;
         int height = chartSize*2;

         ByteArrayOutputStream baos = new ByteArrayOutputStream();
         saveImage(c.drawChart(width, height, fontSize*2), baos, 1.0f);
         PDImageXObject ximage = LosslessFactory.createFromImage(document, ImageIO.read(new ByteArrayInputStream(baos.toByteArray())));

         spaceNeeded(padding + chartSize);
         y+= padding;
         cos.drawImage(ximage, pageLeft, pageHeight - y - chartSize, pageWidth, chartSize);

         elements.add(new pdfElement.pdfElementChart(c, "chartSize", pageNumber, pageLeft, y, pageWidth, chartSize, fontSize));


         y+= chartSize;
         y+=padding;


       }


  }

  /**
   * Encodes image as JPEG into baos at the given quality, 1.0 being the highest, using the first
   * JPEG writer that ImageIO offers. The writer is disposed and the stream closed even when
   * writing fails.
   */
  static void saveImage(BufferedImage image, ByteArrayOutputStream baos, float quality) throws IOException {

      ImageWriter jpgWriter = ImageIO.getImageWritersByFormatName("jpg").next();
      ImageWriteParam jpgWriteParam = jpgWriter.getDefaultWriteParam();
      jpgWriteParam.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
      jpgWriteParam.setCompressionQuality(quality);
      ImageOutputStream ios = ImageIO.createImageOutputStream(baos);
      try {
        jpgWriter.setOutput(ios);
        IIOImage outputImage = new IIOImage(image, null, null);
        jpgWriter.write(null, outputImage, jpgWriteParam);
      } finally {
        jpgWriter.dispose();
        ios.close();
      }
 }


  /**
   * Draws the batch's custom chart first, if its preference is on, then a chart and/or histogram
   * for each enabled measurement that has charts. An OTL custom chart returns straight away, so no
   * per-measurement charts follow it.
   */
  public void batchChart(batch b) throws IOException {
    String prefType = probe.prefType(b);

    List<reading> pdfReadings = database.getReadings(b.batch_uid);

    // custom chart (layers, up to 3 lines or oven recorder) first, then the per-measurement charts


    if (getBooleanConfig(prefType + b.customChartPref)) {
      switch(b.customChart) {
        case batch.customChartStacked:
          int[] indices = new int[3];
          String[] names = new String[3];
          int i =0;

          // Collects the measurements flagged for the custom chart. Their names are wrapped as
          // LayerNName XML elements so batchChartGenLayers can read them from the generated
          // definition.
          for (batch.measurement m : b.measurements) {
            if (m.inCustomChart && m.userEnabled) {
              indices[i] = m.index;
              names[i] = new StringBuilder("<Layer").append(i+1).append("Name>").append(m.displayLabel).append("</Layer").append(i+1).append("Name>").toString();
              i++;
            }
          }
          // The indices are passed last first, so the third collected measurement becomes vNo1,
          // the top series, which is used only when VPR is above 2. The layer colours are fixed
          // here as blue, green and red.
          batchChartGenLayers(b.batch_name, b.customChartTitle, indices[2], indices[1], indices[0], new StringBuilder("<Layers><Layer1Colour>blue</Layer1Colour><Layer2Colour>green</Layer2Colour><Layer3Colour>red</Layer3Colour>").append(names[0]).append(names[1]).append(names[2]).append("</Layers>").toString(), b.vpr,pdfReadings, prefType + b.customChartPref);
          break;
        case batch.customChartMultiLineALLRequired:
        case batch.customChartMultiLineWithNullSupport:
          // 3-line chart
          indices = new int[3];
          names = new String[3];
          i =0;
          for (batch.measurement m : b.measurements) {
            if (m.inCustomChart && m.userEnabled) {
              System.out.println(new StringBuilder("in 3 line chart:").append(m).toString());
              indices[i] = m.index;
              names[i++] = m.displayLabel;
            }
          }
          if (b.customChart == batch.customChartMultiLineWithNullSupport) {
            // a single measurement gets a line chart, with the histogram taken from the matching histogram option

            if (i == 1) {
             // Derives the histogram key from the chart key: "otlCharts" becomes "otlChart", then
             // "otlHist".
             String histPref = (prefType + b.customChartPref).replace("Charts","Chart").replace("Chart","Hist"); // create the key for the histogram options

             batchChartGen(b.batch_name, names[0], indices[0], b.vpr, pdfReadings, true, getBooleanConfig(histPref), prefType + b.customChartPref, histPref);


            } else if (i == 2) {
              // Two measurements use the three-line chart with an empty third label, which leaves
              // the third line out.
              batchChartGen3Lines(b.batch_name, b.customChartTitle, indices[0], names[0], indices[1], names[1], indices[2], "", b.vpr, pdfReadings, prefType + b.customChartPref);
            }
          }

          // Three measurements give a three-line chart for both multi-line kinds.
          if (i == 3) {
            batchChartGen3Lines(b.batch_name, b.customChartTitle, indices[0], names[0], indices[1], names[1], indices[2], names[2], b.vpr, pdfReadings, prefType + b.customChartPref);
          }


          break;
        case batch.customChartOTL:
          ovenRecorderBatchChart(b);
          return;

      }
    }

    for (batch.measurement m : b.measurements) {
      String barPref = prefType + m.chartPref;
      String histPref = barPref.replace("Charts","Chart").replace("Chart","Hist"); // create the key for the histogram options


      // A measurement is charted when it is enabled, marked for charts, and either its chart key
      // or its histogram key is on.
      if (m.userEnabled && m.chart && ( getBooleanConfig(barPref) || getBooleanConfig(histPref) )   ) {
        System.out.println(new StringBuilder("Adding chart for:").append(m).toString());
        batchChartGen(b.batch_name, m.displayLabel, m.index, b.vpr, pdfReadings, getBooleanConfig(barPref), getBooleanConfig(histPref), m, barPref, histPref);
      }
    }


  }


  /**
   * Switches to full width only for content whose FullWidth option is on.
   */
  private void twoColumnCheck(String pref) {

    if (getBooleanConfig(pref + "FullWidth")){
      twoColumnCheck();
    }


  }

  /**
   * Leaves two-column output for full-width content. It reloads the settings from the database,
   * which also undoes the size caps that resetTwoColumn wrote, restores full width and the
   * single-column widths, and puts y past the page end so the next space check opens a new page.
   */
  private void twoColumnCheck() {
    if (getBooleanConfig("twoColumns") && inTwoColumnMode ){

      configDict = database.getConfigAsHashMap();

      pageWidth = truePageWidth;
      columnDict = columnDict1;
      inTwoColumnMode = false;
      y = (int) pageHeight + 1;
    }

  }

  /**
   * Enters two-column output when it is enabled. It caps chart and picture sizes at 30 tenths of
   * an inch in the in-memory settings, splits the width into two columns with a one-margin gap,
   * switches to the two-column widths, and pushes y past the page end to force a new page. The
   * inTwoColumnMode checks keep this method and twoColumnCheck from acting twice in a row.
   */
  private void resetTwoColumn() {
    if (getBooleanConfig("twoColumns") && !inTwoColumnMode){

      if (getIntConfig("chartSize")> 30) {
        configDict.put("chartSize", "30");
      }

      if (getIntConfig("readingPictureSize")> 30) {
        configDict.put("readingPictureSize", "30");
      }

      if (getIntConfig("batchPictureSize")> 30) {
        configDict.put("batchPictureSize", "30");
      }


      // With pageWidth 468 and a 72-point margin, each column is (468 - 72) / 2 = 198 points.
      pageWidth = (pageWidth - truePageLeft) / 2;
      columnDict = columnDict2;
      inTwoColumnMode = true;
      y = (int) pageHeight + 1;
    }

  }

  /**
   * Stores the batch name and probe type that pageHeader shows on the next page it draws.
   */
  private void setCurrentBatch(batch b) {
    currentBatch = b.batch_name;
    currentProbeType = probe.verboseReportType(b);
  }


	

	
	


	


	


	/**
	 * Generates the report for the current selection and returns a path. That is the saved
	 * temporary PDF, a bundled index PDF when there is nothing single to report or the run was
	 * cancelled, the current PDF location after a font problem, or a crash report file after other
	 * errors.
	 */
	public String generatePDF(selection currentSelection) {
		// cancel is static, so it is cleared here at the start of every run.
		cancel.set(false);
		time("Doc Start");
		long timestampO = System.nanoTime();
		
		deleteTempJob = false;
		inTwoColumnMode = false;
		currentPageIsTwoColumn = false;
		// Per-run state is reset because the same instance may build several reports.
		document = null;
		cos = null;
		pageNumber = 0;
		this.lang = main.lang;
		elements = new ArrayList<pdfElement>();
		embeddedPDFs = new ArrayList<PDDocument>();

		// If all that's selected is one batch and it's not part of a job
		String batch_uid = "";
		if (currentSelection.containsBatches()) {
			batch_uid = currentSelection.firstBatch();
		}
		String job_id = currentSelection.reportJob();
		// "REPORT" means a temporary job is stored to hold the selected batches. It is deleted
		// after saving, in cancel(), in the catch block and before the index page return.
		if (currentSelection.reportJob().equals("REPORT")) {
			job j = new job();
			j.timestamp = new SimpleDateFormat("yyyy-MM-dd").format(Calendar.getInstance().getTime());
			j.job_name = "Multi-Batch";
			j.job_id = "REPORT";
			j.note_text = "";
			j.picture = "";
			// If all the selected batches come from one job, the temporary job takes that job's
			// name, note and picture.
			if (currentSelection.allSelectionInOneJob()) {
				System.out.println("ALL selection in one job true");
				job baseJob = database.getJob(currentSelection.firstJob());
				j.job_name = baseJob.job_name;
				j.note_text = baseJob.note_text;
				j.picture = baseJob.picture;
			}
			else {
				System.out.println("ALL selection in one job false");
			}
			// The selected batches are linked to the temporary job, so the job sections can read
			// them through the database.
			database.insertJob(j, currentSelection.selectedBatches(), false, false);
			job_id = j.job_id;
			deleteTempJob = true;
		}
		// Several jobs selected: show the index page instead
		if (currentSelection.selectedJobs().size() > 1) {
			// The temporary job is deleted before this early return.
			if(deleteTempJob) database.deleteJob("REPORT");
			return main.basePath + "/res/index.pdf";
		}
		batch_uids = new ArrayList<String>();
		// No Job Selected means one batch
		if (job_id.equals("")) {
			// No job and no batch means there is nothing to print.
			if (batch_uid.equals(""))
				return main.basePath + "/res/index.pdf";
			else
				batch_uids.addAll(currentSelection.selectedBatches());
		}
		else if (job_id.equals("REPORT")) {
			batch_uids.addAll(currentSelection.selectedBatches());
		}
		// Whole job selected
		else if (currentSelection.noBatches())
			batch_uids = database.getBatchUIDs(job_id);
		// Select batches from a job
		else {
			batch_uids.addAll(currentSelection.selectedBatches());
			// When only some batches of a job are selected, job_id is cleared so the job-level
			// sections are skipped.
			job_id = "";
		}

		configDict = database.getConfigAsHashMap();

		// A body font of 10 gives section titles at 14 and a padding of 5.
		fontSize = getIntConfig("bodyFontSize");
		fontSizeSections = fontSize + 4;
		fontSizeHeader = getIntConfig("headerFontSize");
		padding = fontSize / 2;
		
		PDDocument cover = null;
		try {
			document = new PDDocument();
			// Margins are set in tenths of an inch, so 10 gives 72 points.
			pageLeft = (int) (getIntConfig("pageHMargin") * (72.0 / 10.0));
			pageTop = (int) (getIntConfig("pageVMargin") * (72.0 / 10.0));
			switch (getStringConfig("pageSize")) {
			case ("a4"):
				pageHeight = PDRectangle.A4.getHeight();
				pageRight = (int) (PDRectangle.A4.getWidth() - pageLeft);
				break;
			case ("usletter"): default:
				pageHeight = PDRectangle.LETTER.getHeight();
				pageRight = (int) (PDRectangle.LETTER.getWidth() - pageLeft);
				break;
			}
			// pageBottom is the top-down limit of the body. With Letter, a 72-point margin and
			// body font 10, it is 792 - 72 - 10 - 3 = 707.
			pageBottom = (int) (pageHeight - pageTop);
			pageBottom = pageBottom - fontSize - 3;
			
			pageWidth = pageRight - pageLeft;

			// Determine column widths by page width
			columnDict = new HashMap<String, Integer>();
			// Column widths are designed for a 450-point body and then scaled. A 468-point body
			// gives a ratio of 1.04, so statsColumn1 becomes 135.
			float ratio = (float) (pageRight - pageLeft) / (float) 450;
			columnDict.put("statsColumn1", (int) (130 * ratio));
			columnDict.put("statsColumn2", (int) (55 * ratio));
			columnDict.put("statsColumn3", (int) (55 * ratio));
			columnDict.put("statsColumn4", (int) (55 * ratio));
			columnDict.put("statsColumn5", (int) (55 * ratio));
			columnDict.put("statsColumn6", (int) (55 * ratio));
			columnDict.put("statsColumn7", (int) (45 * ratio));
			columnDict.put("jobStatsColumn1", (int) (120 * ratio));
			columnDict.put("jobStatsColumn2", (int) (55 * ratio));
			columnDict.put("jobStatsColumn3", (int) (55 * ratio));
			columnDict.put("jobStatsColumn4", (int) (55 * ratio));
			columnDict.put("jobStatsColumn5", (int) (55 * ratio));
			columnDict.put("jobStatsColumn6", (int) (55 * ratio));
			columnDict.put("jobStatsColumn7", (int) (55 * ratio));
			columnDict.put("infoColumn1", (int) (150 * ratio));
			columnDict.put("infoColumn2", (int) (150 * ratio));
			columnDict.put("100Column", (int) (100 * ratio));
			columnDict.put("noteColumn1", (int) (288 * ratio));
			columnDict.put("ataNoteColumn1", (int) (70 * ratio));
			columnDict.put("ataNoteColumn2", (int) (70 * ratio));
			columnDict.put("ataNoteColumn3", (int) (30 * ratio));
			columnDict.put("ataNoteColumn4", (int) (80 * ratio));
			columnDict.put("ataNoteColumn5", (int) (20 * ratio));
			columnDict.put("ataNoteColumn6", (int) (180 * ratio));
			
			truePageLeft = pageLeft;
			truePageWidth = pageWidth;
			truePageRight = pageRight;
			// pageLeft stays zero until the page setup below chooses the real start.
			pageLeft = 0;

			// Build the section order list
			List<Integer> orderedSections = new ArrayList<Integer>();
			// sectionOrder is a comma-separated list of section numbers. A non-numeric entry
			// throws, and the run ends in the crash report path.
			if (configDict.containsKey("sectionOrder")) {
				for(String orderIs : configDict.get("sectionOrder").split(",")) {
					orderedSections.add(Integer.valueOf(orderIs));
				}
			}
			// At this point, for example, [0, 1, 4, 6]
			for (int i = 0; i < 7; i++) {
				// If missing a section, add that section at the end
				if (!orderedSections.contains(i)) {
					orderedSections.add(i);
				}
			}
			if (! orderedSections.contains(7)) {
				// Add 7 after 1
				orderedSections.add(orderedSections.indexOf(1) + 1, 7);
			}
			
			// At this point, for example, [0, 1, 7, 4, 6, 2, 3, 5]

			// Build two columns map
			if(getBooleanConfig("twoColumns")) {
				// columnDict1 keeps the single-column widths for full-width content. columnDict2
				// widens the info columns and then scales every entry from full width down to
				// column width.
				columnDict1 = new HashMap<String, Integer>();
				// Designed from original single column style
				columnDict1.putAll(columnDict);
				columnDict2 = new HashMap<String, Integer>();
				// Copying like this because copying column1 to column2
				// and then messing with column 1 on its own (later) would
				// also change column 2.
				columnDict2.putAll(columnDict);
				columnDict2.put("infoColumn1", (int) (200 * ratio));
				columnDict2.put("infoColumn2", (int) (150 * ratio));
				Iterator<Map.Entry<String, Integer>> it2 = columnDict2.entrySet().iterator();
				while(it2.hasNext()) {
					Map.Entry<String,Integer> pair2 = it2.next();
					// Each value is scaled by ((truePageWidth - truePageLeft) / 2) /
					// truePageWidth, with the inner division done on ints. For a 468-point body
					// that is 198 / 468, so an infoColumn1 of 208 becomes 88.
					columnDict2.put(pair2.getKey(), (int) (pair2.getValue().floatValue() * ((truePageWidth - truePageLeft) / 2) / truePageWidth));
				}
			}

			// Switches straight into two-column mode when it is enabled, so the first body page is
			// laid out in columns.
			resetTwoColumn();

			time("Config Load");

			// fontCB is always loaded from the bundled font data and backs up whichever page font
			// is chosen.
			fontCB = PDType0Font.load(document, new ByteArrayInputStream(main.fontStream));

			// Set up Regular PDF font, unless that field is set to Cyberbit
			if (getStringConfig("pageFont").equals("") || getStringConfig("pageFont").equals("Cyberbit")) {
				// An empty setting, or the one naming the bundled font, uses fontCB for text.
				// Charts get a plain AWT font at 1.5 times the body size.
				chartFont = new Font("Times New Roman", java.awt.Font.PLAIN, (int) (fontSize * 1.5));
				font = fontCB;
			} else if (getStringConfig("pageFont").equals("Roboto")) {
				font = PDType0Font.load(document, new File(main.basePath + "Roboto.ttf"));
				chartFont = Font.createFont(Font.TRUETYPE_FONT, new File(main.basePath + "Roboto.ttf"));
				chartFont = chartFont.deriveFont(fontSize * 1.5f);
			} else {
				try {
					// On Windows the font file is looked up by name in the system fonts folder.
					// Elsewhere the setting is used as a path without the .ttf extension.
					if (System.getProperty("os.name").startsWith("Windows")){
						File fontTTF = new File("C:\\Windows\\Fonts\\" + getStringConfig("pageFont") + ".ttf");
						font = PDType0Font.load(document, fontTTF);
						chartFont = Font.createFont(Font.TRUETYPE_FONT, fontTTF);
						chartFont = chartFont.deriveFont(fontSize * 1.5f);
					} else {
						File fontTTF = new File(getStringConfig("pageFont") + ".ttf");
						font = PDType0Font.load(document, fontTTF);
						// Attempt at basic true type font support for UNIX systems
						chartFont = new Font(getStringConfig("pageFont").substring(getStringConfig("pageFont").lastIndexOf("/") + 1),  java.awt.Font.PLAIN, (int) (fontSize * 1.5));
					}
				}
				catch (Exception e) {
					// A font that cannot be loaded ends the run: the user is told asynchronously,
					// the document is closed, the temporary job is deleted and the previously
					// shown PDF location is returned.
					main.display.asyncExec(new Runnable() {
						public void run() {
							MessageBox dialog2 = new MessageBox(main.shell, SWT.ICON_INFORMATION | SWT.OK);
							dialog2.setMessage(main.lang.getProperty("There was a problem loading the selected font."));
							dialog2.open();
						}
					});
					closeQuietly(document);
					if(deleteTempJob) database.deleteJob("REPORT");
					return main.currentLocationPDF;
				}
			}

			cover = null;
			// Set up Cover Page, don't make a cover page if it's blank.
			if (!getStringConfig("coverPage").equals("") && !getStringConfig("coverPageData").equals("")) {
				cover = PDDocument.load(Base64.decodeBase64(getStringConfig("coverPageData")));
				for (int i = 0; i < cover.getNumberOfPages(); i++) {
					PDPage page = cover.getPage(i);
					if (getBooleanConfig("coverHeaderFooter") == false) {
						pageNumber += 1;
					}
					else {
						// Append mode draws the header and footer over the cover page's own
						// content.
						cos = new PDPageContentStream(document, page, true, true, true);
						y = pageTop;
						pageHeader();
						pageFooter();
						cos.close();
					}
					document.addPage(page);
				}
			}

			embeddedPDFs = new ArrayList<PDDocument>();

			// Set job_ids at this point when we have font info
			job pdfJob = null;
			// For Multi-Batch
			if (!job_id.equals(""))
				pdfJob = database.getJob(job_id);

			// Starting pageLeft away from the left column makes the first newPage call open a real
			// page instead of jumping to a right column.
			if (getBooleanConfig("twoColumns")) {
				pageLeft = truePageLeft + pageWidth + 4;
			}
			else {
				pageLeft = truePageLeft;
			}

			// Setting y to the page height puts the cursor past pageBottom, so the first section's
			// space check creates the first page.
			y = (int) pageHeight;			
			companyInfo();

			time("Page Setup");

			// Set the page header info
			if (!job_id.equals("")) {
				// For the temporary job, the header's job name is not set here.
				if (!deleteTempJob) {
					currentJob = pdfJob.job_name;
				}
				currentProbeType = main.lang.getProperty("Multi-Batch Inspection Report");
			}

			// Sections setup
			if (!job_id.equals("")) {
			// Job-level sections run only when a job is being reported. Sections 1, 5 and 7 have
			// no job-level part.
			for (Integer i : orderedSections) {
				switch(i) {
				case 0:
					// Print The Job Section
					// In this case it's a job, so pass null for the batch
					batchCustomFields(pdfJob, null);
					break;
				case 1:
					// Batch info
					break;
				case 2:
					// Job Note
					jobNote(pdfJob);
					break;
				case 3:
					// Job Picture
					jobPicture(pdfJob);
					break;
				case 4:
					// Job Statistics Summary
					// This is the Multi-Batch Summary Page
					jobStatistics3(pdfJob);
					break;
				case 5:
					// Readings
					break;
				case 6:
					jobChart3(pdfJob);
					break;
				case 7:
					// Calibrations
					break;
				}
			}
			}
			
			time("Job Sections");

			// For each selected Batch
			if (getBooleanConfig("sectionGrouping") == false) {
			// Ungrouped mode: each batch prints all its sections in order before the next batch
			// starts.
			for (int iB = 0; iB < batch_uids.size(); iB ++) {
				batchNamed = false;
				batch_uid = batch_uids.get(iB);
				batch pdfBatch = database.getBatch(batch_uid, job_id);
				setCurrentBatch(pdfBatch);

				// Batches ignored within the job are skipped entirely.
				if (pdfBatch.jobLink.ignored)
				{}
				else {
					// Between batches, batchPageBreak forces a new page and batchColumnBreak a new
					// column. Neither applies at the top of an empty page.
					if (y != pageStartY) {
						// batchInfo page breaking
						if (getBooleanConfig("batchPageBreak")) {
							newPage(true);
						}
						else {
							if (getBooleanConfig("batchColumnBreak")) {
								newPage(false);
							}
						}
					}
				// Regardless of job or batch, give the same sections
				for (Integer i : orderedSections) {
					// Cancellation is checked before every section. cancel() closes the document
					// and returns the index page path.
					if (cancel.get())
						return cancel();
					switch(i) {
					case 0:
						// Print The Job Section
						batchCustomFields(pdfJob, pdfBatch);
						break;
					case 1:
						// Batch info
						batchInfo(pdfBatch);
						break;
					case 2:
						// Batch - Notes from battery and technician
						batchNote(pdfBatch);
						break;
					case 3:
						// Batch picture
						batchPicture(pdfBatch);
						break;
					case 4:
						batchStatistics(pdfBatch);
						// Batch - Summary Statistics
						break;
					case 5:
						// Batch readings
						batchReadings(pdfBatch);
						break;
					case 6:
						batchChart(pdfBatch);
						// Batch chart
						break;
					case 7:
						// Calibrations
						batchCals(pdfBatch);
						break;
					}
				}
				}
			}
			}
			else {
				// Grouped mode: each section runs for all batches before the next section starts,
				// so the same sections of different batches sit together.
				for (Integer i : orderedSections) {
					if (cancel.get())
						return cancel();
					switch(i) {
					case 0:
						// Print The Job Section
						for (int iB = 0; iB < batch_uids.size(); iB ++) {
							batch_uid = batch_uids.get(iB);
							// The ignored flag is looked up on its own here, before each batch is
							// loaded.
							if (!database.getBatchIgnoredFlag(batch_uid, job_id, false).ignored) {
							batch pdfBatch = database.getBatch(batch_uid, job_id);
							setCurrentBatch(pdfBatch);

							batchCustomFields(pdfJob, pdfBatch);
							}
						}
						break;
					case 1:
						// Batch info
						for (int iB = 0; iB < batch_uids.size(); iB ++) {
							batch_uid = batch_uids.get(iB);
							if (!database.getBatchIgnoredFlag(batch_uid, job_id, false).ignored) {
							batch pdfBatch = database.getBatch(batch_uid, job_id);
							setCurrentBatch(pdfBatch);

							batchInfo(pdfBatch);
							}
						}
						time("Info");
						break;
					case 2:
						// Batch - Notes from battery and technician
						for (int iB = 0; iB < batch_uids.size(); iB ++) {
							batch_uid = batch_uids.get(iB);
							if (!database.getBatchIgnoredFlag(batch_uid, job_id, false).ignored) {
							batch pdfBatch = database.getBatch(batch_uid, job_id);
							setCurrentBatch(pdfBatch);

							batchNote(pdfBatch);
							}
						}
						time("Notes");
						break;
					case 3:
						// Batch picture
						for (int iB = 0; iB < batch_uids.size(); iB ++) {
							batch_uid = batch_uids.get(iB);
							if (!database.getBatchIgnoredFlag(batch_uid, job_id, false).ignored) {
							batch pdfBatch = database.getBatch(batch_uid, job_id);
							setCurrentBatch(pdfBatch);

							batchPicture(pdfBatch);
							}
						}
						time("pictures");
						break;
					case 4:
						// Batch - Summary Statistics
						for (int iB = 0; iB < batch_uids.size(); iB ++) {
							batch_uid = batch_uids.get(iB);
							if (!database.getBatchIgnoredFlag(batch_uid, job_id, false).ignored) {
							batch pdfBatch = database.getBatch(batch_uid, job_id);
							setCurrentBatch(pdfBatch);

							batchStatistics(pdfBatch);
							}
						}
						time("summaries");
						break;
					case 5:
						for (int iB = 0; iB < batch_uids.size(); iB ++) {
							batch_uid = batch_uids.get(iB);
							if (!database.getBatchIgnoredFlag(batch_uid, job_id, false).ignored) {
							batch pdfBatch = database.getBatch(batch_uid, job_id);
							setCurrentBatch(pdfBatch);

							// Batch readings
							batchReadings(pdfBatch);
							}
						}
						break;
					case 6:
						time("readings");
						for (int iB = 0; iB < batch_uids.size(); iB ++) {
							batch_uid = batch_uids.get(iB);
							if (!database.getBatchIgnoredFlag(batch_uid, job_id, false).ignored) {
							batch pdfBatch = database.getBatch(batch_uid, job_id);
							setCurrentBatch(pdfBatch);

							batchChart(pdfBatch);
							}
						}
						time("charts");
						break;
					case 7:
						time("readings");
						for (int iB = 0; iB < batch_uids.size(); iB ++) {
							batch_uid = batch_uids.get(iB);
							if (!database.getBatchIgnoredFlag(batch_uid, job_id, false).ignored) {
							batch pdfBatch = database.getBatch(batch_uid, job_id);
							setCurrentBatch(pdfBatch);

							// Calibrations
							batchCals(pdfBatch);
							}
						}
						time("cals");
						break;
					}
				}
			}
			
			// If reached end without doing anything, make a page
			if (cos == null) {
				newPage(true);
			}

			// Close the stream.
			cos.close();
			// If there's a blank page, remove it
			if (y == pageStartY && pageLeft == truePageLeft && document.getNumberOfPages() > 1) {
				// A trailing page with nothing below its header is removed, unless it is the only
				// page.
				document.removePage(document.getNumberOfPages() - 1);
			}
			
			// Save the PDF
			String tmpPDF = File.createTempFile("user-report-", ".pdf").getAbsolutePath();
			// The report is saved to a new temporary file. The embedded and cover documents must
			// stay open until this save, because their pages are part of document.
			document.save(tmpPDF);

			long endTime = System.nanoTime();
			System.out.println("TIME taken overall was " + (endTime - timestampO)/1000000000);
			
			// Close the document.
			document.close();
			
			// Close the embedded Cover PDF
			if (!getStringConfig("coverPage").equals("") && !getStringConfig("coverPageData").equals("")) {
				// The cover was only loaded under this same condition.
				cover.close();
			}
			
			// Close all the embedded PDFs
			for (int i = 0; i < embeddedPDFs.size(); i++) {
				embeddedPDFs.get(i).close();
			}

			time("exiting");
			if(deleteTempJob) {
				database.deleteJob("REPORT");
			}
			
			return tmpPDF;

		} catch (Exception e) {
			// On any failure, every open document is closed and the temporary job id is deleted.
			closeQuietly(document);
			closeQuietly(cover);
			if (embeddedPDFs != null) {
				for (PDDocument d : embeddedPDFs) {
					closeQuietly(d);
				}
			}
			database.deleteJob("REPORT");
			// Drawing inside a text block points to a problem with the page font
			if (e.getMessage() != null && e.getMessage().equals("Error: drawImage is not allowed within a text block.")) {
				main.display.asyncExec(new Runnable() {
					public void run() {
						MessageBox dialog2 = new MessageBox(main.shell, SWT.ICON_INFORMATION | SWT.OK);
						dialog2.setMessage(main.lang.getProperty("There was a problem loading the selected font."));
						dialog2.open();
					}
				});
				return main.currentLocationPDF;
			}
			
			// For any other problem:
			
			// Write the stack trace and some basic diagnostic information to a file
			e.printStackTrace();
			// Other errors write a crash report to a temporary HTML file, with a localised message
			// and the stack trace, and return its path. If even that fails, the string at the end
			// of the method is returned.
			String tmpReport = "crash.html";
			try {
				tmpReport = File.createTempFile("crash-", ".html").getAbsolutePath();
				// Create a PrintStream
				File file = new File(tmpReport);
				PrintStream fileOut = new PrintStream(file);
				fileOut.println(lang.getProperty("PosiSoft Desktop has encountered an error generating this report.") + "\r\n"
						+ "------" + "\r\n"
						+ lang.getProperty("Please contact TalteVik support ( techsale@taltevik.com ) with this information") + ":\r\n"
						+ "4.12.3" + "\r\n");
				e.printStackTrace(fileOut);
				fileOut.println("");
				fileOut.close();
				return tmpReport;
			} catch (Exception e1) {
				
			}
		}
		
		return "support.example";
	}

	/**
	 * Closes a document if there is one, printing rather than throwing any close error.
	 */
	private void closeQuietly(PDDocument doc) {
		if (doc == null) return;
		try {
			doc.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Closes the open stream and the document without saving, deletes the temporary job if one was
	 * made, and returns the index page path.
	 */
	private String cancel() {
		try {
			if (cos != null)
				cos.close();
			document.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		if(deleteTempJob) {
			database.deleteJob("REPORT");
		}
		return main.basePath + "/res/index.pdf";
	}

	/**
	 * Settings are stored as strings, and Boolean.valueOf treats only "true", in any case, as
	 * true. A missing key counts as true, except twoColumns, which defaults to false.
	 */
	private boolean getBooleanConfig(String pref) {
		if (configDict.containsKey(pref)) {
			return Boolean.valueOf(configDict.get(pref));
		} else {
			// Give TwoColumns layout a default of off
			if(pref.equals("twoColumns")) {
				return false;
			}

			return true;
		}
	}

	/**
	 * A missing key gives an empty string, which callers treat as "not set".
	 */
	private String getStringConfig(String pref) {
		if (configDict.containsKey(pref)) {
			return configDict.get(pref);
		} else {
			return "";
		}
	}

	/**
	 * A missing key gives 1. A non-numeric value throws NumberFormatException.
	 */
	private Integer getIntConfig(String pref) {
		if (configDict.containsKey(pref)) {
			return Integer.valueOf(configDict.get(pref));
		} else {
			return 1;
		}
	}

	/**
	 * The time of the latest checkpoint recorded by time().
	 */
	long timestamp = 0;

	/**
	 * Stores System.nanoTime as the latest checkpoint; the label argument is not stored.
	 */
	@SuppressWarnings("unused")
	private void time(String Location) {
		long endTime = System.nanoTime();
		timestamp = endTime;
	}

}
