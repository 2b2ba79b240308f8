/*
 * Shows a modal SWT window for editing an oven cure schedule: a name, linear or exponential
 * interpolation, an activation temperature and up to twelve temperature/time points. Every edit
 * listener writes into the shared currentSchedule, refreshes its curve fit and calls updateChart.
 * updateChart only schedules a repaint, and the paint listener rebuilds a JFreeChart from
 * currentSchedule and the activation text box each time. The constructor builds the window, then
 * runs the event loop, so it returns only after Ok, Cancel, Delete or closing disposes the shell.
 * Ok saves through database and Delete removes the schedule.
 */
package com.taltevik.posisoft;

import com.taltevik.math.curveFit;

import java.awt.Color;
import java.awt.geom.Ellipse2D;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.Marker;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.ValueMarker;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;
import org.jfree.ui.RectangleAnchor;
import org.jfree.ui.TextAnchor;

public class viewOTLCureScheduleConfig {

	Display display;
	Shell shell;
	
	schedule currentSchedule;
	Composite canvas;
	Image canvasImage;
	taltevikChartOTL.chart dc; 
	
	/**
	 * Index 0 is the lower axis bound used only when there are no points; index 1 is both the
	 * default upper bound and the top of the temperature sweep for the calculated curve.
	 */
	int[] range; //range to display for in y 
	
	/**
	 * Holds the schedule being edited; updateCurveFit must be called after points or
	 * exponentialFit change, because the chart reads cf directly.
	 */
	public static class schedule {
		String id = "";
		String name = "";
		String activationTemp = "";
		ArrayList<schedulePoint> points = new ArrayList<schedulePoint>();
		boolean exponentialFit = true;
		/**
		 * Stays null after updateCurveFit when exponentialFit is false or there are no points.
		 */
		curveFit cf; 
		
		schedule() {
		}
		
		/**
		 * updates local curve fit object
		 */
		public void updateCurveFit(char units) {
			System.out.println("---update curve fit");
			cf = null;
			if(exponentialFit) {
				if(points.size() < 1) {
					System.out.println("no points");
					return;
				}
				
				// Keyed by temperature, so two points at the same temperature keep only the time
				// of the later one; Celsius schedules use 1.046 instead of the Fahrenheit 1.024.
				HashMap<java.lang.Double,java.lang.Double> userValues = new HashMap<java.lang.Double,java.lang.Double>();
				for(schedulePoint sp : points) {
					userValues.put((double) sp.temp(units), (double) sp.timeMinutes());
				}
				//1.024 is multiplier per degree step
				cf = new curveFit(userValues, (units=='F' ? 1.024:1.046));
				System.out.println("cf not null");
			}
		}
		
		/**
		 * Returns Float.MAX_VALUE when there are no points.
		 */
		public Float minTemp(char units) {
			float ret = Float.MAX_VALUE; 
			if(points.size() > 0)
				for(schedulePoint p : points)
					ret = Math.min(ret, p.temp(units));
			return ret;
		}
		
		
	}
	
	/**
	 * Keeps the temperature in both units so either can be read without converting, while the time
	 * stays as the user's text.
	 */
	public static class schedulePoint {
		float degreesF;
		float degreesC;
		String time; //in minutes
		
		/**
		 * retrieve correct temp based on units passed in
		 */
		float temp(char units) {
			return temp(units+"");
		}
		/**
		 * Any unit string ending in "F" gives Fahrenheit; every other string gives Celsius.
		 */
		float temp(String units) {
			if(units.endsWith("F")) 
				return degreesF;
			else 
				return degreesC;
		}
		
