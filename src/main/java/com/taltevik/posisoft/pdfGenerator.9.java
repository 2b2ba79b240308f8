package com.taltevik.posisoft;

import java.awt.Font;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.codec.binary.Base64;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType0Font;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.MessageBox;

public class pdfGenerator {

	Properties lang;

	HashMap<String, String> configDict;
	
	int y;

	PDDocument document;
	PDFont font;
	PDFont fontCB;
	PDPageContentStream cos;
	
	float pageHeight;
	int fontSizeSections;
	int fontSizeHeader;
	int fontSize;
	
	int pageLeft;
	int pageRight;
	int pageTop;
	int pageBottom;
	int pageWidth;
	int padding;

	int pageNumber;

	Font chartFont;

	HashMap<String, Integer> columnDict;
	HashMap<String, Integer> columnDict1;
	HashMap<String, Integer> columnDict2;
	
	int truePageLeft;
	int truePageWidth;
	int truePageRight;

	List<PDDocument> embeddedPDFs;

	boolean inTwoColumnMode;
	boolean currentPageIsTwoColumn;

	List<String> batch_uids;

	ArrayList<pdfElement> elements;

	boolean batchNamed = false;
	
	// Current job name for the page header
	String currentJob = "";

	// Current probe type for the page header
	String currentProbeType = "";

	int pageStartY;

	public static AtomicBoolean cancel = new AtomicBoolean(false);

	boolean deleteTempJob;

