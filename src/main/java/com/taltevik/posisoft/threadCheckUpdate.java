/*
 * Fetches the latest desktop version number from the update host on a worker thread, then on the
 * UI thread offers an update dialog when that number is higher than 103. Startup checks stay
 * silent on network errors or when already current, and they skip a version the user chose to
 * ignore. Manual checks report an offline connection and the already-latest case.
 */
package com.taltevik.posisoft;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;

public class threadCheckUpdate extends Thread {
	private Display display;
	public Shell shell;
	private boolean startup;
	
	public threadCheckUpdate(Display inputDisplay, Shell inputShell, boolean inputStartup){
		display = inputDisplay;
		shell = inputShell;
		startup = inputStartup;
	}
	
	public void run(){
		URL url = null;
        InputStream is = null;
		String lines = "";
		
		
		try {
			if (startup) {
				url = new URL(main.updateHost + "/desktop_version.php");
			} else {
				url = new URL(main.updateHost + "/desktop_version.txt");
			}

            is = url.openStream();
            BufferedReader br = new BufferedReader(new InputStreamReader(is));
            String line;

            while ((line = br.readLine()) != null) {
                // Lines are joined with no separator, so the body is expected to be a single
                // number.
                lines += line;
            }

            System.out.println(lines);
        } catch (MalformedURLException mue) {
            mue.printStackTrace();
        } catch (IOException ioe) {
            ioe.printStackTrace();
            if (!startup) {
	            display.asyncExec(new Runnable() {public void run() {
	            	util.infoDialog(main.shell, main.lang.getProperty("Fail"), main.lang.getProperty("The Internet connection appears to be offline. It is suggested to check your internet connection and retry the operation."));
		        }	
	            });
            }
        } finally {
            try {
                if (is != null) is.close();
            } catch (IOException ioe) {
            }
        }
		
		// An empty body, as left by a failed fetch, skips everything; a non-numeric body is logged
		// and dropped.
		if (!lines.equals("")) {
			final int webVersion;
			try {
				webVersion = Integer.valueOf(lines.trim());
			} catch (NumberFormatException nfe) {
				nfe.printStackTrace();
				return;
			}
			
			// Manual checks always continue; at startup the dialog is skipped only when
			// versionIgnore matches, so versionIgnore 105 hides 105 but not 106.
			if (!startup || !main.globalConfig.containsKey("versionIgnore") || !main.globalConfig.get("versionIgnore").equals(String.valueOf(webVersion))) {
				display.asyncExec(new Runnable() {
					public void run() {
						System.out.println(webVersion);
						if (webVersion > 103) {
							dialogUpdate dlg = new dialogUpdate(shell);
							Boolean input = dlg.open();
							System.out.println(input);
							// A true answer records this version as ignored for later startup
							// checks.
							if (input != null && input == true) {
								util.updateGlobalConfigValue("versionIgnore", String.valueOf(webVersion));
							}
						} else if (!startup) {
							MessageBox dialog2 = new MessageBox(main.shell, SWT.ICON_INFORMATION | SWT.OK);
							dialog2.setMessage(main.lang.getProperty("PosiSoft Desktop is already the latest version."));
							dialog2.open();
						}
					}
				});
			}
		}
	}
}
