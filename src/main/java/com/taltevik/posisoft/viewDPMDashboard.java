/*
 * Shows a window that monitors readings from DPM probes. The top bar picks a probe and a time
 * window. update() queries the database for matching rows and groups the per-value rows into
 * readings. From those it builds one time series per measurement, renders a JFreeChart as a JPEG
 * into the chart label, and rebuilds the latest-reading and min/max groups. update() runs at
 * construction, on every combo or checkbox change, after resizes settle, and from a timer whose
 * task runs on the UI thread. Fonts and the chart image are replaced on each refresh, and the
 * close listener releases them.
 */
package com.taltevik.posisoft;

import java.awt.Color;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartUtilities;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.DateAxis;
import org.jfree.data.time.Second;
import org.jfree.data.time.TimeSeries;
import org.jfree.data.time.TimeSeriesCollection;
import org.jfree.ui.RectangleEdge;

public class viewDPMDashboard {

	public Shell shell;
	int prevSortDir;
	Label nameLabel, noteLabel, pictureLabel;
	Button ignoreCheckbox;

	Combo dateSelection;
	Combo probeSelection;
	Button okButton;
	Button cancelButton;
	Label chartLabel;
	Group infoGroup;
	Group minMaxGroup;

	Text nameField;

	/**
	 * One reading, keyed by batch and sequence number. values and units are indexed by value_no,
	 * parallel to the labels array in update(). A value slot holds the number as text, "off" for a
	 * slot below vpr that has no row yet, "null" for an excluded slot, or Java null.
	 */
	class dpmReading {
		String timestamp = "";

		String[] values = new String[7];

		String batch_name = "";

		String[] units = new String[7];

		/**
		 * Number of values the reading should carry; update() shows the newest reading whose count
		 * from valuesOn() equals it.
		 */
		Integer vpr;

	}

	/**
	 * Which of the seven series are drawn. They are toggled by the checkboxes in the
	 * latest-reading group and kept across refreshes, because update() reads them but never resets
	 * them.
	 */
	boolean[] chartButtons = new boolean[7];
	/**
	 * Rebuilt on every update(); colorIndex() reads it, so it must only run after update() has
	 * filled it.
	 */
	TimeSeries[] series;

	Image chartImage;

