/*
 * Imports, on a worker thread, each subdirectory of a folder that holds a header.txt, importing it
 * as a batch through utilUSBMS.importBatch. Progress goes to dialogProgressImport through
 * display.asyncExec, counted on from an offset the caller passes. Once the progress bar is found
 * disposed, the loop stops. A final UI task closes the dialog, refreshes the main view, syncs and
 * reports completion.
 */
package com.taltevik.posisoft;

import java.io.File;
import java.io.FilenameFilter;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.MessageBox;

public class threadBatchImport30 extends Thread {
	private Display display;
	private Boolean canceled;
	private String dir;
	private int startProgress=0;
	
	public threadBatchImport30(Display inputDisplay, String inputDir, int inputStartProgress){
		display = inputDisplay;
		dir = inputDir;
		startProgress = inputStartProgress;
	}
	
	public void run() {
		canceled=false;
		File file = new File(dir);
		
		// Only directory names are kept; list returns null when dir is not a readable directory,
		// which the next line turns into an empty array.
		String[] batchDirs = file.list(new FilenameFilter() {
					  @Override
					  public boolean accept(File current, String name) {
					    return new File(current, name).isDirectory();
					  }
					});

		if (batchDirs == null) batchDirs = new String[0];
		final int len = batchDirs.length;
				// The range is offset by startProgress: startProgress 5 and 10 subdirectories give
				// a maximum of 15 and a last position of 14.
				display.asyncExec(new Runnable() {
					public void run() {
						dialogProgressImport.setMax(len+startProgress);
					}
				});
			for (int i=0;i<batchDirs.length;i++) {
				final int j=i;
				System.out.println(String.valueOf(j)+"/"+batchDirs.length);
				// Names are appended to dir with no separator, so dir needs a trailing one.
				File headerFile = new File(dir+batchDirs[j]+File.separator+"header.txt");
				if (headerFile.exists()) {
					utilUSBMS.importBatch(batchDirs[j],dir+batchDirs[j],null,null,main.importJob);
				}
				display.asyncExec(new Runnable() {public void run() {
						if (dialogProgressImport.progress.isDisposed()) {
							canceled=true;
							return;
						}
						dialogProgressImport.setProgress(j+startProgress);
					}});
					if (canceled) { break; }
			}
		
			display.asyncExec(new Runnable() {public void run() {
				if (!dialogProgressImport.shell.isDisposed()) dialogProgressImport.shell.dispose();
				if (!dialogProgressImport.progress.isDisposed()) dialogProgressImport.progress.dispose();
				main.viewMain.updateJobBatchTree();
				main.viewMain.updateReadingTable();
				main.autoSync();
				MessageBox dialog2 = new MessageBox(main.shell, SWT.ICON_INFORMATION | SWT.OK);
				dialog2.setMessage(main.lang.getProperty("Import complete."));
				dialog2.open();
				}});
	}
}
