/*
 * Runs an SWT window for viewing and editing user calibrations. Each new instance disposes the
 * previous window held in the static shell, builds the widgets, then calls allFromGage.
 * allFromGage requests a download through userGage's flags, blocks until it completes, parses
 * DownloadBuffer into calList and shows the selected entry through updateCombo and openCal.
 * currentFromFile replaces the selected entry from a text file. currentToGage copies the edited
 * name and switches into that entry and uploads it. selectedIndex ties the combo, calList and the
 * widgets together.
 */
package com.taltevik.pdm;

import com.taltevik.posisoft.main;
import com.taltevik.posisoft.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;

public class viewUserCalAdj {
	
    /**
     * The field is static so that a new window can find and dispose the previous one.
     */
    static Shell shell;
    Combo calCombo;
    Text nameText;
    Button disableButton;
    Button enableButton;
    Button invertDisableButton;
    Button invertEnableButton;
    Table coeffTable;
    int selectedIndex=0;
    
	/**
	 * allFromGage rebuilds this list, currentFromFile replaces single entries in it, and
	 * currentToGage edits entries in place.
	 */
	ArrayList<userGage.userCal> calList;
	
	public viewUserCalAdj(Display d) {
		if (shell!=null) {
			shell.dispose();
		}
		shell=new Shell(d);
		
		// SWT images hold system resources, so the icon is disposed together with the shell.
		final Image icon=new Image(d,main.basePath+"res/positector.png");
		shell.setImage(icon);
		shell.addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent e) {
				icon.dispose();
			}
		});
		shell.setSize(250,250);
		shell.setText("User Cal Adj");
		shell.setLayout(new GridLayout(2,false));
		
		Label l=new Label(shell,SWT.NONE);
		l.setText(main.lang.getProperty("Current Cal")+":");
		
		calCombo=new Combo(shell, SWT.READ_ONLY);
		calCombo.setLayoutData(new GridData (SWT.FILL, SWT.CENTER, false, false));
		// The combo has no items yet; updateCombo sets the real selection after allFromGage has
		// filled it.
		calCombo.select(0);
		calCombo.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
            	// selectedIndex must be updated before openCal, which reads it.
            	selectedIndex=calCombo.getSelectionIndex();
            	openCal();
            }
        });
		
		l=new Label(shell,SWT.NONE);
		l.setText(main.lang.getProperty("Update Calibration Name")+":");
		
		nameText=new Text(shell,SWT.BORDER);
		nameText.setText("");
		nameText.setLayoutData(new GridData (SWT.FILL, SWT.CENTER, false, false));
		nameText.setTextLimit(9);
		
		Group userCalGroup=new Group(shell,SWT.SHADOW_IN);
		userCalGroup.setText(main.lang.getProperty("Calibration User Coefficients"));
		userCalGroup.setLayout(new GridLayout(2,false));
		userCalGroup.setLayoutData(new GridData (SWT.BEGINNING, SWT.BEGINNING, false, false));
		((GridData)userCalGroup.getLayoutData()).horizontalSpan=2;
		
		Label userCalNote=new Label(userCalGroup,SWT.NONE);
		userCalNote.setText(main.lang.getProperty("Note: User Limit is in mils. The coefficients are based on thickness values in mils"));
		userCalNote.setLayoutData(new GridData (SWT.BEGINNING, SWT.BEGINNING, false, false));
		((GridData)userCalNote.getLayoutData()).horizontalSpan=2;
		
		Composite enabledComposite=new Composite(userCalGroup,SWT.NONE);
		enabledComposite.setLayout(new GridLayout());
		
		disableButton=new Button(enabledComposite,SWT.RADIO);
		disableButton.setText(main.lang.getProperty("Disable"));
		
		enableButton=new Button(enabledComposite,SWT.RADIO);
		enableButton.setText(main.lang.getProperty("Enable"));
		
		// One listener serves both radio buttons, so a change to either decides again whether the
		// invert choice can be edited.
		SelectionAdapter checkEnabledListener=new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				enabledCheck();
			}
		};
		
		disableButton.addSelectionListener(checkEnabledListener);
		enableButton.addSelectionListener(checkEnabledListener);
		
		Composite invertComposite=new Composite(userCalGroup,SWT.NONE);
		invertComposite.setLayout(new GridLayout());
		
		invertDisableButton=new Button(invertComposite,SWT.RADIO);
		invertDisableButton.setText("y =  m0+m1x+m2x\u00b2...");
		
		invertEnableButton=new Button(invertComposite,SWT.RADIO);
		invertEnableButton.setText("y = 1/(m0+m1x+m2x\u00b2...)");

		// openCal rebuilds the rows m0 to m9 and the limit row. currentToGage does not read the
		// table; it uploads the values held in calList.
		coeffTable=new Table(userCalGroup, SWT.MULTI | SWT.BORDER | SWT.FULL_SELECTION);
		coeffTable.setLinesVisible(true);
		coeffTable.setHeaderVisible(true);
		coeffTable.setLayoutData(new GridData (SWT.FILL, SWT.FILL, false, false));
		((GridData)coeffTable.getLayoutData()).horizontalSpan=2;
		
		TableColumn iCol=new TableColumn(coeffTable,SWT.NONE);
		iCol.setText(main.lang.getProperty("Coefficient"));
		iCol.setAlignment(SWT.LEFT);
		
		TableColumn rCol=new TableColumn(coeffTable,SWT.NONE);
		rCol.setText(main.lang.getProperty("Value"));
		rCol.setAlignment(SWT.RIGHT);

		Button allFromGageButton=new Button(shell,SWT.PUSH);
		allFromGageButton.setText(main.lang.getProperty("All from Gage"));
		allFromGageButton.setLayoutData(new GridData(SWT.FILL, SWT.END, false, false));
		allFromGageButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				allFromGage();
			}
		});
		
		// Blank labels fill the second column of the two-column grid so that each push button
		// starts a new row; Close takes the second column beside Current To Gage.
		l=new Label(shell,SWT.NONE);
		l.setText("");
		
		Button currentFromFileButton=new Button(shell,SWT.PUSH);
		currentFromFileButton.setText(main.lang.getProperty("Current from File"));
		currentFromFileButton.setLayoutData(new GridData(SWT.FILL, SWT.END, false, false));
		currentFromFileButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				currentFromFile();
			}
		});
		
		l=new Label(shell,SWT.NONE);
		l.setText("");
		
		Button currentToGageButton=new Button(shell,SWT.PUSH);
		currentToGageButton.setText(main.lang.getProperty("Current To Gage"));
		currentToGageButton.setLayoutData(new GridData(SWT.FILL, SWT.END, false, false));
		currentToGageButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				currentToGage();
			}
		});
		
		Button closeButton=new Button(shell,SWT.PUSH);
		closeButton.setText(main.lang.getProperty("Close"));
		// Grabbing the spare width while aligned to END pushes Close to the right edge.
		GridData gData=new GridData(SWT.END, SWT.END, true, false);
		closeButton.setLayoutData(gData);
		closeButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				shell.dispose();
			}
		});
		
		allFromGage();

		// allFromGage closes the shell when the download is empty, so the shell is packed and
		// opened only if it still exists.
		if (!shell.isDisposed()) {
			shell.pack();
			shell.open();
		}		
	}
	
	public void allFromGage() {
		// This waits for any transfer in progress to end before raising a new request; the waiting
		// blocks the calling thread.
		while(userGage.Busy.get()) {
			try {
				Thread.sleep(10);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		userGage.DownloadRequested.set(true);

		// Both flags being false is taken to mean the request was served and DownloadBuffer is
		// filled.
		while((userGage.Busy.get() || userGage.DownloadRequested.get())) {
			try {
				Thread.sleep(10);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		calList=new ArrayList<userGage.userCal>();
		
		// Splitting on the opening tag leaves an empty first piece, which is skipped, and the tag
		// is put back on each other piece;
		// <calibration>A</calibration><calibration>B</calibration> gives "", A</calibration> and
		// B</calibration>.
		for(String cal:userGage.DownloadBuffer.split("<calibration>")) {
			if (cal.length()<=0) continue;
			System.out.println("CAL::"+cal+"::");
			userGage.xmlParser x=new userGage.xmlParser("<calibration>"+cal);
			System.out.println("NAME:"+x.getString("cal_name"));
			System.out.println("COEFF0:"+x.getString("cal_coefficient0"));
			System.out.println("COEFF1:"+x.getString("cal_coefficient1"));
			
			userGage.userCal uc=new userGage.userCal();
			// Each block needs a numeric cal_number; a missing one yields an empty string, which
			// Integer.valueOf rejects with NumberFormatException.
			uc.number=Integer.valueOf(x.getString("cal_number"));
			uc.name=x.getString("cal_name");
			uc.user_enabled=x.getString("cal_user_enabled").equals("1");
			uc.user_invert=x.getString("cal_user_invert").equals("1");
			uc.coefficients=new String[10];
			for (int i=0;i<10;i++) {
				// These lookups use the name-plus-attribute keys that xmlParser builds from the
				// index attribute.
				uc.coefficients[i]=x.getString("cal_coefficient"+i);
			}
			uc.user_limit=x.getString("cal_user_limit");
			calList.add(uc);
		}
		
		// An empty download closes the window instead of showing an empty list.
		if (userGage.DownloadBuffer.length()>0) {
			updateCombo();
			openCal();
		} else {
			shell.close();
		}
	}

	public void updateCombo() {
		String[] calNames=new String[calList.size()];
		for(int i=0;i<calNames.length;i++) {
			calNames[i]=calList.get(i).name;
		}
		
		calCombo.setItems(calNames);
		
		// The combo items are in calList order, so selectedIndex addresses both.
		calCombo.select(selectedIndex);
	}
	
	public void currentFromFile() {
		FileDialog dlg=new FileDialog(shell,SWT.OPEN);
		String fileName=dlg.open();
		if (fileName==null || new File(fileName).exists()==false) return;
		
		try {
			ArrayList<String> lines=new ArrayList<String>();
			String line="";
			BufferedReader reader=new BufferedReader(new FileReader(fileName));
			try {
				while((line=reader.readLine())!=null) {
					lines.add(line.trim());
				}
			} finally {
				reader.close();
			}
			
			if (util.confirmDialog(shell,"PosiSoft Desktop", "This operation will overwrite the currently selected Calibration. Continue?")) {
				userGage.userCal uc=new userGage.userCal();
				// The calibration number is taken as one more than the list position, so entry 0
				// becomes number 1.
				uc.number=selectedIndex+1;
				uc.name=lines.get(0);
				// A loaded calibration is always marked enabled, while the invert setting is kept
				// from the entry it replaces.
				uc.user_enabled=true;
				uc.user_invert=calList.get(selectedIndex).user_invert;
				uc.coefficients=new String[10];
				for (int i=0;i<10;i++) {
					uc.coefficients[i]=lines.get(1+i);
				}
				uc.user_limit=lines.get(11);
				// The change stays in calList and the window until currentToGage uploads it.
				calList.set(selectedIndex, uc);
				updateCombo();
				openCal();
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	public void currentToGage() {
	
		//in case fewer cals are present, just fall back to the first one...
		if (selectedIndex>=calList.size()) selectedIndex=0;
		userGage.userCal uc=calList.get(selectedIndex);
		// Only the name, enable and invert settings come from the widgets; the coefficients and
		// limit stay as they are held in calList.
		uc.name=nameText.getText();
		uc.user_enabled=enableButton.getSelection();
		uc.user_invert=invertEnableButton.getSelection();
		
		while(userGage.Busy.get()) {
			try {
				Thread.sleep(10);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// The buffer is set before UploadRequested is raised so that it is ready when the request
		// is seen.
		userGage.UploadBuffer=uc.toString();
		
		userGage.UploadRequested.set(true);

		// This returns once the request flag and Busy are both false.
		while((userGage.Busy.get() || userGage.UploadRequested.get())) {
			try {
				Thread.sleep(10);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		// The combo names are refreshed because the upload may have changed the selected entry's
		// name.
		updateCombo();
	}
	
	public void openCal() {
		//in case fewer cals are present, just fall back to the first one...
		if (selectedIndex>=calList.size()) selectedIndex=0;
		userGage.userCal uc=calList.get(selectedIndex);
	
		nameText.setText(uc.name);
		
		// Both radios of each pair are set because setSelection on an SWT radio button does not
		// clear its siblings.
		enableButton.setSelection(uc.user_enabled);
		disableButton.setSelection(!uc.user_enabled);
		
		invertDisableButton.setSelection(!uc.user_invert);
		invertEnableButton.setSelection(uc.user_invert);
		
		// Old rows are cleared so the table shows exactly ten coefficients plus the limit row.
		coeffTable.removeAll();
		for (int i=0;i<10;i++) {
			TableItem row=new TableItem(coeffTable, SWT.MULTI);
			row.setText(0,"m"+i);
			row.setText(1,uc.coefficients[i]);
		}
		TableItem row=new TableItem(coeffTable, SWT.MULTI);
		row.setText(0,"limit");
		row.setText(1,uc.user_limit);

		coeffTable.getColumn(0).pack();
		coeffTable.getColumn(1).pack();
		
		// enabledCheck is called last so the invert radios' enabled state matches the enable
		// radios just set.
		enabledCheck();
	}

	public void enabledCheck() {
		// The invert choice can be edited only while Enable is selected.
		if (enableButton.getSelection()) {
			invertDisableButton.setEnabled(true);
			invertEnableButton.setEnabled(true);
		} else {
			invertDisableButton.setEnabled(false);
			invertEnableButton.setEnabled(false);
		}
	}
}
