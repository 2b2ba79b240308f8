/*
 * Builds a modal sync-settings window with four parts: an account section for logging in or out
 * against the remote sync server, a table of registered gages read from the local database, an
 * auto-sync checkbox, and Ok/Cancel. The login state is read once from the netUser config entry
 * when the window opens. It therefore fixes the sign-in button's role and whether the credential
 * fields and Register button are enabled until the window is reopened. The shell, table and fields
 * are static, so a new window replaces the old one and the static populateGages() can refresh the
 * table from elsewhere while it is open. Opening is refused while the network thread is busy.
 */
package com.taltevik.posisoft;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;

public class viewGages 
{
	static Shell shell;
	
	static Table gageTable;
	static Label usernameLabel;
	static Label passwordLabel;
	
	static Text usernameField;
	static Text passwordField;
	
	static String selectedGage;
	
	public viewGages(final Display display)
	{
		// Logged in means a netUser entry exists and is non-empty; the value is final, so every
		// listener below sees the state at opening time.
		final boolean loggedin = main.globalConfig.get("netUser") != null && main.globalConfig.get("netUser").length() != 0;
		Properties lang = main.lang;
		
		// Only one settings window at a time: the previous one is disposed before the static
		// references are reassigned.
		if (shell != null)
		{
			shell.dispose();
		}
		shell = new Shell(display,SWT.SHELL_TRIM | SWT.APPLICATION_MODAL);
		
		// While a sync is running, only an information message is shown and the constructor
		// returns before any widgets are built.
		if (main.netThread.idle() == false) 
		{
			util.infoDialog(shell, "", main.lang.getProperty("Sync settings cannot be updated while a sync is in progress."));
			return;
		}
		
		final Image shellIcon = new Image(display, main.basePath + "res/positector.png");
		shell.setImage(shellIcon);
		shell.addListener(SWT.Dispose, new Listener()
		{
			public void handleEvent(Event e)
			{
				shellIcon.dispose();
			}
		});
		shell.setText(lang.getProperty("Sync Setup"));
		
		shell.setLayout(new FillLayout());
		GridLayout layout = new GridLayout(1,true);
		shell.setLayout(layout);
		
		Group netGroup = new Group(shell, SWT.SHADOW_IN);
		netGroup.setText(main.lang.getProperty("Account to Sync with .net") + ":");
		netGroup.setLayoutData(new GridData(GridData.FILL, GridData.BEGINNING, false, false));
		netGroup.setLayout(new GridLayout(2,false));
		
		Label hint = new Label(netGroup, SWT.WRAP);
		hint.setText(lang.getProperty("This computer will be synchronized with this account on PosiSoft.net"));
		GridData gridData = new GridData(GridData.FILL, GridData.FILL, true, false);
		gridData.horizontalSpan = 2;
		hint.setLayoutData(gridData);
		
		usernameLabel = new Label(netGroup, SWT.NONE);
		usernameLabel.setText(lang.getProperty("Username")+":");
		usernameLabel.setLayoutData(new GridData(GridData.BEGINNING, GridData.BEGINNING, false, false));
		usernameField = new Text(netGroup, SWT.BORDER);
		usernameField.setLayoutData(new GridData(GridData.FILL, SWT.CENTER, true, false));
		// Both credential fields are prefilled from the global config only when the matching key
		// exists; otherwise they start empty.
		if (main.globalConfig.containsKey("netUser")){usernameField.setText(main.globalConfig.get("netUser"));}

		passwordLabel = new Label(netGroup, SWT.NONE);
		passwordLabel.setText(lang.getProperty("Password")+":");
		passwordLabel.setLayoutData(new GridData(GridData.BEGINNING, GridData.BEGINNING, false, false));
		passwordField = new Text(netGroup, SWT.BORDER | SWT.PASSWORD);
		passwordField.setLayoutData(new GridData(GridData.FILL, SWT.CENTER, true, false));
		if (main.globalConfig.containsKey("netPass")){passwordField.setText(main.globalConfig.get("netPass"));}
		
		final Button signinButton = new Button(netGroup, SWT.PUSH);
		// When logged in, the fields are locked and the same button acts as Logout.
		if (loggedin == false)
		{
			signinButton.setText(lang.getProperty("Login"));
		}
		else
		{
			usernameField.setEnabled(false);
			passwordField.setEnabled(false);
			signinButton.setText(lang.getProperty("Logout"));
		}
		gridData = new GridData(SWT.END, GridData.FILL, true, false);
		gridData.horizontalSpan = 2;
		signinButton.setLayoutData(gridData);
		signinButton.addSelectionListener(new SelectionAdapter()
		{
			public void widgetSelected(SelectionEvent e)
			{
				// Logout clears both stored credentials, removes every gage from the local
				// database and closes the window, so the table is not refreshed here.
				if (loggedin) 
				{
					util.updateGlobalConfigValue("netUser", "");
					util.updateGlobalConfigValue("netPass", "");
					for (String gageSN : database.getGages().keySet()) 
					{
						database.removeGage(gageSN);
					}
					shell.dispose();
					return;
				}
				
				// Gages are read before the server call so they can be handed to the network
				// thread once the login succeeds.
				HashMap<String,String> gages = database.getGages();
				boolean valid = false;
				
				// ask the server whether the credentials are valid
				HashMap<String,String> postDataParams = new HashMap<String,String>();
				// The password is sent as its MD5 hash, the same form later passed to signIn, and
				// the login counts as valid if any response line equals exactly "true".
				postDataParams.put("user", usernameField.getText());
				postDataParams.put("password", util.MD5(passwordField.getText()));
				ArrayList<String> response = netImport.httpPost("userChecker.php", postDataParams);
				
				for (String line : response) 
				{
					System.out.println("\trcv:"+line);
					if (line.equals("true")) 
					{
						valid = true;
					}
				}
				if (valid == true) 
				{
					// Each local gage's serial number and key are registered with the network
					// thread before signIn is called.
					for (Map.Entry<String, String> cursor : gages.entrySet()) {main.netThread.addGage(cursor.getKey(), cursor.getValue());}
					
					util.infoDialog(main.shell, main.lang.getProperty("Login"), main.lang.getProperty("Login successful. Your data will now be synchronized with PosiSoft.net."));
						
					// Both values are read before shell.dispose, because the text fields cannot be
					// queried once the window is disposed.
					String username = usernameField.getText();
					String password =  util.MD5(passwordField.getText());
					shell.dispose();
					main.netThread.signIn(username, password);
				} 
				else if (main.netThread.status.get() == -1) util.confirmDialog(shell, lang.getProperty("Fail"), lang.getProperty("The Internet connection appears to be offline. It is suggested to check your internet connection and retry the operation."));
				else util.confirmDialog(shell, lang.getProperty("Fail"), lang.getProperty("Invalid username/password. Note: Username and password are case sensitive."));
				
			}
		});
		passwordField.addKeyListener(new KeyAdapter()
		{
			public void keyPressed(KeyEvent e)
			{
				// Pressing Enter or keypad Enter in the password field runs the same handler as
				// clicking the sign-in button.
				if (e.keyCode==SWT.CR||e.keyCode==SWT.KEYPAD_CR)
				{
					signinButton.notifyListeners(SWT.Selection, new Event());
				}
			}
		});
		
		Group gageGroup = new Group(shell, SWT.SHADOW_IN);
		gageGroup.setText(main.lang.getProperty("Registered Gages") + ":");
		gageGroup.setLayoutData(new GridData(GridData.FILL, GridData.BEGINNING, false, false));
		gageGroup.setLayout(new GridLayout(2,false));
		
		Label gageHint = new Label(gageGroup, SWT.WRAP);
		gageHint.setText(lang.getProperty("Readings and data from gages in this list will be synchronized with PosiSoft.net"));
		
		gageTable = new Table(gageGroup, SWT.MULTI | SWT.BORDER | SWT.FULL_SELECTION);
		gageTable.setHeaderVisible(true);
		gageTable.setLinesVisible(true);
		
		TableColumn column = new TableColumn(gageTable, SWT.NONE);
		column.setText(lang.getProperty("Gage S/N"));
		column = new TableColumn(gageTable, SWT.NONE);
		column.setText(lang.getProperty("Gage Key"));
		
		gridData = new GridData(GridData.FILL, GridData.FILL, true, false);
		gridData.horizontalSpan = 2;
		gridData.heightHint = 100;
		gageTable.setLayoutData(gridData);

		final Button subtractButton = new Button (gageGroup, SWT.PUSH);
		
		final Button addButton = new Button (gageGroup, SWT.PUSH);
		gridData = new GridData(SWT.END, GridData.FILL, true, false);
		
		addButton.setLayoutData(gridData);
		addButton.setText(lang.getProperty("Register"));
		addButton.addSelectionListener(new SelectionAdapter()
		{
			public void widgetSelected(SelectionEvent e)
			{
				new viewRegisterGage(display,"",null);
			}
		});
		
		subtractButton.setText(lang.getProperty("Unregister"));
		subtractButton.addSelectionListener(new SelectionAdapter()
		{
			public void widgetSelected(SelectionEvent e)
			{
				// repopulating the table clears the selection, so read the serial numbers first
				TableItem[] selectedItems = gageTable.getSelection();
				String[] selectedGages = new String[selectedItems.length];
				for (int i = 0; i < selectedItems.length; i++) selectedGages[i] = selectedItems[i].getText(0);
				for (int i = 0; i < selectedGages.length; i++){
					// Each selected gage is confirmed separately, so declining one skips only that
					// gage. The table is rebuilt after every removal, which is why the serial
					// numbers were copied first.
					if (util.confirmDialog(shell,lang.getProperty("Confirm Deletion"), "Are you sure you want to unregister '" + selectedGages[i] + "'?") == true){
						// Unregistering goes through the network thread rather than the database
						// directly.
						main.netThread.removeGage(selectedGages[i]);
						populateGages(gageTable);
					}
				}
			}
		});
		
		final Button autoSyncCheckbox = new Button(shell, SWT.CHECK);
		autoSyncCheckbox.setText(lang.getProperty("Enable Auto Sync with PosiSoft.net"));
		autoSyncCheckbox.setLayoutData(new GridData(GridData.BEGINNING, SWT.CENTER, false, false));
		// The checkbox starts from the in-memory flag held by the main view, not from the config
		// file.
		autoSyncCheckbox.setSelection(main.viewMain.autoSync);
		
		Composite okCancel = new Composite(shell, SWT.NONE);
		okCancel.setLayout(new GridLayout(3, false));
		okCancel.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, false));
		
		
		Button helpButton = new Button(okCancel, SWT.PUSH);
		helpButton.setImage(utilImage.get("help16"));
		helpButton.addSelectionListener(new SelectionAdapter()
		{
			public void widgetSelected(SelectionEvent e)
			{
				util.viewHelp("net");
			}
		});
		
		final Button okButton = new Button(okCancel, SWT.PUSH);
		okButton.setText(lang.getProperty("Ok"));
		okButton.setLayoutData(new GridData(SWT.END, SWT.END, true, false));
		final Button cancelButton = new Button(okCancel, SWT.PUSH);
		cancelButton.setText(lang.getProperty("Cancel"));
		cancelButton.setLayoutData(new GridData(GridData.BEGINNING, SWT.END, false, false));
		
		okButton.addSelectionListener(new SelectionAdapter()
		{
			public void widgetSelected(SelectionEvent e)
			{
				// Ok writes the flag to config as the string "true" or "false" and updates the
				// in-memory flag. Cancel discards only the checkbox change; logins and
				// unregistrations have already been applied.
				util.updateGlobalConfigValue("autoSync", String.valueOf(autoSyncCheckbox.getSelection()));
				main.viewMain.autoSync = autoSyncCheckbox.getSelection();
				shell.dispose();
			}
		});
		
		cancelButton.addSelectionListener(new SelectionAdapter()
		{
			public void widgetSelected(SelectionEvent e)
			{
				shell.dispose();
			}
		});
		
		// Registering a gage is possible only while logged in at the time the window opened.
		addButton.setEnabled(loggedin);
		populateGages(gageTable);
		shell.pack();
		shell.open();
	}
    /**
     * Compares sn, case-sensitively, with the first column of each row in order. On the first
     * match it shows a failure dialog and returns true; it returns false when nothing matches,
     * including when the table is empty.
     */
    boolean gageAlreadyRegistered(String sn) {
        for (int i = 0; i < gageTable.getItems().length; i++) {// don't allow registering a gage already in list
            if (gageTable.getItems()[i].getText(0).equals(sn)) {
                util.confirmDialog(shell, main.lang.getProperty("Fail"), main.lang.getProperty("This gage is already registered."));
                return true;
            }
        }
        return false;
    }
	/**
	 * A static entry point for refreshing from outside; it does nothing unless the window and
	 * table both exist and neither is disposed.
	 */
	static void populateGages() {
		if (shell != null && gageTable != null && shell.isDisposed() == false && gageTable.isDisposed() == false) populateGages(gageTable);
	}
	/**
	 * Rebuilds every row from the database map of serial number to key, so the rows follow HashMap
	 * iteration order rather than a sorted order. After filling, the two columns created in the
	 * constructor are packed to their content.
	 */
	private static void populateGages(Table t) {
		t.removeAll();
		HashMap<String,String> gages = database.getGages();
		for (Map.Entry<String, String> gage : gages.entrySet())
		{
			TableItem item = new TableItem(t, SWT.NONE);
			item.setText(0, gage.getKey());
			item.setText(1, gage.getValue());
		}

		for (int i = 0; i < 2; i++) 
		{
			t.getColumn(i).pack();
		}
	}
}
