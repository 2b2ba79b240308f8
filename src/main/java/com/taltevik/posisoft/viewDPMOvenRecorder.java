/*
 * Opens an SWT window for one recorded oven batch. In it the user edits the batch's name, note,
 * pictures, channel labels and up to three temperature thresholds, can pick a reference batch to
 * compare against, and can set a start temperature that aligns both curves. The constructor loads
 * the batch and its readings from the database and builds the widgets, then calls
 * parseBatchDefinition to restore saved settings from the batch's XML definition. Edits re-run
 * parts of one chain: updateOffsets finds where each curve first passes the start temperature,
 * recalculateThresholds counts time above each threshold, and updateChart renders a JFreeChart
 * JPEG into a label. Ok, when the main window exists, writes everything back through
 * generateNewBatchDefinition and updateBatch, together with a snapshot of the chart.
 */
package com.taltevik.posisoft;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.text.FieldPosition;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import net.coobird.thumbnailator.Thumbnails;

import org.apache.commons.codec.binary.Base64;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartUtilities;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.StandardChartTheme;
import org.jfree.chart.axis.AxisLabelLocation;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.plot.Marker;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.ValueMarker;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;
import org.jfree.ui.RectangleAnchor;
import org.jfree.ui.RectangleInsets;
import org.jfree.ui.TextAnchor;

public class viewDPMOvenRecorder {
	
	Display display;
	public Shell shell;
	Table batchTable;
	Label chartLabel;
	
	Label nameLabel;
	Label noteLabel;
	Label pictureLabel;
	
	Text nameField;
	Text noteField;
	Text startTemp;
	
	Combo batchStartChannelCombo;
	Combo profileStartChannelCombo;
	
	Button pictureBrowseButton;
	
	Composite pictureComposite;
	
	/**
	 * One row of channel widgets plus its computed figures, used both for the open batch's grid
	 * and for the reference grid. recorded marks channels below the batch's vpr count.
	 * timeAboveThreshold holds, for each threshold, the number of readings above it, which
	 * formatSeconds turns into a duration. In the open batch's rows name and label are never
	 * assigned, and in reference rows text and label are never assigned, which is why hideControl
	 * skips null controls.
	 */
	public class channel {
		Text text;
		Label name;
		Label label;
		Button check;
		boolean recorded;
		long timeAboveThreshold[] = new long[3];
		Label min;
		Label max;
		Label thresholdLabels[] = new Label[3];
		stats Stats = new stats();
	}
	
	/**
	 * One of the three thresholds. text is its input box. point is the parsed value, or null when
	 * the box is empty or not a number. label and profile_label are the column headers above the
	 * two grids.
	 */
	public class threshold {
		Text text;
		BigDecimal point;
		Label label;
		Label profile_label;
	}
	
	/**
	 * Both arrays are indexed by a reading's value_no, so readings are expected to carry channel
	 * numbers 0 to 5.
	 */
	channel channels[] = new channel[6];
	channel profileChannels[] = new channel[6];
	threshold thresholds[] = new threshold[3];
	
	/**
	 * openBatch is the batch being edited. profileBatch is the reference batch, null when none is
	 * chosen, and most code checks it rather than profileBatchReadings, because readings can be
	 * loaded while profileBatch stays null.
	 */
	batch openBatch;
	batch profileBatch = null;
	List<reading> batchReadings;
	List<reading> profileBatchReadings;
	
	/**
	 * Each offset is the number of valid readings on the alignment channel to place before x = 0.
	 * interval is the seconds between readings from determineInterval, used to turn reading counts
	 * into durations.
	 */
	int profileOffset = 0;
	int interval = 0;
	int batchOffset = 0;
	/**
	 * Taken from the open batch's first reading. Reference readings are converted into these
	 * units, so both curves and all thresholds share one scale.
	 */
	String units = "";
	
	/**
	 * Each entry is drawn as a thick vertical line at that x index on the chart.
	 */
	ArrayList<Integer> pointsOfInterest = new ArrayList<Integer>();
	
	/**
	 * Channel numbers chosen in the start-temperature combos. -1 stands for the "---" entry, which
	 * matches no reading and so leaves that offset at 0.
	 */
	int batchAlignChannel;
	int profileAlignChannel;
	
	/**
	 * Parsed start temperature, or null when the box is empty or invalid, which turns alignment
	 * off.
	 */
	BigDecimal alignTemp;
	
