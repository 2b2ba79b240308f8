/*
 * Imports a single file as a batch of the current import job. SDF takes a file already chosen,
 * checks it with viewSDFConfig.verifySDF, and derives a batch name and uid from the file name and
 * modification time. It then either inserts a batch with the file's bytes Base64-encoded into
 * picture or, when that uid is already stored, only links the existing batch to main.importJob.
 * PDF asks the user for a file, copies its pages into a new PDF document, stores that as Base64 in
 * note_text under a time-stamped uid and refreshes the main view.
 */
package com.taltevik.posisoft;

import com.taltevik.sdf.viewSDFConfig;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;

import org.apache.commons.codec.binary.Base64;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;

public class importFunctions
{
	static String SDF(Shell shell, File f, String fileName)
	{
		if (f.exists() && viewSDFConfig.verifySDF(f))
			{
					// Reduces a path to its bare name before the first dot for either separator:
					// "C:\data\run.1.sdf" becomes "run.1.sdf" and then "run".
					String x[] = fileName.split("/");
					fileName = x[x.length-1];
					x = fileName.split("\\\\");
					fileName = x[x.length-1];
					x = fileName.split("\\.");
					fileName = x[0];
					
					
					try {
						// The uid is capped at 30 characters, so a 13-digit millisecond timestamp
						// after "SDF" leaves 14 characters for the name. Re-importing an unchanged
						// file yields the same uid, which is how the duplicate check below finds
						// it.
						String batchuid = "SDF" + f.lastModified() + fileName;
						batchuid = batchuid.substring(0,Math.min(30,batchuid.length()));

						if (!database.batchExists(batchuid,false))
						{
							HashMap<String,String> batchDict = new HashMap<String,String>();
							batchDict.put("batch_name", fileName);
							batchDict.put("batch_uid", batchuid);
							batchDict.put("timestamp", util.unixToDate(f.lastModified()));
							
							batchDict.put("probeType", "SDF");
							batchDict.put("sync", "0");
							
							byte fileContent[] = Files.readAllBytes(f.toPath());
							batchDict.put("picture", Base64.encodeBase64String(fileContent));				
							
							database.insertBatch(batchDict,main.importJob);				
						} else {
							// Attaches the already stored batch to the job instead of inserting it
							// again.
							database.addToJob(main.importJob, batchuid);				
						}
						
						main.viewMain.updateJobBatchTree();

						return batchuid;

					} catch (Exception e){e.printStackTrace();}
					
			} else {
				MessageBox dialog = new MessageBox(shell, SWT.ICON_INFORMATION | SWT.OK | SWT.CANCEL);  
				// Both OK and Cancel only dismiss this notice; the answer is not read.
				dialog.setText (main.lang.getProperty("Fail")); dialog.setMessage("File not supported."); dialog.open (); 
			}

		// Reached when the file is missing or fails verification, or after any exception, so the
		// caller gets null instead of a uid.
		return null;

		
	}


	public static void PDF(Shell shell)
	{    
		FileDialog dlg = new FileDialog (shell, SWT.OPEN);      
		String fileName = dlg.open ();
		if (fileName != null)
		{		
			File f = new File (fileName);
			if (f.exists())
			{
				System.out.println(fileName);
				
				PDDocument inputDoc = null; 
				PDDocument outputDoc = null;
				try
				{
						inputDoc = PDDocument.load(f); 
		
				   
						// creating the new empty document 
						
						outputDoc = new PDDocument();   
						// copy every page of the input document to the output document
						for (int i=0;i<inputDoc.getNumberOfPages();i++)
						{
							PDPage coverPage = inputDoc.getPage(i);
							outputDoc.addPage(coverPage);
						}

						ByteArrayOutputStream outputBytes = new ByteArrayOutputStream();
						// Pages are taken from inputDoc, which therefore stays open until
						// outputDoc has been saved to bytes.
						outputDoc.save(outputBytes);
						
						String x[] = fileName.split("/");
						fileName = x[x.length-1];
						x = fileName.split("\\\\");
						fileName = x[x.length-1];
						x = fileName.split("\\.");
						fileName = x[0];
					
						
						System.out.println("bname=" + fileName +" lastchanged=" +f.lastModified());
						
						
						HashMap<String,String> batchDict = new HashMap<String,String>();
						batchDict.put("batch_name", fileName);
						// Appending the current time makes every import a new batch, so importing
						// the same PDF twice stores two batches, unlike SDF.
						batchDict.put("batch_uid", "PDF" +fileName + System.currentTimeMillis() );
						batchDict.put("timestamp", util.unixToDate(f.lastModified()));
						batchDict.put("probeType", "PDF");
						batchDict.put("sync", "0");
						batchDict.put("note_text",Base64.encodeBase64String(outputBytes.toByteArray()));				

						outputDoc.close();
						inputDoc.close();
	
						database.insertBatch(batchDict, main.importJob);
						main.viewMain.updateJobBatchTree();
						
						main.viewMain.autoRefreshPDF();
						
				} catch (Exception e){
					e.printStackTrace();
					// Any failure in loading, copying, saving or storing ends here with one
					// notice.
					MessageBox dialog = new MessageBox(shell, SWT.ICON_INFORMATION | SWT.OK);
					dialog.setText (main.lang.getProperty("Fail")); dialog.setMessage("PDF import failed."); dialog.open ();
				} finally {
					// Closes each opened document in its own try, so a failing close does not skip
					// the other.
					try {
						if (outputDoc != null) outputDoc.close();
					} catch (Exception e){e.printStackTrace();}
					try {
						if (inputDoc != null) inputDoc.close();
					} catch (Exception e){e.printStackTrace();}
				}

			}

	}
			
	}
}
