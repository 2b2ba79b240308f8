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

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;

/**
 * Builds the report on one PDF document. Layout state is shared across calls: y grows downward
 * from the top of the page, and pageWidth and columnDict switch between full width and half width
 * in two-column mode.
 */
public class pdfGenerator {
    Properties lang;
    HashMap<String, String> configDict;
    /**
     * Offset from the top of the page, in points, of the next free vertical position. It is
     * converted to PDF's bottom-up coordinates only when drawing.
     */
    int y;
    PDDocument document;
    PDPageContentStream cos;
    float pageHeight;
    int fontSize;
    int pageLeft;
    int pageWidth;
    int padding;
    int pageNumber;

    HashMap<String, Integer> columnDict;
    HashMap<String, Integer> columnDict1;
    HashMap<String, Integer> columnDict2;
    int truePageLeft;
    int truePageWidth;
    boolean inTwoColumnMode;

    ArrayList<pdfElement> elements;

    String currentBatch = "";
    String currentProbeType = "";

  /**
   * Draws an optional line chart and an optional histogram for one value of a multi-value reading.
   * chartReadings holds VPR consecutive entries per reading.
   */
  public void batchChartGen(String batch_name, String yLabel, int valueNumber, final int VPR, final List<reading> chartReadings, final Boolean ChartOn, final Boolean HistOn, batch.measurement m, String linePref, String histPref) throws IOException {
    if (!ChartOn && !HistOn) {
      return;
    }

    List<reading> pdfReadings = new ArrayList<reading>();
    if (VPR > 1) {
      // With VPR 3 and valueNumber 1, this picks entries 1, 4, 7 and copies the ignored flag from
      // entries 0, 3, 6. This changes the reading objects inside chartReadings itself.
      for (int i = valueNumber; i < chartReadings.size(); i += VPR) {
        reading r = chartReadings.get(i);
        r.ignored = chartReadings.get(i-valueNumber).ignored; //propagate the ignored flag from the first value of the reading
        pdfReadings.add(r);
      }
    } else {
      pdfReadings.addAll(chartReadings);
    }

    List<reading> pdfReadingsNotIgnored = new ArrayList<reading>();

    // Walks backwards, so this list is in reverse reading order. It only feeds the statistics and
    // the histogram values.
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

    // Keeps the label up to its unit suffix, so "Thickness (mils)" becomes "Thickness". The
    // parenthesis is escaped because split takes a regex.
    String chartTitle = batch_name + " - " + yLabel.split(" \\(")[0];

    // The count includes ignored readings. The histogram below instead needs more than one valid,
    // non-ignored value.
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
          // The x value is the 1-based position among all readings, ignored ones included, so
          // ignored readings leave gaps in the numbering.
          long index = i+1;
          if (timestampMode) {
            index = pdfReadings.get(i).unixTimeStamp()*1000L;
          }
          if (pdfReadings.get(i).value().equals("null") || !pdfReadings.get(i).validReading()) {
            // A null point keeps its x position, so the line shows a gap rather than joining its
            // neighbours.
            ds.add(index, null);
          } else {
            ds.add(index, pdfReadings.get(i));
          }
        }
      }

      c.add(ds);

      if (m != null && m.hiloEnabled) {
        // Double.valueOf throws NumberFormatException if a limit is not numeric.
        c.add(new taltevikChart.hr(String.format("%s: %s",lang.getProperty("Hi Limit"),m.hiLimit), Double.valueOf(m.hiLimit), Color.BLUE, 6, 6));
        c.add(new taltevikChart.hr(String.format("%s: %s",lang.getProperty("Lo Limit"),m.loLimit), Double.valueOf(m.loLimit), Color.GREEN, 12, 6));
      } else {
        c.add(new taltevikChart.hr(String.format("%s: %s",lang.getProperty("Max"),readingStat.getMax()), readingStat.getMaxVal() , Color.BLUE, 6, 6));
        c.add(new taltevikChart.hr(String.format(lang.getProperty("Avg") + ": %s",readingStat.getMean()), readingStat.getMeanVal() , Color.ORANGE, 3, 6));
        c.add(new taltevikChart.hr(String.format("%s: %s",lang.getProperty("Min"),readingStat.getMin()), readingStat.getMinVal() , Color.GREEN, 12, 6));
      }

      // yLabel gets the units only on this path. If the line chart is off, the histogram's axis
      // label has no units.
      if(units.length() >0){
        yLabel += " (" + units +")";
      }
      c.ylegend = yLabel;

      // chartSize is in tenths of an inch. A setting of 30 gives 7.2 * 30 = 216 points.
      int chartSize = (int) (72 /10f * getIntConfig("chartSize"));

      // The chart is rendered at twice its size, fonts included, then scaled down into pageWidth
      // by chartSize to look sharper.
      int width = pageWidth*2;
      int height = chartSize*2;

      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      // Encoded as JPEG at maximum quality, decoded again, then embedded with LosslessFactory.
      saveImage(c.drawChart(width, height, fontSize*2), baos, 1.0f);
      PDImageXObject ximage = LosslessFactory.createFromImage(document, ImageIO.read(new ByteArrayInputStream(baos.toByteArray())));

      spaceNeeded(padding + chartSize);
      y+= padding;
      // PDF coordinates start at the bottom, so the image's lower edge sits at pageHeight - y -
      // chartSize.
      cos.drawImage(ximage, pageLeft, pageHeight - y - chartSize, pageWidth, chartSize);

      // Records the top position before y moves past the chart.
      elements.add(new pdfElement.pdfElementChart(c, "chartSize", pageNumber, pageLeft, y, pageWidth, chartSize, fontSize));

      y+= chartSize;
      y+=padding;

    }

       if (HistOn && readingStat.getCountVal() > 1) {



         taltevikChart.chart c = new taltevikChart.histogram(chartTitle, lang.getProperty("Number of Readings"), yLabel);

         taltevikChart.dataset ds = new taltevikChart.dataset(lang.getProperty("Readings"), Color.BLUE, readingsArray);
         c.add(ds);

         Color orange = new Color(255,120,0);

         c.add(new taltevikChart.hr(String.format(lang.getProperty("Avg") + ": %s",readingStat.getMean()), readingStat.getMeanVal() , orange, 12, 3));
         // Uses the mean's number of significant digits. If getMeanSig is 2, the format becomes
         // "%.2f".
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
   * Takes the first registered JPEG writer. If none exists, next() throws NoSuchElementException.
   * quality runs from 0 to 1.
   */
  static void saveImage(BufferedImage image, ByteArrayOutputStream baos, float quality) throws IOException {

      ImageWriter jpgWriter = ImageIO.getImageWritersByFormatName("jpg").next();
      ImageWriteParam jpgWriteParam = jpgWriter.getDefaultWriteParam();
      jpgWriteParam.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
      jpgWriteParam.setCompressionQuality(quality);
      jpgWriter.setOutput(ImageIO.createImageOutputStream(baos));
      IIOImage outputImage = new IIOImage(image, null, null);
      jpgWriter.write(null, outputImage, jpgWriteParam);
      jpgWriter.dispose();
 }


  public void batchChart(batch b) throws IOException {
    String prefType = probe.prefType(b);

    List<reading> pdfReadings = database.getReadings(b.batch_uid);

    // custom chart (layers, up to 3 lines or oven recorder) first, then the per-measurement charts


    if (getBooleanConfig(prefType + b.customChartPref)) {
      switch(b.customChart) {
        case 1:
          // Only three slots. Unfilled slots stay 0 and null, and StringBuilder appends a null
          // name as "null".
          int[] indices = new int[3];
          String[] names = new String[3];
          int i =0;

          for (batch.measurement m : b.measurements) {
            if (m.inCustomChart && m.userEnabled) {
              indices[i] = m.index;
              names[i] = new StringBuilder("<Layer").append(i+1).append("Name>").append(m.displayLabel).append("</Layer").append(i+1).append("Name>").toString();
              i++;
            }
          }
          // Layer measurements are passed in reverse order of selection.
          batchChartGenLayers(b.batch_name, b.customChartTitle, indices[2], indices[1], indices[0], new StringBuilder("<Layers><Layer1Colour>blue</Layer1Colour><Layer2Colour>green</Layer2Colour><Layer3Colour>red</Layer3Colour>").append(names[0]).append(names[1]).append(names[2]).append("</Layers>").toString(), b.vpr,pdfReadings, prefType + b.customChartPref);
          break;
        case 2:
        case 4:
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
          // For type 4, one measurement becomes a plain line chart, and two become a three-line
          // chart with an empty third name and index 0.
          if (b.customChart == 4) {
            // a single measurement gets a line chart, with the histogram taken from the matching histogram option

            if (i == 1) {
             // The first replace makes "BatchCharts" and "BatchChart" both end as "BatchHist".
             String histPref = (prefType + b.customChartPref).replace("Charts","Chart").replace("Chart","Hist"); // create the key for the histogram options

             batchChartGen(b.batch_name, names[0], indices[0], b.vpr, pdfReadings, true, getBooleanConfig(histPref), prefType + b.customChartPref, histPref);


            } else if (i == 2) {
              batchChartGen3Lines(b.batch_name, b.customChartTitle, indices[0], names[0], indices[1], names[1], indices[2], "", b.vpr, pdfReadings, prefType + b.customChartPref);
            }
          }

          if (i == 3) {
            batchChartGen3Lines(b.batch_name, b.customChartTitle, indices[0], names[0], indices[1], names[1], indices[2], names[2], b.vpr, pdfReadings, prefType + b.customChartPref);
          }


          break;
        case 3:
          // The oven recorder returns here, so no per-measurement charts follow it.
          ovenRecorderBatchChart(b);
          return;

      }
    }

    for (batch.measurement m : b.measurements) {
      String barPref = prefType + m.chartPref;
      String histPref = barPref.replace("Charts","Chart").replace("Chart","Hist"); // create the key for the histogram options




      if (m.userEnabled && m.chart && ( getBooleanConfig(barPref) || getBooleanConfig(histPref) )   ) {
        System.out.println(new StringBuilder("Adding chart for:").append(m).toString());
        batchChartGen(b.batch_name, m.displayLabel, m.index, b.vpr, pdfReadings, getBooleanConfig(barPref), getBooleanConfig(histPref), m, barPref, histPref);
      }
    }



  }


  private void twoColumnCheck(String pref) {

    // Only options with a "FullWidth" flag leave two-column mode.
    if (getBooleanConfig(pref + "FullWidth")){
      twoColumnCheck();
    }


  }

  private void twoColumnCheck() {
    if (getBooleanConfig("twoColumns") && inTwoColumnMode ){

      // Reloading the configuration undoes the 30-tenths caps that resetTwoColumn wrote into
      // configDict.
      configDict = database.getConfigAsHashMap();

      pageWidth = truePageWidth;
      columnDict = columnDict1;
      inTwoColumnMode = false;
      // Putting y past the page height treats the current page as full.
      y = (int) pageHeight + 1;
    }

  }

  private void resetTwoColumn() {
    if (getBooleanConfig("twoColumns") && !inTwoColumnMode){

      // Caps sizes at 30 tenths of an inch so images fit in half-width columns.
      if (getIntConfig("chartSize")> 30) {
        configDict.put("chartSize", "30");
      }

      if (getIntConfig("readingPictureSize")> 30) {
        configDict.put("readingPictureSize", "30");
      }

      if (getIntConfig("batchPictureSize")> 30) {
        configDict.put("batchPictureSize", "30");
      }


      // Integer division. A width of 540 with a left margin of 36 gives 252.
      pageWidth = (pageWidth - truePageLeft) / 2;
      columnDict = columnDict2;
      inTwoColumnMode = true;
      y = (int) pageHeight + 1;
    }

  }

  private void setCurrentBatch(batch b) {
    currentBatch = b.batch_name;
    currentProbeType = probe.verboseReportType(b);
  }



}
