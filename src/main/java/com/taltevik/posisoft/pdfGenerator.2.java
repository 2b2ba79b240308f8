package com.taltevik.posisoft;

import com.taltevik.sdf.viewSDFConfig;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import javax.imageio.ImageIO;

import org.apache.commons.codec.binary.Base64;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;

public class pdfGenerator {

    // localized strings
    Properties lang;


    // pdf management
    int x;
    /**
     * y is the distance down from the top of the page in points. It is converted to PDF
     * coordinates with pageHeight - y.
     */
    int y;

    PDDocument document;
    /**
     * This is the content stream of the current page. It is null until the first page is opened.
     */
    PDPageContentStream cos;

    /**
     * These are the page regions of printed job and batch sections, each with its page number and
     * position.
     */
    ArrayList<pdfElement> elements;

    float pageHeight;

    int fontSizeSections;
    int fontSize;
    int pageLeft;
    int pageRight;
    int pageTop;
    int pageWidth;
    int padding;
    int pageNumber;
    /**
     * This maps column keys to column widths.
     */
    HashMap<String, Integer> columnDict;
    /**
     * This is the page's left margin. pageLeft is reset to it on each fresh page, and comparing
     * the two detects an untouched page.
     */
    int truePageLeft;

    List<PDDocument> embeddedPDFs;
    List<String> batch_uids;

