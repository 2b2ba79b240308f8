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

public class pdfGenerator {
	
	// Config options
	HashMap<String, String> configDict;

	// Word wraping needs the exact x spot where the last text was left off to continue
	int x;
	int y;
	
	PDDocument document; // main document
	PDPage page; // current page
	PDFont font; // Font for current page
	PDFont fontCB; // Fallback font for current page
	PDPageContentStream cos; // content stream for current page
	float pageHeight; // Height of the page
	int fontSizeSections; // font size of section headers
	int fontSizeHeader; // font size of header
	int fontSize; // Font size of all other text
	int truePageLeft; // Raw left margin
	int truePageWidth; // Raw page width
	int truePageRight; // Raw page right margin
	int pageTop; // top margin
	int pageBottom; // bottom margin
	int padding; // internal padding / spreading
	int pageNumber; // current page number
	int pageStartY; // Current page starting y coorinate
	
	// Page margins including padding
	int pageWidth;
	int pageLeft;
	int pageRight;
	
	List<PDDocument> embeddedPDFs; // List of embedded PDFs

	
	// Setup
	Properties lang;

	public static AtomicBoolean cancel = new AtomicBoolean(false);
	
	// Column widths
	HashMap<String, Integer> columnDict;
	HashMap<String, Integer> columnDict1;
	HashMap<String, Integer> columnDict2;
	
	// Chart font
	Font chartFont;

	boolean fontLoaded = false; // flag to ensure Fonts are Only loaded once
	
	// Two column output
	boolean inTwoColumnMode;
	boolean currentPageIsTwoColumn;
	
	List<String> batch_uids;

	final int lineSpacing = 1; // single spacing amount
	ArrayList<pdfElement> elements; // All the elements of the pdf with their coordinates
	
	// Header stuff
	boolean batchNamed=false;
	String currentDate="";
	String currentJob="";
	String currentBatch="";
	String currentProbeType="";
	
	// deletes the temp file job
	boolean deleteTempJob;

	
	//Variable for ensuring a new page when starting a new section
	private void newPageCheck(boolean allowPageBreak) {
		// we can always force a page break
		if(y> pageStartY) {
			if(allowPageBreak || getBooleanConfig("sectionPageBreak")) {
				newPage(false);
			}else {
				y += padding;
			}
		}
	}
	
