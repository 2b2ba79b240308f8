/*
 * Opens a modal progress window for importing or exporting batches and keeps the bar, shell and
 * names in static fields that setProgress() reads. Callers create the dialog with the maximum and
 * then feed progress values. When the bar nears its maximum, the window closes, and then either
 * the local views refresh or the saved database file is copied to its target.
 */
package com.taltevik.posisoft;

import java.io.File;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;

public class dialogProgress {
	static ProgressBar progress;
	static Shell shell;
	static String dbName, fileName; 

	// dbName and fileName should be blank for local import
	public dialogProgress(Display display, int max, String dbName, String fileName){
		dialogProgress.dbName = dbName;
		dialogProgress.fileName = fileName;
		shell = new Shell(display, SWT.APPLICATION_MODAL | SWT.ON_TOP | SWT.TOOL | SWT.SHELL_TRIM);
		shell.setLayout(new RowLayout(SWT.VERTICAL));

		Label l = new Label(shell, SWT.NONE);
		// An empty dbName selects the import wording and, in setProgress(), the refresh path; any
		// other value means export.
		if(dbName.equals("")){
			l.setText(main.lang.getProperty("Importing Batches"));
		}else{
			l.setText(main.lang.getProperty("Exporting Batches"));
		}
		
		progress = new ProgressBar(shell, SWT.SMOOTH);
		progress.setMaximum(max);

		Button cancelButton = new Button(shell, SWT.PUSH);
		cancelButton.setText(main.lang.getProperty("Cancel"));
		cancelButton.addSelectionListener(new SelectionAdapter(){
			public void widgetSelected(SelectionEvent e){
				// Cancel disposes the window and the bar directly.
				shell.dispose();
				progress.dispose();
			}
		});
		
		shell.pack();
	 
		Rectangle bounds =  display.getPrimaryMonitor().getBounds();
		Rectangle rect = shell.getBounds();
		int x = bounds.x + (bounds.width - rect.width) / 2;
		int y = bounds.y + (bounds.height - rect.height) / 2;
		shell.setLocation(x, y);
		shell.open();
	}

	public static void setProgress(int p){
		progress.setSelection(p);
		// Completion fires one step early: with a maximum of 10, p = 9 already closes the dialog.
		if(p > progress.getMaximum() - 2){
			shell.dispose();
			progress.dispose();
			// local database?
			if(dbName.equals("")){
				main.viewMain.updateJobBatchTree();
				main.viewMain.updateReadingTable();
			}else{
				// copy the saved database
				main.copyFile(new File(dbName), new File(fileName));
				System.out.println("Save to: "+fileName);
			}
		}
	}

}