    /**
     * The name is returned only once, while batchNamed is still false, and an empty string after
     * that. With sectionGrouping on and more than one batch, the name is returned every time.
     */
    public String batchName(String n) {
        if (getBooleanConfig("sectionGrouping")) {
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

    public void companyInfo() {
        String note = getStringConfig("companyDetails");
        if (!note.equals("")) {
            newPageCheck(false);
            printString(note, pageLeft, pageRight, true);

            if (getBooleanConfig("companyDetailsPageBreak")) { newPage(false); }

        }
    }

    public void jobNote(job j) {
        if(getBooleanConfig("jobNote") && !j.note_text.equals("")){
            newPageCheck(getBooleanConfig("pageBreakBefore2"));
            spaceNeeded(fontSize);
            int yBefore = y;
            printString(j.note_text, pageLeft, pageRight, true);
            // The REPORT job still prints its note but gets no element record.
            if(j.job_id.equals("REPORT")) return;
            // The element covers the note text from yBefore down to y, plus 2 points.
            elements.add(new pdfElement.pdfElementJob(j.job_id,
                    null, pageNumber, pageLeft, yBefore, pageWidth, (2+y-yBefore)));
        }
    }

    public void jobPicture(job j) throws IOException {
        if(getBooleanConfig("jobPicture") && !j.picture.equals("")) {
            newPageCheck(getBooleanConfig("pageBreakBefore3"));
            ByteArrayInputStream bais = new ByteArrayInputStream(Base64.decodeBase64(j.picture));
            BufferedImage img = ImageIO.read(bais);
            PDImageXObject ximage = LosslessFactory.createFromImage(document, img);

            // Each unit of batchPictureSize becomes 7.2 points on the image's longer side. For
            // example, a size of 20 and a 1000x500 image give a scale of 0.144, which draws the
            // image 144 wide and 72 high.
            float scale = ((getIntConfig("batchPictureSize") * (7.2f)) / Math.max(ximage.getWidth(), ximage.getHeight())); // single size value maximum image dimension
            float imageHeight = ximage.getHeight() * scale;
            float imageWidth = ximage.getWidth() * scale;
            // This reserves room for the image plus padding above and below before anything is
            // drawn.
            spaceNeeded(padding*2+(int)imageHeight);

            y+=padding;
            // y is measured down from the top of the page, while PDF coordinates start at the
            // bottom. pageHeight-y-imageHeight is therefore the image's lower edge. The image is
            // centred horizontally within pageWidth.
            cos.drawImage(ximage, pageLeft+(pageWidth-imageWidth)/2, pageHeight-y-imageHeight, ximage.getWidth() * scale, imageHeight);
            if(!j.job_id.equals("REPORT")) elements.add(new pdfElement.pdfElementJob(j.job_id, "batchPictureSize", pageNumber, pageLeft, y, pageWidth, (int)imageHeight));

            y+= (imageHeight)+padding;
        }
    }

    public void jobStatistics3(job j) {
        if(getBooleanConfig("jobSummary")) {
            System.out.println("jobStats3["+y+"]["+pageHeight+"]["+getBooleanConfig("pageBreakBefore4")+"]["+(fontSizeSections + (fontSize * 2) + padding)+"]");
            newPageCheck(getBooleanConfig("pageBreakBefore4"));
            // This reserves room for the section title and two lines.
            spaceNeeded(fontSizeSections + (fontSize * 2) + padding);
            printStringSectionTitle(j.job_name + " " + lang.getProperty("Summary"));
            printStringWidthRightAlign("", columnDict.get("jobStatsColumn1")); //Reading
            printStringWidthRightAlign("", columnDict.get("jobStatsColumn2")); //Units
            printStringWidthRightAlign("#  ", columnDict.get("jobStatsColumn3")); //Count
            printStringWidthRightAlign("x\u0305  ", columnDict.get("jobStatsColumn4")); // mean
            printStringWidthRightAlign("\u03c3  ", columnDict.get("jobStatsColumn5")); // sigma
            printStringWidthRightAlign("\u2193\u0332  ", columnDict.get("jobStatsColumn6")); // min
            printStringWidthRightAlign("\u2191\u0305  ", columnDict.get("jobStatsColumn7")); // max
            resetStringWidth();
            y += padding;

            LinkedHashMap<String, ArrayList<reading>> jsReadings = new LinkedHashMap<>();

            for (batch b : database.getBatchUIDsAndProbeType(j.job_id)) {
                if (b.jobLink.ignored) continue;
                for (reading r : database.getReadingsLite(b.batch_uid)) {
                    System.out.println("v_no:"+r.value_no+" b:"+b.batch_uid);
                    if (!b.getMeasurementByValueNo(r.value_no).includedInStats())
                        continue;
                    // The units are part of the key, so the same measurement in different units
                    // gets separate rows. LinkedHashMap keeps the rows in first-seen order.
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
                    // Only the label text before the first "(" is passed, which drops the "
                    // (units)" suffix added above. The trailing space is kept.
                    batchChartGen(j.job_name, entry.getKey().split("\\(")[0], 0, 1, entry.getValue(), getBooleanConfig("jobCharts"), getBooleanConfig("jobHist"), "jobCharts", "jobHist");
                }


            if(getBooleanConfig("jobCompareChart")){
                List<batch> batches = database.getBatchUIDsAndProbeType(j.job_id);
                // The loop walks backwards so that remove(i) never shifts an index still to be
                // visited. AT-A batches and ignored batches get no comparison chart.
                for (int i= batches.size()-1; i > -1 ; i--) {
                    if(batches.get(i).probe_type.equals("ata") || batches.get(i).jobLink.ignored)
                        batches.remove(i);
                }

                // One comparison chart is drawn per report type. spg and rtr both use the Surface
                // Profile title.
                batchChartComparison(j.job_name, batches, lang.getProperty("Coating Thickness"), 0, "6000");
                batchChartComparison(j.job_name, batches, lang.getProperty("Wall Thickness"), 0, "utg");
                batchChartComparison(j.job_name, batches, lang.getProperty("Surface Profile"), 0, "spg");
                batchChartComparison(j.job_name, batches, lang.getProperty("Surface Profile"), 0, "rtr");
            }
        }
    }

    public void jobStatisticsByType3(String name, List<reading> pdfReadings) {
        int starty = y;

        stats stat = new stats();
        for (reading r : pdfReadings) {
            stat.addReading(r);
        }
        spaceNeeded(fontSize+1);

        x+= fontSize;
        // If the name plus the count, with a 6-point margin, is wider than the first three columns
        // together, the name is printed and the width reset before the remaining columns are
        // placed.
        if((getStringWidth(name + " "+ stat.getCount(), fontSize)) + 6 > (columnDict.get("jobStatsColumn1") + columnDict.get("jobStatsColumn2") + columnDict.get("jobStatsColumn3"))) {
            printStringWidthLeftAlign(name, columnDict.get("jobStatsColumn1"));
            resetStringWidth();
            x+= columnDict.get("jobStatsColumn1")+fontSize;
        }else printStringWidthLeftAlign(name, columnDict.get("jobStatsColumn1"));
        // This undoes the fontSize indent applied to the name.
        x-=fontSize;
        printStringWidthRightAlign("", columnDict.get("jobStatsColumn2")); //Units
        printStringWidthRightAlign(stat.getCount()+"", columnDict.get("jobStatsColumn3")); //Count
        printStringWidthRightAlign(stat.getMean(), columnDict.get("jobStatsColumn4")); // mean
        printStringWidthRightAlign(stat.getStdev(), columnDict.get("jobStatsColumn5")); // sigma
        printStringWidthRightAlign(stat.getMin(), columnDict.get("jobStatsColumn6")); // min
        printStringWidthRightAlign(stat.getMax(), columnDict.get("jobStatsColumn7")); // max
        resetStringWidth();

        // Padding is added only when the row actually advanced y.
        if (y != starty) y += (padding+1);
    }

    public void batchInfo(batch b){
        if (b.probe_type.equals("PDF") || b.probe_type.equals("SDF")) {
            try {
                // An SDF batch with no stored PDF has one built by viewSDFConfig on the display
                // thread. syncExec waits for it to finish, and the batch is then reloaded so
                // note_text holds the result.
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

                    // The embedded pages are appended straight to the document, so the open
                    // content stream is closed first. If the current page is still untouched (y at
                    // pageStartY and pageLeft at truePageLeft), that page is removed and its
                    // page-number increment undone, so no blank page comes before the embedded
                    // ones.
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

                    for (int i = 0; i < embedDoc.getNumberOfPages(); i++) {

                        PDPage embedPage = embedDoc.getPage(i);
                        if(getBooleanConfig("pdfHeaderFooter")){
                            // This stream is opened in append mode on the embedded page, so the
                            // header and footer are drawn over the page's existing content. y and
                            // pageLeft are reset as they would be for a fresh page.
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
                    // embedDoc stays open in embeddedPDFs because its pages now belong to
                    // document. Closing it before the document is saved would leave those pages
                    // without their content and resources.
                    embeddedPDFs.add(embedDoc);
                }

                // Content after a PDF or SDF batch always starts on a new page, even when nothing
                // was embedded.
                newPage(true);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return;
        }

        // Whether the info block is shown is set per probe type through the "<prefType>Info" key.
        if (getBooleanConfig(probe.prefType(b) +"Info")){
            newPageCheck(getBooleanConfig("pageBreakBefore1"));
            // This reserves room for the title and five lines.
            spaceNeeded(fontSizeSections+(fontSize*5)+padding);

            // print title
            int startY = y;

            // Only a batch whose title has not been printed gets a section title. Later ones are
            // separated by a rule instead.
            if(!batchNamed){
                printStringSectionTitle(batchName(b.batch_name));
            }else{
                hr();
            }
            y+= 1;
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

            // The emissivity row is shown only when the batch definition contains an emissivity
            // tag.
            if (b.batch_defn.contains("<emissivity>")) {
                y += padding;
                y+=1;
                printStringWidthRightAlign(lang.getProperty("Emissivity")+":",  columnDict.get("infoColumn1"));
                horizontalGap();
                printStringWidthLeftAlign(b.emissivityDPMIR(),  columnDict.get("infoColumn2"));
                resetStringWidth();
            }

            if (probe.reportType(b).equals("rtr3d")){
                xmlParser xmlP = new xmlParser(b.batch_defn);

                y += padding;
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
                // The stored cutoff is divided by 1000 and shown in mm. For example, 2500 becomes
                // "2.5 mm". stripTrailingZeros with toPlainString prints "2.5" rather than "2.50"
                // or exponent notation. Values below 0.000001 show as None.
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
                printStringWidthLeftAlign((xmlP.getFloat("discard")< 0.000001? lang.getProperty("None") : xmlP.getString("discard").trim()),  columnDict.get("infoColumn2"));
                resetStringWidth();

                if (b.valueOn("Rpc")) {
                    y+=1;
                    printStringWidthRightAlign(lang.getProperty("Rpc Boundary c1")+":",  columnDict.get("infoColumn1"));
                    horizontalGap();
                    printStringWidthLeftAlign(xmlP.getString("c1").trim()+" \u00b5m",  columnDict.get("infoColumn2"));
                    resetStringWidth();
                }
            }

            // This records the info block's page region, from startY down to y plus 2 points.
            elements.add(new pdfElement.pdfElementBatch(b.batch_uid, b.jobLink.job_id,
                    null, pageNumber, pageLeft, startY, pageWidth, (2+y-startY)));
        }
    }

    /**
     * This is set once the batch title has been printed.
     */
    boolean batchNamed = false;
    /**
     * This is the y value at which a fresh page starts. batchInfo compares against it to detect an
     * untouched page.
     */
    int pageStartY;
}
