/*
 * Shows a small dialog listing the installed print services and sends the PDF at filename to the
 * chosen one. The index of the printer last confirmed is stored under printerNumber in the global
 * configuration and reselected next time. Outside Windows, printing goes through the lpr command.
 * On Windows, the file is loaded with PDFBox and printed through a Java PrinterJob bound to the
 * selected PrintService. The constructor returns right after opening the shell, without running
 * its own event loop.
 */
package com.taltevik.posisoft;

import java.awt.print.PrinterJob;
import java.io.File;
import java.util.Properties;

import javax.print.PrintService;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.printing.PDFPageable;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class viewPrint {
	static Shell shell;
	static Label nameLabel;
	static Button okButton;
	static Button cancelButton;
	static Text nameField;
	static Text noteField;
	static Group infoGroup;
	static Label pictureField;
	static Combo configCombo;
	
	public viewPrint(final Display d,final String filename){		
		// Static shell: a new print dialog replaces any one still open.
		if(shell!=null)shell.dispose();
		Properties lang = main.lang;
		threadSafeHashMap globalConfig = main.globalConfig;
		
		shell = new Shell(d);
		final Image icon = new Image(d,main.basePath+"res/positector.png");
		shell.setImage(icon);	
		shell.addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent e) {
				icon.dispose();
			}
		});
		shell.setSize(250,250);
		shell.setText(lang.getProperty("Print"));		
		GridLayout layout = new GridLayout(2,false);
		shell.setLayout(layout);		
		Label configLabel = new Label(shell,SWT.NONE);
		configLabel.setText("Printer:");				
		configCombo = new Combo(shell,SWT.READ_ONLY);
		final PrintService[] printers = PrinterJob.lookupPrintServices();
		String[] name = new String[printers.length];
		System.out.println("---PRINTERS----");
		for(int i=0;i<printers.length;i++){
			// These altered names are what the lpr branch later reads back, so Office (Color) is
			// shown as Office _Color_ and sent as Office__Color_.
			name[i]=printers[i].getName().replace("(", "_").replace(")", "_");
			System.out.println(printers[i].getName());
		}
		System.out.println("---PRINTERS----");	
		configCombo.setItems(name);
		configCombo.pack();

		configCombo.select(0);
		
		// The saved index is applied only if it still fits the current list, so a stored 3 with
		// two printers leaves entry 0 selected.
		if(globalConfig.containsKey("printerNumber")){
			int sel = Integer.valueOf(globalConfig.get("printerNumber"));
			if(sel<configCombo.getItemCount())configCombo.select(sel);
		}
		
		Composite okCancel = new Composite(shell,SWT.NONE);
		okCancel.setLayout(new GridLayout(2,false));
		GridData okCancelGD = new GridData( SWT.FILL,SWT.FILL,false,false );
		okCancelGD.horizontalSpan=2;
		okCancel.setLayoutData( okCancelGD);
		
		okButton = new Button(okCancel, SWT.PUSH);
		okButton.setText(main.lang.getProperty("Ok"));
		okButton.setLayoutData( new GridData( SWT.END,SWT.END,true,false ) );
		
		cancelButton = new Button(okCancel, SWT.PUSH);
		cancelButton.setText(main.lang.getProperty("Cancel"));
		cancelButton.setLayoutData( new GridData( SWT.BEGINNING,SWT.END,false,false ) );
				
		okButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				try {
					// Saved before printing, so the choice persists even when printing then fails.
					util.updateGlobalConfigValue("printerNumber",""+configCombo.getSelectionIndex());
					
					if(!System.getProperty("os.name").startsWith("Windows")){
						String printerName = configCombo.getText().replace(" ", "_");
						// This string form is used only for the log line.
						String printCommand ="lpr -P "+printerName+" "+filename;
						System.out.println("["+printCommand+"]");
						// pass arguments separately so paths with spaces stay one argument
						Runtime.getRuntime().exec(new String[]{"lpr", "-P", printerName, filename});
					}
					else{
						PrinterJob job = PrinterJob.getPrinterJob();
						// The combo items were built in the same order as printers, so the
						// selection index picks the matching PrintService.
						job.setPrintService(printers[configCombo.getSelectionIndex()]);
						PDDocument document = PDDocument.load(new File(filename));
						try {
							job.setPageable(new PDFPageable(document));
							job.print();
						} finally {
							document.close();
						}
					}				
					
				} catch (Exception e1) {
					// Failures are only written to standard error; the dialog is disposed below
					// either way.
					e1.printStackTrace();
				}

				shell.dispose();
			}
		});
		// Cancel closes without updating the stored printer index.
		cancelButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				shell.dispose();
			}
		});
		shell.pack();
	
		shell.open();		

	}
}
