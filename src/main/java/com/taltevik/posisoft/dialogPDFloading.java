/*
 * Shows a modal, always-on-top "Loading PDF" window centred on the primary monitor. The shell is
 * kept in a static field, so a new dialog disposes the previous one. Cancel only sets
 * pdfGenerator.cancel; closeDialog() is what closes the window.
 */
package com.taltevik.posisoft;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class dialogPDFloading {
	public static Shell shell;
	
	public dialogPDFloading(Display display){
		if(shell != null) shell.dispose();
		shell = new Shell(display, SWT.APPLICATION_MODAL | SWT.ON_TOP | SWT.TOOL | SWT.SHELL_TRIM);

		RowLayout rl = new RowLayout(SWT.VERTICAL);
		// The 32-pixel value goes on the top and bottom and the 64-pixel value on the left and
		// right.
		int hMargin = 32 ,vMargin = 64;
		rl.marginBottom = hMargin;
		rl.marginLeft = vMargin;
		rl.marginTop = hMargin;
		rl.marginRight = vMargin;
		rl.fill = true;
		shell.setLayout(rl);
		
		Label l = new Label(shell, SWT.CENTER);
		l.setText(main.lang.getProperty("Loading PDF"));
		
		Button cancelButton = new Button(shell, SWT.PUSH);
		cancelButton.setText(main.lang.getProperty("Cancel"));
		cancelButton.addSelectionListener(new SelectionAdapter(){
			public void widgetSelected(SelectionEvent e){
				// Sets the flag without disposing the shell, so the window stays open until
				// closeDialog() runs.
				pdfGenerator.cancel.set(true); 
			}
		});
		
		shell.pack();
	 
		Rectangle bounds =  display.getPrimaryMonitor().getBounds();
		Rectangle rect = shell.getBounds();
		// Centres on the primary monitor: a 1920-pixel-wide monitor at x 0 and a 300-pixel-wide
		// shell give x = 810.
		int x = bounds.x + (bounds.width - rect.width) / 2;
		int y = bounds.y + (bounds.height - rect.height) / 2;
		shell.setLocation(x, y);
		shell.open();
	}
	
	public static void closeDialog(){
		shell.dispose();
	}
	
}
