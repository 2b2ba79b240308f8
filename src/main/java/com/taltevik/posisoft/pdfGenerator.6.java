package com.taltevik.posisoft;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.awt.image.FilteredImageSource;
import java.awt.image.ImageProducer;
import java.awt.image.RGBImageFilter;
import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import javax.imageio.ImageIO;

import org.apache.commons.codec.binary.Base64;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;

/**
 * x and y are the current pen position on the page, with y counted down from the top edge.
 */
public class pdfGenerator{
    Properties lang;
    HashMap<String,String> configDict;
    int x;
    int y;

    PDDocument document;
    PDPageContentStream cos;

    float pageHeight;
    int fontSizeSections;
    int fontSize;
    int pageLeft;
    int pageRight;
    int pageWidth;
    int padding;
    int pageNumber; //number printed to the bottom of each page, maintained for pdfElements
    HashMap<String,Integer> columnDict; //pdf element x positions
    ArrayList<pdfElement> elements;
    String currentDate = ""; //last reading date printed, to reduce displaying duplicate info

    /**
     * Lays out up to three images in the fixed order picture, rpic1, rpic2, each right-aligned and
     * stacked downwards. Returns the total vertical space they take. Any exception is printed and
     * swallowed, and the height accumulated up to that point is returned.
     */
    public int readingPicture(reading r, Boolean enable) {
        int ret = 0;
        try {
            if(!r.picture.equals("")) {
                //This if statement is called to format and print images found in a single reading.
                ByteArrayInputStream bais = new ByteArrayInputStream(Base64.decodeBase64(r.picture));
                BufferedImage img = ImageIO.read(bais);
                PDImageXObject ximage = LosslessFactory.createFromImage(document, img);
                // PDF units are 1/72 inch, so readingPictureSize is the longer side in tenths of
                // an inch. A setting of 10 gives 72 points, and a 400 by 200 pixel image then
                // scales by 0.18 to 72 by 36 points.
                float scale = (getIntConfig("readingPictureSize") * 7.2f) / Math.max(ximage.getWidth(), ximage.getHeight());
                float imageHeight = ximage.getHeight() * scale;
                float imageWidth = ximage.getWidth() * scale;
                if(enable){
                    // x is saved and restored around spaceNeeded so the image keeps the current
                    // horizontal position whatever that call does to x.
                    int priorx = x;
                    spaceNeeded((int)imageHeight);    //if not enough space for the image move to a new page
                    x = priorx;
                    y += padding;
                    // y counts down from the top of the page while PDF coordinates count up from
                    // the bottom, hence pageHeight - y - imageHeight for the image's lower edge.
                    cos.drawImage(ximage, pageLeft + pageWidth - imageWidth, pageHeight - y - imageHeight, imageWidth, imageHeight);
                    //create pdfElement reference
                    elements.add(new pdfElement.pdfElementReading(r.batch_uid, r.seq_no, "readingPictureSize", pageNumber, (int)(pageLeft + (pageWidth - imageWidth)), y, (int)Math.ceil(imageWidth), (int)Math.ceil(imageHeight)));
                    y += (imageHeight + padding);
                }
                // The height is added whether or not enable is set, so batchReadingsHeight can
                // call this with false to measure without drawing. It includes both paddings the
                // drawing path adds to y, with the image height truncated to int.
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
                // Only rpic2 has its pure white pixels made transparent before embedding.
                RGBImageFilter filter = new RGBImageFilter() {
                    // the color we are looking for... Alpha bits are set to opaque
                    public int markerRGB = Color.WHITE.getRGB() | 0xFF000000;

                    @Override
                    public final int filterRGB(int x, int y, int rgb) {
                        // Alpha is forced on both sides so only the colour bits are compared. A
                        // matching pixel keeps its RGB and gets alpha 0.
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
                // The destination must be ARGB or the transparency set by the filter would be lost
                // when the image is redrawn.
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

    private void readingDate(batch b, reading r, boolean greyBox, int columnWidths[]){
        // A date row appears only when time is enabled for the probe type and the batch has no
        // custom timestamps.
        if(getBooleanConfig(probe.prefType(b) + "Time")) { //if time is enabled for this probe
            if(!b.customTimestamps) {
                if (!currentDate.equals(r.date())) {
                    boolean timeEnabled = false;
                    int i=0;
                    // rightMargin sums column 0 and each enabled measurement column up to and
                    // including the Reading_Date/Time column, so the date right-aligns with that
                    // column's edge. If that label is not found, nothing is printed and
                    // currentDate is unchanged.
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
                        // currentDate changes only when a date is actually printed, so a following
                        // reading with the same date prints none.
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
        // Column 0 holds the row number and the rest hold measurements. Columns on different
        // report lines share indices, so each width is the widest entry of any line in that
        // position.
        int[] ret = new int[b.displayColumns(configDict)+1];//readings must be displayed in a table for this to be accurate
        int[] weights = new int[ret.length];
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
                            // The last measurement always takes the final column. batchReadings
                            // and batchReadingsHeader place it the same way, so the three must
                            // stay in step.
                            if(j == b.measurements.length-1) { //allow the note to take up however much space it needs
                                i = ret.length - 1;
                            }
                            //batch label
                            ret[i] = Math.max(ret[i], (int)getStringWidth(m.displayLabel,fontSize).floatValue());
                            //units label
                            if (m.validUnits && m.reportUnits) {
                                // Units and values are measured only from the first reading group,
                                // so wider values in later rows are not counted.
                                String unitsText = "(" + pdfReadings.get(m.index).units() + ")";
                                ret[i] = Math.max(ret[i], (int) getStringWidth(unitsText,fontSize).floatValue());
                            }
                            //measurements
                            if(m.rts.reportImage(b, pdfReadings.get(m.index)) == null) {
                                ret[i] = Math.max(ret[i], (int)getStringWidth(m.rts.toStringReport(b, pdfReadings.get(m.index), true), fontSize).floatValue());
                                // Text columns get weight 4 and image columns weight 1 in the
                                // spare-space split. Column 0 keeps weight 0 and only receives the
                                // remainder.
                                weights[i] = 4;
                            } else{ //print image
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
        // Integer division; the remainder goes to column 0 below. With pageWidth 500, natural
        // widths summing to 380 and weights 4, 4 and 1, each weight unit gets 120 / 9 = 13. The
        // columns then grow by 52, 52 and 13, and 3 points are left over. If the natural widths
        // exceed pageWidth, the share is negative and weighted columns shrink. If no column has a
        // weight, weightSum is 0 and this throws ArithmeticException.
        int remainingSpacePerColumn = (pageWidth - currentWidthsum) / weightSum;
        // give each column its weighted share of the remaining space
        for(int i=0; i < ret.length; i++) {
            ret[i] +=remainingSpacePerColumn*weights[i];
        }
        //check if there is any leftover space
        currentWidthsum = 0;
        for(int w:ret) {currentWidthsum+=w;}
        System.out.println("widthsOfTheColumns:"+currentWidthsum+" pageWidth:" + pageWidth);
        // Column 0 absorbs whatever the integer division left, so the widths always add up to
        // exactly pageWidth.
        ret[0] += (pageWidth - currentWidthsum);
        System.out.println("columns:"+ Arrays.toString(ret));
        return ret;
    }

    public void batchReadings(batch b){
        System.out.println("batch readings["+b.batch_uid+"]");
        Boolean greyBoxReading = false;
        String prefType = probe.prefType(b);
        List<reading> pdfReadings = database.getReadings(b.batch_uid);
        if((getBooleanConfig(prefType + "Readings")) && (pdfReadings.size() > 0)) {
            //add blank page for two column layout if necessary
            twoColumnCheck(prefType);
            newPageCheck(getBooleanConfig("pageBreakBefore5"));
            //set up columns
            int[] columnWidths = calcIdealColumnWidths(b,pdfReadings);
            //process readings
            if(pdfReadings.size() == 0) return;
            for(int s=1;s<b.maxSet+1;s++){
                String headerText = "s"+s+" ";
                if(!b.hasSets){
                    headerText = "";
                 }
                //print header for this set
                batchReadingsHeader(b, headerText, pdfReadings, columnWidths, prefType + "Readings");
                int count = 0;
                // Each table row uses b.vpr consecutive readings. r is the first of the group, and
                // each measurement reads pdfReadings.get(i + m.index). The bound keeps the whole
                // group inside the list, so a trailing partial group is skipped. With 10 readings
                // and vpr 3, rows start at 0, 3 and 6 only.
                for(int i=0;i<pdfReadings.size()-(b.vpr-1);i+=b.vpr){
                    reading r = pdfReadings.get(i);
                    if (r.set_no == s) {
                        // count advances before the ignored check, so hidden ignored readings
                        // still use up a row number.
                        count++;
                        // A reading is shown unless it is ignored and the prefType Ignored
                        // preference is set.
                        if ((!Boolean.valueOf(r.ignored)) || (Boolean.valueOf(r.ignored) && !getBooleanConfig(prefType + "Ignored"))) {
                            //Move to a new page if the page is rendered incomplete
                            if (spaceNeeded(batchReadingsHeight(b, r, prefType) + fontSize)) {
                                batchReadingsHeader(b, headerText, pdfReadings, columnWidths, prefType + "Readings");
                            }
                            //date/time
                            readingDate(b, r, greyBoxReading, columnWidths);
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
                            // The shading toggles on every shown row, ignored ones included, so
                            // ignored rows take part in the alternation.
                            greyBoxReading = !greyBoxReading;
                            // This 1 point is matched by the +1 in batchReadingsHeight.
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
                                                // With several report lines the note is pushed to
                                                // the last column. x jumps to that column's left
                                                // edge and columnsDisplayed is set so
                                                // columnsDisplayed + 1 indexes it.
                                                if(j==b.measurements.length-1 && b.reportLines>1) {
                                                    x=pageLeft+pageWidth-columnWidths[columnWidths.length-1];
                                                    columnsDisplayed=columnWidths.length-2;
                                                }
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
        // Space is reserved for the title, two paddings, each label line and two further lines
        // before anything is printed.
        spaceNeeded(fontSizeSections + (2 * padding) + fontSize*(2+b.reportLines));    //make sure there is room for a heading, the label lines, and a row of units
        printStringSectionTitle(batchName(b.batch_name+" ")+name+lang.getProperty("Readings"));
        //first column
        for(int line=1; line<=b.reportLines; line++) {
            int columnsDisplayed = 0;
            if(line==1){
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
                    // Units appear only under line 1 measurements.
                    if (b.measurements[i].reportLine ==1) {
                        if (b.measurements[i].reportPref == null || getBooleanConfig(b.measurements[i].reportPref)) {
                            String unitsText = "";
                            if (b.measurements[i].validUnits && b.measurements[i].reportUnits && pdfReadings.get(b.measurements[i].index).units().length() > 0) {
                                unitsText = "(" + pdfReadings.get(b.measurements[i].index).units() + ")";
                            }
                            int width = columnWidths[columnsDisplayed+1];
                            // fontSize is a shared field read by the print helpers, so it is
                            // lowered only for this column and restored straight after.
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
        // The first row is fontSize plus the 1 point spacer, and each extra report line adds
        // fontSize plus padding. Two lines with fontSize 10 and padding 4 give 11 + 14 = 25.
        int ret = fontSize+1; //one line spacing
        ret += (fontSize+padding)*(b.reportLines-1);
        //note
        if(b.ataNotes) {
            if (getBooleanConfig("ataLayers")) {
                //get layers count
                int[] layers = util.intArrayFromStringSplitOnSpace(r.attr);
                // columnDict must hold ataNoteColumn6 and noteColumn1. A missing key unboxes null
                // and throws NullPointerException.
                int start = pageRight - columnDict.get("ataNoteColumn6");
                //check that space isn't left below note
                ret += Math.max(fontSize * (layers[0] + 2), printString(r.note_text, start, pageRight, false));
            } else {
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
                // Called with enable false, so the pictures are measured here but not drawn.
                ret += readingPicture(r,false);
            }
        }
        return ret;
    }
}
