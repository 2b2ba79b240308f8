package com.taltevik.posisoft;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Properties;

import net.coobird.thumbnailator.Thumbnails;

import org.apache.commons.codec.binary.Base64;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowData;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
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
import org.eclipse.swt.widgets.Text;

/**
 * One edit window at a time. All widgets and flags are static, so a new instance takes over the
 * fields of the previous one.
 */
public class viewBatchConfig {
	
	public viewBatchConfig(final Display d, final String batch_uid, final String jid) {
		
		//Reset the state flags for this window
		picChanged = false;
		// The flags are static and survive from the last window, so they are reset before anything
		// can set them.
		dataChanged = false;
		rtrValuesOn = 0;
		
		//Close the shell if its open already
		if(shell != null){
			// Only one batch editor can be open. Opening another batch closes the current window
			// without saving it.
			shell.dispose();
		}
		
		//Set language variable
		final Properties lang = main.lang;
		
		final batch b = database.getBatch(batch_uid, jid);
		
		//if this is an OTL batch, go to viewOTL
		if(b.probe_type.equals("OTL")){
			// OTL batches never get this window. The return comes after the old shell was
			// disposed, so no editor stays open.
			new viewOTL(d,b.batch_uid);
			return;
		}
		
		System.out.println("["+batch_uid+"]["+jid+"]");
		
		shell = new Shell(d);
		final Image shellImage = new Image(d,main.basePath+"res/positector.png");
		shell.setImage(shellImage);
		shell.addListener(SWT.Dispose, new Listener() {
			public void handleEvent(Event e) {
				shellImage.dispose();
			}
		});
		shell.setSize(250, 250);
		shell.setText(lang.getProperty("Edit Batch"));
		
		//Main layout
		GridLayout layout = new GridLayout(4, false);
		shell.setLayout(layout);
		
		//Name fields
		nameLabel = new Label(shell, SWT.NONE);
		nameLabel.setText(lang.getProperty("Name")+":");
		nameLabel.setLayoutData(new GridData(GridData.BEGINNING, GridData.BEGINNING, false, false));
		nameField = new Text(shell, SWT.BORDER);
		nameField.setText(b.batch_name);
		nameField.setLayoutData(new GridData(GridData.FILL, SWT.CENTER, false, false));
		// The name is limited to 32 characters.
		nameField.setTextLimit(32);
		
		//Info group
		infoGroup = new Group(shell, SWT.SHADOW_IN);
		infoGroup.setText(lang.getProperty("Info"));
		
		//Notes area
		noteLabel = new Label(shell, SWT.NONE);
		noteLabel.setText(lang.getProperty("Note")+":");
		noteLabel.setLayoutData(new GridData(GridData.BEGINNING, GridData.BEGINNING, false, true));
		noteField = new Text(shell, SWT.BORDER | SWT.MULTI | SWT.V_SCROLL | SWT.WRAP);
		noteField.setText(b.note_text);
	    // Set layout data for the note field
		GridData noteFieldGD = new GridData(SWT.FILL, SWT.FILL, true, true);
		noteFieldGD.heightHint=100;
		noteFieldGD.minimumHeight = 100;
		noteFieldGD.widthHint=240;
	    noteField.setLayoutData(noteFieldGD);
		
		//Pictures display
		pictureLabel = new Label(shell, SWT.NONE);
		pictureLabel.setText(lang.getProperty("Picture")+":");
		GridData pictureLabelGD = new GridData(GridData.BEGINNING, GridData.BEGINNING, false, false);
		pictureLabel.setLayoutData(pictureLabelGD);
		
		//Picture Group
		Group pictureGroup = new Group(shell, SWT.SHADOW_IN);
		pictureGroup.setLayout(new GridLayout(1, false));
		GridData pictureGroupGD = new GridData(SWT.FILL, SWT.FILL, true, true);
		pictureGroupGD.minimumHeight = 100;
		pictureGroupGD.minimumWidth = 240;
		pictureGroup.setLayoutData(pictureGroupGD);
		
		//Picture browse button
		pictureBrowseButton = new Button(pictureGroup,SWT.PUSH);
		pictureBrowseButton.setText(lang.getProperty("Browse..."));
		GridData pictureBrowseButtonGD = new GridData(SWT.END, SWT.END, true, false);
		pictureBrowseButtonGD.verticalSpan = 1;
		pictureBrowseButtonGD.minimumWidth = 240;
		pictureBrowseButton.setLayoutData(pictureBrowseButtonGD);
		
		//Picture Scroll box
	    ScrolledComposite scrollV = new ScrolledComposite(pictureGroup, SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER);
	    scrollV.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
	    scrollV.setFocus();
		pictureComposite = new Composite(scrollV,SWT.NONE);
		pictureComposite.setLayout(new GridLayout(2, false));
		
		
		
		
		//Custom fields button, edit and delete
		Label customFieldsLabel = new Label(shell, SWT.NONE);
		customFieldsLabel.setText(lang.getProperty("Custom Fields")+":");
		customFieldsLabel.setLayoutData(new GridData(GridData.BEGINNING, GridData.BEGINNING, false, true));
		customFieldsButton = new Button(shell,SWT.PUSH);
		customFieldsButton.setText(lang.getProperty("Edit Custom Fields"));
		
		deleteButton = new Button(shell,SWT.PUSH);
		deleteButton.setText(lang.getProperty("Delete"));
		
		//Buttons for linked jobs
		Composite jobComposite = new Composite(shell,SWT.NONE);
		jobComposite.setLayout(new GridLayout(2, false));
		jobComposite.setLayoutData(new GridData(GridData.FILL, SWT.END, true, false));
		ignoreCheckbox = new Button(jobComposite,SWT.CHECK);
		ignoreCheckbox.setText(lang.getProperty("Ignore from Job Report"));
		if(b.jobLink != null){
			ignoreCheckbox.setSelection(b.jobLink.ignored);
		}else{
			ignoreCheckbox.setVisible(false);
		}
		Button jobsButton = new Button(jobComposite,SWT.PUSH);
		jobsButton.setText(lang.getProperty("Linked Jobs"));
		jobsButton.addSelectionListener(new SelectionAdapter(){
			@Override
	        public void widgetSelected(SelectionEvent e) {
				new viewJobAssociate(d,batch_uid);
			}
	   	});
		
		Button helpButton = new Button(shell,SWT.PUSH);
		helpButton.setImage(utilImage.get("help16"));
		helpButton.addSelectionListener(new SelectionAdapter(){
			@Override
	        public void widgetSelected(SelectionEvent e) {
				util.viewHelp("batchedit");
			}
		});
		
		//Ok and cancel buttons
		Composite okCancelComposite = new Composite(shell,SWT.NONE);
		okCancelComposite.setLayout(new GridLayout(2, false));
		okCancelComposite.setLayoutData(new GridData(SWT.END, SWT.END, false, false));
		okButton = new Button(okCancelComposite,SWT.PUSH);
		okButton.setText(lang.getProperty("Ok"));
		okButton.setLayoutData(new GridData(SWT.END, SWT.END, true, false));
		
		cancelButton = new Button(okCancelComposite,SWT.PUSH);
		cancelButton.setText(lang.getProperty("Cancel"));
		cancelButton.setLayoutData(new GridData(SWT.BEGINNING, SWT.END, false, false));

		//Informational additions to the info group
		Label infoNameLabel = new Label(infoGroup, SWT.NONE);
		infoNameLabel.setText(lang.getProperty("Name")+": "+b.batch_name);
		
		Label infoTimeStampLabel = new Label(infoGroup, SWT.NONE);
		infoTimeStampLabel.setText(lang.getProperty("Created")+": "+b.timestamp);
		
		Label infoGageSNLabel = new Label(infoGroup, SWT.NONE);
		if(b.gage_type.equals("WiEx")){
			infoGageSNLabel.setText("SmartLink S/N: "+b.gagesn);
		}else{
			infoGageSNLabel.setText(lang.getProperty("Gage S/N")+": "+b.gagesn);
		}
		
		Label infoProbeTypeLabel = new Label(infoGroup, SWT.NONE);
		infoProbeTypeLabel.setText(lang.getProperty("Probe Type")+": "+b.probe_type);
		
		// Probe S/N is not shown for "ata" and "oldAT" report types.
		if(!probe.reportType(b).equals("ata") && !probe.reportType(b).equals("oldAT")){
			Label infoProbeSNLabel = new Label(infoGroup, SWT.NONE);
			infoProbeSNLabel.setText(lang.getProperty("Probe S/N")+": "+b.probe_sn);
		}
		
		Label infoNoReadingsLabel = new Label(infoGroup, SWT.NONE);
		infoNoReadingsLabel.setText(lang.getProperty("Number of Readings")+": "+b.reading_count);
		
		// The CAL line is shown only when the name is not blank after spaces are removed.
		if(!b.cal_name.replace(" ", "").equals("")){
			Label infoCalLabel = new Label(infoGroup, SWT.NONE);
			infoCalLabel.setText("CAL: "+b.cal_name);
		}
		
		//if dual display probe check boxes
		final ArrayList<Button> rtr3dCheckboxes = new ArrayList<Button>();
		if(probe.reportType(b).equals("rtr3d")){
			final Composite rtr3dGroup = new Composite(infoGroup, SWT.NONE);
			GridLayout rtr3dLayout = new GridLayout(2,false);
			rtr3dGroup.setLayout(rtr3dLayout);
			
			String[] valueNames = b.labels();
			
			//Listener for button clicks
			SelectionListener checkboxListener = new SelectionListener(){
				
				@Override
				public void widgetDefaultSelected(SelectionEvent e) {
				}
				
				@Override
				public void widgetSelected(SelectionEvent e) {
					if(((Button)e.widget).getSelection()){
						rtrValuesOn++;
					}else{
						rtrValuesOn--;
					}
					// A seventh box is unchecked again. setSelection does not fire a selection
					// event in SWT, so the counter must be decremented here by hand.
					if(rtrValuesOn > 6){
						util.infoDialog(shell, "Error", "Only six values can be enabled");
						((Button)e.widget).setSelection(false);
						rtrValuesOn--;
					}
				}
			};
			
			// The right column reads valueNames[i+7], so this expects 14 labels: 0..6 on the left
			// and 7..13 on the right. With fewer than 14 the right-hand index runs past the end.
			for(int i=0; i<valueNames.length/2; i++){
				//Left side
				Button checkL = new Button(rtr3dGroup,SWT.CHECK);
				checkL.setText(valueNames[i]);
				// The first left value also counts as on when "HL" is on. The i>0 check means it
				// is never disabled.
				checkL.setSelection(b.valueOn(valueNames[i]) || (i==0 && b.valueOn("HL")));
				if(i>0){
					checkL.setEnabled(b.getMeasurementByName(valueNames[i]).recorded);
				}
				checkL.addSelectionListener(checkboxListener);
				// Preselected boxes are counted so the six-value limit also covers the state
				// loaded from the batch.
				if(checkL.getSelection()) rtrValuesOn++;
				rtr3dCheckboxes.add(checkL);
				//Right side
				Button checkR = new Button(rtr3dGroup,SWT.CHECK);
				checkR.setText(valueNames[i+7]);
				checkR.setSelection(b.valueOn(valueNames[i+7]));
				checkR.setEnabled(b.getMeasurementByName(valueNames[i+7]).recorded);
				checkR.addSelectionListener(checkboxListener);
				if(checkR.getSelection()) rtrValuesOn++;
				rtr3dCheckboxes.add(checkR);
			}
			//Show the group only for rtr3d probes
			rtr3dGroup.setVisible(probe.reportType(b).equals("rtr3d"));
		}
		
		//HiLo display
		final Composite hiloGroup = new Composite(infoGroup, SWT.NONE);
		GridLayout hiloLayout = new GridLayout(1,false);
		hiloGroup.setLayout(hiloLayout);
		
		final Button hiloCheckBox = new Button(hiloGroup, SWT.CHECK);
		hiloCheckBox.setText(lang.getProperty("Enable HiLo Mode"));
	    hiloCheckBox.setLayoutData(new GridData(SWT.CENTER, SWT.FILL, true, false));
		
		final Composite hiloInputGroup = new Composite(infoGroup, SWT.NONE);
		// One column for the row labels plus one per hi/lo measurement. With two supported
		// measurements this gives three columns.
		hiloInputGroup.setLayout(new GridLayout(1+b.hiloSupportedCount(), false));
		
		//Print off the labels of available measurements
		if(b.hiloSupportedCount() > 1){
			// Blank cell above the row labels, so the measurement headers line up over their input
			// columns. Headers appear only when there is more than one column of inputs.
			new Label(hiloInputGroup, SWT.NONE).setText("");
			for(batch.measurement m : b.measurements){
				if(m.hiloSupported){
					new Label(hiloInputGroup, SWT.NONE).setText(m.displayLabel);
				}
			}
		}
		
		//Print off input rows
		final ArrayList<Text> lowInputs = new ArrayList<Text>();
		final ArrayList<Text> highInputs = new ArrayList<Text>();
		
		new Label(hiloInputGroup, SWT.NONE).setText(lang.getProperty("Lo Limit")+":");
		for(batch.measurement m : b.measurements){
			if(m.hiloSupported){
				Text t = new Text(hiloInputGroup,SWT.BORDER);
				t.setText(m.loLimit);
				// The measurement index is kept on the field because the OK handler stores limits
				// by that index, not by widget order.
				t.setData(m.index);
				setupTextField(t);
				lowInputs.add(t);
			}
		}
		
		new Label(hiloInputGroup, SWT.NONE).setText(lang.getProperty("Hi Limit")+":");
		for(batch.measurement m : b.measurements){
			if(m.hiloSupported){
				Text t = new Text(hiloInputGroup,SWT.BORDER);
				t.setText(m.hiLimit);
				t.setData(m.index);
				setupTextField(t);
				highInputs.add(t);
			}
		}
		
		//if there is hi-lo data set the button enabled, false visibility
		if(b.batch_defn.contains("<HL_data>")){
			hiloCheckBox.setSelection(true);
		}else{
			hiloCheckBox.setSelection(false);
			hiloInputGroup.setVisible(false);
		}
		
		//Event listener to toggle style/status of the hilo elements
		hiloCheckBox.addListener(SWT.Selection, new Listener(){
			@Override
			public void handleEvent(Event event) {
				hiloInputGroup.setVisible(hiloCheckBox.getSelection());
			}
		});
		
		//Disable the visibility by default if not supported
		hiloGroup.setVisible(b.hiloSupportedCount() > 0);
		
		//Sync error message label
		final Label syncLabel = new Label(infoGroup,SWT.WRAP);
		// RowData because infoGroup gets a RowLayout below. The fixed width lets the WRAP label
		// break long messages.
		RowData rowData = new RowData();
		rowData.width = 200;
		syncLabel.setLayoutData(rowData);
		// Both sync codes must be 1 to count as synced. A 2 in either one means not synced. Any
		// other combination is treated as old firmware.
		if(b.sync == 1 && b.pic_sync == 1){
			syncLabel.setText(lang.getProperty("Synced with PosiSoft.net"));
		}else if(b.sync == 2 || b.pic_sync == 2){
			syncLabel.setText(lang.getProperty("Not synced with PosiSoft.net"));
		}else{
			syncLabel.setText(lang.getProperty("From old firmware and can not be synced with PosiSoft.net"));
		}
		
		//Lay out the info group
		RowLayout rl = new RowLayout(SWT.VERTICAL);
		infoGroup.setLayout(rl);
		GridData infoGD = new GridData(SWT.FILL, SWT.FILL, false, true);
		infoGD.horizontalSpan = 2;
		infoGD.verticalSpan = 4;
		infoGroup.setLayoutData(infoGD);
		
		//Ok button functionality
		okButton.addSelectionListener(new SelectionAdapter(){
			@Override
	        public void widgetSelected(SelectionEvent e) {
				//Get the saved/original batch definition
				String startBatchDefn = b.batch_defn;
				
				//If hilo group is active
				if(hiloGroup.getVisible()){
					
					System.out.println("before :["+b.batch_defn+"]");
					
					//trim off spaces on loLimits
					for(Text t : lowInputs){
						t.setText(t.getText().trim());
					}
					//trim off spaces on hiLimits
					for(Text t : highInputs){
						t.setText(t.getText().trim());
					}
					
					//iterate through lowinputs,  if hi is filled in,  but low is not, then set 0
					for(int i=0; i<lowInputs.size(); i++){
						if(lowInputs.get(i).getText().isEmpty() && !highInputs.get(i).getText().isEmpty()){
							lowInputs.get(i).setText("0");
						}
						if(!lowInputs.get(i).getText().isEmpty() && highInputs.get(i).getText().isEmpty()){
							highInputs.get(i).setText("0");
						}
					}
					
					//Save the new field values by measurement index since the order is different.
					String hiloString = "";
					String tempLow = "";
					String tempHigh = "";
					
					//Create empty string arrays to hold limits
					String[] lowStrings = new String[lowInputs.size()];
					String[] highStrings = new String[lowInputs.size()];
					//Put the proper strings into the spots in the array
					for(int i=0; i<lowInputs.size(); i++){
						// Slots are filled by measurement index, so each hi/lo measurement index
						// must be below the number of hi/lo inputs.
						lowStrings[(Integer)lowInputs.get(i).getData()] = lowInputs.get(i).getText();
						highStrings[(Integer)highInputs.get(i).getData()] = highInputs.get(i).getText();
					}
					//Concatenate the array elements onto the limits string
					for(int i=0; i<lowInputs.size(); i++){
						// Joins with "|". Lows "1" and "2.5" give "1|2.5|" before the trailing
						// delimiter is cut.
						tempLow += lowStrings[i] + "|";
						tempHigh += highStrings[i] + "|";
					}
					//Strip-off the trailing delimiter
					tempLow = tempLow.substring(0,tempLow.length()-1);
					tempHigh = tempHigh.substring(0,tempHigh.length()-1);
					
					//Build the hilo section of the batch definition string
					if(hiloCheckBox.getSelection()){
						hiloString= "<HL_data><HL_MIN>"
								+tempLow
								+ "</HL_MIN><HL_MAX>"
								+tempHigh
								+ "</HL_MAX></HL_data>";
					}else{
						// An unchecked box produces an empty section, so the replace below removes
						// existing hi/lo data.
						hiloString="";
					}
					
					//Replace hilo string if present otherwise add a new one
					if(b.batch_defn.contains("<HL_data>")){
						// The greedy .* spans from the first <HL_data> to the last </HL_data>, and
						// it does not cross line breaks. The inputs only allow digits, '.', '-'
						// and '|', so no '$' or '\' reaches the replacement string.
						b.batch_defn = b.batch_defn.replaceFirst("<HL_data>.*</HL_data>", hiloString);
					}else if(b.batch_defn.contains("</BD>")){
						// This assumes "</BD>" is the final five characters. They are cut off and
						// appended again after the new hi/lo section.
						b.batch_defn = b.batch_defn.substring(0,b.batch_defn.length()-5)+hiloString+"</BD>";
					}else{
						// A definition without a closing tag is wrapped in <BD>…</BD> together
						// with the new section.
						b.batch_defn = "<BD>" + b.batch_defn + hiloString + "</BD>";
					}
					
					System.out.println("after  :["+b.batch_defn+"]");
					
				}else{
					// if rtr 3d probe set the values
					if(probe.reportType(b).equals("rtr3d")){
						//get remainder of batch_defn
						String batch_defnEnd = b.batch_defn.substring(b.batch_defn.indexOf("</values>"));
						//trim the rest of the batch_defn off
						b.batch_defn = b.batch_defn.substring(0,b.batch_defn.indexOf("<values>")+8);
						//add the enabled values to the string
						for(Button c : rtr3dCheckboxes){
							if(c.getSelection()){
								b.batch_defn += c.getText() + "|";
							}
						}
						//remove last delimter
						if(b.batch_defn.endsWith("|")){
							b.batch_defn = b.batch_defn.substring(0,b.batch_defn.length()-1);
						}
						b.batch_defn += batch_defnEnd;
					}
				}
				
				//If there is a change in some value other than the picture, set entry as modified
				if(
					!b.batch_name.equals(nameField.getText()) ||
					!b.note_text.equals(noteField.getText()) ||
					!startBatchDefn.equals(b.batch_defn)
				){
					// Only set to true here. Picture changes are tracked separately in picChanged
					// and passed alongside.
					dataChanged = true;
				}
				
				//Fill in other batch object values from text fields
				b.batch_name = nameField.getText();
				b.note_text = noteField.getText();
		
				//Update batch w/database
				database.updateBatch(b, dataChanged, picChanged);
				
				//update the ignore status, if showing
				if(b.jobLink != null){
					b.jobLink.ignored = ignoreCheckbox.getSelection();
					database.updateBatchIgnored(b);
				}
				
				//Update the batch in the scan overview tree
				main.viewMain.updateJobBatchTree();
				
				//if auto-sync enabled - try to sync
				main.autoSync();
				
				//Dispose of the window
				shell.dispose();
	        }
	   	});
		//deleteuid button functionality
		deleteButton.addSelectionListener(new SelectionAdapter(){
			@Override
	        public void widgetSelected(SelectionEvent e) {
				MessageBox dialog = 
						  new MessageBox(shell,  SWT.ICON_INFORMATION | SWT.OK | SWT.CANCEL);
						dialog.setText(lang.getProperty("Confirm Deletion"));
						dialog.setMessage(lang.getProperty("This will permanently delete the batch. Continue?"));

						// open dialog and await user selection
						int returnCode = dialog.open();
						System.out.println("Return code was:"+returnCode);
						if(returnCode == SWT.OK){
							System.out.println("SWT.OK");
							//Clear the selection in the main view
							main.viewMain.currentSelection.clearSelectedBatches();
							
							ArrayList<String> toDelete = new ArrayList<String>();
							// With a job id, the delete key is "batch_uid:jid". Otherwise it is
							// the bare uid.
							if(jid != null && jid.length()>0){
								toDelete.add(b.batch_uid+":"+jid);
							}else{
								toDelete.add(b.batch_uid);
							}
							//Create progress dialog and start thread
							new dialogProgressDelete(d, toDelete.size());
							(new threadBatchDelete(d,toDelete)).start();
							
							//Dispose of the window
							shell.dispose();
						}
	        }
	   	});
		
		//Cancel button functionality
		cancelButton.addSelectionListener(new SelectionAdapter(){
			@Override
	        public void widgetSelected(SelectionEvent e) {
				shell.dispose();
			}
	   	});

		//Custom fields button functionality
		customFieldsButton.addSelectionListener(new SelectionAdapter(){
			@Override
	        public void widgetSelected(SelectionEvent e) {
				(new viewAdvancedEditor()).go(d,jid, batch_uid,null,false);
			}
	   	});
		
		//Picture browse button functionality
		pictureBrowseButton.addSelectionListener(new SelectionAdapter(){
			@Override
	        public void widgetSelected(SelectionEvent e) {
				FileDialog dlg = new FileDialog(shell, SWT.OPEN);
				String fileName = dlg.open();
				if (fileName != null) {
				    System.out.println(fileName);
				    try {
				    	ByteArrayOutputStream baos = new ByteArrayOutputStream();
				    	// Scales the picture to fit within 480×480, keeps the source format from
				    	// the file name, and stores it base64-encoded.
				    	Thumbnails.of(new File(fileName))
			            .size(480, 480)
			            .outputFormat(util.getImageFormatFromFileName(fileName))
			            .outputQuality(.9)
			            .toOutputStream(baos);
				    	String picture = Base64.encodeBase64String(baos.toByteArray());
					
						// The first picture becomes the main picture. Later ones are added with a
						// negative key below every key in use: with keys -1 and -2 taken, the next
						// one is -3.
						if(!b.picture.equals("")){
							int i = -1;
							while(b.pictures.containsKey(i)){
								i--;
							}
							b.pictures.put(i, picture);
						}else{
							b.picture = picture;
							picChanged = true;
						}
						drawImages(b,d);
					} catch(Exception ex) {	// Not a supported image type
						ex.printStackTrace();
						MessageBox errorDialog = new MessageBox(main.shell,SWT.ICON_INFORMATION | SWT.OK);
						errorDialog.setMessage(main.lang.getProperty("This isn't a supported image type. These types are supported: GIF, PNG, JPEG"));
						errorDialog.open();
					}
				}
			}
	   	});
		
		//Initially add the picture controls to the pictureComposite
		drawImages(b,d);
		
		//Adjust picturecomposite and assign to scroller
		pictureComposite.pack();
		scrollV.setContent(pictureComposite);
		
	    //Pack the shell prior to opening to fit the contents
	    shell.pack();
	    
	    //Use this to fix window size and position
	    util.fixWindow(d, shell);
	    
		//Draw window
	    shell.open();
	}
	