	public viewDPMOvenRecorder(Display parentDisplay, String batch_uid) {
		
		Properties lang = main.lang;
		
		// Must run before the first generateChart call below, which applies chartThemeFont to
		// every chart.
		setupChartFonts();
		
		openBatch = database.getBatch(batch_uid);
		batchReadings = database.getReadings(batch_uid);
		
		// Reads the first reading, so the batch needs at least one reading.
		units = batchReadings.get(0).units();
		
		for (int i = 0; i < 6; i++) {
			channels[i] = new channel();
			profileChannels[i] = new channel();
		}
		// For example, channel-0 readings 10 seconds apart give an interval of 10.
		interval = determineInterval(batchReadings);
		
		// The min and max labels built below read these stats, so they are filled first.
		updateStats();
		
		for (int i = 0; i < thresholds.length; i++) {
			thresholds[i] = new threshold();
			thresholds[i].point = null;
		}
		
		shell = new Shell(parentDisplay);
		
		shell.setImage(new Image(parentDisplay, "res/positector.png"));
		shell.setSize(250, 250);
		shell.setText("DPM Oven Recorder");
		GridLayout layout = new GridLayout(3, false);
		shell.setLayout(layout);
		
		Group batchGroup = new Group(shell, SWT.SHADOW_IN);
		batchGroup.setLayout(new GridLayout(1, false));
		batchGroup.setText(lang.getProperty("Batch"));
		batchGroup.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, true));
		
		nameLabel = new Label(batchGroup,SWT.None);
		nameLabel.setText(lang.getProperty("Name") + ":");
		nameLabel.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, false, false));
		
		nameField = new Text (batchGroup, SWT.BORDER);
		nameField.setText(openBatch.batch_name);
		nameField.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
		nameField.setTextLimit(32);
		
		noteLabel = new Label(batchGroup,SWT.None);
		noteLabel.setText(lang.getProperty("Note") + ":");
		noteLabel.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false));
		
		noteField = new Text (batchGroup, SWT.MULTI | SWT.WRAP | SWT.BORDER | SWT.V_SCROLL);
		noteField.setText(openBatch.note_text);
		GridData noteFieldGD = new GridData(SWT.FILL, SWT.FILL, true, true);
		noteFieldGD.heightHint = 100;
		noteFieldGD.minimumHeight = 100;
		noteFieldGD.widthHint = 240;
		noteField.setLayoutData(noteFieldGD);
		
		pictureLabel = new Label(batchGroup,SWT.None);
		pictureLabel.setText(lang.getProperty("Picture") + ":");
		GridData pictureLabelGD = new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false);
		pictureLabel.setLayoutData(pictureLabelGD);
		
		Group pictureGroup = new Group(batchGroup, SWT.SHADOW_IN);
		pictureGroup.setLayout(new GridLayout(1, false));
		GridData pictureGroupGD = new GridData(SWT.FILL, SWT.FILL, true, true);
		pictureGroupGD.minimumHeight = 100;
		pictureGroupGD.minimumWidth = 240;
		pictureGroup.setLayoutData(pictureGroupGD);
		
		pictureBrowseButton = new Button(pictureGroup, SWT.PUSH);
		pictureBrowseButton.setText(lang.getProperty("Browse..."));
		GridData pictureBrowseButtonGD = new GridData(SWT.END, SWT.END, true, false);
		pictureBrowseButtonGD.verticalSpan = 1;
		pictureBrowseButtonGD.minimumWidth = 240;
		pictureBrowseButton.setLayoutData(pictureBrowseButtonGD);
		
		ScrolledComposite scrollV = new ScrolledComposite(pictureGroup, SWT.BORDER|SWT.V_SCROLL|SWT.H_SCROLL);
		scrollV.setLayoutData(new GridData(SWT.FILL,SWT.FILL,true,true));
		scrollV.setFocus();
		
		pictureComposite = new Composite(scrollV, 0);

		pictureComposite.setLayout(new GridLayout(2,false));
		
		// The chart fills its cell and spans three rows of the shell grid. The resize listener
		// regenerates the image at the new size.
		chartLabel = new Label(shell, SWT.BORDER);
		GridData chartLabelGD = new GridData(SWT.FILL, SWT.FILL, true, true);
		chartLabelGD.verticalSpan = 3;
		chartLabelGD.minimumWidth = 100;
		chartLabel.setLayoutData(chartLabelGD);
		
		Group profileGroup = new Group(shell, SWT.SHADOW_IN);
		profileGroup.setLayout(new GridLayout(7, false));
		profileGroup.setLayoutData(new GridData(SWT.END, SWT.FILL, false, false));
		profileGroup.setText(lang.getProperty("Reference Batch"));
		
		Group channelGroup = new Group(shell, SWT.SHADOW_IN);
		channelGroup.setLayout(new GridLayout(7, false));
		channelGroup.setText(lang.getProperty("Channels"));
		
		// The channel grid has seven columns. A header row comes first, then a row with two
		// blanks, the units under Min and Max and the three threshold headers, then one row per
		// channel: check, label box, min, max and three durations. Every row must fill exactly
		// seven cells to keep the columns aligned.
		new Label(channelGroup, SWT.None);
		new Label(channelGroup, SWT.None).setText("Label");
		new Label(channelGroup, SWT.None).setText("Min");
		new Label(channelGroup, SWT.None).setText("Max");
		new Label(channelGroup, SWT.None).setText("Threshold 1");
		new Label(channelGroup, SWT.None).setText("Threshold 2");
		new Label(channelGroup, SWT.None).setText("Threshold 3");

		for (int i = 0; i < 2; i++) {
			new Label(channelGroup, SWT.None);
		}
		
		new Label(channelGroup, SWT.None).setText("(" + units + ")");
		new Label(channelGroup, SWT.None).setText("(" + units + ")");
		
		for (int i = 0; i < thresholds.length; i++) {
			thresholds[i].label = new Label(channelGroup, SWT.None);
			thresholds[i].label.setText("");
		}
		
		// Every channel starts checked. parseBatchDefinition later restores saved checks and
		// unchecks channels at or above vpr.
		for (int i = 0; i < channels.length; i++) {
			channels[i].check = new Button(channelGroup, SWT.CHECK);
			channels[i].check.setSelection(true);
			
			channels[i].text = new Text (channelGroup, SWT.BORDER);
			channels[i].text.setText("");
			GridData gd = new GridData(SWT.FILL, SWT.TOP, true, false);
			gd.minimumWidth = 150;
			channels[i].text.setLayoutData(gd);
			
			channels[i].min = new Label(channelGroup, SWT.None);
			channels[i].min.setText(channels[i].Stats.getMin());
			
			channels[i].max = new Label(channelGroup, SWT.None);
			channels[i].max.setText(channels[i].Stats.getMax());

			for (int j = 0; j < 3; j++) {
				channels[i].thresholdLabels[j] = new Label(channelGroup, SWT.None);
				channels[i].thresholdLabels[j].setText("");
				rightAlignLabel(channels[i].thresholdLabels[j]);
			}
		}
		
		// The first render uses a fixed size because the label has no size until the shell is laid
		// out. updateChart later uses the label's real size.
		Image image = new Image(display, new ByteArrayInputStream(generateChart(970, 240, false)));
		chartLabel.setImage(image);
		
		/**
		 * reference batch
		 */
		batchTable = new Table(profileGroup, SWT.MULTI | SWT.FULL_SELECTION | SWT.BORDER);
		batchTable.setLinesVisible(true);
		batchTable.setHeaderVisible(true);
		utilTable.initBatchTable(batchTable,"viewOTLBatches");

		utilTable.populateProfileBatchTable(batchTable, "");
		
		batchTable.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				// Row data holds the batch uid. After loading, the handler runs the same steps a
				// definition load runs: labels and recorded flags, then offsets (which also
				// recount thresholds and reference stats), then the chart, then the combos so the
				// reference channel list matches.
				TableItem ti = (TableItem)event.item;
				String profile_buid = (String) ti.getData();
				
				// the "No Reference" row has no uid, and getBatch ends the program on one it can't find
				profileBatch = profile_buid == null ? null : database.getBatch(profile_buid);
				// A batch without a vpr count is treated as no reference.
				if (profileBatch != null && profileBatch.vpr == null) {
					profileBatch = null;
				}
				
				profileBatchReadings = database.getReadings(profile_buid);
				// if the reference batch uses different units (F vs C), convert its readings
				if (profileBatchReadings.size() > 0 && batchReadings.size() > 0) {
					if (!profileBatchReadings.get(0).units.equals(batchReadings.get(0).units)) {
						if (profileBatchReadings.get(0).units.equals("F") && batchReadings.get(0).units.equals("C")) {
							for (reading r: profileBatchReadings) {
								if (r.validReading()) {
									int decimals = util.countSignificant(r.value);
									// For example 212 F becomes (212 - 32) * 5/9 = 100 C. The
									// result is written back as text with
									// util.countSignificant(r.value) decimals, and Locale.ROOT
									// always uses a dot separator. Readings are changed in place.
									r.value = String.format(Locale.ROOT, "%." + decimals + "f", (Double.valueOf(r.value) - 32) * 5/9);
								}
							}
						} else if (profileBatchReadings.get(0).units.equals("C") && batchReadings.get(0).units.equals("F")) {
							for (reading r: profileBatchReadings) {
								if (r.validReading()) {
									int decimals = util.countSignificant(r.value);
									// For example 100 C becomes 100 * 9/5 + 32 = 212 F.
									r.value = String.format(Locale.ROOT, "%." + decimals + "f", (Double.valueOf(r.value) * 9/5) + 32);
								}
							}
						} else {
							// Units other than F and C leave the readings unconverted after the
							// alert.
							util.alertDialog(shell, "Error", "Invalid Units");
						}
					} else {
						System.out.println("units match");
					}
				} else {
					System.out.println("empty batch");
				}
		        // Order matters: parseProfileBatchDefinition sets the recorded flags that
		        // updateOffsets (through recalculateThresholds and updateProfileStats) and
		        // updateStartTempCombos then read.
		        parseProfileBatchDefinition();
		        updateOffsets();
				updateChart();
				updateStartTempCombos();
			}
		});
		
		GridData batchTableGD = new GridData(SWT.FILL,SWT.FILL,true,true);
        batchTableGD.horizontalSpan = 7;
        
		batchTable.setLayoutData(batchTableGD);
	
		
		// The reference grid mirrors the channel grid's seven columns, with a name label in place
		// of the editable label box.
		new Label(profileGroup, SWT.None).setText("");
		new Label(profileGroup, SWT.None).setText("Label");
		new Label(profileGroup, SWT.None).setText("Min");
		new Label(profileGroup, SWT.None).setText("Max");
		new Label(profileGroup, SWT.None).setText("Threshold 1");
		new Label(profileGroup, SWT.None).setText("Threshold 2");
		new Label(profileGroup, SWT.None).setText("Threshold 3");

		for (int i = 0; i < 2; i++) {
			new Label(profileGroup, SWT.None);
		}
		
		new Label(profileGroup, SWT.None).setText("(" + units + ")");
		new Label(profileGroup, SWT.None).setText("(" + units + ")");
		
		for (int i = 0; i < thresholds.length; i++) {
			thresholds[i].profile_label = new Label(profileGroup, SWT.None);
			thresholds[i].profile_label.setText("");
		}
		
		// All six rows are built. updateProfileStats later hides the rows whose recorded flag is
		// false.
		for (int i = 0; i < profileChannels.length; i++) {
			profileChannels[i].check = new Button(profileGroup, SWT.CHECK);
			profileChannels[i].check.setSelection(true);
			
			profileChannels[i].name = new Label(profileGroup, SWT.None);
			profileChannels[i].name.setText("T" + (i+1) + ":");
			
			profileChannels[i].min = new Label(profileGroup, SWT.None);
			profileChannels[i].min.setText(profileChannels[i].Stats.getMin());
			
			profileChannels[i].max = new Label(profileGroup, SWT.None);
			profileChannels[i].max.setText(profileChannels[i].Stats.getMax());
			
			for (int j = 0; j < 3; j++) {
				profileChannels[i].thresholdLabels[j] = new Label(profileGroup, SWT.None);
				profileChannels[i].thresholdLabels[j].setText("");
				
				GridData gd = new GridData(SWT.TOP, SWT.TOP, false, false);
				profileChannels[i].thresholdLabels[j].setLayoutData(gd);
			}
		}

		Composite paramsComposite = new Composite(shell, SWT.SHADOW_IN);
		paramsComposite.setLayout(new GridLayout(2, false));
		paramsComposite.setLayoutData(new GridData(SWT.END, SWT.END, false, false));
		
		Group startGroup = new Group(paramsComposite, SWT.SHADOW_IN);
		startGroup.setLayout(new GridLayout(2, false));
		startGroup.setText(lang.getProperty("Start At Temperature"));

		new Label(startGroup,SWT.None).setText(lang.getProperty("Temperature") + ":");
		startTemp = new Text (startGroup, SWT.BORDER);
		startTemp.setText("");
		startTemp.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, true));
		
		new Label(startGroup,SWT.None).setText(lang.getProperty("Channel") + ":");
		batchStartChannelCombo = new Combo(startGroup,SWT.READ_ONLY);
		batchStartChannelCombo.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, true));

		new Label(startGroup,SWT.None).setText(lang.getProperty("Reference Batch Channel") + ":");
		profileStartChannelCombo = new Combo(startGroup,SWT.READ_ONLY);
		profileStartChannelCombo.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, true));
		
		// One listener serves the text box and both combos. It maps each combo's selection index
		// to a channel number through the Integer[] stored as combo data. Any failure lands in the
		// catch and sets alignTemp to null, which turns alignment off: an unparsable temperature,
		// no selection (index -1), or combos not yet filled.
		ModifyListener ml = new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent event) {
				try {
					alignTemp = new BigDecimal(startTemp.getText());
					
					Integer [] batchChannelOptionsData = (Integer[]) batchStartChannelCombo.getData();
					batchAlignChannel = batchChannelOptionsData[batchStartChannelCombo.getSelectionIndex()];
					
					Integer [] profileChannelOptionsData = (Integer[]) profileStartChannelCombo.getData();
					profileAlignChannel = profileChannelOptionsData[profileStartChannelCombo.getSelectionIndex()];
				} catch (Exception e) {
					alignTemp = null;
				}
				// Offsets are computed before the chart because generateChart shifts x positions
				// by them.
				updateOffsets();
				updateChart();
			}
		};
		
		startTemp.addModifyListener(ml);
		
		batchStartChannelCombo.addModifyListener(ml);
		profileStartChannelCombo.addModifyListener(ml);
		
		Group thresholdGroup = new Group(paramsComposite, SWT.SHADOW_IN);
		thresholdGroup.setLayout(new GridLayout(2, false));
		thresholdGroup.setText(lang.getProperty("Threshold Temperature"));

		for (int i = 0; i < thresholds.length; i++) {
			final int thresholdNo = i;
			
			new Label(thresholdGroup,SWT.None)
				.setText(lang.getProperty("Threshold " + (i + 1)) + ":");
			
			thresholds[thresholdNo].text = new Text (thresholdGroup, SWT.BORDER);
			thresholds[thresholdNo].text.setText("");
			thresholds[thresholdNo].text.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, true));
			
			// A threshold is applied when the box loses focus, not on each keystroke. Typing "150"
			// and tabbing away sets point to 150, while "abc" clears it.
			thresholds[thresholdNo].text.addFocusListener(new FocusListener() {

				@Override
				public void focusGained(FocusEvent event) {	}

				@Override
				public void focusLost(FocusEvent event) {
					try {
						thresholds[thresholdNo].point = new BigDecimal(thresholds[thresholdNo].text.getText());
					} catch (Exception e) {
						thresholds[thresholdNo].point = null;
					}
					recalculateThresholds();
					updateChart();
				}
			});
		}

		Composite bottombar = new Composite(shell, SWT.None);
		bottombar.setLayout(new GridLayout(5, false));
		GridData bottombarGD = new GridData(SWT.END, SWT.END, true, false);
		bottombarGD.horizontalSpan = 3;
		bottombar.setLayoutData(bottombarGD);
		
		Button okButton = new Button(bottombar, SWT.PUSH);
		okButton.setText(lang.getProperty("Ok"));
		Button cancelButton = new Button(bottombar, SWT.PUSH);
		cancelButton.setText(lang.getProperty("Cancel"));
		
		okButton.setLayoutData(new GridData(SWT.END, SWT.CENTER, true, false));
		okButton.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event e) {
				switch (e.type) {
				case SWT.Selection:
					// Saving and refreshing the main window happen only when main.shell exists.
					// The dialog closes either way.
					if (main.shell != null) {
						updateBatch();
						main.viewMain.autoRefreshPDF();
						main.viewMain.updateJobBatchTree();
					}
					shell.dispose();
					break;
				}
			}
		});
		
		// Disposes the window without calling updateBatch.
		cancelButton.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event e) {
				switch (e.type) {
				case SWT.Selection:
					shell.dispose();
					break;
				}
			}
		});	
		
		pictureBrowseButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				FileDialog dlg = new FileDialog(shell, SWT.OPEN);

				String fileName = dlg.open();
				if (fileName != null) {
					System.out.println(fileName);
					try {
						ByteArrayOutputStream baos = new ByteArrayOutputStream();
						
						// Thumbnailator's size keeps the aspect ratio and fits the picture within
						// 480 by 480 pixels, so a 1920x1080 photo becomes 480x270. The output
						// format follows util.getImageFormatFromFileName for the file name, at
						// quality 0.9.
						int maxDim = 480;
						
						Thumbnails.of(new File(fileName))
						.size(maxDim, maxDim)
						.outputFormat(util.getImageFormatFromFileName(fileName))
						.outputQuality(0.9)
						.toOutputStream(baos);
						
						// Pictures are kept as Base64 text in openBatch.pictures, the same form
						// drawImages decodes.
						String picture = Base64.encodeBase64String(baos.toByteArray());
						
						// new pictures get negative keys not yet in use
						int key = -1;
						
						// For example, with keys -1 and -2 already present the new key is -3. Keys
						// at 0 or above are never tried here.
						while (openBatch.pictures.containsKey(key)) {
							key -= 1;
						}
						
						openBatch.pictures.put(key, picture);
						
						drawImages(openBatch, parentDisplay);
					} catch (Exception ex) {
						ex.printStackTrace();
						// Any failure while reading, resizing or encoding shows the
						// supported-types message, whatever its cause.
						MessageBox dialog = new MessageBox(main.shell, SWT.ICON_INFORMATION | SWT.OK);
						dialog.setMessage(main.lang.getProperty("This isn't a supported image type. These types are supported: GIF, PNG, JPEG"));
						dialog.open();
					}
				}
			}
		});
		
		drawImages(openBatch, parentDisplay);
		
		pictureComposite.pack();
		
		// Set after pack so the scrolled content takes its packed size.
		scrollV.setContent(pictureComposite);
		
		shell.pack();
		
		// Runs after the shell is packed because it ends with updateChart, which sizes the chart
		// from the laid-out label. It also runs before updateStartTempCombos so the combos see the
		// recorded flags and the saved alignment channels.
		parseBatchDefinition();
		updateStartTempCombos();
		
		// Label edits take effect on focus loss, because both the chart legend and the batch
		// channel combo read the label box text.
		for (int i = 0; i < channels.length; i++) {
			channels[i].text.addFocusListener(new FocusListener() {
				@Override
				public void focusGained(FocusEvent event) {	}

				@Override
				public void focusLost(FocusEvent event) {
					updateChart();
					updateStartTempCombos();
				}
			});
			channels[i].check.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent event) {
					updateChart();
					updateStartTempCombos();
				}
			});
			
			profileChannels[i].check.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent event) {
					updateChart();
					updateStartTempCombos();
				}
			});
		}
		
		util.fixWindow(parentDisplay, shell);
		
		shell.open();
		
		// A resize redraws the chart at the label's new size.
		shell.addListener(SWT.Resize, new Listener() {
			public void handleEvent(Event e) {
				updateChart();
			}
		});
	}
	
	/**
	 * Copies the form back into openBatch and hands it to database.updateBatch. The chart snapshot
	 * is regenerated every time. dataChanged is true only when the name, the note or the
	 * regenerated definition differs from what was loaded.
	 */
	void updateBatch() {
		String startBatchDefn = openBatch.batch_defn;
		boolean dataChanged = false;
		
		openBatch.batch_defn = generateNewBatchDefinition();
		// The snapshot is taken at the on-screen chart size and stored Base64 encoded in
		// openBatch.picture.
		openBatch.picture = Base64.encodeBase64String(generateChart(chartLabel.getSize().x, chartLabel.getSize().y, true));
		
		// These comparisons run before the fields are overwritten below, so they compare against
		// the loaded values.
		if (!openBatch.batch_name.equals(nameField.getText())) {
			dataChanged = true;
		}
		if (!openBatch.note_text.equals(noteField.getText())) {
			dataChanged = true;
		}
		if (!startBatchDefn.equals(openBatch.batch_defn)) {
			dataChanged = true;
		}
		
		openBatch.batch_name = nameField.getText();
		openBatch.note_text = noteField.getText();
			
		database.updateBatch(openBatch, dataChanged, dataChanged);
	}
	
	/**
	 * Both offsets reset to 0 first, so clearing the start temperature undoes alignment. With a
	 * start temperature set, each offset is the position, among valid readings on the chosen
	 * channel, of the first reading strictly above it: valid readings 20, 60, 110, 140 with a
	 * start of 100 give offset 2. If no reading passes it, or the channel is -1, the offset stays
	 * 0. The method ends with recalculateThresholds, so callers need not call it.
	 */
	void updateOffsets() {
		profileOffset = 0;
		batchOffset = 0;

		System.out.println("alignTemp [" + alignTemp + "]");
		
		if (alignTemp != null) {
			int index = 0;
			for (reading r: batchReadings) {
				if (r.value_no == batchAlignChannel && r.validReading()) {
					if (new BigDecimal(r.value()).compareTo(alignTemp) > 0) {
						batchOffset = index;
						break;
					}
					index += 1;
				}
			}
			
			// Reference readings can be loaded while profileBatch is null, as when the chosen
			// batch has no vpr, so the check is on profileBatch.
			if (profileBatch != null) {
				index = 0;
				for (reading r: profileBatchReadings) {
					if (r.value_no == profileAlignChannel && r.validReading()) {
						if (new BigDecimal(r.value()).compareTo(alignTemp) > 0) {
							profileOffset = index;
							break;
						}
						index += 1;
					}
				}
			}
		}
		
		System.out.println("Offsets [" + batchOffset + "][" + profileOffset + "]");
		
		recalculateThresholds();
	}
	
	/**
	 * Rebuilds the batch channels' stats from scratch. Each reading goes to the channel its
	 * value_no names.
	 */
	void updateStats() {
		for (int i = 0; i < 6; i++) {
			channels[i].Stats = new stats();
		}
		
		for (reading r: batchReadings) {
			channels[r.value_no].Stats.addReading(r);
		}
	}
	
	
	/**
	 * Rebuilds the reference stats, and also shows or hides each reference row by its recorded
	 * flag, so rows appear only after parseProfileBatchDefinition has set the flags. The stats
	 * stay empty when no reference is loaded. The min and max labels are refreshed for all six
	 * rows either way.
	 */
	void updateProfileStats() {
		for (int i = 0; i < 6; i++) {
			profileChannels[i].Stats = new stats();
			
			hideControl(profileChannels[i].text, !profileChannels[i].recorded);
			hideControl(profileChannels[i].name, !profileChannels[i].recorded);
			hideControl(profileChannels[i].check, !profileChannels[i].recorded);
			hideControl(profileChannels[i].min, !profileChannels[i].recorded);
			hideControl(profileChannels[i].max, !profileChannels[i].recorded);
			hideControl(profileChannels[i].label, !profileChannels[i].recorded);
			
			for (int j = 0; j < profileChannels[i].thresholdLabels.length; j++) {
				hideControl(profileChannels[i].thresholdLabels[j], !profileChannels[i].recorded);
			}
		}
		if (profileBatch != null) {
			for (reading r: profileBatchReadings) {
				profileChannels[r.value_no].Stats.addReading(r);
			}
		}
		
		for (int i = 0; i < 6; i++) {
			profileChannels[i].min.setText(profileChannels[i].Stats.getMin());
			profileChannels[i].max.setText(profileChannels[i].Stats.getMax());
		}
	}
	
	/**
	 * Rebuilds both combos from the recorded channels plus a "---" entry keyed -1. Item texts and
	 * the Integer[] stored as combo data are filled in the same loop, so combo index k names
	 * channel data[k], which the ModifyListener relies on. Item order follows HashMap iteration.
	 * The current alignment channel is reselected, falling back to index 0 when it is no longer
	 * offered.
	 */
	void updateStartTempCombos() {
		HashMap<Integer, String> batchChannelOptions = new HashMap<Integer, String>();
		HashMap<Integer, String> profileChannelOptions = new HashMap<Integer, String>();
		
		// always have a dash option
		batchChannelOptions.put(-1, "---");
		profileChannelOptions.put(-1, "---");
		
		for (int i = 0; i < 6; i++) {
			if (channels[i].recorded) {
				// Batch entries use the label box text, while reference entries use the name
				// label.
				batchChannelOptions.put(i, channels[i].text.getText());
			}
			if (profileChannels[i].recorded) {
				profileChannelOptions.put(i, profileChannels[i].name.getText());
			}
		}
		
		String [] batchChannelOptionsString = new String [batchChannelOptions.size()];
		Integer [] batchChannelOptionsData  = new Integer[batchChannelOptions.size()];
		
		String [] profileChannelOptionsString = new String [profileChannelOptions.size()];
		Integer [] profileChannelOptionsData  = new Integer[profileChannelOptions.size()];
		
		int batchSelection = 0;
		int profileSelection = 0;
		
		int i = 0;
		for (Integer s : batchChannelOptions.keySet()) {
			if (s == batchAlignChannel) {
				batchSelection = i;
			}
			batchChannelOptionsString[i] = batchChannelOptions.get(s);
			batchChannelOptionsData[i++] = s;
		}

		i = 0;
		for (Integer s : profileChannelOptions.keySet()) {
			if (s == profileAlignChannel) {
				profileSelection = i;
			}
			profileChannelOptionsString[i] = profileChannelOptions.get(s);
			profileChannelOptionsData[i++] = s;
		}
		
		batchStartChannelCombo.setItems(batchChannelOptionsString);
		batchStartChannelCombo.setData(batchChannelOptionsData);
				
		profileStartChannelCombo.setItems(profileChannelOptionsString);
		profileStartChannelCombo.setData(profileChannelOptionsData);
		
		batchStartChannelCombo.select(batchSelection);
		profileStartChannelCombo.select(profileSelection);
	}
	
	/**
	 * Starts with updateProfileStats so reference rows and stats are current, then zeroes every
	 * count. It then counts each valid reading strictly above each set threshold over the whole
	 * recording, regardless of offsets. The labels show count times interval: 30 readings above
	 * with a 10 second interval show as 300 seconds, formatted by util.formatSeconds. Reference
	 * counts are made only when a reference batch is loaded.
	 */
	void recalculateThresholds() {
		updateProfileStats();
		for (channel c: channels) {
			c.timeAboveThreshold[0] = 0;
			c.timeAboveThreshold[1] = 0;
			c.timeAboveThreshold[2] = 0;
		}
		for (channel c: profileChannels) {
			c.timeAboveThreshold[0] = 0;
			c.timeAboveThreshold[1] = 0;
			c.timeAboveThreshold[2] = 0;
		}
		for (reading r: batchReadings) {
			for (int i = 0; i < thresholds.length; i++) {
				if (thresholds[i].point != null && r.validReading()) {
					if (new BigDecimal(r.value()).compareTo(thresholds[i].point) > 0){
						channels[r.value_no].timeAboveThreshold[i] += 1;
					}
				}
			}
		}
		
		// Unset thresholds leave blank cells.
		for (channel c: channels) {
			for (int i = 0; i < 3; i++) {
				if (thresholds[i].point != null) {
					System.out.println("*" + i + ":" + c.text.getText() + ":" + thresholds[i].point + ":" + channels[i].timeAboveThreshold[i]);
					c.thresholdLabels[i].setText(formatSeconds(c.timeAboveThreshold[i], interval));
				} else {
					c.thresholdLabels[i].setText("");
				}
			}
		}
		// The headers on both grids repeat the threshold and units, for example "Abv 150 C".
		for (threshold t: thresholds) {
			if (t.point == null) {
				t.label.setText("");
				t.profile_label.setText("");
			} else {
				t.label.setText("Abv " + t.point.toString() + " " + units);
				t.profile_label.setText("Abv " + t.point.toString() + " " + units);
			}
		}
		
		if (profileBatch != null) {
			for (reading r: profileBatchReadings) {
				for (int i = 0; i < thresholds.length; i++) {
					if (thresholds[i].point != null && r.validReading()) {
						if (new BigDecimal(r.value()).compareTo(thresholds[i].point) > 0){
							profileChannels[r.value_no].timeAboveThreshold[i] += 1;
						}
					}
				}
			}
			for (channel c: profileChannels) {
				for (int i = 0; i < 3; i++) {
					if (thresholds[i].point != null) {
						c.thresholdLabels[i].setText(formatSeconds(c.timeAboveThreshold[i], interval));
					} else {
						c.thresholdLabels[i].setText("");
					}
				}
			}
		}
		// Both grids are laid out again because new label text can change column widths.
		channels[0].thresholdLabels[0].getParent().layout(true, true);
		profileChannels[0].thresholdLabels[0].getParent().layout(true, true);
	}
	
	/**
	 * Same count as recalculateThresholds for a single channel and threshold, but it takes its
	 * interval from the given readings, so it needs no instance state.
	 */
	static String timeAboveThreshold(List <reading> readings, int channel, BigDecimal threshold) {
		int readingCount = 0;
		for (reading r: readings) {
			if (r.value_no == channel && r.validReading()) {
				if (new BigDecimal(r.value()).compareTo(threshold) > 0){
					readingCount++;
				}
			}
		}
		return formatSeconds(readingCount, determineInterval(readings));
	}
	
	/**
	 * Disposes the previous image before replacing it, so the label must already hold one. The
	 * constructor sets the first image.
	 */
	void updateChart() {
		chartLabel.setVisible(false);
		chartLabel.getImage().dispose();
		Image image = new Image(display, new ByteArrayInputStream(generateChart(chartLabel.getSize().x, chartLabel.getSize().y, false)));
		chartLabel.setImage(image);
		chartLabel.setVisible(true);
	}
	
	/**
	 * Builds the chart and returns it as JPEG bytes of w by h pixels. If either size is below 10,
	 * both become 10, as happens before the label is laid out.
	 */
	public byte[] generateChart(int w, int h, Boolean print) {
		if (w < 10 || h < 10) {
			w = 10;
			h = 10;
		}
		
		XYSeriesCollection dataset = new XYSeriesCollection();
		
		ArrayList<String> datasetNames = new ArrayList<String>();
		
		// One series for each checked batch channel below vpr.
		for (int i = 0; i < openBatch.vpr; i++) {
			if (channels[i].check.getSelection()) {
				// Starting x at minus the offset puts the first reading above the start
				// temperature at x = 0. With batchOffset 3 the readings plot at -3, -2, -1, 0 and
				// onward. Only plotted readings advance x.
				int index = 0 - batchOffset;
				String name =  channels[i].text.getText().trim().equals("") 
						? "T" + (i+1) : channels[i].text.getText();
				while (datasetNames.contains(name)) name += " ";
				XYSeries dataSet = new XYSeries(name);
				datasetNames.add(name);
				
				for (reading r : batchReadings) {
					if (r.value_no == i) {
						// A value at or below -99999.4 marks a missing reading. The comma is
						// swapped for a dot only for this test.
						if (Float.valueOf(r.value.replace(",", ".")) <= -99999.4) {
							// invalid reading, skipped
						} else {
							dataSet.add(index++, Double.valueOf(r.value));
						}
					}
				}
				dataset.addSeries(dataSet);
			}
		}
		
		if (profileBatch != null) {
			for (int i = 0; i < profileBatch.vpr; i++) {
				if (profileChannels[i].recorded) {
					if (profileChannels[i].check.getSelection()) {
						// Reference series use their own offset, so both curves meet the start
						// temperature at x = 0. Their names are prefixed with the reference batch
						// name to keep them apart from the batch's own series.
						int index = 0 - profileOffset;
						String name = profileBatch.batch_name + " " + (profileChannels[i].name.getText().trim().equals("") 
								? "T" + (i+1) : profileChannels[i].name.getText());
						while (datasetNames.contains(name)) name += " ";
						XYSeries dataSet = new XYSeries(name);
						datasetNames.add(name);
						for (reading r : profileBatchReadings) {
							if (r.value_no == i) {
								if (Float.valueOf(r.value.replace(",", ".")) <= -99999.4) {
									// invalid reading, skipped
								} else {
									dataSet.add(index++, Double.valueOf(r.value));
									units = batchReadings.get(0).units();
								}
							}
						}
						dataset.addSeries(dataSet);
					}
				}
			}
		}

		// Title and axis labels start empty. The flags turn on the legend and tooltips and turn
		// off URLs.
		JFreeChart xylineChart = ChartFactory.createXYLineChart("", "", "", dataset, PlotOrientation.VERTICAL, true, true, false);
		
		chartThemeFont.apply(xylineChart);
		
		// No margin past the last reading, so the x axis ends at the data.
		xylineChart.getXYPlot().getDomainAxis().setUpperMargin(0.0);

		ValueAxis domainAxis = xylineChart.getXYPlot().getDomainAxis();
		domainAxis.setLabel("(hh:mm:ss)");
		
		domainAxis.setLabelLocation(AxisLabelLocation.HIGH_END);
		domainAxis.setLabelFont(domainAxis.getTickLabelFont());
		domainAxis.setLabelInsets(new RectangleInsets(0.0,0.0,0.0,0.0));
		
        Font f =domainAxis.getTickLabelFont().deriveFont(domainAxis.getTickLabelFont().getSize() * 1.25f);
        xylineChart.getLegend().setItemFont(f);
		
		ValueAxis rangeAxis = xylineChart.getXYPlot().getRangeAxis();
		rangeAxis.setLabel(units);
		
		rangeAxis.setLabelAngle(Math.PI/2.0);
		
		rangeAxis.setLabelLocation(AxisLabelLocation.HIGH_END);
		rangeAxis.setLabelFont(domainAxis.getTickLabelFont());
		rangeAxis.setLabelInsets(new RectangleInsets(0.0,0.0,0.0,0.0));
		rangeAxis.setAutoRange(true);
		
		xylineChart.getXYPlot().setBackgroundPaint(Color.WHITE);
		xylineChart.getXYPlot().setRangeGridlinePaint(new Color(25,25,25));
		xylineChart.getXYPlot().setDomainGridlinePaint(new Color(25,25,25));
		
		// Each set threshold becomes a horizontal line labelled like the grid headers.
		for (threshold t: thresholds) {
			if (t.point != null) {
				Marker target = new ValueMarker(t.point.doubleValue());
				target.setPaint(Color.BLACK);
				target.setLabel("Abv " + t.point.toString() + " " + units);
				target.setLabelAnchor(RectangleAnchor.TOP_RIGHT);
				target.setLabelTextAnchor(TextAnchor.BOTTOM_RIGHT);
				target.setLabelFont(domainAxis.getTickLabelFont());
				xylineChart.getXYPlot().addRangeMarker(target);
			}
		}
		
		for (Integer pointOfInterest: pointsOfInterest) {
			Marker target = new ValueMarker(pointOfInterest);
			target.setPaint(Color.BLACK);
			target.setStroke(new BasicStroke(2.0f));
			xylineChart.getXYPlot().addDomainMarker(target);
		}
		
		// Batch channel i uses colors[i] and reference channel i uses the darker colors[i + 6], so
		// a channel keeps its hue across the two batches.
		Color[] colors = { new Color(255, 0, 0),
                new Color(0, 255, 0),
                new Color(0, 0, 255),
                new Color(255, 140, 0),
                new Color(0, 255, 255),
                new Color(200, 0, 200),
                new Color(128, 0, 0),
                new Color(0, 128, 0),
                new Color(0, 0, 128),
                new Color(128, 70, 0),
                new Color(0, 128, 128),
                new Color(100, 0, 100), };
		
		// Series indexes are handed out in the order the series were added above: checked batch
		// channels first, then recorded and checked reference channels. This lines up because
		// parseBatchDefinition unchecks batch channels at or above vpr, and recorded is true only
		// below the reference vpr.
		int series = 0;
		
		for (int i = 0; i < 6; i++) {
			if (channels[i].check.getSelection()) {
				xylineChart.getXYPlot().getRenderer().setSeriesPaint(series++, colors[i]);
			}
		}
		
		for (int i = 0; i < 6; i++) {
			if (profileChannels[i].recorded && profileChannels[i].check.getSelection()) {
				xylineChart.getXYPlot().getRenderer().setSeriesPaint(series++, colors[i + 6]);
			}
		}
		
		((NumberAxis)xylineChart.getXYPlot().getDomainAxis()).setNumberFormatOverride(new timeAxisFormat());
		
		// On an IOException the stack trace is printed and whatever bytes were written are
		// returned.
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		
		try {
			ChartUtilities.writeChartAsJPEG(baos, xylineChart, w, h);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return baos.toByteArray();
	}
	
	/**
	 * Tick formatter for the x axis, whose values are reading indexes. format(double) multiplies
	 * by interval to show elapsed time, so tick 6 with interval 10 shows 60 seconds. interval is
	 * read from the enclosing instance each time a tick is formatted. The long overload prints the
	 * raw number, and parsing is not supported, returning null.
	 */
	class timeAxisFormat extends NumberFormat {

		@Override
		public StringBuffer format(double value, StringBuffer buffer, FieldPosition position) {
			buffer.append(formatSeconds(value, interval));
			return buffer;
		}

		@Override
		public StringBuffer format(long value, StringBuffer buffer, FieldPosition position) {
			buffer.append(value);
			return buffer;
		}

		@Override
		public Number parse(String text, ParsePosition position) {
			return null;
		}
		
	}
	
	/**
	 * Number of readings times seconds per reading: 12 readings at 5 seconds give 60 seconds,
	 * formatted by util.formatSeconds.
	 */
	static String formatSeconds(double input, int interval) {
		input *= interval;
		return util.formatSeconds(input);
	}
	
	/**
	 * Restores saved settings from openBatch.batch_defn, the XML written by
	 * generateNewBatchDefinition. The widgets must already exist, since it fills text boxes and
	 * checks. It ends with updateOffsets and updateChart, so offsets, threshold counts, reference
	 * rows and the chart all reflect the loaded state.
	 */
	void parseBatchDefinition() {
		xmlParser xmlP = new xmlParser(openBatch.batch_defn);
		
		System.out.println("batch defn: [" + openBatch.batch_defn + "]");
		
		// Splitting with -1 keeps empty labels, so "Top||Bottom" gives three entries. At least vpr
		// entries are expected.
		String [] labels = xmlP.getString("labels").split("\\|", -1);
		
		for (int i = 0; i < openBatch.vpr; i++) {
			channels[i].text.setText(labels[i]);
		}
		
		// A field of only pipes, such as "||" for three unset thresholds, is skipped. Otherwise
		// three pipe-separated slots are expected: "150||200" sets thresholds 1 and 3.
		if (!xmlP.getString("thresholds").replace("|", "").equals("")) {
			
			String [] thresholdStrings = xmlP.getString("thresholds").split("\\|", -1);
			
			for (int i = 0; i < 3; i++) {
				thresholds[i].text.setText(thresholdStrings[i]);
				if (thresholdStrings[i] != null && !thresholdStrings[i].equals("")) {
					thresholds[i].point = new BigDecimal(thresholdStrings[i]);
				}
			}
		}
		// A saved reference is loaded, converted to this batch's units and given its labels. The
		// table is then repopulated with its uid passed in.
		if (!xmlP.getString("profile_buid").equals("")) {
			profileBatch = database.getBatch(xmlP.getString("profile_buid"));
			profileBatchReadings = database.getReadings(xmlP.getString("profile_buid"));
			convertProfileUnits();
			parseProfileBatchDefinition();
			
			utilTable.populateProfileBatchTable(batchTable, xmlP.getString("profile_buid"));
		}
		
		// values_enabled holds one '1' or '0' per channel in order, so "110000" leaves only the
		// first two channels checked.
		if (openBatch.batch_defn.contains("values_enabled")) {
			String valuesEnabled = xmlP.getString("values_enabled");
			for (int i = 0; i < openBatch.vpr; i++) {
				channels[i].check.setSelection(valuesEnabled.charAt(i) == '1');
			}
		}

		if (openBatch.batch_defn.contains("profile_values_enabled") && profileBatch != null) {
			String valuesEnabled = xmlP.getString("profile_values_enabled");
			for (int i = 0; i < profileBatch.vpr; i++) {
				profileChannels[i].check.setSelection(valuesEnabled.charAt(i) == '1');
			}
		}
		
		// start_temp is "temperature,batch channel,reference channel", for example "120,0,2". An
		// empty or "null" temperature, as in ",0,-1", leaves alignment off but still restores both
		// channel choices.
		if (!xmlP.getString("start_temp").equals("")) {
			String [] values = xmlP.getString("start_temp").split(",", -1);
			if (!values[0].equals("") && !values[0].equals("null")) {
				alignTemp = new BigDecimal(values[0]);
				startTemp.setText(alignTemp.toPlainString());
			}
						
			batchAlignChannel = Integer.valueOf(values[1]);
			profileAlignChannel = Integer.valueOf(values[2]);
		}
		
		// Channels at or above vpr are unchecked and hidden. Unchecking them keeps chart colors in
		// step with the series list.
		for (int i = 0; i < 6; i++) {
			channels[i].recorded = i < openBatch.vpr;
			if (!channels[i].recorded) {
				channels[i].check.setSelection(false);
				hideControl(channels[i].text, true);
				hideControl(channels[i].name, true);
				hideControl(channels[i].check, true);
				hideControl(channels[i].min, true);
				hideControl(channels[i].max, true);
				hideControl(channels[i].label, true);
				for (int j = 0; j < channels[i].thresholdLabels.length; j++) {
					hideControl(channels[i].thresholdLabels[j], true);
				}
			}
		}
		
		System.out.println("here");
		
		updateOffsets();
		updateChart();
	}
	
	/**
	 * Hides the control and also excludes it from the grid, so it leaves no empty cell. Null
	 * controls are ignored; any other control's layout data is cast to GridData.
	 */
	void hideControl(Control c, boolean hide) {
		if (c == null) return;
		c.setVisible(!hide);
		((GridData)c.getLayoutData()).exclude = hide;
	}
	
	/**
	 * Converts loaded reference readings in place to the open batch's units, keeping decimals.
	 */
	private void convertProfileUnits() {
		// There is nothing to convert when either list is empty. Each side's units come from its
		// first reading.
		if (profileBatchReadings.size() == 0 || batchReadings.size() == 0) return;
		String from = profileBatchReadings.get(0).units, to = batchReadings.get(0).units;
		for (reading r: profileBatchReadings) {
			if (!r.validReading()) continue;
			int decimals = util.countSignificant(r.value);
			// 212 F becomes 100 C, and 100 C becomes 212 F. Matching or other units leave the
			// value as it is, and invalid readings are skipped so their marker values stay
			// unchanged.
			if (from.equals("F") && to.equals("C")) r.value = String.format(Locale.ROOT, "%." + decimals + "f", (Double.valueOf(r.value) - 32) * 5/9);
			else if (from.equals("C") && to.equals("F")) r.value = String.format(Locale.ROOT, "%." + decimals + "f", (Double.valueOf(r.value) * 9/5) + 32);
		}
	}
	
	/**
	 * Sets up the reference rows from the reference batch's definition. Without a definition only
	 * the names are blanked, and the recorded flags and checks stay as they were. Otherwise
	 * recorded becomes true below the reference vpr, the checks follow it, and the names come from
	 * the pipe-separated labels, which need at least vpr entries.
	 */
	void parseProfileBatchDefinition() {
		
		if (profileBatch == null) return;
		
		if (profileBatch.batch_defn == null) {
			for (int i = 0; i < 6; i++) {
				profileChannels[i].name.setText("");
			}
			return;
		}
		
		xmlParser xmlP = new xmlParser(profileBatch.batch_defn);
		
		System.out.println("labels:" + xmlP.getString("labels"));
		String [] labels = xmlP.getString("labels").split("\\|", -1);
		
		for (int i = 0; i < 6; i++) {
			profileChannels[i].recorded = i < profileBatch.vpr;
			profileChannels[i].check.setSelection(profileChannels[i].recorded);
		}
		
		for (int i = 0; i < profileBatch.vpr; i++) {
			System.out.println(i + ":" + labels[i]);
			profileChannels[i].name.setText(labels[i]);
		}
	}
	
	/**
	 * Builds the XML definition that parseBatchDefinition reads back. values is copied unchanged
	 * from the current definition. Labels (vpr entries) and thresholds (three slots) are joined by
	 * '|', with empty slots for unset values, and each enabled field is six '0' or '1' characters.
	 * Labels Top and Bottom with threshold 2 at 150 give
	 * "<labels>Top|Bottom</labels><thresholds>|150|</thresholds>".
	 */
	String generateNewBatchDefinition() {
		xmlParser xmlP = new xmlParser(openBatch.batch_defn);
		
		StringBuilder ret = new StringBuilder("<BD>");
		
		ret.append("<values>" + xmlP.getString("values") + "</values>");
		
		ret.append("<labels>");
		for (int i = 0; i < openBatch.vpr; i++) {
			if (i > 0) ret.append('|');
			ret.append(channels[i].text.getText());
		}
		ret.append("</labels>");

		ret.append("<thresholds>");
		for (int i = 0; i < 3; i++) {
			if (i > 0) ret.append('|');
			if (thresholds[i].point != null) {
				ret.append(thresholds[i].point.toString());
			}
		}
		ret.append("</thresholds>");

		ret.append("<profile_buid>");
		if (profileBatch != null) {
			ret.append(profileBatch.batch_uid);
		}
		ret.append("</profile_buid>");
		
		// A null start temperature is written as an empty field, giving for example ",0,-1".
		ret.append("<start_temp>");
		ret.append(alignTemp == null ? "" : alignTemp);
		ret.append(",");
		ret.append(batchAlignChannel);
		ret.append(",");
		ret.append(profileAlignChannel);
		ret.append("</start_temp>");
		
		ret.append("<values_enabled>");
		for (int i = 0; i < 6; i++) {
			ret.append(channels[i].check.getSelection() ? "1" : "0");
		}
		ret.append("</values_enabled>");
		
		ret.append("<profile_values_enabled>");
		for (int i = 0; i < 6; i++) {
			ret.append(profileChannels[i].check.getSelection() ? "1" : "0");
		}
		ret.append("</profile_values_enabled>");
		
		return ret + "</BD>";
	}
	
	/**
	 * Seconds per reading, taken as the unixTimeStamp difference between the first two channel-0
	 * readings: stamps 1000 and 1010 give 10. Fewer than two channel-0 readings give 0, and then
	 * every duration formats as zero. A firstTimestamp of 0 means no channel-0 reading has been
	 * seen yet.
	 */
	static int determineInterval(List<reading> readings) {
		long firstTimestamp = 0;
		for (reading r: readings) {
			if (r.value_no == 0) {
				if (firstTimestamp == 0) {
					firstTimestamp = r.unixTimeStamp();
				} else {
					return (int)(r.unixTimeStamp() - firstTimestamp);
				}
			}
		}
		return 0;
	}
	
	/**
	 * Right-aligns a duration label within its grid cell.
	 */
	void rightAlignLabel(Label l) {
		GridData gd = new GridData(SWT.END, SWT.TOP, false, false);
		l.setLayoutData(gd);
	}
	
	/**
	 * Rebuilds the picture area from the batch's pictures map, with one bordered label and one
	 * Remove button per picture filling the two-column grid. Remove deletes that key from the map
	 * and redraws, so the map is the only record of what is shown. The composite and shell are
	 * repacked after each rebuild.
	 */
	private void drawImages(final batch picturesBatch, Display parentDisplay) {
		
		Control [] controls = pictureComposite.getChildren();
		for (int i = 0; i < controls.length; i++) {
			// The image is taken before its label is disposed and freed afterwards, since
			// disposing a label does not dispose its image.
			Image oldImage = controls[i] instanceof Label ? ((Label)controls[i]).getImage() : null;
			controls[i].dispose();
			if (oldImage != null) oldImage.dispose();
		}
		
		if (picturesBatch.pictures.size() > 0) {
			for (final Map.Entry<Integer, String> entry : picturesBatch.pictures.entrySet()) {
				// Each map value is decoded from Base64 back into image bytes, the form the browse
				// handler stored.
				ByteArrayInputStream bais = new ByteArrayInputStream(Base64.decodeBase64(entry.getValue()));
				Image image = new Image(parentDisplay, bais);
				Label imageLabel = new Label(pictureComposite, SWT.BORDER);
				imageLabel.setImage(image);

				Button additionalPictureRemoveButton = new Button(pictureComposite, SWT.PUSH);
				additionalPictureRemoveButton.setText(main.lang.getProperty("Remove"));
				additionalPictureRemoveButton.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false));

				additionalPictureRemoveButton.addSelectionListener(new SelectionAdapter() {
					@Override
					public void widgetSelected(SelectionEvent e) {
						picturesBatch.pictures.remove(entry.getKey());
						drawImages(picturesBatch, parentDisplay);
					}
				});
			}
		}
		
		pictureComposite.pack();
		pictureComposite.layout(true, true);
		
		shell.pack();
		
		util.fixWindow(parentDisplay, shell);
	}
	
	/**
	 * Built by setupChartFonts and applied to every chart in generateChart.
	 */
	org.jfree.chart.StandardChartTheme chartThemeFont;
	java.awt.Font chartFont;
	
	/**
	 * Chart text uses the configured body font size times 1.5, so 10 gives 15 points, and one font
	 * serves all four theme sizes. An empty font name or Cyberbit selects Times New Roman. On
	 * Windows a named font is loaded from the system font folder as a TrueType file, falling back
	 * to Times New Roman on any failure. Elsewhere the part after the last '/' is used as a font
	 * family name.
	 */
	void setupChartFonts() {
		HashMap<String, String> configDict = database.getConfigAsHashMap();
		// bodyFontSize must be present in the config and hold an integer.
		int fontSize = Integer.valueOf(configDict.get("bodyFontSize"));
		String pageFont = configDict.get("pageFont");
		
		if (pageFont == null) pageFont = "";
		
		if (pageFont.equals("") || pageFont.equals("Cyberbit")) {
			chartFont = new java.awt.Font("Times New Roman", java.awt.Font.PLAIN, (int)(fontSize * 1.5));
		} else {
			if (System.getProperty("os.name").startsWith("Windows")) {
				try {
					File fontFile = new File("C:\\Windows\\Fonts\\" + pageFont + ".ttf");
					chartFont = java.awt.Font.createFont(java.awt.Font.TRUETYPE_FONT, fontFile);
					chartFont = chartFont.deriveFont(fontSize * 1.5f);
				} catch (Exception e) {
					chartFont = new java.awt.Font("Times New Roman", java.awt.Font.PLAIN, (int)(fontSize * 1.5));
				}
			} else {
				chartFont = new java.awt.Font(pageFont.substring(pageFont.lastIndexOf("/") + 1), java.awt.Font.PLAIN, (int)(fontSize * 1.5));
			}
		}
		
		chartThemeFont = (org.jfree.chart.StandardChartTheme) org.jfree.chart.StandardChartTheme.createJFreeTheme();
		
		chartThemeFont.setExtraLargeFont(chartFont);
		chartThemeFont.setLargeFont(chartFont);
		chartThemeFont.setRegularFont(chartFont);
		chartThemeFont.setSmallFont(chartFont);
		
		// Ticks, axis labels and legend entries are drawn in black.
		chartThemeFont.setTickLabelPaint(Color.BLACK);
		chartThemeFont.setAxisLabelPaint(Color.BLACK);
		chartThemeFont.setLegendItemPaint(Color.BLACK);
	}
}