		/**
		 * Examples: "1:30:00" gives 60 + 30 + 0 = 90, "90:30" gives 90.5 and "45" gives 45. Four
		 * or more parts, text that is not a number, or a null time all fall into the catch and
		 * return 0.
		 */
		float timeMinutes() {
			try {
				if(time.contains(":")) {
					String[] numbers = time.split(":");
					//could be hours:minutes:seconds or minutes:seconds
					if(numbers.length == 3) 
						return new BigDecimal(numbers[0]).floatValue() * 60 +	new BigDecimal(numbers[1]).floatValue() + new BigDecimal(numbers[2]).floatValue() / 60;
					else if(numbers.length == 2)
						return new BigDecimal(numbers[0]).floatValue() + new BigDecimal(numbers[1]).floatValue() / 60;
					else
						return new BigDecimal(time).floatValue();	
				} else 
					return new BigDecimal(time).floatValue();
			} catch(Exception e){
				return 0;
			}
		}
		
		float timeSeconds() {
			return timeMinutes() * 60;
		}

	}


	/**
	 * Loads the stored schedule only for a non-empty id; otherwise the empty schedule from the
	 * field setup is edited and saved under a new id.
	 */
	viewOTLCureScheduleConfig(final Display d, final String scheduleId, final char units) {
		Properties lang = main.lang;

		display = d;
		currentSchedule = new schedule();
		
		//first check if it exists
		if(scheduleId != null && scheduleId.length() > 0) {
			currentSchedule = database.getCureSchedule(scheduleId);
			currentSchedule.updateCurveFit(units);
		}

		shell = new Shell(d);
		final Image shellImage = new Image(d, main.basePath+"res/positector.png");
		shell.setImage(shellImage);
		shell.setSize(250, 250);
		shell.setText(lang.getProperty("Cure Schedule") + " - PosiTest Oven Temperature Logger");
		// Two columns filled in creation order: the top group then the canvas in row one, the
		// point group in row two, and the bottom composite across both.
		GridLayout layout = new GridLayout(2, false);
		shell.setLayout(layout);

		//top row with general config items
		Group topGroup =  new Group(shell, SWT.SHADOW_IN); 
		topGroup.setLayout(new GridLayout(3, false));
		topGroup.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));
		
		//chart on right side
		canvas = new Canvas(shell, SWT.NO_BACKGROUND | SWT.NO_REDRAW_RESIZE);
		

		// Created after the canvas so it takes the first cell of row two; the canvas's vertical
		// span of two keeps column two occupied.
		Group pointGroup = new Group(shell, SWT.SHADOW_IN);
		pointGroup.setLayout(new GridLayout(2, false));
		pointGroup.setText(main.lang.getProperty("Cure Schedule"));
		pointGroup.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, true));
		
		
		//bottom row with buttons for delete, help, ok and cancel
		Composite bottomComposite = new Composite(shell, 0);
		bottomComposite.setLayout(new GridLayout(3, false));
		GridData bottomCompositeGD = new GridData(SWT.FILL, SWT.FILL, true, false);
		bottomCompositeGD.horizontalSpan = 2;
		bottomComposite.setLayoutData(bottomCompositeGD);

		
		//Name 
		Label nameLabel = 
				new Label(topGroup, SWT.NONE);
		nameLabel.setText(lang.getProperty("Name")+":");

		//name
		final Text nameText = new Text(topGroup, SWT.BORDER);
		nameText.setText(currentSchedule.name);
		GridData nameTextGD = new GridData(SWT.FILL, SWT.FILL, true, false);
		nameTextGD.horizontalSpan = 2;
		nameText.setLayoutData(nameTextGD);
				
		Label exponentialLabel = new Label(topGroup, SWT.NONE);
		exponentialLabel.setText(lang.getProperty("Interpolation"));
		GridData exponentialLabelGD = new GridData(SWT.FILL, SWT.FILL, false, false);
		exponentialLabelGD.horizontalSpan = 2;
		exponentialLabel.setLayoutData(exponentialLabelGD);
		
		//interpolation selector
		final Combo exponentialCombo = new Combo(topGroup, SWT.READ_ONLY);
		exponentialCombo.setItems(new String[] {lang.getProperty("Linear"), lang.getProperty("Exponential")});
		// Index 1 is Exponential, matching the test in the listener below; selecting before the
		// listener is added does not trigger it.
		exponentialCombo.select(currentSchedule.exponentialFit ? 1 : 0);
		// A read-only combo reports a new selection as a modification, so changing the mode refits
		// the curve before the redraw.
		exponentialCombo.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent event) {
				currentSchedule.exponentialFit = exponentialCombo.getSelectionIndex() == 1;
				currentSchedule.updateCurveFit(units);
				updateChart();
			}
		});
		
		Label activationTempLabel = new Label(topGroup, SWT.NONE);
		activationTempLabel.setText(lang.getProperty("Activation Temperature"));
		GridData activationTempLabelGD = new GridData(SWT.FILL, SWT.FILL, true, false);
		activationTempLabelGD.horizontalSpan = 2;
		activationTempLabel.setLayoutData(activationTempLabelGD);
		final Text activationTempText = new Text(topGroup, SWT.BORDER);
		activationTempText.setText(currentSchedule.activationTemp);
		//on focus lost update chart
		activationTempText.addFocusListener(new FocusListener() {
			@Override
			public void focusGained(FocusEvent event) {
			}
			@Override
			public void focusLost(FocusEvent event) {
				updateChart();
			}
		});
		GridData activationTempTextGD = new GridData(SWT.FILL, SWT.FILL, false, false);
		activationTempText.setLayoutData(activationTempTextGD);
		
		
		new Label(pointGroup, SWT.NONE).setText(lang.getProperty("Temperature"));
		new Label(pointGroup, SWT.NONE).setText(lang.getProperty("Time"));
		new Label(pointGroup, SWT.NONE).setText("(" + util.unitBeautify(units+"") + ")");
		new Label(pointGroup, SWT.NONE).setText("(" + lang.getProperty("Minutes") + ")");
		
			
		// Must be set before the first paint, which reads both ends.
		range = new int[] {-100, 1000};
		
		// Twelve fixed rows. Row j edits rowPoints[j], which starts with the loaded points in order.
		final schedulePoint[] rowPoints = currentSchedule.points.toArray(new schedulePoint[Math.max(12, currentSchedule.points.size())]);
		for(int i = 0; i < 12; i++) {
			final int j = i;
			final Text tempText = new Text(pointGroup, SWT.BORDER);
			tempText.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
			final Text timeText = new Text(pointGroup, SWT.BORDER);
			if(currentSchedule.points.size() > j) {
				// Shown rounded to a whole number, which matches the whole-number parsing on focus
				// loss.
				tempText.setText(String.format("%.0f", currentSchedule.points.get(j).temp(units)));
				timeText.setText(currentSchedule.points.get(j).time);
			}
			timeText.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
			FocusListener pointFocusListener = new FocusListener() {
				@Override
				public void focusGained(FocusEvent event) {
				}
				@Override
				public void focusLost(FocusEvent event) {
					//mark this point for removal since it will be rebuilt
					rowPoints[j] = null;
					// A row needs both boxes filled to become a point; otherwise its slot stays
					// null and the point is dropped.
					if(tempText.getText().trim().length() > 0 && timeText.getText().trim().length() > 0) {
						schedulePoint sp = new schedulePoint();
						try {
  						if(units == 'F') {
  							// Integer.valueOf rejects decimals such as "350.5"; the exception is
  							// swallowed and the row is dropped.
  							sp.degreesF = Integer.valueOf(tempText.getText());
  							// The cast drops the fractional part of the converted temperature.
  							sp.degreesC = (int) util.FtoC(sp.degreesF).floatValue();
  						} else {
  							sp.degreesC = Integer.valueOf(tempText.getText());
  							sp.degreesF = (int) util.CtoF(sp.degreesC).floatValue();
  						}
  						// Stored as typed and not checked; a time that cannot be parsed reads as 0
  						// minutes everywhere.
  						sp.time= timeText.getText();
  						rowPoints[j] = sp;
						}catch(Exception e) {
							//removing
						}
					}
					//rebuild the list from the rows in order, skipping empty ones
					currentSchedule.points.clear();
					// The points keep row order and are not sorted by temperature or time.
					for(schedulePoint p : rowPoints)
						if(p != null)
							currentSchedule.points.add(p);

					// The fit is redone before the redraw because the paint listener reads cf.
					currentSchedule.updateCurveFit(units);
					updateChart();
				}
			};
			// Both boxes share one listener, so leaving either one rebuilds the whole point list.
			tempText.addFocusListener(pointFocusListener);
			timeText.addFocusListener(pointFocusListener);
		}

		//init chart
		final GridData chartLabelGD = new GridData(SWT.FILL, SWT.FILL, true, true);
		chartLabelGD.verticalSpan = 2;
		chartLabelGD.minimumWidth = 480;
		chartLabelGD.minimumHeight = 240;
		chartLabelGD.widthHint = 600;
		chartLabelGD.heightHint = 480;
		canvas.setLayoutData(chartLabelGD);
		canvas.addPaintListener(new PaintListener() {
			@Override
			public void paintControl(PaintEvent e) {
				if(e.gc != null && display != null) {
					final Rectangle clientArea = canvas.getClientArea();
					e.gc.setBackground(display.getSystemColor(SWT.COLOR_WHITE));
					if (clientArea.width < 1 || clientArea.height < 1) 
						return;
					
					// Releases the previous frame's native image before a new one replaces it.
					if (canvasImage != null) {
						canvasImage.dispose();
					}
					
					final XYSeriesCollection dataset = new XYSeriesCollection();
					final XYSeries readingsSet = new XYSeries(lang.getProperty("Readings"));
					final XYSeries calculatedSet = new XYSeries("calculated");
					final XYSeries pointsSet = new XYSeries("points");
		
					//calculate temperature bounds and max time
					float maxTemp = 0;
					// With no points, minTemp stays Float.MAX_VALUE and maxTemp stays 0 until the
					// range check below.
					float minTemp = Float.MAX_VALUE;
					float maxTime = 0;
					if(currentSchedule.points.size() > 0) {
						for(schedulePoint p : currentSchedule.points) {
							maxTemp = Math.max(maxTemp, p.temp(units));
							minTemp = Math.min(minTemp, p.temp(units));
							maxTime = Math.max(maxTime, p.timeMinutes());
						}
					} 
					float displayMax=maxTemp;
					
					//calculate activation temp
					float activationTemp = minTemp;
					// Defaults to the lowest point temperature and accepts only whole numbers.
					// With no points and an empty box it stays Float.MAX_VALUE, so the sweep below
					// never runs.
					if(activationTempText.getText().trim().length() > 0) {
						try {
							activationTemp = Integer.valueOf(activationTempText.getText().trim());
						} catch(NumberFormatException ex) {
							//not a whole number, keep the lowest schedule temperature
						}
					}

					ArrayList<schedulePoint> graphPoints = new ArrayList<schedulePoint>();
					
					// Steps of 0.1 degree from the activation temperature up to range[1]; from 300
					// that is about 7000 candidate points.
					for(float i = activationTemp; i<range[1]; i=(float) (i+.1)) {
						schedulePoint topSP = new schedulePoint();
						if(units == 'F') {
							topSP.degreesF = i;
							topSP.degreesC = util.FtoC(i);
						} else {
							topSP.degreesC = i;
							topSP.degreesF = util.CtoF(i);
						}
						
						// With two or more points, exponential mode needs cf; otherwise the time
						// comes from viewOTL.cureTimeAtTemp on the line between known points.
						if(currentSchedule.points.size() > 1) {
							//exponential interpolation.
							if(currentSchedule.exponentialFit && currentSchedule.cf !=null) {
									// Time is maxTime divided by cf.ret raised to the distance
									// above the lowest point temperature, so at minTemp it equals
									// maxTime.
									float dT = i-minTemp;
									topSP.time=(float) (1/Math.pow(currentSchedule.cf.ret,dT)) * maxTime +"";
							} else {
	  							//get on the line between two known points
									topSP.time = viewOTL.cureTimeAtTemp(i, currentSchedule.points, activationTemp, units+"") / 60 +""; //OTLc are in seconds
							}
						} else if(currentSchedule.points.size() == 1) {
							// A single point uses the fixed per-degree factor: for 300 F at 20
							// minutes, 310 F gives 20 / 1.024^10, about 15.8 minutes.
							float dT = i-minTemp;
							if(units=='F') 
								topSP.time=(float) (1/Math.pow(1.024,dT)) *  currentSchedule.points.get(0).timeMinutes() +"";
							else
								topSP.time=(float) (1/Math.pow(1.046,dT)) *  currentSchedule.points.get(0).timeMinutes()+"";
						}
						
						
						//if this is <= 0, we have stopped reacting
						if(topSP.timeSeconds() > 0) {
							// Also excludes every step when there are no points, because time
							// stays null and reads as 0.
							displayMax = Math.max(displayMax, i);
							graphPoints.add(topSP);
						}
					}

					// Time goes on the x axis and temperature on the y axis, for every series.
					for(schedulePoint sp : graphPoints)
						calculatedSet.add(sp.timeMinutes(), sp.temp(units));
					
					
					// The same user points feed series 0, drawn as a line, and series 2, drawn as
					// dots.
					for(schedulePoint sp : currentSchedule.points) {
						readingsSet.add(sp.timeMinutes(), sp.temp(units));
						pointsSet.add(sp.timeMinutes(), sp.temp(units));
					}
	        
	        // The order of adding fixes series indices 0, 1 and 2, which the renderer settings
	        // below depend on.
	        dataset.addSeries(readingsSet);
	        dataset.addSeries(calculatedSet);
	        dataset.addSeries(pointsSet);
	        JFreeChart chart = ChartFactory.createXYLineChart(
	   				 "",
	   				 lang.getProperty("Time")+" (" + lang.getProperty("Minutes") + ")",
	   				 lang.getProperty("Temperature")+" (" + util.unitBeautify(units+"") + ")",
						dataset,
						PlotOrientation.VERTICAL, true, true, false);
	        
	        chart.removeLegend();
	        chart.setTextAntiAlias(true);
	        chart.getXYPlot().setBackgroundPaint(Color.WHITE);

	        chart.getXYPlot().setRangeGridlinePaint(Color.gray);
	        // check range
	        if(currentSchedule.points.size() == 0) { //no points, just default to preset range
	        	// With no points this gives -100 to 1000; activationTemp is then Float.MAX_VALUE,
	        	// so the check below leaves minTemp alone.
	        	minTemp = range[0];
	        	maxTemp = range[1];
	        }	

	        // Lowers the axis to an activation temperature below the lowest point so the marker
	        // stays visible.
	        if(minTemp > activationTemp)
	        	minTemp = activationTemp;

	        //pad the range by 20% of its span, at least 100 degrees
	        float fivePercent=(maxTemp - minTemp) / 5;
	        // Above the range the padding is one fifth of the span, at least 100, and below it a
	        // fifth of that: 250 to 400 gives 30, raised to 100, so the axis runs 230 to 500.
	        if(fivePercent < 100)
	        	fivePercent = 100;
	        
	        chart.getXYPlot().getRangeAxis().setRange(minTemp - fivePercent/5, maxTemp + fivePercent);
	        
	        //appear above the line
	        Marker marker = new ValueMarker(activationTemp);  // position is the value on the axis
	        marker.setLabel("Activation Temperature");
	        marker.setLabelAnchor(RectangleAnchor.TOP_LEFT);
	        marker.setLabelTextAnchor(TextAnchor.BASELINE_LEFT);
	        marker.setPaint(Color.BLACK);
	        marker.setLabelFont(marker.getLabelFont().deriveFont(128));
	        chart.getXYPlot().addRangeMarker(marker);

	        // Series 0 and 1 are lines without shapes; series 2 is blue circles of 8 pixels
	        // without lines.
	        final XYLineAndShapeRenderer renderer = new XYLineAndShapeRenderer(); 
	        renderer.setSeriesLinesVisible(0, true);
	        renderer.setSeriesShapesVisible(0, false);
	        renderer.setSeriesLinesVisible(1, true);
	        renderer.setSeriesShapesVisible(1, false);

	        renderer.setSeriesLinesVisible(2, false);
	        renderer.setSeriesShapesVisible(2, true);
	        renderer.setSeriesPaint(2, Color.BLUE);
	        renderer.setSeriesShape(2, new Ellipse2D.Double(-4,-4,8,8));
	        chart.getXYPlot().setRenderer(renderer);
	        
	        // Rendered at the canvas's current size and kept in canvasImage so the next paint or
	        // the end of the constructor can dispose it.
	        canvasImage = new Image(display, viewAdvancedEditor.convertToSWT(chart.createBufferedImage(clientArea.width, clientArea.height)));
					e.gc.drawImage(canvasImage, 0, 0);
				}
			}
		});	

		//delete button
		Button deleteButton = new Button(bottomComposite, SWT.PUSH);
		deleteButton.setText(lang.getProperty("Delete"));
		deleteButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Clearing the id after deleting is the only change made to currentSchedule here.
				if(util.confirmDialog(shell, lang.getProperty("Confirm Deletion"), lang.getProperty("This will permanently delete the cure schedule. Continue?"))) {
					database.deleteCureSchedule(scheduleId);
					currentSchedule.id = null;
					shell.dispose();
				}
			}
		});
		// A new schedule has nothing stored to delete.
		if(scheduleId == null || scheduleId.length() < 1)
			deleteButton.setVisible(false);
		
		Button helpButton = new Button(bottomComposite, SWT.PUSH);
		helpButton.setImage(utilImage.get("help16"));
		helpButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				util.viewHelp("otlhelp");
			}
		});
		// Created and wired but always hidden.
		helpButton.setVisible(false);
		helpButton.setLayoutData(new GridData(SWT.END,SWT.END, true, false));

		Composite okCancelComposite = new Composite(bottomComposite, 0);
		okCancelComposite.setLayout(new GridLayout(2, false));
		okCancelComposite.setLayoutData(new GridData(SWT.END,SWT.END, true, false));
		
		Button okButton = new Button(okCancelComposite, SWT.PUSH);
		okButton.setText(lang.getProperty("Ok"));
		okButton.setLayoutData(new GridData(SWT.END,SWT.END, true, false));
		okButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				String databaseScheduleId = scheduleId;
				if(databaseScheduleId == null || databaseScheduleId.length() < 1) {
					// A new schedule gets "S" followed by the current time in milliseconds.
					databaseScheduleId = "S" + System.currentTimeMillis();
				}
				// Saves the activation temperature as the raw text and the interpolation mode as 1
				// for exponential and 0 for linear.
				database.updateOTLCureSchedule(databaseScheduleId, nameText.getText(), activationTempText.getText(), currentSchedule.points, (currentSchedule.exponentialFit == true ? 1 : 0));
				currentSchedule.id=databaseScheduleId;
				shell.dispose();
			}
		});
		
		Button cancelButton = new Button(okCancelComposite, SWT.PUSH);
		cancelButton.setText(lang.getProperty("Cancel"));
		cancelButton.setLayoutData(new GridData(SWT.BEGINNING,SWT.END, false, false));
		cancelButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				shell.dispose();
			}
		});


		// Packs to the size hints before fixWindow adjusts the shell and it is shown.
		shell.pack();
		util.fixWindow(d, shell);
		shell.open();

		// The canvas uses NO_REDRAW_RESIZE, so a resize does not repaint all of it by itself; this
		// listener forces a full redraw at the new size.
		shell.addListener(SWT.Resize, new Listener() {
			public void handleEvent(Event e) {
				updateChart();
			}
		});

		// Blocks the constructor until the shell is disposed.
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch())
				display.sleep();
		}
		// Frees the native images only after the loop, once nothing can paint any more.
		shellImage.dispose();
		if (canvasImage != null)
			canvasImage.dispose();

	}

	/**
	 * Requests a repaint; the paint listener then rebuilds the whole chart from the current state.
	 */
	void updateChart() {
		canvas.redraw();
	}
	
	
}
