/*
 * Imports a gauge's stored data from a folder on a worker thread, in two passes. First, each .sdf
 * file becomes a batch record whose uid is built from its name and modification time; the record
 * holds the whole file as Base64, and files whose uid already exists are skipped. Then
 * Batchlist.txt names batch subfolders, and each is imported through utilUSBMS.importBatch with
 * the chosen protocol and units while dialogProgressImport shows the count. A final UI task closes
 * the dialog, refreshes the main view and starts a sync.
 */
package com.taltevik.posisoft;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.codec.binary.Base64;
import org.eclipse.swt.widgets.Display;

public class threadBatchImportUSBMS extends Thread {
	private Display display;
	private Boolean canceled;
	private String gage;
	private String units;
	private String protocol;
	public static boolean netImportUserWarning = false;
	
	public threadBatchImportUSBMS(Display inputDisplay, String inputGage, String inputProtocol, String inputUnits){
		display = inputDisplay;
		gage = inputGage;
		units = inputUnits;
		protocol = inputProtocol;
	}
	
	public void run() {
		canceled=false;
		// Shared static flag, cleared at the start of every import.
		netImportUserWarning = false;
		
		List<String> batchList = new ArrayList<String>();

		File folder = new File(gage);
		File[] listOfFiles = folder.listFiles(); 
		if (listOfFiles == null) listOfFiles = new File[0];

		for (int i = 0; i < listOfFiles.length; i++) 
		{
			if (listOfFiles[i].isFile() && listOfFiles[i].getName().contains(".sdf"))
			{
				try {
					// Keeps only the part before the first dot, so "run.2.sdf" yields "run".
					String fileName = listOfFiles[i].getName().split("\\.")[0];
					String checkUid = "SDF"+fileName+listOfFiles[i].lastModified();
					// The existence check truncates exactly as the stored uid does: a 15-character
					// name plus a 13-digit millisecond time gives 31 characters, cut to 30.
					if (!database.batchExists(checkUid.substring(0, Math.min(30, checkUid.length())), false)) {
						HashMap<String, String> batchDict = new HashMap<String, String>();
						batchDict.put("batch_name", fileName);
						// uid is capped at 30 characters
						String batchUid = "SDF"+fileName+listOfFiles[i].lastModified();
						batchDict.put("batch_uid", batchUid.substring(0, Math.min(30, batchUid.length())));
						batchDict.put("timestamp", util.unixToDate(listOfFiles[i].lastModified()));
						batchDict.put("probeType", "SDF");
						batchDict.put("sync", "0");
						batchDict.put("picture", Base64.encodeBase64String(Files.readAllBytes(listOfFiles[i].toPath())));
						database.insertBatch(batchDict,main.importJob);
					}
				} catch (Exception e1) {
					e1.printStackTrace();
				}
			}
		}

		// A missing or unreadable list is only logged; the batch list stays empty, the loop below
		// does nothing and the completion task still runs.
		try (BufferedReader reader = new BufferedReader(new FileReader(gage+File.separator+"Batchlist.txt"))) {
			String line;
			while ((line = reader.readLine()) != null) {
				batchList.add(line);
			}
			reader.close();
		} catch (Exception e) { 
			e.printStackTrace();
		}

		final int len = batchList.size();
		display.asyncExec(new Runnable() {
			public void run() {
				dialogProgressImport.setMax(len);
			}
		});
			
			for (int i=0;i<batchList.size();i++) {
				final int j=i;
				List<String> items = Arrays.asList(batchList.get(i).split(","));
				// The first comma-separated field names the batch folder; a row whose first field
				// is BUID is the header and is skipped.
				if (!items.get(0).equals("BUID")) utilUSBMS.importBatch(items.get(0),gage+File.separator+items.get(0),protocol,units,main.importJob);
				display.asyncExec(new Runnable() {public void run() {
						if (dialogProgressImport.progress.isDisposed()) {
							canceled=true;
							return;
						}
						dialogProgressImport.setProgress(j);
					}});
					if (canceled) { break; }
			}
		
			display.asyncExec(new Runnable() {public void run() {
				if (!dialogProgressImport.shell.isDisposed()) dialogProgressImport.shell.dispose();
				if (!dialogProgressImport.progress.isDisposed()) dialogProgressImport.progress.dispose();
				main.viewMain.updateJobBatchTree();
				main.viewMain.updateReadingTable();
				main.autoSync();
				}});
	}
}
