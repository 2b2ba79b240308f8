/*
 * Opens a small window showing the application icon, a logo image and a fixed block of contact
 * text. Widgets are placed with absolute bounds instead of a layout manager, and both images are
 * freed when the window is disposed.
 */
package com.taltevik.posisoft;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class viewAbout 
{
	public viewAbout(final Display display) 
	{
		final Shell shell = new Shell(display);
		final Image icon = new Image(display, main.basePath + "res/positector.png");
		shell.setImage(icon);
		shell.setText("PosiSoft Desktop");
		
		final String info = "PosiSoft Desktop 4.12.3\n"
				+ "\u00A9 2024 Sample Instruments Inc.\n"
				+ "100 Example St.\n"
				+ "Anytown, ST 00000 USA\n"
				+ "Ph. 1-555-010-0000\n"
				+ "FAX: 1-555-010-0001\n" 
				+ "email: support@sample-instruments.example\n"
				+ "website: www.sample-instruments.example";
		
		Label aboutImage = new Label(shell, SWT.CENTER | SWT.WRAP);

		final Image logo = new Image(display, main.basePath + "res/logo.png");
		aboutImage.setImage(logo);
		// The icon and logo belong to this window, so they are released only when the shell is
		// disposed, not when the constructor returns.
		shell.addListener(SWT.Dispose, new Listener()
		{
			public void handleEvent(Event event)
			{
				icon.dispose();
				logo.dispose();
			}
		});
		aboutImage.setBounds(0, 0, 320, 75);

		Label aboutText = new Label(shell, SWT.CENTER | SWT.WRAP);
		aboutText.setText(info);
		// The text starts directly below the 75-pixel logo strip, so pack sizes the shell to
		// enclose a 320 by 250 area.
		aboutText.setBounds(0, 75, 320, 175);

		shell.pack();
		shell.open();
	}
}
