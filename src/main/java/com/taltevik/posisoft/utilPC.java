/*
 * Writes float readings as a batch folder (header.txt, readings.txt) in a new temporary directory,
 * then queues utilUSBMS.importBatch on the SWT display thread to load it into main.importJob and
 * refresh the job/batch tree.
 */
package com.taltevik.posisoft;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

public class utilPC {
	public static AtomicInteger importType = new AtomicInteger(0);


	public static void writeBatch(int sn, String units, ArrayList<Float> readings){
		//decimal prep
		int decimals = 0;
		// Only "mils" gets one decimal; other units round to whole numbers, e.g. 2.46 gives "2.5"
		// or "2".
		if (units.equals("mils")){
			decimals = 1;
		}
		try{
			//create location for batch
			Path tempDirectory = Files.createTempDirectory(null);
			System.out.println(tempDirectory);
			//create directory for batch
			Date now = new Date();
			
			// Serial 1234 gives a folder named B00001_0001234_ followed by the local date and
			// time.
			final Path batchDirectory = Files.createDirectories(Paths.get(tempDirectory.toAbsolutePath()+File.separator+String.format("B00001_%07d_%s",sn,new SimpleDateFormat("yyyyMMdd_HHmmss").format(now))));
			System.out.println(batchDirectory);
			//create header for batch
			BufferedWriter out = new BufferedWriter(new FileWriter(Files.createFile(Paths.get(batchDirectory.toAbsolutePath()+File.separator+"header.txt")).toFile()));
			// version:4 is not above 5, so importBatch stores this batch with bad flag 1.
			out.write(String.format("version:4\nbatch_name:B1\ntimestamp:%s\ngageSN:%d\nprobeType:PC\ngageType:PC\nvalues_per_reading:1\nunits:%s\nlabel:Thickness\nbatch_defn:",new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(now),sn,units));
			out.close();
			//write readings for batch
			StringBuffer readingsTxt = new StringBuffer();
			readingsTxt.append("set_no,index,timestamp,Thickness\n");
			int readingIndex = 1;
			for (Float r : readings) {
				// Locale.US keeps a dot decimal, since importBatch splits rows on commas; set
				// number is always 1 and the timestamp column stays empty.
				readingsTxt.append(String.format(Locale.US,"1,%d,,%."+decimals+"f\n",readingIndex,r.floatValue()));
				readingIndex++;
			}
			out = new BufferedWriter(new FileWriter(Files.createFile(Paths.get(batchDirectory.toAbsolutePath()+File.separator+"readings.txt")).toFile()));
			out.write(readingsTxt.toString());
			out.close();
			
			//now batchDir exists and has info in it
			main.display.asyncExec(new Thread(){
				public void run(){
					String importURL = batchDirectory.toString();
					// The UID is the folder's last path component: the text after the last
					// separator, with the appended separator removed as well.
					int index = importURL.lastIndexOf(File.separatorChar);
					importURL = (importURL)+File.separatorChar;
					File directory = new File(importURL);
					 
					if (directory.exists()){
						utilUSBMS.importBatch(importURL.substring(index,importURL.length()).replace(""+File.separatorChar,  ""), importURL, null, null, main.importJob);		
					}
					main.viewMain.updateJobBatchTree();
				}
			});
			
		}catch(Exception e) {
			e.printStackTrace();
		}
		
	}	
}