	/**
	 * Rebuilds every picture control from the batch. The Remove buttons call this again after
	 * changing the batch.
	 */
	private void drawImages(batch b, final Display d){
		//Dispose all controls attached to composite to start
		Control[] controls = pictureComposite.getChildren();
		for(int i=0; i<controls.length; i++){
			controls[i].dispose();
		}
		//Each picture label frees its image when disposed, on a redraw or when the window closes
		Listener disposeImage = new Listener() {
			public void handleEvent(Event e) {
				((Label)e.widget).getImage().dispose();
			}
		};
	    
		if(!b.picture.equals("")){
			//Create initial picture object and panel controls
			ByteArrayInputStream bais = new ByteArrayInputStream(Base64.decodeBase64(b.picture)); 
			Image image = new Image(d,bais);
			Label label = new Label(pictureComposite, SWT.BORDER);
			label.setImage(image);
			label.addListener(SWT.Dispose, disposeImage);
			
			//Delete picture button
			final Button pictureRemoveButton = new Button(pictureComposite,SWT.PUSH);
			pictureRemoveButton.setText(main.lang.getProperty("Remove"));
			pictureRemoveButton.setLayoutData(new GridData(GridData.BEGINNING, GridData.BEGINNING, false, false));
			pictureRemoveButton.addSelectionListener(new SelectionAdapter(){
				@Override
		        public void widgetSelected(SelectionEvent e) {
					// Removing the main picture promotes the first entry in pictures' iteration
					// order, if there is one.
					if(b.pictures.size() > 0){
						Map.Entry<Integer, String> entry = b.pictures.entrySet().iterator().next();
						b.picture = entry.getValue();
						b.pictures.remove(entry.getKey());
						drawImages(b,d);
					}else{
						b.picture = "";
						drawImages(b,d);
					}
					picChanged = true;
				}
		   	});
			
			//Iterate through other pictures if present
			for (final Map.Entry<Integer, String> entry : b.pictures.entrySet()) {
				//Display image
				bais = new ByteArrayInputStream(Base64.decodeBase64(entry.getValue()));
				image = new Image(d,bais);
				Label additionalLabel = new Label(pictureComposite, SWT.BORDER);
				additionalLabel.setImage(image);
				additionalLabel.addListener(SWT.Dispose, disposeImage);
				
				//Button to delete additional pictures
				final Button additionalPictureRemoveButton = new Button(pictureComposite,SWT.PUSH);
				additionalPictureRemoveButton.setText(main.lang.getProperty("Remove"));
				additionalPictureRemoveButton.setLayoutData(new GridData(GridData.BEGINNING, GridData.BEGINNING, false, false));
				additionalPictureRemoveButton.addSelectionListener(new SelectionAdapter(){
					@Override
					public void widgetSelected(SelectionEvent e) {
						b.pictures.remove(entry.getKey());
						drawImages(b,d);
					}
				});
			}
		}
		
		//Repack the composite
		pictureComposite.pack();
		
		pictureComposite.layout(true,true);
		shell.pack();
		
		//Use this to fix window size and position
		util.fixWindow(d, shell);
	}
	