	public String generatePDF(selection currentSelection) {
		cancel.set(false);
		time("Doc Start");
		long timestampO = System.nanoTime();
		
		deleteTempJob = false;
		inTwoColumnMode = false;
		currentPageIsTwoColumn = false;
		document = null;
		cos = null;
		pageNumber = 0;
		this.lang = main.lang;
		elements = new ArrayList<pdfElement>();

		// If all that's selected is one batch and it's not part of a job
		String batch_uid = "";
		if (currentSelection.containsBatches()) {
			batch_uid = currentSelection.firstBatch();
		}
		String job_id = currentSelection.reportJob();
		// "REPORT" means a temporary job is stored to hold the selected batches. It is deleted
		// after saving, in cancel() and in the catch block.
		if (currentSelection.reportJob().equals("REPORT")) {
			job j = new job();
			j.timestamp = new SimpleDateFormat("yyyy-MM-dd").format(Calendar.getInstance().getTime());
			j.job_name = "Multi-Batch";
			j.job_id = "REPORT";
			j.note_text = "";
			j.picture = "";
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
			database.insertJob(j, currentSelection.selectedBatches(), false, false);
			job_id = j.job_id;
			deleteTempJob = true;
		}
		// Several jobs selected: show the index page instead
		if (currentSelection.selectedJobs().size() > 1) {
			return main.basePath + "/res/index.pdf";
		}
		batch_uids = new ArrayList<String>();
		// No Job Selected means one batch
		if (job_id.equals("")) {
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
			// When only some batches of a job are picked, job_id is cleared, so the job-level
			// sections below are skipped and the batches are loaded without a job.
			batch_uids.addAll(currentSelection.selectedBatches());
			job_id = "";
		}

		configDict = database.getConfigAsHashMap();

		fontSize = getIntConfig("bodyFontSize");
		fontSizeSections = fontSize + 4;
		fontSizeHeader = getIntConfig("headerFontSize");
		// Integer half of the body font size, so 11 gives 5.
		padding = fontSize / 2;
		
		try {
			document = new PDDocument();
			// Margins are stored in tenths of an inch, and PDF has 72 points per inch. A setting
			// of 5 gives 36 points.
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
			pageBottom = (int) (pageHeight - pageTop);
			// The bottom margin is the same as the top one. One body-font line plus 3 points is
			// also kept free, so with a 36-point margin on A4 and a font size of 10, pageBottom is
			// 805 - 13 = 792.
			pageBottom = pageBottom - fontSize - 3;
			
			pageWidth = pageRight - pageLeft;

			// Determine column widths by page width
			columnDict = new HashMap<String, Integer>();
			// Column widths are given for a 450-point content width and scaled to the real one.
			// For example, on letter paper with a 36-point margin the width is 540, the ratio is
			// 1.2, and statsColumn1 is 130 * 1.2 = 156.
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
			pageLeft = 0;

			// Build the section order list
			List<Integer> orderedSections = new ArrayList<Integer>();
			if (configDict.containsKey("sectionOrder")) {
				// Each entry must parse as an integer, otherwise the exception goes to the outer
				// catch. Duplicate entries are kept, so that section is drawn more than once.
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
					// Replacing the value of an existing key does not change the map's structure,
					// so this put inside the iteration does not throw
					// ConcurrentModificationException. (truePageWidth - truePageLeft) / 2 is
					// integer division. With width 540 and left 36 it gives 252, so a value of 156
					// becomes 156 * 252 / 540 = 72.
					columnDict2.put(pair2.getKey(), (int) (pair2.getValue().floatValue() * ((truePageWidth - truePageLeft) / 2) / truePageWidth));
				}
			}

			resetTwoColumn();

			time("Config Load");

			// The bundled font is always loaded and is the page font when pageFont is empty or
			// "Cyberbit".
			fontCB = PDType0Font.load(document, new ByteArrayInputStream(main.fontStream));

			// Set up Regular PDF font, unless that field is set to Cyberbit
			if (getStringConfig("pageFont").equals("") || getStringConfig("pageFont").equals("Cyberbit")) {
				chartFont = new Font("Times New Roman", java.awt.Font.PLAIN, (int) (fontSize * 1.5));
				font = fontCB;
			} else if (getStringConfig("pageFont").equals("Roboto")) {
				font = PDType0Font.load(document, new File(main.basePath + "Roboto.ttf"));
				chartFont = Font.createFont(Font.TRUETYPE_FONT, new File(main.basePath + "Roboto.ttf"));
				chartFont = chartFont.deriveFont(fontSize * 1.5f);
			} else {
				try {
					if (System.getProperty("os.name").startsWith("Windows")){
						// On Windows pageFont is a file name in the system fonts folder. Elsewhere
						// it is a path, and the chart font uses the part after the last "/".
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
					// SWT widgets must be created on the UI thread. asyncExec queues the dialog
					// there and returns without waiting.
					main.display.asyncExec(new Runnable() {
						public void run() {
							MessageBox dialog2 = new MessageBox(main.shell, SWT.ICON_INFORMATION | SWT.OK);
							dialog2.setMessage(main.lang.getProperty("There was a problem loading the selected font."));
							dialog2.open();
						}
					});
					return main.currentLocationPDF;
				}
			}

			PDDocument cover = null;
			// Set up Cover Page, don't make a cover page if it's blank.
			if (!getStringConfig("coverPage").equals("") && !getStringConfig("coverPageData").equals("")) {
				cover = PDDocument.load(Base64.decodeBase64(getStringConfig("coverPageData")));
				for (int i = 0; i < cover.getNumberOfPages(); i++) {
					PDPage page = cover.getPage(i);
					// Without header and footer on the cover, the page counter still advances, so
					// numbering of the report pages counts the cover pages. If the key is missing,
					// the header and footer are drawn.
					if (getBooleanConfig("coverHeaderFooter") == false) {
						pageNumber += 1;
					}
					else {
						// Append mode keeps the existing cover content and draws the header and
						// footer on top of it.
						cos = new PDPageContentStream(document, page, true, true, true);
						y = pageTop;
						pageHeader();
						pageFooter();
						cos.close();
					}
					// Cover pages are imported from the cover document, which must stay open until
					// document.save; that is why cover is closed only after saving, further down.
					document.addPage(page);
				}
			}

			embeddedPDFs = new ArrayList<PDDocument>();

			// Set job_ids at this point when we have font info
			job pdfJob = null;
			// For Multi-Batch
			if (!job_id.equals(""))
				pdfJob = database.getJob(job_id);

			if (getBooleanConfig("twoColumns")) {
				pageLeft = truePageLeft + pageWidth + 4;
			}
			else {
				pageLeft = truePageLeft;
			}

			y = (int) pageHeight;			
			companyInfo();

			time("Page Setup");

			// Set the page header info
			if (!job_id.equals("")) {
				// The temporary REPORT job does not set the header job name.
				if (!deleteTempJob) {
					currentJob = pdfJob.job_name;
				}
				currentProbeType = main.lang.getProperty("Multi-Batch Inspection Report");
			}

			// Sections setup
			if (!job_id.equals("")) {
			// Sections 1, 5 and 7 have no job-level output.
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
			for (int iB = 0; iB < batch_uids.size(); iB ++) {
				batchNamed = false;
				batch_uid = batch_uids.get(iB);
				batch pdfBatch = database.getBatch(batch_uid, job_id);
				setCurrentBatch(pdfBatch);

				if (pdfBatch.jobLink.ignored)
				{}
				else {
					// A break is made only if something was drawn since the page or column
					// started, so a batch never leaves an empty page behind.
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
					// This is checked before each section. The flag is static and atomic so
					// another thread can request a stop, and it is cleared at the start of each
					// run.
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
				for (Integer i : orderedSections) {
					if (cancel.get())
						return cancel();
					switch(i) {
					case 0:
						// Print The Job Section
						for (int iB = 0; iB < batch_uids.size(); iB ++) {
							batch_uid = batch_uids.get(iB);
							// Grouped mode reads the ignored flag first and loads the batch only
							// when it is used.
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
				document.removePage(document.getNumberOfPages() - 1);
			}
			
			// Save the PDF
			String tmpPDF = File.createTempFile("user-report-", ".pdf").getAbsolutePath();
			document.save(tmpPDF);

			long endTime = System.nanoTime();
			// Integer division, so the time is in whole seconds.
			System.out.println("TIME taken overall was " + (endTime - timestampO)/1000000000);
			
			// Close the document.
			document.close();
			
			// Close the embedded Cover PDF
			if (!getStringConfig("coverPage").equals("") && !getStringConfig("coverPageData").equals("")) {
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
			// This name is used only if creating the temp file fails. If writing the report fails
			// too, the method falls through to the final return.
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

	private String cancel() {
		try {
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

	private boolean getBooleanConfig(String pref) {
		if (configDict.containsKey(pref)) {
			// Boolean.valueOf is true only for "true", ignoring case. Any other stored text is
			// false.
			return Boolean.valueOf(configDict.get(pref));
		} else {
			// Give TwoColumns layout a default of off
			if(pref.equals("twoColumns")) {
				return false;
			}

			// A missing key means true, except twoColumns, which means false.
			return true;
		}
	}

	private String getStringConfig(String pref) {
		if (configDict.containsKey(pref)) {
			return configDict.get(pref);
		} else {
			return "";
		}
	}

	private Integer getIntConfig(String pref) {
		if (configDict.containsKey(pref)) {
			return Integer.valueOf(configDict.get(pref));
		} else {
			// A missing key gives 1, and non-numeric text throws NumberFormatException.
			return 1;
		}
	}

	long timestamp = 0;

	@SuppressWarnings("unused")
	private void time(String Location) {
		long endTime = System.nanoTime();
		timestamp = endTime;
	}

}