	/**
	 * Ends the current output area. In two-column mode, leaving the left column moves to the right
	 * column on the same page. Otherwise it starts a new page. Passing true always starts a new
	 * page.
	 */
	private void newPage(boolean forcePageNotJustColumn) {
		// In two column mode, while in the left column, continue in the right column instead of a new page
		if(pageLeft == truePageLeft && inTwoColumnMode && currentPageIsTwoColumn && !forcePageNotJustColumn) {
			// The right column starts one margin past the left column. For example, truePageLeft
			// 36 and pageWidth 252 give 36*2 + 252 = 324.
			pageLeft = truePageLeft*2 + pageWidth; // Start column 2
			x = pageLeft; // Also set the output x starting point (pageLeft)
			y = pageStartY; // Reset to the same head height because it's not a new page
			
			// Draw center line
			try {
				cos.setNonStrokingColor(new java.awt.Color(230, 230, 230));
				// The divider sits in the middle of the page, 2 points wide. It runs from the
				// bottom margin up to the column's starting y, converted to PDF coordinates
				// (origin at bottom left).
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
				// PDFBox allows only one open content stream, so the previous page's stream must
				// be closed before a new one is opened.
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
				cos = new PDPageContentStream(document, page);
				x = pageLeft;
				y = pageTop;
				// The header must be drawn first, because it moves y down by its height. The
				// footer restores x and y, so pageStartY ends up just below the header.
				pageHeader();
				pageFooter();
				pageStartY = y;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		pageRight = pageLeft + pageWidth;
		// A change of inTwoColumnMode takes effect only from the next new page or column, because
		// this flag is fixed here.
		currentPageIsTwoColumn = inTwoColumnMode;
		// Cleared on every page and column change.
		currentDate = "";
	}
	
	// Display the repeating footer
	private void pageFooter() throws IOException {
		// The footer is placed as far from the bottom edge as pageTop is from the top edge.
		float truePageBottom = pageHeight - pageTop;
		// This is the only place pageNumber is incremented, so every new page must go through
		// pageFooter exactly once.
		pageNumber++;
		String text = getStringConfig("footerText");
		String pageNumberString = "" + pageNumber;

		if (!text.equals("")) {
			int startY = y;
			int startX = x;
			
			y = (int) (truePageBottom - (float) fontSize);
			
			switch (getStringConfig("footerTextAlign")) {
			case "right":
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

			// Footer drawing must not move the body cursor, so the saved x and y are restored.
			y = startY;
			x = startX;
		} else {
			// If the footer text is blank, just show page number on footer center
			if (getBooleanConfig("footerPageNumber")) {
				cos.beginText();
				cos.setFont(font, fontSize);
				// PDFBox string widths are in 1/1000 of the font size. This centres the number
				// across the full truePageWidth.
				cos.newLineAtOffset(pageLeft + (truePageWidth - font.getStringWidth(pageNumberString)/1000 * fontSize)/2, (pageHeight - truePageBottom));
				cos.showText(pageNumberString);
				cos.endText();
			}
		}
		
		// add rectangle and add to elements array
		cos.addRect(pageLeft, (pageHeight - truePageBottom) + fontSize, truePageWidth, 2);
		elements.add(new pdfElement.pdfElementConfig("Footer", pageNumber, pageLeft, truePageBottom - fontSize, truePageWidth, fontSize + 4));
		cos.fill();
	}
	
	// Display the repeating header
	private void pageHeader() throws IOException {
		int textHeight = 0, bodyHeight = 0;
		String text = getStringConfig("headerText");
		String picture = getStringConfig("headerPicture");
		String headerType = getStringConfig("headerTextStyle");
		
		// The letters in headerTextStyle select the parts: "j" for job, "b" for batch, "t" for
		// probe type. Batch and probe type are only shown when every batch starts on its own page
		// and sections are not grouped.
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
				batchNamed = true;
			}
		}

		if (!text.equals("")) {
			// Start y position so we can reset after printing the string
			int startY = y;
			int localFontSizeHeader = fontSizeHeader;

			// loop through rather than do this just once so we can put probe type on the next line
			while(!text.equals("")) {
				
				switch (getStringConfig("headerTextAlign")) {
				case "right":
					// The first call with enable=false only measures. The text is drawn only if
					// header plus one body line still fit above pageBottom.
					if (y + (printStringRight(text, pageLeft, truePageRight, false, localFontSizeHeader) + localFontSizeHeader*0.2 + 6.0) + fontSize < pageBottom)
						textHeight += (int) (printStringRight(text, pageLeft, truePageRight, true, localFontSizeHeader) + localFontSizeHeader*0.2 + 6.0);
					else {
						// Clearing headerText in the config means later pages do not retry the
						// oversized text. The dialog is posted to the SWT display thread because
						// widgets may only be touched there.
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
			
				// Allows exactly one extra pass: the probe type is printed 4 points smaller on the
				// next line. The 6-point reduction tightens the gap between the two lines.
				if(localFontSizeHeader == fontSizeHeader && headerType.contains("t") && currentProbeType !=null && currentProbeType.length() > 0){
					text = currentProbeType;
					localFontSizeHeader-=4;
					textHeight-=6 ;
				}else
					text = "";
			}
			
			// Reset the y coordinate
			y = startY;
			x = pageLeft;
		}
		if (!picture.equals("")) {
			float px = 0, py = 0;
			y += getIntConfig("headerPicturePadding");
			// We have to load the base64 string into an object because it's too big to draw all at once
			ByteArrayInputStream bais = new ByteArrayInputStream(Base64.decodeBase64(picture));
			BufferedImage img = ImageIO.read(bais);
			PDImageXObject ximage = LosslessFactory.createFromImage(document, img);
			
			// 72 points are one inch, so the longer image side becomes headerPictureSize tenths of
			// an inch. For example, size 10 and a 200x100 pixel image give scale 72/200 = 0.36,
			// drawn at 72x36 points.
			float scale = (float) (((float)getIntConfig("headerPictureSize")) * 7.2f / (((float)Math.max(ximage.getWidth(), ximage.getHeight()))));
			float imageHeight = ximage.getHeight() * scale;
			float imageWidth = ximage.getWidth() * scale;
			
			
			switch (getStringConfig("headerPictureAlign")) {
			case "right":
				px = pageLeft + truePageWidth - imageWidth;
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

			bodyHeight = (int)imageHeight +padding;

		}
		
		// Whichever is taller, the picture with its padding or the text, decides how far the body
		// starts below the header.
		int headerHeight = Math.max(bodyHeight + getIntConfig("headerPicturePadding"), textHeight );
		
		// Add element to reading elements
		if(headerHeight < fontSize) {
			elements.add(new pdfElement.pdfElementConfig("Header", pageNumber, pageLeft, y - fontSizeHeader - 4, truePageWidth, fontSizeHeader));
		}else {
			elements.add(new pdfElement.pdfElementConfig("Header", pageNumber, pageLeft, y - 4, truePageWidth, headerHeight));
		}
		
		y += headerHeight;
		// The divider bar is drawn just under the header, 2 points high.
		cos.addRect(pageLeft, (pageHeight - y) + 3  , truePageWidth , 2);
		cos.fill();
		
	}
	
	// Before printing an item, this is used to figure out if we should add a new page
	private boolean spaceNeeded(int neededHeight) {
		// ensure there's enough room on this page for however much text we're about to print
		// otherwise print a whole new page worth of data
		if ((y+neededHeight) > pageBottom){
			newPage(false);
			return true;
		}else
			return false;
	}

	// Output a string at a set x, y coordinate
	private void printAtCoordinatesWithSize(float x, float y, String text, int size) {
		// Replace tabs with 4 spaces minimum
		text = text.replace("\t","    ");
		try {
			cos.beginText();
		} catch (Exception e) {e.printStackTrace();}
		try {
			cos.setFont(font, size);
			cos.newLineAtOffset(x, y);
			cos.showText(text);
		}catch(Exception e) {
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
		printAtCoordinatesWithSize(x-  getStringWidth(text, fontSize) , pageHeight -y - fontSize, text, fontSize);
	}
	
	// Add extra space to a tab x position
	private void horizontalGap() {
		// add one character straight thickness to the gap
		x+=fontSize;
	}

	// Print a image that is the size of one character
	private void printImageWidth(String filename, int w) {
		try {
			x += w;
			PDImageXObject ximage = PDImageXObject.createFromFile(filename, document);
			// The icon is a fontSize square placed at the right end of the cell.
			cos.drawImage(ximage, x - fontSize, pageHeight -y - fontSize - 2, fontSize, fontSize);
		} catch (Exception e){
			e.printStackTrace();
		}
	}
	
	// Draw a box below the regular text indicating that this text was ignored
	private void readingIgnoredBox(int height) {
		try {
			cos.setNonStrokingColor(Color.LIGHT_GRAY);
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
		// Skipped at the top of a page so no rule sits directly under the header.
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
			if(y!=pageStartY) {
				// draw a separator line above the title, then go back to black
				cos.setNonStrokingColor(new java.awt.Color(230, 230, 230));
				cos.addRect(pageLeft, pageHeight -y -2, pageWidth, 1);
				cos.fill();
				cos.setNonStrokingColor(Color.BLACK);
			}
			printAtCoordinatesWithSize(x, pageHeight -y - fontSizeSections, text, fontSizeSections);
			y += fontSizeSections + padding;

		}catch (Exception e) {e.printStackTrace();}
	}
	
	// Print a string and wrap the text if it is too long
	private int printString(String text, int startx, int endx, boolean enable) { return printString(text, startx, endx, enable, fontSize); }
	/**
	 * Wraps text at "\n" and then at spaces to fit endx - startx. With enable=false it only
	 * measures. The return value assumes textSize+2 per line, so measure and draw calls must use
	 * the same text and size.
	 */
	private int printString(String text, int startx, int endx, boolean enable, final int textSize) {
		final int width = endx - startx;
		List<String> outputLines = new ArrayList<String>();
		try {
			final String[] lines = text.split("\n");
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
					// if there's no space on the page, make a new one and set x to the beginning of the page
					if (spaceNeeded(textSize + 1)) // Returns true if we need to make a new page
						startx = pageLeft; 
					x = startx;
					printAtCoordinatesWithSize(x, pageHeight -y - textSize, outputLines.get(i), textSize);
					// Empty lines advance y by only the 1 point added above.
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
					// The line ends at endx, measured with the same fallback font logic used for
					// drawing.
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
					// Any space left over in the width is split evenly on both sides.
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
	
}
