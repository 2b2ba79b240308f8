/*
 * Hands an import request to other code through shared static fields and waits for the answer.
 * importData stores the serial number, type and unit code, sets importNow, and pumps SWT events
 * until something else clears the flag. It then reads importURL, imports that directory as a batch
 * through utilUSBMS and refreshes the main view. unitsDialog is a blocking chooser between a
 * device's first two units, and it keeps its result in the static ret.
 */
package com.taltevik.posisoft;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class utilOldAT 
	{
	/**
	 * True while a request is pending; importData reads importURL right after the flag turns
	 * false, so the handler has to set importURL before clearing it.
	 */
	public static AtomicBoolean importNow = new AtomicBoolean(false);
	public static String importSN;
	public static int importType;
	public static int importUnits;
	public static String importURL;
	
	/**
	 * Reads only the first two entries of cd.units(). Returns the raw unit string of the pressed
	 * button, or null if the dialog is closed without a press.
	 */
	public static String unitsDialog(Shell s, connectedDevices.connectedDevice cd)
		{
		ret = null;
		final String [] unitArray = cd.units();
		final Shell dialog = new Shell(s, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
		dialog.setLayout(new GridLayout(2,false));
		dialog.open();
		Label l = new Label(dialog, 0);
		l.setText(main.lang.getProperty("Select Desired Units") + ":");
		l.setLayoutData(new GridData(SWT.END, SWT.CENTER, true, false, 2, 1));
		final Button unit1Button = new Button(dialog, SWT.PUSH);
		unit1Button.setText(util.unitBeautify(unitArray[0]));
		unit1Button.setLayoutData(new GridData(SWT.END, SWT.CENTER, true, false));
		unit1Button.addSelectionListener(new SelectionAdapter()
			{
			public void widgetSelected(SelectionEvent e)
				{
				dialog.dispose();
				ret = unitArray[0];
				}
			});
		final Button unit2Button = new Button(dialog, SWT.PUSH);
		unit2Button.setText(util.unitBeautify(unitArray[1]));
		unit2Button.setLayoutData(new GridData(SWT.END, SWT.CENTER, true, false));
		unit2Button.addSelectionListener(new SelectionAdapter()
			{
			public void widgetSelected(SelectionEvent e)
				{
				dialog.dispose();
				ret = unitArray[1];
				}
			});
		
		dialog.pack();
		dialog.setLocation(
			(dialog.getDisplay().getPrimaryMonitor().getBounds().width -
				dialog.getBounds().width) / 2,
			(dialog.getDisplay().getPrimaryMonitor().getBounds().height -
				dialog.getBounds().height) / 2);
		
		while (!dialog.isDisposed())
			{
			if (!s.getDisplay().readAndDispatch())
				{
				s.getDisplay().sleep();
				}
			}
		return ret;
		}
	
	static int units;
	
	// Request the import, wait until it has been handled, then import the resulting batch
	public static void importData (Shell s, String sn, int type, String selectedUnits)
		{		
		// "psi" maps to 0, "MPa" to 1, and null or any other string to -1.
		units = -1;
		if (selectedUnits != null)
			{
			switch (selectedUnits)
				{		
				case "psi": units = 0; break;
				case "MPa": units = 1; break;
				}
			}
		
		try
			{
			importSN = sn;
			importType = type;
			importUnits = units;
			
			importNow.set(true);
			
			// When s is null or disposed the loop keeps polling the flag without pumping or
			// sleeping.
			while (importNow.get())
				{
				if ((s != null) && (!s.isDisposed()))
					{
					if (!s.getDisplay().readAndDispatch())
						s.getDisplay().sleep();
					}
				}

			if (importURL == null)
				return;

			
			// Takes the last path segment as the batch name: for "/data/B1", index is 5, the URL
			// becomes "/data/B1/", substring gives "/B1/", and removing separators leaves "B1".
			// With no separator, index is -1 and substring throws, and the catch prints the error.
			int index = importURL.lastIndexOf(File.separatorChar);
			importURL += File.separatorChar;
			
			System.out.println("Batch [" + importURL.substring(index, importURL.length()).replace(File.separatorChar + "", "") + "]@[" + importURL + "]");
			
			File directory = new File(importURL);
			if (directory.exists())
				{
				utilUSBMS.importBatch(importURL.substring(index, importURL.length()).replace(File.separatorChar + "", ""), importURL, null, null, main.importJob);
				}
			// The tree and PDF refresh run whether or not the directory existed.
			main.viewMain.updateJobBatchTree();
			main.viewMain.autoRefreshPDF();					
			}
		catch (Exception e)
			{
			e.printStackTrace();
			}
		}
	
	
	static String ret = null;
	}
