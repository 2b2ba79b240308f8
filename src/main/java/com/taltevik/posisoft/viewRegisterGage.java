/*
 * Registers a gage from a serial number and a key typed into a small modal dialog. Register parses
 * the serial as an integer, refuses a serial the database already holds, then passes the serial,
 * the key and the stored account credentials to netImport.registerGageForNet, and closes the
 * dialog when that succeeds. addGage is the step that keeps the gage: it stores it, queues it on
 * the sync thread and refreshes the gage list. Only one dialog exists at a time, because the
 * static shell is disposed before a new one is built.
 */
package com.taltevik.posisoft;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class viewRegisterGage 
{
	/**
	 * Static, so a second constructor call replaces the open dialog rather than adding another.
	 */
	static Shell shell;
	
	static Text snField;
	static Text keyField;
	
	public viewRegisterGage(final Display display, String sn, String key)
	{
		if (shell != null)
		{
			shell.dispose();
		}
		// APPLICATION_MODAL blocks the application's other windows while the dialog is open.
		shell = new Shell(display, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
		final Image icon = new Image(display, main.basePath + "res/positector.png");
		shell.setImage(icon);
		shell.addListener(SWT.Dispose, new Listener()
		{
			public void handleEvent(Event e)
			{
				icon.dispose();
			}
		});
		shell.setText(main.lang.getProperty("Register"));
		shell.setLayout(new GridLayout(2, false));
		
		Label snLabel = new Label(shell, SWT.NONE);
		snLabel.setText(main.lang.getProperty("Gage S/N") + ":");
		snField = new Text(shell, SWT.BORDER);
		GridData gridData = new GridData(GridData.FILL, SWT.CENTER, true, false);
		gridData.widthHint = 200;
		snField.setLayoutData(gridData);
		// sn and key may be null, which leaves the fields empty.
		if (sn != null) snField.setText(sn);
		
		Label keyLabel = new Label(shell, SWT.NONE);
		keyLabel.setText(main.lang.getProperty("Gage Key") + ":");
		keyField = new Text(shell, SWT.BORDER);
		keyField.setLayoutData(new GridData(GridData.FILL, SWT.CENTER, true, false));
		if (key != null) keyField.setText(key);
		
		Composite okCancel = new Composite(shell, SWT.NONE);
		okCancel.setLayout(new GridLayout(2, false));
		gridData = new GridData(GridData.FILL, GridData.FILL, true, false);
		gridData.horizontalSpan = 2;
		okCancel.setLayoutData(gridData);
		
		final Button registerButton = new Button(okCancel, SWT.PUSH);
		registerButton.setText(main.lang.getProperty("Register"));
		registerButton.setLayoutData(new GridData(SWT.END, SWT.END, true, false));
		final Button cancelButton = new Button(okCancel, SWT.PUSH);
		cancelButton.setText(main.lang.getProperty("Cancel"));
		cancelButton.setLayoutData(new GridData(GridData.BEGINNING, SWT.END, false, false));
		
		registerButton.addSelectionListener(new SelectionAdapter()
		{
			public void widgetSelected(SelectionEvent e)
			{
				int gageSN;
				try
				{
					// Surrounding spaces are allowed, and an empty or non-numeric serial fails
					// here with the same message as an invalid combination.
					gageSN = Integer.parseInt(snField.getText().trim());
				}
				catch (NumberFormatException ex)
				{
					util.infoDialog(shell, main.lang.getProperty("Fail"), main.lang.getProperty("This is not a valid Gage/Key combination."));
					return;
				}
				// The check uses the parsed number turned back into text, so a serial typed as
				// 00123 is looked up as 123.
				if (database.gageAlreadyRegistered(gageSN + ""))
				{
					util.infoDialog(shell, main.lang.getProperty("Fail"), main.lang.getProperty("This gage is already registered."));
					return;
				}
				// signed out is an empty netUser, as threadNetSync reads it
				String username = main.globalConfig.get("netUser");
				if (username != null && username.length() < 1) username = null;
				// The dialog closes only on success; after a failure the offline message appears
				// only when netThread's status reads -1, and otherwise the dialog stays open with
				// the fields as typed.
				if (netImport.registerGageForNet(gageSN, keyField.getText().trim(), 0, null, username, main.globalConfig.get("netPass")))
				{
					shell.dispose();
				}
				else if (main.netThread.status.get() == -1) util.infoDialog(shell, main.lang.getProperty("Fail"), main.lang.getProperty("The Internet connection appears to be offline. It is suggested to check your internet connection and retry the operation."));
			}
		});
		keyField.addKeyListener(new KeyAdapter()
		{
			public void keyPressed(KeyEvent e)
			{
				// Either Enter key in the key field acts as pressing Register.
				if (e.keyCode==SWT.CR||e.keyCode==SWT.KEYPAD_CR)
				{
					// notifyListeners with a bare Event runs the selection listener above, which
					// does not read the event.
					registerButton.notifyListeners(SWT.Selection, new Event());
				}
			}
		});
		cancelButton.addSelectionListener(new SelectionAdapter()
		{
			public void widgetSelected(SelectionEvent e)
			{
				shell.dispose();
			}
		});
		
		shell.pack();
		shell.open();
	}
	
	/**
	 * Called by netImport once the service accepts a gage (or at once when signed out): keeps it in
	 * the gage table and queues its first sync, as syncGageList does for gages the account lists.
	 */
	static void addGage(String sn, String key)
	{
		// The row is inserted first, then the sync is queued, then the gage list is filled again
		// from the database.
		database.insertGage(sn, key);
		main.netThread.addGage(sn, key);
		viewGages.populateGages();
	}
}