	public viewDPMDashboard(Display display) {
		if (shell != null)
			shell.dispose();

		Properties lang = main.lang;

		shell = new Shell(display);

		shell.setData("DPM Monitor: ");

		final Image icon = new Image(display, main.basePath + "res/positector.png");
		shell.setImage(icon);

		shell.setSize(250, 250);

		shell.setText("PosiSoft DPM Monitor");

		GridLayout layout = new GridLayout(2, false);
		shell.setLayout(layout);

		String[] dateRanges = { "hour", "3 hours", "6 hours", "12 hours",
				"day", "week", "month", "year" };

		Composite topbar = new Composite(shell, SWT.NONE);
		GridLayout topbarLayout = new GridLayout(10, false);
		topbar.setLayout(topbarLayout);

		Button helpButton = new Button(topbar, SWT.PUSH);
		helpButton.setImage(utilImage.get("help16"));
		helpButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				util.viewHelp("dpmmonitor");
			}
		});

		for (int i = 0; i < 7; i++)
			chartButtons[i] = true;

		GridData topbarGD = new GridData(SWT.TOP, SWT.END, true, false);

		topbarGD.horizontalSpan = 4;
		topbar.setLayoutData(topbarGD);

		new Label(topbar, SWT.NONE).setText(lang.getProperty("Probe") + ":");

		probeSelection = new Combo(topbar, SWT.READ_ONLY);
		// Items come as "SN [name]" or "SN " with a trailing space. If there is no probe,
		// select(0) leaves the index at -1, and update() then queries all probes.
		probeSelection.setItems(getDPMProbes());
		GridData gd = new GridData(SWT.FILL, SWT.CENTER, true, false);

		new Label(topbar, SWT.NONE).setText(lang
				.getProperty("Readings from the Last") + ":");

		dateSelection = new Combo(topbar, SWT.READ_ONLY);
		dateSelection.setItems(dateRanges);

		new Label(topbar, SWT.NONE).setText(lang.getProperty("Probe Name")
				+ ":");

		nameField = new Text(topbar, SWT.BORDER);
		nameField.setText("");
		gd = new GridData(SWT.FILL, SWT.CENTER, true, true);
		gd.widthHint = 150;
		nameField.setLayoutData(gd);

		probeSelection.select(0);

		dateSelection.select(0);

		dateSelection.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				update();
			}
		});
		// The name field shows everything after the first space with the brackets stripped: "1234
		// [Tank A]" gives "Tank A", and "1234 " gives an empty string.
		probeSelection.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				update();
				String substr = probeSelection.getItem(probeSelection
						.getSelectionIndex());

				if (substr.contains(" "))
					nameField.setText(substr.substring(
							substr.indexOf(" ") + 1).replace("[", "")
							.replace("]", ""));
				else
					nameField.setText("");
			}
		});

		// Same derivation for the initial selection, guarded for an empty combo.
		String substr = probeSelection.getSelectionIndex() > -1 ? probeSelection
				.getItem(probeSelection.getSelectionIndex()) : "";

		if (substr.contains(" "))
			nameField.setText(substr.substring(substr.indexOf(" ") + 1)
					.replace("[", "").replace("]", ""));
		else
			nameField.setText("");

		infoGroup = new Group(shell, SWT.SHADOW_IN);
		infoGroup.setText(lang.getProperty("Latest Reading"));
		GridLayout infoGroupGD = new GridLayout(3, false);
		infoGroup.setLayout(infoGroupGD);

		// The label spans two rows, so infoGroup and minMaxGroup stack in the first column beside
		// the chart.
		chartLabel = new Label(shell, SWT.BORDER);
		gd = new GridData(SWT.FILL, SWT.FILL, true, true);
		gd.verticalSpan = 2;
		chartLabel.setLayoutData(gd);

		minMaxGroup = new Group(shell, SWT.SHADOW_IN);
		minMaxGroup.setText("");
		GridLayout minMaxGroupGL = new GridLayout(3, false);
		minMaxGroup.setLayout(minMaxGroupGL);
		GridData minMaxGroupGD = new GridData(SWT.FILL, SWT.TOP, false, false);
		minMaxGroup.setLayoutData(minMaxGroupGD);

		okButton = new Button(topbar, SWT.PUSH);
		okButton.setText(lang.getProperty("Ok"));
		okButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				if (probeSelection.getSelectionIndex() < 0)
					return;

				// The serial number is everything before the first space.
				String probeSN = probeSelection.getItem(
						probeSelection.getSelectionIndex()).split(" ")[0];
				database.setProbeName(probeSN, nameField.getText());
				// Rewrite the item so the combo shows the new name without reloading the probe
				// list. GTK drops the selection of a rewritten item, so it is selected again.
				int selected = probeSelection.getSelectionIndex();
				probeSelection.setItem(probeSelection.getSelectionIndex(),
						probeSelection.getItem(probeSelection
								.getSelectionIndex()).split(" ")[0]
								+ " ["
								+ nameField.getText() + "]");
				probeSelection.select(selected);
			}
		});

		// Its thread is stopped by the close listener.
		final Timer timer = new Timer();

		shell.addListener(SWT.Close, new Listener() {

			@Override
			public void handleEvent(org.eclipse.swt.widgets.Event event) {
				timer.cancel();

				// The name is saved on close as well, so an edited name is kept even without
				// pressing Ok.
				if (probeSelection.getSelectionIndex() > -1) {
					String probeSN = probeSelection.getItem(
							probeSelection.getSelectionIndex()).split(" ")[0];
					database.setProbeName(probeSN, nameField.getText());
				}
				if (!icon.isDisposed())
					icon.dispose();
				if (chartImage != null && !chartImage.isDisposed())
					chartImage.dispose();

				// Fonts created in update() are operating-system resources owned by this window
				// and must be disposed explicitly.
				for (int i = 0; i < 7; i++) {
					if (boldFont[i] != null && !boldFont[i].isDisposed())
						boldFont[i].dispose();
					if (bigFont[i] != null && !bigFont[i].isDisposed())
						bigFont[i].dispose();
				}

			}
		});

		shell.addControlListener(new ResizeListener());

		// Runs before pack() so the groups have children to size. The chart label is still 0x0
		// here, so this first chart renders at the 800x600 fallback.
		update();

		shell.pack();

		// Keeps the packed width but fixes the height at 600.
		shell.setSize(shell.getSize().x, 600);

		util.fixWindow(display, shell);
		shell.open();

		// The first run comes after 10 s, then every 60 s. TimerTask runs on the timer thread, and
		// SWT widgets may only be touched on the UI thread, so the work goes through syncExec.
		timer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				display.syncExec(new Runnable() {
					@Override
					public void run() {
						main.viewMain.dpmViewSync();
						if (!shell.isDisposed()) {
							update();
						}
					}
				});
			}
		}, 10000, 60000);

	}

	/**
	 * One font per measurement slot, so each refresh can dispose that slot's previous font before
	 * replacing it.
	 */
	Font[] bigFont = new Font[7];
	Font[] boldFont = new Font[7];

	public void update() {
		// Batch name and timestamp of the reading that set each current max or min, shown as
		// tooltips.
		String[] maxBatches = new String[7];
		String[] maxTimes = new String[7];
		String[] minBatches = new String[7];
		String[] minTimes = new String[7];

		// The serial is the text before the first space. It stays null when nothing is selected,
		// and then rows from all probes are queried.
		String probeSN = null;
		if (probeSelection.getSelectionIndex() > -1)
			probeSN = probeSelection.getItem(probeSelection.getSelectionIndex())
					.split(" ")[0];

		String date = "";

		// Each index matches the dateRanges entry at the same position. The condition ends in AND
		// so it can prefix the probe condition.
		switch (dateSelection.getSelectionIndex()) {
		case 0:
			date = "b.timestamp > datetime('now', 'localtime', '-1 hour') AND";
			break;
		case 1:
			date = "b.timestamp > datetime('now', 'localtime', '-3 hours') AND";
			break;
		case 2:
			date = "b.timestamp > datetime('now', 'localtime', '-6 hours') AND";
			break;
		case 3:
			date = "b.timestamp > datetime('now', 'localtime', '-12 hours') AND";
			break;
		case 4:
			date = "b.timestamp > datetime('now', 'localtime', '-1 day') AND";
			break;
		case 5:
			date = "b.timestamp > datetime('now', 'localtime', '-7 days') AND";
			break;
		case 6:
			date = "b.timestamp > datetime('now', 'localtime', '-1 month') AND";
			break;
		case 7:
			date = "b.timestamp > datetime('now', 'localtime', '-1 year') AND";
			break;
		}

		shell.setData("DPM Monitor: "
				+ (probeSN == null ? "" : probeSelection.getItem(probeSelection.getSelectionIndex()))
				+ " for the last "
				+ dateSelection.getItem(dateSelection.getSelectionIndex()));

		// probe_sn=probe_sn matches every row with a non-null serial, so no parameter is needed;
		// otherwise the serial is bound as the single parameter. Rows come newest first, and the
		// LinkedHashMap keeps that order.
		String sql = "SELECT b.batch_uid,batch_name,seq_no,value_no,value,b.timestamp,rb.vpr,units,batch_defn,probe_type"
				+ " FROM b LEFT JOIN rb ON b.batch_uid=rb.batch_uid"
				+ " WHERE " + date
				+ (probeSN == null ? " probe_sn=probe_sn" : " probe_sn=?")
				+ " ORDER BY b.timestamp DESC;";

		// Index i matches value_no and the slot i of every dpmReading.
		String[] labels = new String[] { "Ta", "Ts", "RH", "Td", "Ts-Td", "Tw",
				"v" };

		System.out.println(sql);
		
		LinkedHashMap<String, dpmReading> readings = new LinkedHashMap<String, dpmReading>();

		PreparedStatement stmt = null;
		try {
			stmt = database.posisoftdbConnection.prepareStatement(sql);
			if (probeSN != null)
				stmt.setString(1, probeSN);
			ResultSet rs = stmt.executeQuery();
			while (rs.next()) {
				// Each row carries one value; rows sharing batch_uid and seq_no form one reading,
				// e.g. batch 12, seq 3 gives the key "12-3".
				String key = rs.getString("batch_uid") + "-"
						+ rs.getString("seq_no");
				if (!readings.containsKey(key)) {
					dpmReading r = new dpmReading();

					// On the first row of a reading, every other slot below vpr is marked "off"
					// until later rows fill it. Example: vpr 4 and first value_no 2 leave slots 0,
					// 1 and 3 "off", slot 2 holding the value, and slots 4-6 null.
					r.values[rs.getInt("value_no")] = rs.getString("value");

					for (int i = 0; i < rs.getInt("vpr"); i++) {
						if (i != rs.getInt("value_no"))
							r.values[i] = "off";
					}
					r.timestamp = rs.getString("timestamp");
					r.batch_name = rs.getString("batch_name");
					r.units[rs.getInt("value_no")] = units(rs.getString("units"));
					r.vpr = rs.getInt("vpr");

					readings.put(key, r);
				} else {
					readings.get(key).values[rs.getInt("value_no")] = rs
							.getString("value");
					readings.get(key).units[rs.getInt("value_no")] = units(rs
							.getString("units"));
				}
				int i = rs.getInt("value_no");

				// A value_no at or beyond vpr is marked "null" so it is never charted: vpr 4,
				// value_no 5 gives "null".
				if(i>rs.getInt("vpr")-1)
					readings.get(key).values[i] = "null";
				
				// For non-DPM probe types, the batch definition may list its values. The text
				// after "<values>" (8 characters) up to the next "<" is split on | or , with the
				// surrounding spaces trimmed. A slot whose label is not listed is set to "null":
				// "Ta | RH" keeps Ta and RH but drops a Ts row.
				if (!rs.getString("probe_type").equals("DPM")
						&& rs.getString("batch_defn").contains("<values>")) {

					System.out.println("DPM Monitor Batch:"+rs.getString("batch_uid"));
					String batch_defn = rs.getString("batch_defn");
					String values = batch_defn.substring(batch_defn
							.indexOf("<values>") + 8);

					values = values.substring(0, values.indexOf("<"));

					System.out.println("dpma:"+rs.getString("probe_type")+":"+rs.getInt("vpr")+":"+ values);

					if (!Arrays.asList(values.trim().split("\\s*[|,]\\s*")).contains(labels[i])) {
						readings.get(key).values[i] = "null";
						System.out.println("i:"+i+":"+readings.get(key).values[i]);
						
					}

				}
			}
			rs.close();
			stmt.close();
		} catch (Exception e) {
			e.printStackTrace();
			System.exit(0);
		}

		series = new TimeSeries[7];

		// These hold the per-slot extremes across all readings; "null" means none seen yet.
		dpmReading max = new dpmReading();
		dpmReading min = new dpmReading();

		for (int i = 0; i < 7; i++) {
			series[i] = new TimeSeries(labels[i]);
			max.values[i] = "null";
			min.values[i] = "null";
		}

		for (Map.Entry<String, dpmReading> entry : readings.entrySet()) {

			dpmReading value = entry.getValue();

			// Expects "yyyy-MM-dd HH:mm:ss". Second takes second, minute, hour, day, month, year,
			// so the split parts are passed in reverse order.
			String[] dateBits = value.timestamp.split(" ")[0].split("-");
			String[] timeBits = value.timestamp.split(" ")[1].split(":");

			Second timestamp = new Second(Integer.valueOf(timeBits[2]),
					Integer.valueOf(timeBits[1]), Integer
							.valueOf(timeBits[0]), Integer
							.valueOf(dateBits[2]), Integer
							.valueOf(dateBits[1]), Integer
							.valueOf(dateBits[0]));

			for (int i = 0; i < 7; i++) {
				if (value.values[i] != null && !value.values[i].equals("null")
						&& !value.values[i].equals("off")) {
					// A TimeSeries rejects a second item for the same period. Because readings run
					// newest first, only the newest value in any one second is added.
					if (series[i].getValue(timestamp) == null)
						series[i].add(timestamp,
								Float.valueOf(value.values[i]));

					// Compared as floats; the first valid value seeds both max and min.
					if (max.values[i].equals("null")
							|| Float.valueOf(value.values[i]) > Float
									.valueOf(max.values[i])) {
						max.values[i] = value.values[i];
						maxBatches[i] = value.batch_name;
						maxTimes[i] = value.timestamp;
						max.units[i] = value.units[i];
					}

					if (min.values[i].equals("null")
							|| Float.valueOf(value.values[i]) < Float
									.valueOf(min.values[i])) {
						min.values[i] = value.values[i];
						minBatches[i] = value.batch_name;
						minTimes[i] = value.timestamp;
						min.units[i] = value.units[i];
					}

				}
			}
		}

		// Only enabled, non-empty series enter the dataset, so a dataset position can differ from
		// the slot index.
		TimeSeriesCollection dataset = new TimeSeriesCollection();
		for (int i = 0; i < 7; i++) {
			if (chartButtons[i] && series[i].getItemCount() > 0)
				dataset.addSeries(series[i]);

		}

		// The arguments are title, time axis label, value axis label, dataset, then legend on,
		// tooltips and URLs off.
		JFreeChart xylineChart = ChartFactory.createTimeSeriesChart("",
				main.lang.getProperty("Time"), "", dataset, true, false, false);

		xylineChart.getLegend().setPosition(RectangleEdge.RIGHT);
		xylineChart.setTextAntiAlias(true);
		xylineChart.getXYPlot().setBackgroundPaint(Color.WHITE);
		xylineChart.getXYPlot().setRangeGridlinePaint(Color.gray);
		// colorIndex() turns a slot into its dataset position so a measurement keeps its colour
		// when earlier series are hidden. The calls run in slot order, so when a hidden slot
		// shares a position with the next shown slot, the later call wins.
		xylineChart.getXYPlot().getRenderer()
				.setSeriesPaint(colorIndex(0), Color.RED);
		xylineChart.getXYPlot().getRenderer()
				.setSeriesPaint(colorIndex(1), Color.BLUE);
		xylineChart.getXYPlot().getRenderer()
				.setSeriesPaint(colorIndex(2), Color.GREEN);
		xylineChart.getXYPlot().getRenderer()
				.setSeriesPaint(colorIndex(3), Color.MAGENTA);
		xylineChart.getXYPlot().getRenderer()
				.setSeriesPaint(colorIndex(4), Color.ORANGE);
		xylineChart.getXYPlot().getRenderer()
				.setSeriesPaint(colorIndex(5), Color.CYAN);
		xylineChart.getXYPlot().getRenderer()
				.setSeriesPaint(colorIndex(6), new Color(0, 0x90, 0));

		((DateAxis) xylineChart.getXYPlot().getDomainAxis())
				.setDateFormatOverride(new SimpleDateFormat("yyyy-MM-dd HH:mm"));

		ByteArrayOutputStream baos = new ByteArrayOutputStream();

		try {
			// The chart is rendered at the label's size, or at 800x600 before the label has been
			// laid out.
			if (chartLabel.getSize().x > 0 && chartLabel.getSize().y > 0)
				ChartUtilities.writeChartAsJPEG(baos, xylineChart,
						chartLabel.getSize().x, chartLabel.getSize().y);
			else
				ChartUtilities.writeChartAsJPEG(baos, xylineChart, 800, 600);
		} catch (IOException e) {
			e.printStackTrace();
		}

		// Both groups are emptied and rebuilt on every refresh.
		Control[] controls = infoGroup.getChildren();

		for (int i = 0; i < controls.length; i++) {
			controls[i].dispose();
		}
		
		controls = minMaxGroup.getChildren();
		
		for (int i = 0; i < controls.length; i++) {
			controls[i].dispose();
		}
		if (readings.values().size() > 0) {
			infoGroup.setVisible(true);
			minMaxGroup.setVisible(true);

			Iterator<dpmReading> readingInterator = readings.values()
					.iterator();

			// The first entry is the newest reading because of the query order.
			dpmReading value = readingInterator.next();

			boolean exit = false;
			
			// find the newest reading that has all of its values
			while (valuesOn(value) != value.vpr) {
				if (readingInterator.hasNext())
					value = readingInterator.next();
				else {

					new Label(infoGroup, SWT.NONE).setText("2017-03-13 11:15:03");
					infoGroup.setVisible(false);
					minMaxGroup.setVisible(false);
					chartLabel.setText(main.lang
							.getProperty("No Readings for selected date range."));
					
					exit = true;
					break;
				}

			}
			if (!exit) {
				Label label;
				// Name and time each span all three columns of the group's grid.
				Label name = new Label(infoGroup, SWT.NONE);
				name.setText(value.batch_name);
				GridData gd = new GridData(SWT.FILL, SWT.CENTER, true, false);
				gd.horizontalSpan = 3;
				name.setLayoutData(gd);
	
				Label time = new Label(infoGroup, SWT.NONE);
				time.setText(value.timestamp);
				gd = new GridData(SWT.FILL, SWT.CENTER, true, false);
				gd.horizontalSpan = 3;
				time.setLayoutData(gd);
	
				// Header row of the three-column min/max grid.
				new Label(minMaxGroup, SWT.NONE).setText("Min");
				new Label(minMaxGroup, SWT.NONE).setText("");
				label = new Label(minMaxGroup, SWT.NONE);
				label.setText("Max");
				gd = new GridData(SWT.END, SWT.CENTER, false, false);
				label.setLayoutData(gd);
	
				for (int i = 0; i < 7; i++) {
					final int index = i;
					if (value.values[i] != null && !value.values[i].equals("null")
							&& !value.values[i].equals("off")) {
						// Toggling a checkbox stores the state in chartButtons and reruns
						// update(), which rebuilds these checkboxes.
						final Button valueCheckbox = new Button(infoGroup,
								SWT.CHECK);
						valueCheckbox.setSelection(chartButtons[i]);
						valueCheckbox.addSelectionListener(new SelectionAdapter() {
							public void widgetSelected(SelectionEvent e) {
								chartButtons[index] = valueCheckbox.getSelection();
								update();
							}
						});
	
						label = new Label(infoGroup, SWT.NONE);
						label.setText(labels[i]);
	
						label = new Label(infoGroup, SWT.NONE);
						label.setText(value.values[i] + " " + value.units[i]);
	
						FontData fD = label.getFont().getFontData()[0];
						int height = fD.getHeight();
						// Doubles the label's default font height for the value text.
						fD.setHeight(height * 2);
	
						if (bigFont[i] != null && !bigFont[i].isDisposed())
							bigFont[i].dispose();
	
						bigFont[i] = new Font(shell.getDisplay(), fD);
	
						label.setFont(bigFont[i]);
	
						fD = null;
	
					}
					// Any slot with a valid value in the range gets a min/max row, even if the
					// latest reading does not show it.
					if (!max.values[i].equals("null")) {
						label = new Label(minMaxGroup, SWT.NONE);
	
						label.setText(min.values[i] + " " + min.units[i]);
						label.setToolTipText(minBatches[i] + " " + minTimes[i]);
	
						Label header = new Label(minMaxGroup, SWT.NONE);
						header.setText(labels[i]);
						FontData fD = label.getFont().getFontData()[0];
						fD.setStyle(SWT.BOLD);
	
						if (boldFont[i] != null && !boldFont[i].isDisposed())
							boldFont[i].dispose();
	
						boldFont[i] = new Font(shell.getDisplay(), fD);
	
						header.setFont(boldFont[i]);
						gd = new GridData(SWT.CENTER, SWT.CENTER, true, false);
						header.setLayoutData(gd);
	
						label = new Label(minMaxGroup, SWT.NONE);
						label.setText(max.values[i] + " " + max.units[i]);
						label.setToolTipText(maxBatches[i] + " " + maxTimes[i]);
						gd = new GridData(SWT.END, SWT.CENTER, false, false);
						label.setLayoutData(gd);
	
						fD = null;
					}
				}
	
				// The previous chart image is disposed before it is replaced.
				if (chartImage != null && !chartImage.isDisposed())
					chartImage.dispose();
	
				chartImage = new Image(shell.getDisplay(),
						new ByteArrayInputStream(baos.toByteArray()));
				chartLabel.setImage(chartImage);
			}
		}
		else {
			new Label(infoGroup, SWT.NONE).setText("2017-03-13 11:15:03");
			infoGroup.setVisible(false);
			minMaxGroup.setVisible(false);
			chartLabel.setImage(null);
			// The old chart label is disposed and a fresh Label takes its place in the parent's
			// child order, with the same layout data. The chartLabel field now points at it, so
			// later refreshes draw into the new label.
			Label text = new Label(chartLabel.getParent(), SWT.NONE);
			text.moveAbove(chartLabel);
			chartLabel.dispose();
			chartLabel = text;
			GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
			gd.verticalSpan = 2;
			chartLabel.setLayoutData(gd);

			chartLabel.setText(main.lang
					.getProperty("No Readings for selected date range."));
			chartLabel.update();
		}

		chartLabel.pack();
		infoGroup.pack();

		infoGroup.layout();
		minMaxGroup.layout();
		shell.layout();
	}

	/**
	 * Returns one item per distinct serial and name pair among probe types starting with "DPM".
	 * Each item is "SN [name]", or "SN " when there is no name.
	 */
	public static String[] getDPMProbes() {
		List<String> ret = new ArrayList<String>();

		Statement stmt = null;
		try {
			stmt = database.posisoftdbConnection.createStatement();
			ResultSet rs = stmt
					.executeQuery("select distinct probe_sn,name from rb left join probe_name on probe_sn=sn where probe_type like 'DPM%';");
			while (rs.next()) {
				String name = rs.getString("name");
				ret.add(rs.getString("probe_sn")
						+ " "
						+ ((name == null || name.equals("")) ? "" : "["
								+ name + "]"));
			}
			rs.close();
			stmt.close();
		} catch (Exception e) {
			e.printStackTrace();
			System.exit(0);
		}

		return ret.toArray(new String[ret.size()]);
	}

	// redraws the chart once resize events have settled
	private class ResizeListener implements ControlListener, Runnable, Listener {
		/**
		 * Time of the latest resize, in milliseconds.
		 */
		private long lastEvent = 0;
		
		private boolean mouse = true;

		@Override
		public void controlMoved(ControlEvent e) {
		}

		@Override
		public void controlResized(ControlEvent e) {
			lastEvent = System.currentTimeMillis();
			// Schedules a check on the UI thread 5 ms after each resize.
			Display.getDefault().timerExec(5, this);
		}

		@Override
		public void run() {
			// Redraws only once more than 5 ms have passed since the last resize; otherwise it
			// checks again 5 ms later.
			if (lastEvent + 5 < System.currentTimeMillis()) {

				update();
			} else {
				System.out.println("fail:"+mouse);
				Display.getDefault().timerExec(5, this);
			}
		}

		@Override
		public void handleEvent(Event event) {
			mouse = event.type == SWT.MouseUp;	
		}

	}

	/**
	 * Counts the enabled, non-empty series before the slot. Example: all slots enabled, with data
	 * in slots 0 and 2 but slot 1 empty, gives colorIndex(2) = 1.
	 */
	public int colorIndex(int index) {
		int ret = 0;
		for (int i = 0; i < index; i++) {
			if (chartButtons[i] && series[i].getItemCount() > 0)
				ret++;
		}
		return ret;

	}

	/**
	 * Counts the slots that are neither Java null nor "off"; slots marked "null" still count.
	 * Example: vpr 4 with slots 0-3 filled gives 4, a complete reading.
	 */
	int valuesOn(dpmReading r) {
		int ret = 0;

		for (int i = 0; i < 7; i++) {
			if (r.values[i] != null && !r.values[i].equals("off"))
				ret++;
		}

		return ret;
	}

	/**
	 * F and C get a degree sign. Otherwise "^2" or the HTML entity becomes a superscript two, e.g.
	 * "g/m^2" gives "g/m²".
	 */
	public String units(String units) {
		switch (units) {
		case "F":
		case "C":
			return "\u00B0" + units;
		default:
			return units.replace("^2", "\u00B2").replace("&#x00b2;", "\u00B2");
		}
	}
}
