/*
 * Shows one stored batch of temperature readings in an SWT window for viewing and editing. The
 * constructor loads the batch from database and builds four areas: a Batch tab (channel labels,
 * min/max, time above three thresholds, cure index), a Reference Batch tab (pick a second batch
 * and align both at a start temperature), an Annotate tab (note and pictures) and a chart canvas.
 * Handlers update shared fields such as the channel and threshold arrays, offsets, alignTemp and
 * cureScheduleId. They then call recalculateThresholds, updateOffsets, updateChart or
 * updateStartTempCombos. Settings round-trip through a tag-based definition string, which
 * parseBatchDefinition reads and updateBatch rebuilds on Ok.
 */
package com.taltevik.posisoft;

import java.awt.Color;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.imageio.ImageIO;

import net.coobird.thumbnailator.Thumbnails;

import org.apache.commons.codec.binary.Base64;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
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
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;

public class viewOTL {
	Display display;
	public Shell shell;
	Table batchTable;
	Label nameLabel,noteLabel,pictureLabel;
	Text nameField,noteField;
	Text startTemp;
	Combo batchStartChannelCombo,profileStartChannelCombo;
	Button pictureBrowseButton;
	Button referenceBatchCheck;
	Composite pictureComposite;
	Composite canvas;
	/**
	 * Widgets and derived values for one logged channel, used by both arrays. The open batch
	 * (channels) uses text, check, min, max, thresholdLabels and cureIndex. The reference batch
	 * (profileChannels) uses name instead of text and has no cureIndex. Fields an array does not
	 * use stay null, which hideControl tolerates.
	 */
	public class channel{
		Text text;
		Label name;
		Label label;
		Button check;
		/**
		 * True only for indexes below the owning batch's vpr. It is set by parseBatchDefinition or
		 * parseProfileBatchDefinition, and it decides row visibility and which channels the
		 * start-temperature combos offer.
		 */
		boolean recorded;
		/**
		 * Counts of readings above each threshold, not seconds. recalculateThresholds zeroes and
		 * refills them, and formatSeconds multiplies by interval for display.
		 */
		long[] timeAboveThreshold=new long[3];//3 thresholds
		Label min,max;
		Label[] thresholdLabels=new Label[3];
		/**
		 * Replaced with a fresh instance by updateStats or updateProfileStats before readings are
		 * added, so a reload does not mix in earlier readings.
		 */
		stats Stats=new stats();
		Label cureIndex;
	}
	/**
	 * One user threshold. point is the parsed value, or null when the field is empty or not a
	 * number. label and profile_label are the column headers in the Batch and Reference Batch
	 * tables that show the value with units.
	 */
	public class threshold{
		Text text;
		BigDecimal point;
		Label label,profile_label;
	}
	/**
	 * Fixed at six channels and three thresholds. Many loops below hardcode 6 and 3, so changing
	 * these sizes means changing those loops too.
	 */
	channel[] channels = new channel[6];
	channel[] profileChannels = new channel[6];
	threshold[] thresholds = new threshold[3];
	/**
	 * profileBatch stays null when no reference batch is chosen or the chosen one is unusable.
	 * Methods that read the reference batch check it for null first.
	 */
	batch openBatch,profileBatch=null;
	List<reading> batchReadings,profileBatchReadings;
	/**
	 * An offset is the number of valid readings on the alignment channel that come before the
	 * first one above alignTemp. updateDatasets subtracts it from every x index of its batch, so
	 * both curves start at that crossing.
	 */
	int profileOffset=0;
	/**
	 * Seconds between consecutive readings as worked out by determineInterval. Every
	 * time-above-threshold figure is a reading count times this value.
	 */
	int interval=0;
	int batchOffset=0;
	String units="";
	ArrayList<Integer> pointsOfInterest = new ArrayList<Integer>();
	/**
	 * Channel numbers chosen in the start-temperature combos, or -1 for the '---' entry. Together
	 * with alignTemp they drive updateOffsets, and they are saved in the start_temp tag.
	 */
	int batchAlignChannel,profileAlignChannel;
	BigDecimal alignTemp;
	taltevikChartOTL.chart dc;
	/**
	 * Last image painted on the canvas, kept so the paint listener can dispose it before building
	 * the next one.
	 */
	Image canvasImage;
	/**
	 * Id of the selected cure schedule, empty when none. generateNewBatchDefinition writes it only
	 * when it is non-empty.
	 */
	String cureScheduleId;
	/**
	 * Builds the window in a fixed order. Readings and stats load first because the channel
	 * min/max labels read them on creation, and all widgets come next. The chart is then created
	 * before parseBatchDefinition runs, since that method fills widgets and redraws the chart. The
	 * cure-schedule selection listener and the start-temperature combos are set up only after the
	 * definition has supplied cureScheduleId and the recorded flags.
	 */
	public viewOTL(final Display d, String batch_uid){
		final Properties lang=main.lang;
		display=d;
		openBatch=database.getBatch(batch_uid);
		batchReadings = database.getReadings(batch_uid);
		cureScheduleId="";
		// The first reading supplies the unit text for headers and the axis, so the batch needs at
		// least one reading or get(0) throws. The cure-schedule buttons also call units.charAt(1),
		// which needs this text to be at least two characters long.
		units=batchReadings.get(0).units();
		for(int i=0;i<channels.length;i++){
			channels[i]=new channel();
			profileChannels[i]=new channel();
		}
		// interval must be known before any time-above-threshold text is produced. updateStats
		// fills each channel's Stats so that the min/max labels created below show real values.
		interval = determineInterval(batchReadings);
		updateStats();
		for(int i=0;i<thresholds.length;i++){
			thresholds[i]=new threshold();
			// All thresholds start unset. parseBatchDefinition may fill them from the saved
			// definition.
			thresholds[i].point=null;
		}
		shell = new Shell(d);
		shell.setImage(new Image(d,main.basePath+"res/positector.png"));
		shell.setSize(250,250);
		shell.setText("PosiTest Oven Temperature Logger");
		shell.setLayout(new GridLayout(2, false));
		TabFolder folder= new TabFolder(shell, 0);
		folder.setLayoutData(new GridData(GridData.FILL, GridData.FILL, false, true));
		TabItem batchTab = new TabItem(folder,0);
		batchTab.setText(lang.getProperty("Batch"));
		TabItem refBatchTab = new TabItem(folder,0);
		refBatchTab.setText(lang.getProperty("Reference Batch"));
		TabItem annotationTab  = new TabItem(folder,0);
		annotationTab.setText(lang.getProperty("Annotate"));
		Composite batchComposite=new Composite(folder, 0);
		batchTab.setControl(batchComposite);
		batchComposite.setLayout(new GridLayout(1,true));
		Composite refBatchComposite = new Composite(folder, 0);
		refBatchTab.setControl(refBatchComposite);
		refBatchComposite.setLayout(new GridLayout(1,true));
		Composite annotationComposite = new Composite(folder, 0);
		annotationTab.setControl(annotationComposite);
		annotationComposite.setLayout(new GridLayout(1,false));
		
		//Batch metadata: name and reference flag
		Group batchGroup = new Group(batchComposite, SWT.SHADOW_IN);
		batchGroup.setLayout(new GridLayout(2,false));
		batchGroup.setText(main.lang.getProperty("Batch"));
		batchGroup.setLayoutData( new GridData(GridData.FILL, GridData.FILL, true, false));
		
		nameLabel = new Label (batchGroup, 0); nameLabel.setText(lang.getProperty("Name")+":");nameLabel.setLayoutData(new GridData(GridData.FILL,GridData.BEGINNING,false,false));
		nameField = new Text(batchGroup, SWT.BORDER);nameField.setText(openBatch.batch_name);nameField.setLayoutData(new GridData(GridData.FILL,SWT.CENTER,true,false)); nameField.setTextLimit(32);

		Group annotateGroup = new Group(annotationComposite, SWT.SHADOW_IN);
		annotateGroup.setLayout(new GridLayout(1, false));
		annotateGroup.setText(main.lang.getProperty("Annotate"));
		annotateGroup.setLayoutData(new GridData(GridData.FILL, GridData.FILL,true, true));


		referenceBatchCheck=new Button(batchGroup,SWT.CHECK);
		referenceBatchCheck.setText(main.lang.getProperty("Reference Batch"));
		// The reference flag is stored in the batch's substrate field as 'R', and updateBatch
		// writes it back from this check box.
		referenceBatchCheck.setSelection(openBatch.substrate.equals("R"));
		GridData referenceBatchCheckGD = new GridData(GridData.FILL, SWT.CENTER, true, false);
		referenceBatchCheckGD.horizontalSpan=2;
		referenceBatchCheck.setLayoutData(referenceBatchCheckGD);

		noteLabel = new Label (annotateGroup,0); noteLabel.setText(lang.getProperty("Note")+":");
		noteLabel.setLayoutData(new GridData(GridData.BEGINNING,GridData.BEGINNING,false,false));
		noteField = new Text(annotateGroup, SWT.BORDER | SWT.MULTI | SWT.WRAP | SWT.V_SCROLL);noteField.setText(openBatch.note_text);
		GridData noteFieldGD = new GridData(GridData.FILL,GridData.FILL,true,true); noteFieldGD.minimumHeight=20; noteFieldGD.widthHint=240;
		noteField.setLayoutData(noteFieldGD);
		
		pictureLabel = new Label (annotateGroup,0); pictureLabel.setText(lang.getProperty("Picture")+":");
		GridData pictureLabelGD = new GridData(GridData.BEGINNING,GridData.BEGINNING,false,false); pictureLabel.setLayoutData(pictureLabelGD);
		Group pictureGroup = new Group(annotateGroup, SWT.SHADOW_IN);//To hold additional pictures
		pictureGroup.setLayout(new GridLayout(1,false));
		GridData pictureGroupGD = new GridData(GridData.FILL,GridData.FILL,true,true);
		pictureGroupGD.minimumHeight=10;
		pictureGroupGD.minimumWidth=240;
		pictureGroup.setLayoutData(pictureGroupGD);
		pictureBrowseButton = new Button(pictureGroup, SWT.PUSH);pictureBrowseButton.setText(lang.getProperty("Browse..."));
		GridData pictureBrowseButtonGD = new GridData(SWT.END,SWT.END,true,false);
		pictureBrowseButtonGD.verticalSpan=1;
		pictureBrowseButtonGD.minimumWidth=240;
		pictureBrowseButton.setLayoutData(pictureBrowseButtonGD);

		final ScrolledComposite scrollV=new ScrolledComposite(pictureGroup,SWT.V_SCROLL | SWT.H_SCROLL | SWT.BORDER);
		scrollV.setLayoutData(new GridData(GridData.FILL,GridData.FILL,true,true));
		scrollV.setFocus();

		
		pictureComposite = new Composite(scrollV,0);
		pictureComposite.setLayout(new GridLayout(2,false));


		// NO_BACKGROUND and NO_REDRAW_RESIZE leave all painting to the paint listener, which
		// covers the full client area with the chart image. The shell Resize listener calls
		// updateChart to repaint at the new size.
		canvas=new Canvas(shell, SWT.NO_BACKGROUND | SWT.NO_REDRAW_RESIZE);
		GridData chartLabelGD = new GridData(GridData.FILL,GridData.FILL,true,true);
		chartLabelGD.verticalSpan = 6;
		chartLabelGD.minimumWidth = 320;
		chartLabelGD.widthHint=500;
		canvas.setLayoutData(chartLabelGD);

		//reference batch tab
		Group profileGroup = new Group(refBatchComposite, SWT.SHADOW_IN);
		GridLayout gl = new GridLayout(8,false);gl.horizontalSpacing=12;profileGroup.setLayout(gl);
		profileGroup.setLayoutData(new GridData(GridData.FILL, GridData.FILL, false, true));
		((GridData)profileGroup.getLayoutData()).verticalSpan = 4;

		profileGroup.setText(lang.getProperty("Reference Batch"));

		Group thresholdGroup = new Group(batchComposite, SWT.SHADOW_IN);
		thresholdGroup.setLayout(new GridLayout(6,false));
		thresholdGroup.setText(lang.getProperty("Threshold Temperature"));
		thresholdGroup.setLayoutData(new GridData(GridData.FILL,GridData.FILL,false,false));
		
		Group cureScheduleGroup = new Group(batchComposite, SWT.SHADOW_IN);
		cureScheduleGroup.setLayout(new GridLayout(3,false));
		cureScheduleGroup.setText(lang.getProperty("Cure Index"));
		cureScheduleGroup.setLayoutData(new GridData(GridData.FILL,GridData.FILL,false,false));
		
		// Labels and ids come back as parallel arrays. The ids are attached as combo data so a
		// selection index maps straight to a schedule id. Item 0 stays selected until
		// parseBatchDefinition supplies a saved id.
		final util.comboStrings cureSchedules = database.getCureSchedules();
		final Combo combo = new Combo(cureScheduleGroup,SWT.DROP_DOWN|SWT.READ_ONLY);
		combo.setLayoutData(new GridData(GridData.FILL,SWT.TOP,true,false));
		combo.setItems(cureSchedules.labels);
		combo.setData(cureSchedules.ids);
		combo.select(0);

		final Button cureScheduleButton=new Button(cureScheduleGroup, SWT.PUSH);
		cureScheduleButton.setText(main.lang.getProperty("Edit Cure Schedule"));
		cureScheduleButton.addListener(SWT.Selection, new Listener(){
			@Override
			public void handleEvent(Event arg0) {
				// Opens the schedule editor for the current id and adopts the id of the schedule
				// it ends with. If the window still exists, the list is reloaded from database and
				// item 0 is selected as a fallback, then the entry with the matching id. Cure
				// indexes are then recalculated.
				viewOTLCureScheduleConfig vocsc = new viewOTLCureScheduleConfig(display,cureScheduleId,units.charAt(1));
				cureScheduleId = vocsc.currentSchedule.id;
				if(shell.isDisposed()==false){
					util.comboStrings refreshed = database.getCureSchedules();
					combo.setItems(refreshed.labels);
					combo.setData(refreshed.ids);
					combo.select(0);
					for(int i=0;i<refreshed.ids.length;i++){
						if(refreshed.ids[i]!=null && refreshed.ids[i].length()>0 && refreshed.ids[i].equals(cureScheduleId)){
							combo.select(i);
						}
					}
					recalculateThresholds();
				}
			}});
		
		Button newCureScheduleButton=new Button(cureScheduleGroup, SWT.PUSH);
		newCureScheduleButton.setText(main.lang.getProperty("New Cure Schedule"));
		newCureScheduleButton.addListener(SWT.Selection, new Listener(){
			@Override
			public void handleEvent(Event arg0) {
				// Same flow as the edit button, except that the editor is opened with a null id.
				viewOTLCureScheduleConfig vocsc = new viewOTLCureScheduleConfig(display,null,units.charAt(1));
				cureScheduleId = vocsc.currentSchedule.id;
				if(shell.isDisposed()==false){
					util.comboStrings refreshed = database.getCureSchedules();
					combo.setItems(refreshed.labels);
					combo.setData(refreshed.ids);
					combo.select(0);
					for(int i=0;i<refreshed.ids.length;i++){
						if(refreshed.ids[i]!=null && refreshed.ids[i].length()>0 && refreshed.ids[i].equals(cureScheduleId)){
							combo.select(i);
						}
					}
					recalculateThresholds();
				}
			}});
		
		Group channelGroup = new Group(batchComposite, SWT.SHADOW_IN);
		gl = new GridLayout(8,false);gl.horizontalSpacing=12;channelGroup.setLayout(gl);
		channelGroup.setText(lang.getProperty("Channels"));
		GridData channelGroupGD=new GridData(GridData.FILL,GridData.FILL,false,false);
		channelGroup.setLayoutData(channelGroupGD);
		
		Label l;
		GridData lGD;
		// The header takes two rows across the eight columns. Row one has the titles, with Time
		// Above Temperature spanning the three threshold columns. Row two has the units and the
		// threshold headers, which recalculateThresholds fills with each threshold value.
		new Label(channelGroup,0);
		new Label(channelGroup,0).setText(lang.getProperty("Label"));
		widgets.labelCentered(channelGroup,lang.getProperty("Min"));//min
		widgets.labelCentered(channelGroup,lang.getProperty("Max"));//max
		l=new Label(channelGroup,0);l.setText(lang.getProperty("Time Above Temperature"));
		lGD = new GridData(SWT.CENTER,SWT.CENTER,false,false); lGD.horizontalSpan=3;l.setLayoutData(lGD);
		new Label(channelGroup,0).setText(lang.getProperty("Cure Index"));
		for(int i=0;i<2;i++){new Label(channelGroup,0);}//skip a line
		widgets.labelCentered(channelGroup,"("+units+")");//min
		widgets.labelCentered(channelGroup,"("+units+")");//max
		for(int i =0;i<thresholds.length;i++){
			thresholds[i].label = widgets.labelCentered(channelGroup,"");
		}
		widgets.labelCentered(channelGroup,"(%)");//cure index
		// Each channel row holds a check box, label text, min, max, three time-above-threshold
		// labels and the cure index, matching the eight header columns. Rows for unrecorded
		// channels are hidden later by parseBatchDefinition.
		for(int i=0;i<channels.length;i++){
			channels[i].check = new Button(channelGroup,SWT.CHECK);
			channels[i].check.setSelection(true);
			channels[i].text = new Text(channelGroup, SWT.BORDER);
			channels[i].text.setText("");
			GridData gd=new GridData(GridData.FILL,SWT.TOP,true,false);
			gd.minimumWidth=150;
			channels[i].text.setLayoutData(gd);
			channels[i].min = new Label(channelGroup,0); channels[i].min.setText(channels[i].Stats.getMin());
			channels[i].max = new Label(channelGroup,0); channels[i].max.setText(channels[i].Stats.getMax());
			for(int j=0;j<3;j++){
				channels[i].thresholdLabels[j] = new Label(channelGroup,0);channels[i].thresholdLabels[j].setText("");rightAlignLabel(channels[i].thresholdLabels[j]);
			}
			channels[i].cureIndex = new Label(channelGroup,0);channels[i].cureIndex.setText("---");rightAlignLabel(channels[i].cureIndex);
		}

		batchTable = new Table(profileGroup, SWT.BORDER | SWT.MULTI|SWT.FULL_SELECTION);
		batchTable.setLinesVisible(true);
		batchTable.setHeaderVisible(true);
		// parseBatchDefinition calls populateProfileBatchTable again with the saved reference id,
		// if there is one.
		utilTable.initBatchTable(batchTable,"viewOTLBatches");
		utilTable.populateProfileBatchTable(batchTable,"");
		batchTable.addListener(SWT.Selection, new Listener() { 
			@Override 
			public void handleEvent(Event event) { 
				// Each row's data is a batch id. A null id, or a batch whose vpr is null, leaves
				// no reference batch. The fetched readings are converted in place to the open
				// batch's units with their decimal count kept; for example, a 212 F reading
				// becomes 100 C. Any other unit mismatch shows an alert and keeps the values. The
				// calls at the end must follow the conversion: labels and recorded flags, then
				// offsets and threshold counts, then the chart, then the combos.
				TableItem ti = (TableItem)event.item; 
				String profile_buid=(String)ti.getData();
				if( profile_buid == null){
					profileBatch=null;
				}else{
					profileBatch=database.getBatch(profile_buid);
					if(profileBatch.vpr==null){
						profileBatch=null;
					}
				}
				profileBatchReadings=database.getReadings(profile_buid);
				if(profileBatchReadings.size()>0 && batchReadings.size()>0){
					if(!profileBatchReadings.get(0).units.equals(batchReadings.get(0).units)){
						if(profileBatchReadings.get(0).units.equals("F")&&batchReadings.get(0).units.equals("C")){
							for(reading r : profileBatchReadings){
								if(r.validReading()){
									int decimals=util.countSignificant(r.value);
									r.value=String.format("%."+decimals+"f",((Double.valueOf(r.value)-32.0)*5.0/9.0));
								}
							}
						}
						else if(profileBatchReadings.get(0).units.equals("C")&&batchReadings.get(0).units.equals("F")){
							for(reading r : profileBatchReadings){
								if(r.validReading()){
								int decimals=util.countSignificant(r.value);
								r.value=String.format("%."+decimals+"f", Double.valueOf(r.value)*9.0/5.0+32.0);
								}
							}
						}
						else{
							util.alertDialog(shell, "Error" , "Invalid Units");
						}
					}else{
						System.out.println("units match");
					}
				}else{
					System.out.println("empty batch");
				}
				
				parseProfileBatchDefinition();
				updateOffsets();
				updateChart();
				updateStartTempCombos();
        	}
        }); 
		GridData batchTableGD = new GridData(SWT.FILL,SWT.FILL,true,true);
		batchTableGD.horizontalSpan=8;
		batchTable.setLayoutData(batchTableGD);
		
		// Same two-row header as the Batch channel table, except that the cure index column is
		// left as an empty cell.
		new Label(profileGroup,0).setText("");
		widgets.label(profileGroup, lang.getProperty("Label"));
		widgets.labelCentered(profileGroup,lang.getProperty("Min"));//min
		widgets.labelCentered(profileGroup,lang.getProperty("Max"));//max
		l=new Label(profileGroup,0);l.setText(lang.getProperty("Time Above Temperature"));
		lGD = new GridData(SWT.CENTER,SWT.CENTER,false,false); lGD.horizontalSpan=3;l.setLayoutData(lGD);
		new Label(profileGroup,0);
		for(int i=0;i<2;i++){new Label(profileGroup,0);}//skip a line
		widgets.labelCentered(profileGroup,"("+units+")");//min
		widgets.labelCentered(profileGroup,"("+units+")");//max
		for(int i =0;i<thresholds.length;i++){
			thresholds[i].profile_label = widgets.labelCentered(profileGroup,"");
		}
		new Label(profileGroup,0);
		// Each reference row starts with a fixed name such as 'T1:'. parseProfileBatchDefinition
		// overwrites these names with the reference batch's saved labels.
		for(int i=0;i<profileChannels.length;i++){
			profileChannels[i].check=new Button(profileGroup, SWT.CHECK);
			profileChannels[i].check.setSelection(true);
			profileChannels[i].name = new Label(profileGroup,0);profileChannels[i].name.setText("T"+(i+1)+":");
			profileChannels[i].min = widgets.labelRightAlign(profileGroup, profileChannels[i].Stats.getMin());
			profileChannels[i].max = widgets.labelRightAlign(profileGroup, profileChannels[i].Stats.getMax());
			for(int j=0;j<3;j++){
				profileChannels[i].thresholdLabels[j] = widgets.labelRightAlign(profileGroup,"");
			}
			new Label(profileGroup,0);
		}

		Group startGroup = new Group(refBatchComposite, SWT.SHADOW_IN);
		startGroup.setLayout(new GridLayout(6,false));
		startGroup.setText(lang.getProperty("Start At Temperature"));
		startGroup.setLayoutData(new GridData(GridData.FILL,GridData.FILL,true,false));
		new Label(startGroup,0).setText(lang.getProperty("Temperature")+":");
		startTemp = new Text(startGroup,SWT.BORDER);
		startTemp.setText("");
		startTemp.setLayoutData(new GridData(GridData.FILL,SWT.CENTER,false,true));
		new Label(startGroup,0).setText(lang.getProperty("Channel")+":");
		batchStartChannelCombo = new Combo(startGroup,SWT.READ_ONLY);
		batchStartChannelCombo.setLayoutData(new GridData(GridData.FILL,SWT.CENTER,false,true));
		new Label(startGroup,0).setText(lang.getProperty("Reference Batch")+"\n"+lang.getProperty("Channel")+":");
		profileStartChannelCombo = new Combo(startGroup,SWT.READ_ONLY);
		profileStartChannelCombo.setLayoutData(new GridData(GridData.FILL,SWT.CENTER,false,true));
		ModifyListener ml =  new ModifyListener(){
			@Override
			public void modifyText(ModifyEvent arg0) {
				// Any failure sets alignTemp to null: an empty or non-numeric temperature, or a
				// combo with nothing selected or no data array yet. updateOffsets then resets both
				// offsets to 0.
				try{
			       alignTemp = new BigDecimal(startTemp.getText());
			       Integer[] batchChannelOptionsData = (Integer[])batchStartChannelCombo.getData();
			       batchAlignChannel=batchChannelOptionsData[batchStartChannelCombo.getSelectionIndex()];
			       Integer[] profileChannelOptionsData = (Integer[])profileStartChannelCombo.getData();
			       profileAlignChannel=profileChannelOptionsData[profileStartChannelCombo.getSelectionIndex()];
			    }
			    catch (Exception e){
			       alignTemp = null;
			    }
				updateOffsets();
				updateChart();
			}
		};
		startTemp.addModifyListener(ml);
		batchStartChannelCombo.addModifyListener(ml);
		profileStartChannelCombo.addModifyListener(ml);
		// Threshold values are parsed when a field loses focus, not on each keystroke. Text that
		// is not a number clears that threshold; for example, typing 'abc' leaves point null, its
		// header and counts go blank, and the chart no longer receives it.
		for(int i=0;i<3;i++){
			final int j=i;
			new Label(thresholdGroup,0).setText(lang.getProperty("Threshold "+(i+1))+":");
			thresholds[i].text = new Text(thresholdGroup, SWT.BORDER);
			thresholds[i].text.setText("");
			thresholds[i].text.setLayoutData(new GridData(GridData.FILL,GridData.FILL,false,true));
			thresholds[i].text.addFocusListener(new FocusListener(){
				@Override public void focusGained(FocusEvent arg0) {}
				@Override public void focusLost(FocusEvent arg0) {
					try{
						thresholds[j].point=new BigDecimal(thresholds[j].text.getText());
					} catch(Exception e){
						thresholds[j].point=null;
					}
					recalculateThresholds();
					updateChart();
				}});
		}
		
		Composite buttonBar = new Composite(shell,0);buttonBar.setLayout(new GridLayout(5,false));
		GridData bottombarGD = new GridData(SWT.FILL,SWT.END,false,false);bottombarGD.horizontalSpan=2;
		buttonBar.setLayoutData(bottombarGD);
		Button helpButton = new Button(buttonBar, SWT.PUSH);helpButton.setImage(utilImage.get("help16"));helpButton.setLayoutData(new GridData(SWT.CENTER,SWT.CENTER,true,false));
		Button okButton = new Button(buttonBar, SWT.PUSH);okButton.setText(main.lang.getProperty("Ok"));
		Button cancelButton = new Button(buttonBar, SWT.PUSH);cancelButton.setText(main.lang.getProperty("Cancel"));
		
		okButton.addListener(SWT.Selection, new Listener(){ 
			@Override
			public void handleEvent(Event e) { 
				switch (e.type) 
				{ 
				case SWT.Selection: 
					// Saving needs the main window: when main.shell is null, the dialog closes
					// without writing anything. After saving, the main view refreshes its PDF and
					// its job/batch tree.
					if(main.shell!=null){
						updateBatch(); 
						main.viewMain.autoRefreshPDF();
						main.viewMain.updateJobBatchTree();
					}
					shell.dispose(); 
					break;
				default: break; } } }); 
		cancelButton.addListener(SWT.Selection, new Listener() { @Override
			public void handleEvent(Event e) { switch (e.type) { 
			case SWT.Selection: shell.dispose(); break;
			default: break; } } }); 
		helpButton.addListener(SWT.Selection, new Listener() { 
			@Override public void handleEvent(Event e) { 
				util.viewHelp("otl");
			} }); 
		
		pictureBrowseButton.addSelectionListener(new SelectionAdapter(){
			public void widgetSelected(SelectionEvent e) {
				
			    // The chosen file is scaled by Thumbnailator to fit within 480 by 480 pixels,
			    // keeping its aspect ratio. It is re-encoded in a format picked from the file name
			    // at quality 0.9 and stored as Base64. Any failure, including an unreadable file,
			    // is reported as an unsupported image type.
			    FileDialog dlg = new FileDialog(shell, SWT.OPEN );
			    
			    String fileName = dlg.open();
			    if (fileName != null) {
			    	System.out.println(fileName);
			    	try{
			    		ByteArrayOutputStream baos = new ByteArrayOutputStream();
			    		Thumbnails.of(new File[] { new File(fileName) })
				         .size(480, 480)
				         .outputFormat(util.getImageFormatFromFileName(fileName))
				         .outputQuality(0.9)
				         .toOutputStream(baos);
			    		String picture = Base64.encodeBase64String(baos.toByteArray());
			    		// New pictures get negative keys, starting at -1 and stepping down past
			    		// keys already in use. For example, with -1 and -2 taken, the picture is
			    		// stored under -3.
			    		int key = -1;
			    		while(openBatch.pictures.containsKey(key)){
			    			key--;
			    		}
			    		openBatch.pictures.put(key, picture);
			    		drawImages(openBatch, d);
			    	}catch(Exception ex){
			    		ex.printStackTrace();
						MessageBox dialog = new MessageBox(main.shell, SWT.ICON_INFORMATION | SWT.OK);
						dialog.setMessage(main.lang.getProperty("This isn't a supported image type. These types are supported: GIF, PNG, JPEG"));
						dialog.open();
			    	}
			    }
			}
			
		});
		
		// pictureComposite is packed before it becomes the scrolled content so the scroll area
		// knows its size.
		drawImages(openBatch,d);
		pictureComposite.pack();
		scrollV.setContent(pictureComposite);

		shell.pack();

		// The chart takes units for its value-axis title and is given interval. updateDatasets
		// fills it once here, and parseBatchDefinition refills it after restoring labels and
		// checks.
		dc = new taltevikChartOTL.chart("Title","(hh:mm:ss)","("+units+")");
		dc.interval=interval;
		updateDatasets();
		parseBatchDefinition();

		// Maps the selected index through the id array attached as combo data, then refreshes the
		// cure indexes for that schedule.
		combo.addListener(SWT.Selection, new Listener() {
		    @Override
			public void handleEvent(Event e) {
		      String []ids = (String[])combo.getData();
		      cureScheduleId = ids[combo.getSelectionIndex()];
		  	recalculateThresholds();
		    }
		  });
		
		// Selects the entry whose id matches the schedule restored by parseBatchDefinition. Blank
		// ids cannot match, so with no saved schedule item 0 stays selected.
		for(int i=0;i<cureSchedules.ids.length;i++){
			if(cureSchedules.ids[i]!=null && cureSchedules.ids[i].length()>0 && cureSchedules.ids[i].equals(cureScheduleId)){
				combo.select(i);
			}
		}
		
		// Runs after parseBatchDefinition because the combos list only channels whose recorded
		// flag that method set.
		updateStartTempCombos();
		
		// Editing a channel label renames its chart dataset and its start-temperature combo entry,
		// and toggling a check adds or removes the dataset, so both are refreshed.
		for(int i=0;i<6;i++){
			channels[i].text.addFocusListener(new FocusListener(){
				@Override public void focusGained(FocusEvent arg0) {}
				@Override public void focusLost(FocusEvent arg0) {
					updateChart();
					updateStartTempCombos();
				}});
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
		
		canvas.addPaintListener(new PaintListener() { 
			@Override
			public void paintControl(PaintEvent e) 
			{ 
				if(e.gc==null || display==null){
					return;
				}
				// Each paint renders a fresh image at the current client-area size with font size
				// 14. The previous image is disposed first because SWT images hold native
				// resources.
				Rectangle clientArea = canvas.getClientArea(); 
				e.gc.setBackground(display.getSystemColor(SWT.COLOR_WHITE));
				if ( canvasImage != null) canvasImage.dispose();
				canvasImage = new Image( display, viewAdvancedEditor.convertToSWT(dc.drawChart(clientArea.width,clientArea.height,14)));
				e.gc.drawImage(canvasImage, 0, 0); 
			} 
		});

		util.fixWindow(d,shell);
		shell.open();
		
		shell.addListener(SWT.Resize, new Listener() {
			@Override
			public void handleEvent(Event e) {
				updateChart();
			}});
		canvas.addListener(SWT.MouseDown, new Listener() { 
			@Override 
			public void handleEvent(Event e) { 
				if(e.button==1){
				System.out.println("Mouse down event on canvas DOWN: X VALUE:"+e.x+"Y VALUE:"+e.y+" Button:"+e.button);
				dc.mouseDown(e.x,e.y);}
				else if(e.button==3){//right click resets the zoom
					dc.resetZoom();
					canvas.redraw();
				}
			}
		});
		canvas.addListener(SWT.MouseUp, new Listener() { 
			@Override 
			public void handleEvent(Event e) { 
				if(e.button==1){
					System.out.println("Mouse up event on canvas DOWN: X VALUE:"+e.x+"Y VALUE:"+e.y);
					dc.mouseUp(e.x,e.y);
					canvas.redraw();
				}
			}
		});
		canvas.addListener(SWT.MouseMove, new Listener() { 
			@Override 
			public void handleEvent(Event e) { 
				// Repaints only when mouseOver returns true, so a plain mouse move does not
				// re-render the chart.
				if(dc.mouseOver(e.x,e.y)){ 
					canvas.redraw();
				}
			}
		});
	}
	
	/**
	 * Keeps the old definition before regenerating it so that a change can be detected. The chart
	 * is then rendered for storage at 1036 by 864 pixels (864 times 1.2, truncated), with twice
	 * the report config's bodyFontSize. It is encoded as JPEG and kept as Base64 in picture. A
	 * render failure is only printed, and the old picture remains.
	 */
	void updateBatch(){
		boolean dataChanged=false;
		final String startBatchDefn = openBatch.batch_defn;
		openBatch.batch_defn=generateNewBatchDefinition();
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try{
			HashMap<String,String> configDict=database.getConfigAsHashMap(Integer.valueOf((main.globalConfig.get("reportConfig"))));
			int fontSize = Integer.valueOf(configDict.get("bodyFontSize"))*2;
			int chartSize = 864;
			dc.closestDataset=-1;
			ImageIO.write(dc.drawChart((int)(chartSize*1.2),chartSize,fontSize),"jpg",baos);
			baos.flush();
			openBatch.picture=Base64.encodeBase64String(baos.toByteArray());
			baos.close();
		}catch(Exception e){e.printStackTrace();}

		// dataChanged is true when the name, note or definition differs. A change to the reference
		// flag alone does not set it, though the flag is still written.
		if(!openBatch.batch_name.equals(nameField.getText()) ||
			!openBatch.note_text.equals(noteField.getText()) ||
			!startBatchDefn.equals(openBatch.batch_defn)) dataChanged=true;
		//update name, note and reference flag
		openBatch.batch_name = nameField.getText();
		openBatch.note_text = noteField.getText();
		openBatch.substrate = referenceBatchCheck.getSelection()?"R":"";
		database.updateBatchOTL(openBatch,dataChanged,dataChanged);
	}
	
	/**
	 * Example: alignment channel 2 has valid readings 20, 40, 60 and 80, and alignTemp is 50.
	 * index counts 20 and 40, then 60 exceeds 50, so batchOffset is 2 and updateDatasets plots
	 * that reading at x = 0. With alignTemp null, or no reading above it, the offset stays 0. The
	 * reference batch is scanned the same way only when one is loaded.
	 */
	void updateOffsets(){
		profileOffset=0;batchOffset=0;
		
		System.out.println("alignTemp ["+alignTemp+"]");
		if(alignTemp!=null){
			int index=0;
			for(reading r : batchReadings){
				if(r.value_no==batchAlignChannel&&r.validReading()){
					if(new BigDecimal(r.valueNoLocale()).compareTo(alignTemp)>0){
						batchOffset=index;
						break;
					}else{
						index++;
					}
				}
			}
			
			if(profileBatch!=null){
				index=0;
				for(reading r : profileBatchReadings){
					if(r.value_no==profileAlignChannel&&r.validReading()){
						if(new BigDecimal(r.valueNoLocale()).compareTo(alignTemp)>0){
							profileOffset=index;
							break;
						}else{
							index++;
						}
					}
				}
			}
		}
		System.out.println("Offsets ["+batchOffset+"]["+profileOffset+"]");
		recalculateThresholds();
		
	}
	
	/**
	 * Rebuilds min/max for the open batch. Each reading's value_no indexes the six-channel array,
	 * so a value_no outside 0 to 5 throws.
	 */
	void updateStats(){
		for(int i=0;i<6;i++){
			channels[i].Stats=new stats();
		}
		for(reading r : batchReadings){
			channels[r.value_no].Stats.addReading(r);
		}
	}
	
	/**
	 * Resets the reference stats and shows or hides each reference row by its recorded flag, so
	 * rows beyond the reference batch's vpr disappear. Readings are added only when a reference
	 * batch is loaded; otherwise the min/max labels show the empty stats text.
	 */
	void updateProfileStats(){
		for(int i=0;i<6;i++){
			profileChannels[i].Stats=new stats();
			hideControl(profileChannels[i].text, !profileChannels[i].recorded);
			hideControl(profileChannels[i].name, !profileChannels[i].recorded);
			hideControl(profileChannels[i].check, !profileChannels[i].recorded);
			hideControl(profileChannels[i].min, !profileChannels[i].recorded);
			hideControl(profileChannels[i].max, !profileChannels[i].recorded);
			hideControl(profileChannels[i].label, !profileChannels[i].recorded);
			for(int j=0;j<profileChannels[i].thresholdLabels.length;j++){
				hideControl(profileChannels[i].thresholdLabels[j], !profileChannels[i].recorded);
			}
		}
		if(profileBatch!=null){
			for(reading r : profileBatchReadings){
				profileChannels[r.value_no].Stats.addReading(r);
			}
		}
		for(int i=0;i<6;i++){
			profileChannels[i].min.setText(profileChannels[i].Stats.getMin());
			profileChannels[i].max.setText(profileChannels[i].Stats.getMax());
		}
	}
	
	/**
	 * Rebuilds both start-temperature combos, mapping channel number to label with -1 as '---'.
	 * Only recorded channels are offered: batch entries use the label text and reference entries
	 * the name label. Item strings and the Integer[] data come from the same key iteration, so
	 * combo position i matches data[i] for the modify listener. The current align channel is
	 * reselected, or the first item if it is no longer offered.
	 */
	void updateStartTempCombos(){
		HashMap<Integer,String> batchChannelOptions = new HashMap<Integer,String>();
		HashMap<Integer,String> profileChannelOptions = new HashMap<Integer,String>();
		batchChannelOptions.put(-1,"---");
		profileChannelOptions.put(-1, "---");
		for(int i=0;i<6;i++){
			if(channels[i].recorded) batchChannelOptions.put(i,channels[i].text.getText());
			if(profileChannels[i].recorded) profileChannelOptions.put(i,profileChannels[i].name.getText());
		}
		
		String[] batchChannelOptionsString = new String[batchChannelOptions.size()];
		Integer[] batchChannelOptionsData = new Integer[batchChannelOptions.size()];
		String[] profileChannelOptionsString = new String[profileChannelOptions.size()];
		Integer[] profileChannelOptionsData = new Integer[profileChannelOptions.size()];
		int batchSelection=0,profileSelection=0;
		int i=0;
		for(Integer s : batchChannelOptions.keySet()){
			if(s==batchAlignChannel){
				batchSelection=i;
			}
			batchChannelOptionsString[i]=batchChannelOptions.get(s);
			batchChannelOptionsData[i++]=s;
		}
		i=0;
		for(Integer s : profileChannelOptions.keySet()){
			if(s==profileAlignChannel){
				profileSelection=i;
			}
			profileChannelOptionsString[i]=profileChannelOptions.get(s);
			profileChannelOptionsData[i++]=s;
		}
		batchStartChannelCombo.setItems(batchChannelOptionsString);
		batchStartChannelCombo.setData(batchChannelOptionsData);
		profileStartChannelCombo.setItems(profileChannelOptionsString);
		profileStartChannelCombo.setData(profileChannelOptionsData);
		batchStartChannelCombo.select(batchSelection);
		profileStartChannelCombo.select(profileSelection);
	}
	
	
	/**
	 * Recomputes every figure that depends on thresholds or the cure schedule. A reading counts
	 * toward threshold i when it is valid and strictly above the threshold, regardless of offsets.
	 * For example, five channel-0 readings above 180 with interval 10 give 50 seconds to
	 * util.formatSeconds. Unset thresholds leave blank cells, and reference counts are filled only
	 * when a reference batch is loaded.
	 */
	void recalculateThresholds(){
		updateProfileStats();
		for(channel c : channels){
			c.timeAboveThreshold[0]=0;
			c.timeAboveThreshold[1]=0;
			c.timeAboveThreshold[2]=0;
		}
		for(channel c : profileChannels){
			c.timeAboveThreshold[0]=0;
			c.timeAboveThreshold[1]=0;
			c.timeAboveThreshold[2]=0;
		}
		for(reading r : batchReadings){
			for(int i=0;i<thresholds.length;i++){
				if(thresholds[i].point!=null && r.validReading() && new BigDecimal(r.valueNoLocale()).compareTo(thresholds[i].point)>0){
					channels[r.value_no].timeAboveThreshold[i]++;
				}
			}
		}
		for(channel c : channels){
			for(int i=0;i<3;i++){
				if(thresholds[i].point!=null)
					c.thresholdLabels[i].setText(formatSeconds(c.timeAboveThreshold[i],interval));
				else
					c.thresholdLabels[i].setText("");
			}
		}
		// The cure index is recomputed for all six channels, hidden ones included, over the full
		// reading list. Each call loads the schedule from database again.
		for(int i=0;i<channels.length;i++){
			channels[i].cureIndex.setText(cureIndexPercent(batchReadings, i, units,cureScheduleId));
		}
		for(threshold t :thresholds){
			if(t.point==null){
				t.label.setText("");
				t.profile_label.setText("");
			}else{
				t.label.setText(t.point.toString()+" "+units);
				t.profile_label.setText(t.point.toString()+" "+units);
			}
		}
		if(profileBatch!=null){
			for(reading r : profileBatchReadings){
				for(int i=0;i<thresholds.length;i++){
					if(thresholds[i].point!=null && r.validReading() && new BigDecimal(r.valueNoLocale()).compareTo(thresholds[i].point)>0){
						profileChannels[r.value_no].timeAboveThreshold[i]++;
					}
				}
			}
			for(channel c : profileChannels){
				for(int i=0;i<3;i++){
					if(thresholds[i].point!=null) c.thresholdLabels[i].setText(formatSeconds(c.timeAboveThreshold[i],interval));
					else c.thresholdLabels[i].setText("");
				}
			}
		}
		// The label texts change width, so both channel groups are laid out again to resize their
		// columns.
		channels[0].thresholdLabels[0].getParent().layout(true,true);
		profileChannels[0].thresholdLabels[0].getParent().layout(true,true);
	}
	
	/**
	 * Standalone form of the per-channel count in recalculateThresholds: it counts readings of one
	 * channel strictly above threshold and multiplies by the interval derived from the same list.
	 * The threshold must not be null.
	 */
	static String timeAboveThreshold(List<reading> readings, int channel, BigDecimal threshold ){
		int readingCount=0;
		for(reading r : readings){
			if(r.value_no==channel && r.validReading() && new BigDecimal(r.valueNoLocale()).compareTo(threshold)>0){
				readingCount++;
			}
		}
		return formatSeconds(readingCount,determineInterval(readings));
	}

	/**
	 * Datasets are rebuilt before the redraw so the next paint renders the current settings.
	 */
	void updateChart(){
		updateDatasets();
		canvas.redraw();
	}
	
	/**
	 * Rebuilds the chart contents from scratch. It adds one dataset per checked channel of the
	 * open batch, then one per recorded and checked reference channel, then each set threshold.
	 * Colours 0 to 5 belong to batch channels and 6 to 11 to the matching reference channels. They
	 * are AWT colours because drawChart produces an image that ImageIO writes on save.
	 */
	void updateDatasets(){
		Color[] colors=new Color[]{
				new Color(0xFF,0x00,0x00),
				new Color(0x00,0xFF,0x00),
				new Color(0x00,0x00,0xFF),
				new Color(0xFF,0x8C,0x00),
				new Color(0x00,0xFF,0xFF),
				new Color(0xC8,0x00,0xC8),
				new Color(0x80,0x00,0x00),
				new Color(0x00,0x80,0x00),
				new Color(0x00,0x00,0x80),
				new Color(0x80,0x46,0x00),
				new Color(0x00,0x80,0x80),
				new Color(0x64,0x00,0x64)};
		dc.datasets.clear();
		dc.thresholds.clear();
		
		// x positions start at minus the offset and advance once per non-ignored reading of this
		// channel, sentinel readings included, so later points keep their time position. For
		// example, with batchOffset 2 the third such reading lands at x = 0.
		for(int i=0;i<openBatch.vpr;i++){
			if(channels[i].check.getSelection()){
				int index = 0-batchOffset;
				String name = channels[i].text.getText().trim().equals("")?"T"+(i+1):channels[i].text.getText();
				taltevikChartOTL.dataset di = new taltevikChartOTL.dataset(name, colors[i],false);
				for(reading r : batchReadings){
					if(r.value_no==i&&!Boolean.valueOf(r.ignored)){
						// The raw value is parsed with a comma turned into a point, so
						// comma-decimal text still parses.
						if(!(Float.valueOf(r.value.replace(",", "."))<=-99999.4)){//skip OL sentinel values
							di.add(index,Float.valueOf(r.valueNoLocale()));
						}
						index++;
					}
				}
				dc.add(di); 
			}
		}
		if(profileBatch!=null){
			for(int i=0;i<profileBatch.vpr;i++){
				if(profileChannels[i].recorded && profileChannels[i].check.getSelection()){
					int index = 0-profileOffset;
					// Reference datasets are prefixed with the reference batch name so they can be
					// told apart from batch channels with the same label.
					String name = profileBatch.batch_name+" "+(profileChannels[i].name.getText().trim().equals("") ? "T"+(i+1):profileChannels[i].name.getText());
					taltevikChartOTL.dataset di = new taltevikChartOTL.dataset(name, colors[i+6],true);
					for(reading r : profileBatchReadings){
						if(r.value_no==i&&!Boolean.valueOf(r.ignored)){
							if(!(Float.valueOf(r.value.replace(",", "."))<=-99999.4)){//skip OL sentinel values
								di.add(index,Float.valueOf(r.valueNoLocale()));
							}
							index++;
						}
					}
					dc.add(di);
				}
			}
		}
		for(threshold t :thresholds){
			if(t.point!=null){
				dc.addThreshold(t.point.doubleValue(),t.point.toString()+" "+units);
			}
		}
	}
	
	/**
	 * Converts a reading count to seconds before formatting; for example, 12 readings at a 5
	 * second interval give 60.
	 */
	static String formatSeconds(double input, int interval){
		input *= interval;
		return util.formatSeconds(input);
	}
	
	/**
	 * Restores saved settings from the tag-based definition. labels holds one '|'-separated entry
	 * per channel and needs at least vpr entries; the split limit of -1 keeps trailing empty
	 * labels. thresholds is applied only when some slot is non-empty, and it then needs three
	 * slots; for example, '180||200' sets thresholds 1 and 3.
	 */
	void parseBatchDefinition(){
		xmlParser xmlP = new xmlParser(openBatch.batch_defn);
		System.out.println("batch defn: ["+openBatch.batch_defn+"]");
		String[] labels = xmlP.getString("labels").split("\\|",-1);
		for(int i=0;i<openBatch.vpr;i++){ 
			channels[i].text.setText(labels[i]);
		}
		if(!xmlP.getString("thresholds").replace("|", "").equals("")){
			String[] thresholdStrings=xmlP.getString("thresholds").split("\\|",-1);
			for(int i=0;i<3;i++){
				thresholds[i].text.setText(thresholdStrings[i]);
				if(thresholdStrings[i]!=null&&!thresholdStrings[i].equals("")) thresholds[i].point=new BigDecimal(thresholdStrings[i]);
			}
		}
		// A saved reference batch is loaded, its readings are converted to this batch's units and
		// its labels are parsed, and the table is repopulated with its id. If the lookup returns a
		// batch whose batch_uid is null, the reference is dropped.
		if(!xmlP.getString("profile_buid").equals("")){
			profileBatch=database.getBatch(xmlP.getString("profile_buid"));
			profileBatchReadings=database.getReadings(xmlP.getString("profile_buid"));
			convertProfileUnits();
			parseProfileBatchDefinition();
			utilTable.populateProfileBatchTable(batchTable, xmlP.getString("profile_buid"));
			if(profileBatch.batch_uid==null) profileBatch=null;
		}
		if(!xmlP.getString("cure_schedule").equals("")){
			cureScheduleId=xmlP.getString("cure_schedule");
		}
		// values_enabled holds one '1' or '0' per channel and must be at least vpr characters
		// long; for example, '110000' leaves T1 and T2 checked. The profile form is applied only
		// when a reference batch was loaded.
		if(openBatch.batch_defn.contains("values_enabled")){
			String valuesEnabled = xmlP.getString("values_enabled");
			for(int i=0;i<openBatch.vpr;i++){ 
				channels[i].check.setSelection(valuesEnabled.charAt(i)=='1');
			}
		}
		if(profileBatch!=null && openBatch.batch_defn.contains("profile_values_enabled")){
			String valuesEnabled = xmlP.getString("profile_values_enabled");
			for(int i=0;i<profileBatch.vpr;i++){ 
				profileChannels[i].check.setSelection(valuesEnabled.charAt(i)=='1');
			}
		}
		// start_temp is 'temperature,batch channel,reference channel' as written by
		// generateNewBatchDefinition, for example '150,0,-1'. The temperature may be empty or
		// 'null', in which case only the channels are restored. Both channel parts must be
		// integers.
		if(!xmlP.getString("start_temp").equals("")){
			String[] values = xmlP.getString("start_temp").split(",",-1);
			if(!values[0].equals("")&&!values[0].equals("null")){
				alignTemp = new BigDecimal(values[0]);
				startTemp.setText(alignTemp.toPlainString());
			}
			batchAlignChannel=Integer.valueOf(values[1]);
			profileAlignChannel=Integer.valueOf(values[2]);
		}
		// Channels at or beyond vpr are marked unrecorded and unchecked, so values_enabled saves
		// them as 0, and their whole row is hidden. hideControl skips the null members these rows
		// do not use.
		for(int i=0;i<6;i++){
			channels[i].recorded=i<openBatch.vpr;
			if(!channels[i].recorded){
				channels[i].check.setSelection(false);
				hideControl(channels[i].text, true);
				hideControl(channels[i].name, true);
				hideControl(channels[i].check, true);
				hideControl(channels[i].min, true);
				hideControl(channels[i].max, true);
				hideControl(channels[i].label, true);
				hideControl(channels[i].cureIndex, true);
				for(int j=0;j<channels[i].thresholdLabels.length;j++){
					hideControl(channels[i].thresholdLabels[j], true);
				}
			}
		}
		System.out.println("here");
		// Offsets, thresholds and the chart are refreshed last, once every field above has been
		// restored.
		updateOffsets();
		updateChart();
	}
	/**
	 * Hides a control and excludes it from the GridLayout so that the hidden cell takes no space.
	 * The layout data must be a GridData, and null controls are ignored.
	 */
	void hideControl(Control c,boolean hide){
		if(c==null)return;
		c.setVisible(!hide);
		((GridData)c.getLayoutData()).exclude=hide;
	}

	/**
	 * Converts loaded reference readings in place to the open batch's units, keeping decimals.
	 */
	private void convertProfileUnits(){
		// Returns early when either list is empty, since the units come from each list's first
		// reading. Invalid readings stay untouched. Unit pairs other than F to C or C to F leave
		// the values unchanged, without the alert the table handler shows.
		if(profileBatchReadings.size()==0 || batchReadings.size()==0) return;
		String from=profileBatchReadings.get(0).units, to=batchReadings.get(0).units;
		for(reading r : profileBatchReadings){
			if(!r.validReading()) continue;
			int decimals=util.countSignificant(r.value);
			if(from.equals("F")&&to.equals("C")) r.value=String.format("%."+decimals+"f",((Double.valueOf(r.value)-32.0)*5.0/9.0));
			else if(from.equals("C")&&to.equals("F")) r.value=String.format("%."+decimals+"f", Double.valueOf(r.value)*9.0/5.0+32.0);
		}
	}

	/**
	 * Applies the reference batch's definition. Channels below its vpr are marked recorded and
	 * checked, the others unrecorded and unchecked. Names come from its '|'-separated labels,
	 * which need at least vpr entries. A missing definition only blanks the names and leaves the
	 * recorded flags as they were.
	 */
	void parseProfileBatchDefinition(){
		if(profileBatch==null){
			return;
		}
		if(profileBatch.batch_defn==null){
			for(int i=0;i<6;i++){profileChannels[i].name.setText("");}
			return;
		}
		xmlParser xmlP=new xmlParser(profileBatch.batch_defn);
		System.out.println("labels:"+xmlP.getString("labels"));
		String[] labels = xmlP.getString("labels").split("\\|",-1);
		for(int i=0;i<6;i++){
			profileChannels[i].recorded=i<profileBatch.vpr;
			profileChannels[i].check.setSelection(profileChannels[i].recorded);
		}
		for(int i=0;i<profileBatch.vpr;i++){ 
			System.out.println(i+":"+labels[i]);
			profileChannels[i].name.setText(labels[i]);
		}
	}
	
	/**
	 * Serialises the current settings in the tag form that parseBatchDefinition reads, copying the
	 * existing values tag unchanged. Thresholds get three '|'-separated slots, empty when unset,
	 * and cure_schedule is written only when set. Example: thresholds 180 and 200 in slots 1 and
	 * 3, no align temperature, batch channel 0 and reference channel -1 give
	 * '<thresholds>180||200</thresholds>' and '<start_temp>,0,-1</start_temp>'.
	 */
	String generateNewBatchDefinition() {
		xmlParser xmlP = new xmlParser(openBatch.batch_defn);
		StringBuilder ret = new StringBuilder("<BD>");

		ret.append("<values>"+xmlP.getString("values")+"</values>");
		ret.append("<labels>");
		for(int i=0;i<openBatch.vpr;i++){if(i>0)ret.append('|'); ret.append(channels[i].text.getText());}
		ret.append("</labels>");
		ret.append("<thresholds>");
		for(int i=0;i<3;i++){if(i>0)ret.append('|');if(thresholds[i].point!=null)ret.append(thresholds[i].point.toString());}
		ret.append("</thresholds>");
		if(cureScheduleId!=null && cureScheduleId.length()>0){
			ret.append("<cure_schedule>");
			ret.append(cureScheduleId);
			ret.append("</cure_schedule>");
		}
		ret.append("<profile_buid>");
		if(profileBatch!=null) ret.append(profileBatch.batch_uid);
		ret.append("</profile_buid>");
		ret.append("<start_temp>");
		ret.append(alignTemp==null?"":alignTemp);ret.append(",");
		ret.append(batchAlignChannel);ret.append(",");
		ret.append(profileAlignChannel);
		ret.append("</start_temp>");
		ret.append("<values_enabled>");
		// Enabled flags are written for all six channels, including those beyond vpr;
		// parseBatchDefinition reads them only up to vpr.
		for(int i=0;i<6;i++){
			ret.append(channels[i].check.getSelection()?"1":"0");
		}
		ret.append("</values_enabled>");
		ret.append("<profile_values_enabled>");
		for(int i=0;i<6;i++){
			ret.append(profileChannels[i].check.getSelection()?"1":"0");
		}
		ret.append("</profile_values_enabled>");
		return ret+"</BD>";
	}

	/**
	 * Uses the first two readings of channel 0; for example, timestamps 1000 and 1010 give 10.
	 * Returns 0 when there are fewer than two channel-0 readings or the first timestamp is 0,
	 * because 0 marks 'not yet seen'. Every count then converts to 0 seconds.
	 */
	static int determineInterval(List<reading> readings){
		long firstTimestamp=0,secondTimestamp;
		for(reading r : readings){
			if(r.value_no==0){
				if(firstTimestamp==0){
					firstTimestamp=r.unixTimeStamp();
				}else{
					secondTimestamp=r.unixTimeStamp();
					return (int)(secondTimestamp-firstTimestamp);
				}
			}
		}
		return 0;
	}

	/**
	 * Gives the label its own GridData, which hideControl relies on when it hides the row.
	 */
	void rightAlignLabel(Label l){
		GridData gd=new GridData(SWT.END,SWT.TOP,false,false);
		l.setLayoutData(gd);
	}
	
	/**
	 * Rebuilds the picture list. Old children are disposed first, and each image label disposes
	 * its SWT Image when it is disposed, so a redraw frees the previous images. Each picture adds
	 * a label and a Remove button, filling the two columns of pictureComposite; Remove deletes
	 * that key from the batch and redraws. The shell is then repacked to fit.
	 */
	private void drawImages(batch b, final Display d){
		int index1;
		Control[]controls=pictureComposite.getChildren();
		for(index1=0;index1<controls.length;index1++){
			controls[index1].dispose();
		}
		if(b.pictures.size()>0){
			for(final Map.Entry<Integer, String> entry : b.pictures.entrySet()){
				ByteArrayInputStream bais = new ByteArrayInputStream(Base64.decodeBase64(entry.getValue()));
				final Image x = new Image(d,bais);
				Label l2 = new Label(pictureComposite,SWT.BORDER);
				l2.setImage(x);
				l2.addListener(SWT.Dispose, new Listener(){
					@Override public void handleEvent(Event ev){ x.dispose(); }
				});
				final Button additionalPictureRemoveButton = new Button(pictureComposite,SWT.PUSH);
				additionalPictureRemoveButton.setText(main.lang.getProperty("Remove"));
				additionalPictureRemoveButton.setLayoutData(new GridData(GridData.BEGINNING,GridData.BEGINNING,false,false));
				additionalPictureRemoveButton.addSelectionListener(new SelectionAdapter(){
					public void widgetSelected(SelectionEvent e) {
						b.pictures.remove(entry.getKey());
						drawImages(b,d);
					}
				});
			}
		}
		pictureComposite.pack();
		pictureComposite.layout(true,true);
		shell.pack();
		util.fixWindow(d,shell);
		return;
	}

	
	/**
	 * Sorts the schedule points by temperature, inserting each point before the first strictly
	 * hotter one, so equal temperatures keep their input order and the times move with them. For
	 * example, points at 200, 150 and 180 become 150, 180, 200. The result is the interpolated
	 * cure time at temperature.
	 */
	static float cureTimeAtTemp(Float temperature, ArrayList<viewOTLCureScheduleConfig.schedulePoint> points, float activationTemp, String units)
	{
		ArrayList<Float> cureTemps = new ArrayList<Float>();
		ArrayList<Float> cureTimes = new ArrayList<Float>();
		for(viewOTLCureScheduleConfig.schedulePoint p : points){
			int addIndex=0;
			while(true){
				if(cureTemps.size()<=addIndex){
					cureTemps.add(p.temp(units));
					cureTimes.add(p.timeSeconds());
					break;
				}
				else if(cureTemps.get(addIndex)>p.temp(units)){
					cureTemps.add(addIndex,p.temp(units));
					cureTimes.add(addIndex,p.timeSeconds());
					break;
				}
				else{
					addIndex++;
				}
			}
		}
		return cureTimeAtTemp(temperature, activationTemp, cureTemps.toArray(new Float[0]), cureTimes.toArray(new Float[0]));
	}
	
	private static float cureTimeAtTemp(Float temperature, Float activationTemp, Float[] cureTemps, Float[] cureTimes)
	{
		float ret = cureTimes[0];
		ret = util.piecewise_interpolate(cureTemps, cureTimes, temperature);
		// Any result not above zero, including NaN, becomes 0.
		if (ret > 0) return ret;
		return 0.0f;
	}
	
	/**
	 * Looks up the schedule by id, falling back to an empty schedule, which yields '---'. Points
	 * are sorted by temperature as in cureTimeAtTemp. Activation defaults to the lowest schedule
	 * temperature unless the schedule sets its own. For exponential schedules, the fit is
	 * refreshed with the first character of the readings' units before delegating.
	 */
	public static String cureIndexPercent(List<reading> readings, int channel, String units,String scheduleId) {
		viewOTLCureScheduleConfig.schedule cureSchedule=new viewOTLCureScheduleConfig.schedule();
		if(scheduleId!=null && scheduleId.length()>0){
			cureSchedule = database.getCureSchedule(scheduleId);
		}
		if(cureSchedule.points.size()==0) return "---";
		ArrayList<Float> cureTemps = new ArrayList<Float>();
		ArrayList<Float> cureTimes = new ArrayList<Float>();
		for(viewOTLCureScheduleConfig.schedulePoint p : cureSchedule.points){
			int addIndex=0;
			while(true){
				if(cureTemps.size()<=addIndex){
					cureTemps.add(p.temp(units));
					cureTimes.add(p.timeSeconds());
					break;
				}
				else if(cureTemps.get(addIndex)>p.temp(units)){
					cureTemps.add(addIndex,p.temp(units));
					cureTimes.add(addIndex,p.timeSeconds());
					break;
				}
				else{
					addIndex++;
				}
			}
		}
		float activationTemp = cureTemps.get(0);
		if(cureSchedule.activationTemp != null && cureSchedule.activationTemp.trim().length()>0){
			activationTemp = Float.valueOf(cureSchedule.activationTemp);
		}
		if(cureSchedule.exponentialFit && readings.size()>0 && readings.get(0).units.length()>0){
			cureSchedule.updateCurveFit(readings.get(0).units.charAt(0));
		}
		return cureIndexPercent(readings, channel, activationTemp, cureTemps.toArray(new Float[0]), cureTimes.toArray(new Float[0]),cureSchedule);
	}

	/**
	 * Returns the cure index as a whole-number percent string, or '---1' for mismatched arrays and
	 * '---2' for an empty schedule. It walks the valid, non-ignored readings of the given channel
	 * in order. A reading contributes only when it and the previous counted reading are both above
	 * activationTemp, so the first reading of each hot stretch is skipped.
	 */
	public static String cureIndexPercent(List<reading> readings, int channel, float activationTemp, Float[] cureTemps, Float[] cureTimes,viewOTLCureScheduleConfig.schedule cureSchedule) {
		if(cureTemps.length != cureTimes.length){ return "---1";}
		if(cureTemps.length == 0) return "---2";
		System.out.println("\n\nCalculating Cure Index Percent");
		for(int i = 0;i<cureTemps.length;++i){System.out.println("\tcure temp:"+cureTemps[i]+" time:"+cureTimes[i]);}
		System.out.println("Finding first time were temp>curetemp0");
		int readingIndex=0;
		boolean tempIsHigh=false;
		double sum=0;
		int N=0;
		while(readingIndex<readings.size()){
			reading r = readings.get(readingIndex);
			if(r.validReading() && !Boolean.valueOf(r.ignored) && r.value_no == channel){
				Float Ti = Float.valueOf(r.valueNoLocale());
				if(Ti>activationTemp){
					if(tempIsHigh){
						double tTi=0;
						// Each contribution depends on the schedule. A single point uses 2 times
						// 1.024 to the power dT for F readings and 1.046 otherwise, where dT is
						// the rise above that point. An exponential fit raises its cf.ret base to
						// the rise above minTemp. Otherwise the contribution is 2 times
						// cureTimes[0] divided by the interpolated cure time at Ti.
						if(cureTemps.length==1){
							float dT = Ti-cureTemps[0];
							if("F".equals(r.units)){
								tTi=2.0*Math.pow(1.024,dT);
							}else
								tTi=2.0*Math.pow(1.046,dT);
						}
						else if(cureSchedule.exponentialFit){
							float dT = Ti-cureSchedule.minTemp(r.units.charAt(0));
							tTi=2.0*Math.pow(cureSchedule.cf.ret,dT);
						}
						else
							tTi=2.0f*cureTimes[0]/cureTimeAtTemp(Ti, activationTemp, cureTemps, cureTimes);
						sum += tTi;
						N++;
					}
					tempIsHigh=true;
				}
				else{
					tempIsHigh=false;
				}
			}
			readingIndex++;
		}
		System.out.printf("N[%d] sum[%f] minCureTemp[%f]\n",N,sum,cureTemps[0]);
		// Example: one point at 180 with time 1200, and C readings 185, 190 and 195. 185 is
		// skipped, 190 adds 2*1.046^10 ≈ 3.14 and 195 adds 2*1.046^15 ≈ 3.93, so 7.06 / 1200 * 100
		// ≈ 0.59, printed as '1'. A zero cureTimes[0] gives NaN or infinity and therefore '---'.
		float ret =(float)(sum/cureTimes[0]*100);
		if(Float.isNaN(ret) || ret == Float.POSITIVE_INFINITY){return "---";}
		else return String.format("%.0f",ret);
	}
}