	/**
	 * Sets up a hi/lo limit field: a fixed 60-pixel width hint and a filter on typed or pasted
	 * characters.
	 */
	private void setupTextField(Text field){
		
		//This listener allows only digits, one decimal point and one minus sign in the limit field
		Listener layerListener = new Listener() {
			public void handleEvent(Event e) {
				String string = e.text;
				char[] chars = new char[string.length()];
				string.getChars(0, chars.length, chars, 0);
				for (int i = 0; i < chars.length; i++) {
					if ('0' <= chars[i] && chars[i] <= '9' || chars[i] == '.' || chars[i] == '-') {
						//OK
					}else{
						e.doit = false;
						return;
					}
					// Each inserted character is checked against the text already in the field,
					// not against earlier characters of the same insert.
					if(((Text)e.widget).getText().contains(".") && chars[i] == '.'){
						e.doit = false;
						return;
					}//only allow one decimal point
					if(((Text)e.widget).getText().contains("-") && chars[i] == '-'){
						e.doit = false;
						return;
					}//only allow one negative
				}
			}
		};
		
		//Set layout data for field
		GridData GD = new GridData(GridData.FILL, GridData.FILL, true, true);
		GD.widthHint=60;
	    field.setLayoutData(GD);
		
		//Add this listener to the field
	    field.addListener(SWT.Verify, layerListener);
	}
	
	//Initialize local variables
	static int prevSortDir;
	static Shell shell;
	static Label nameLabel;
	static Label noteLabel;
	static Label pictureLabel;
	static Button ignoreCheckbox;
	static Button deleteButton;
	static Button pictureBrowseButton;
	static Button okButton;
	static Button cancelButton;
	static Button customFieldsButton;	
	static Text nameField;
	static Text noteField;
	static Group infoGroup;
	static Composite pictureComposite;
	static boolean picChanged = false;
	static boolean dataChanged = false;
	static int rtrValuesOn = 0;
	
}
