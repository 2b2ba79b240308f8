/*
 * A dialog for picking stored templates and exporting them, either to a .db file or to a connected
 * gage, chosen by the function code passed in. The constructor builds the window and wires every
 * listener. templateList holds the chosen template ids as strings and is shared by the add and
 * remove handlers, updateSelectedTable and the Ok handler. updateSelectedTable rebuilds the
 * right-hand table from the database, filtered by that list. For gage export, the Ok handler runs
 * a handshake through flags in com.taltevik.pdm.template: it pumps SWT events until Busy clears,
 * sets WaitingForAck, then for each id fills UploadBuffer and raises UploadRequested.
 */
package com.taltevik.posisoft.templates;

import com.taltevik.posisoft.database;
import com.taltevik.posisoft.main;
import com.taltevik.posisoft.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

public class viewTemplateExport {
	Shell shell;
	Table templateTable;
	Table selectedTemplateTable;

	Button templatePlusButton;
	Button templateMinusButton;
	Button okButton;
	Button cancelButton;

	/**
	 * Selected ids as strings, in click order; the add handler keeps it free of duplicates.
	 */
	List<String> templateList = new ArrayList<String>();

	public viewTemplateExport(Display display, final int function) {
		templateList = new ArrayList<String>();

		if (shell != null) {
			shell.dispose();
		}
		Properties lang = main.lang;
		shell = new Shell(display);
		// SWT images hold native resources, so the dispose listener below frees this one together
		// with the shell.
		final Image shellImage = new Image(display, main.basePath + "res/positector.png");
		shell.setImage(shellImage);
		shell.addDisposeListener(new DisposeListener() {
			@Override
			public void widgetDisposed(DisposeEvent e) {
				shellImage.dispose();
			}
		});
		shell.setSize(250, 250);
		shell.setText(lang.getProperty("Export Template(s)"));
		GridLayout layout = new GridLayout(5, false);
		shell.setLayout(layout);

		Label batchListLabel = new Label(shell, SWT.NONE);
		batchListLabel.setText(lang.getProperty("All Templates") + ":");
		GridData batchListLabelGD = new GridData(GridData.BEGINNING, GridData.BEGINNING, true, false);
		batchListLabelGD.horizontalSpan = 3;
		batchListLabel.setLayoutData(batchListLabelGD);

		Label selectedBatchListLabel = new Label(shell, SWT.NONE);
		selectedBatchListLabel.setText(lang.getProperty("Selected Templates") + ":");

		templateTable = new Table(shell, SWT.MULTI | SWT.BORDER | SWT.FULL_SELECTION);
		templateTable.setLinesVisible(true);
		templateTable.setHeaderVisible(true);

		Button templateAddButton = new Button(shell, SWT.PUSH);
		templateAddButton.setText(">");
		GridData batchPlusButtonGD = new GridData(GridData.CENTER, GridData.END, false, true);
		templateAddButton.setLayoutData(batchPlusButtonGD);

		selectedTemplateTable = new Table(shell, SWT.MULTI | SWT.BORDER | SWT.FULL_SELECTION);
		selectedTemplateTable.setLinesVisible(true);
		selectedTemplateTable.setHeaderVisible(true);

		Button batchRemoveButton = new Button(shell, SWT.PUSH);
		batchRemoveButton.setText("<");
		GridData batchMinusButtonGD = new GridData(GridData.CENTER, GridData.BEGINNING, false, true);
		batchRemoveButton.setLayoutData(batchMinusButtonGD);

		// Empty labels fill grid cells so the Ok and Cancel buttons fall into the later columns of
		// the last row.
		new Label(shell, SWT.NONE);
		new Label(shell, SWT.NONE);
		okButton = new Button(shell, SWT.PUSH);
		okButton.setText(lang.getProperty("Ok"));
		cancelButton = new Button(shell, SWT.PUSH);
		cancelButton.setText(lang.getProperty("Cancel"));
		cancelButton.setLayoutData(new GridData(GridData.BEGINNING, GridData.END, false, false));

		// A single headerless column; item text index 0 lands here, and pack sizes it to the
		// widest template name.
		TableColumn column = new TableColumn(templateTable, SWT.NONE);
		column.setAlignment(SWT.LEFT);
		List<template> templates = database.getTemplates();
	   	for(template t : templates){
	   		TableItem item = new TableItem(templateTable,SWT.NONE);
	   		item.setText(0, t.template_name);
	   		// The id is stored as a string because templateList compares these exact strings.
	   		item.setData(String.valueOf(t.id));
	   	}
	   	templateTable.getColumn(0).pack();

		// The selected table needs its own column before updateSelectedTable calls getColumn(0),
		// which throws for a missing index.
		column = new TableColumn(selectedTemplateTable, SWT.NONE);
		column.setAlignment(SWT.LEFT);

		GridData batchListGD = new GridData(SWT.FILL, SWT.FILL, true, true);
		batchListGD.horizontalSpan = 2;
		batchListGD.verticalSpan = 2;
		templateTable.setLayoutData(batchListGD);
		GridData selectedBatchTableGD = new GridData(SWT.FILL, SWT.FILL, true, true);
		selectedBatchTableGD.verticalSpan = 2;
		selectedBatchTableGD.horizontalSpan = 2;
		selectedTemplateTable.setLayoutData(selectedBatchTableGD);

		GridData okButtonGD = new GridData(SWT.END, SWT.END, true, false);
		okButtonGD.horizontalSpan = 2;
		okButton.setLayoutData(okButtonGD);


		templateAddButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Collects the selected ids only for the console log line.
				String string = "";
				TableItem[] selection = templateTable.getSelection();
				for (int i = 0; i < selection.length; i++) {
					string += selection[i].getData() + " ";

					String selectedBatch = (String)selection[i].getData();

					// Without this check, adding a template twice would put its id twice into the
					// Ok handler's list and export it twice.
					if(!templateList.contains(selectedBatch))
						templateList.add(selectedBatch);
				}

				updateSelectedTable();

				System.out.println("Selection={" + string + "}");
				// Re-lays out the table and packs the shell so the window grows to fit longer
				// names.
				shell.layout(new Control[]{selectedTemplateTable});
				shell.pack();
				util.fixWindow(display, shell);
			}

		});

		batchRemoveButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				String string = "";
				TableItem[] selection = selectedTemplateTable.getSelection();
				for (int i = 0; i < selection.length; i++) {
					string += selection[i].getData() + " ";

					String selectedBatch = (String)selection[i].getData();
					// remove(Object) drops only the first match, which is enough because the list
					// holds no duplicates.
					templateList.remove(selectedBatch);
				}

				updateSelectedTable();

				System.out.println("Selection={" + string + "}");
			}

		});



		cancelButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				shell.dispose();
			}
		});

		okButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent ev) {
				ArrayList<Integer> ids = new ArrayList<Integer>();

				for(String s : templateList)
				{
					// Each string came from String.valueOf of an int id, so parsing it back cannot
					// fail.
					ids.add(Integer.valueOf(s));
				}

				// With nothing selected, Ok returns early and the dialog stays open.
				if(ids.isEmpty())
					return;

				// A function value matching neither constant skips both branches and only closes
				// the dialog.
				if(function == viewTemplates.exportToFile)
				{
					FileDialog dialog = new FileDialog(okButton.getShell(),SWT.SAVE);
					dialog.setFilterNames(new String[] { "db" });
					dialog.setFilterExtensions(new String[] { "*.db" });
					String filename = "PosiSoft_Batch_Templates.db";
					dialog.setFileName(filename);
					// open returns null when the user cancels; nothing is exported, but the dialog
					// still closes below.
					filename = dialog.open();
					if(filename != null)
					{
						if(!database.exportBatchTemplates(filename,ids))
							util.alertDialog(shell, lang.getProperty("Export Template(s)"), lang.getProperty("Fail"));
					}
				}
				else if(function == viewTemplates.exportToGage)
				{
					// An application-modal, always-on-top notice stays up while the upload loops
					// below run.
					final Shell popup = new Shell(shell.getDisplay(), SWT.SHELL_TRIM | SWT.TOOL | SWT.ON_TOP | SWT.APPLICATION_MODAL);
					RowLayout rl = new RowLayout();
					// hMargin gives 32 px above and below, and vMargin gives 64 px left and right.
					final int hMargin = 32;
					final int vMargin = 64;
					rl.marginBottom = hMargin;
					rl.marginLeft = vMargin;
					rl.marginTop = hMargin;
					rl.marginRight = vMargin;
					popup.setLayout(rl);
					final Label l = new Label(popup, SWT.CENTER);
					l.setText(main.lang.getProperty("Exporting"));
					popup.pack();

					Rectangle bounds = shell.getDisplay().getPrimaryMonitor().getBounds();
					Rectangle rect = popup.getBounds();
					// This centers the popup on the primary monitor; for example, a 1920-wide
					// monitor at x 0 and a 200-wide popup give x = 860.
					int x = bounds.x + (bounds.width - rect.width) / 2;
					int y = bounds.y + (bounds.height - rect.height) / 2;
					popup.setLocation(x, y);
					popup.open();

					// keep the UI responsive while waiting for the gage connection to become idle
					while(com.taltevik.pdm.template.Busy.get())
					{
						// readAndDispatch returns false when no event is queued; only then does
						// the loop sleep 10 ms instead of spinning.
						if (!shell.getDisplay().readAndDispatch ()) {
							try{
								Thread.sleep(10);
							}
							catch(Exception e)
							{
								e.printStackTrace();
							}
						}
					}
					// This is set once before any upload. The timeout check below only fires while
					// this flag is still true.
					com.taltevik.pdm.template.WaitingForAck.set(true);

				    for(Integer id : ids)
					{
				    	// Each upload waits for Busy to clear, so an id is not handed over while
				    	// the previous one is still in progress.
				    	while(com.taltevik.pdm.template.Busy.get())
						{
							if (!shell.getDisplay().readAndDispatch ()) {
								try{
									Thread.sleep(10);
								}
								catch(Exception e)
								{
									e.printStackTrace();
								}
							}
						}

				   	 	com.taltevik.pdm.template.UploadBuffer = database.exportBatchTempate(id);
				    	// Each id gets its own 5000 ms window, counted from the moment its request
				    	// is raised.
				    	long timeout = System.currentTimeMillis() + 5000;
				    	com.taltevik.pdm.template.UploadRequested.set(true);

				    	// The loop ends only when Busy and UploadRequested are both false.
				    	while(com.taltevik.pdm.template.Busy.get() || com.taltevik.pdm.template.UploadRequested.get())
				    	{
				    		if (!shell.getDisplay().readAndDispatch ()) {
							try{
				    				Thread.sleep(10);
				    			}
				    			catch(Exception e)
				    			{
				    				e.printStackTrace();
				    			}
				    		}

				    		if(com.taltevik.pdm.template.WaitingForAck.get() && System.currentTimeMillis() > timeout)
				    		{
				    			// Clearing the request lets the loop end once Busy also clears.
				    			// Setting the timeout to Long.MAX_VALUE shows the alert only once
				    			// for this id, and the next id starts a fresh 5 s window.
				    			com.taltevik.pdm.template.UploadRequested.set(false);
				    			util.alertDialog(popup, lang.getProperty("Fail"), lang.getProperty("Export has timed out. Please ensure gage is connected and supports Prompted Batch Templates."));
				    			timeout = Long.MAX_VALUE;
				    		}
				    	}
					}
					// The notice is closed only after every id has been handled, even if some
					// timed out.
					popup.dispose();
				}

				shell.dispose();
			}
		});

		// pack resizes the shell to fit its contents, replacing the 250x250 size set earlier.
		shell.pack();
		util.fixWindow(display,shell);
		shell.open();

	}

	/**
	 * The table is rebuilt from scratch on each call, reloading all templates. Rows therefore
	 * follow database order, not click order. An id in templateList whose template is no longer
	 * returned by the database gets no row but stays in the list.
	 */
	void updateSelectedTable(){
		selectedTemplateTable.removeAll();

		for(String s : templateList){
			System.out.println("Selected!:"+s+":");
		}

		List<template> templates = database.getTemplates();

		for(template t : templates){
			System.out.println("tid!:"+t.id+":");
			if(templateList.contains(String.valueOf(t.id)))
			{
				TableItem item = new TableItem(selectedTemplateTable,SWT.NONE);
				item.setText(0, t.template_name);
				item.setData(String.valueOf(t.id));
				System.out.println("tid!:"+t.id+":");
			}
		}

		selectedTemplateTable.getColumn(0).pack();
	}
}
