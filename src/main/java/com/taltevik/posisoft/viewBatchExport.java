/*
 * Lets the user move batches from a paged table of all batches into a table of selected batches,
 * then export them to a .db or a .csv file chosen through a save dialog. The chosen batch
 * identifiers live in the static batchList. That list is seeded from the current selection, edited
 * by the arrow buttons and by check events on the batch table, and read when Ok is pressed. Paging
 * shifts utilTable.batchTableSortPage by database.pageSize and refills the batch table. A .db
 * export collects SQL statements for a copy thread, and a .csv export hands the batch list to an
 * export thread; each runs alongside its own progress dialog.
 */
package com.taltevik.posisoft;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;

public class viewBatchExport
{
	/**
	 * The window and its widgets are static so that opening the dialog again can find and dispose
	 * the previous window before replacing these references.
	 */
	static Shell shell;
	static Table batchTable;
	static Table selectedBatchTable;
	static Button batchPlusButton;
	static Button batchMinusButton;
	static Button okButton;
	static Button cancelButton;
	/**
	 * Identifiers of the batches chosen for export, taken from each table row's data object;
	 * entries keep insertion order and every add path skips values already present.
	 */
	static java.util.List<String> batchList = new ArrayList<String>();
	
	
	public viewBatchExport(final Display display,final String type,final selection currentSelection)
	{
		// Replacing the list instead of clearing it leaves any list already handed to an export
		// thread by an earlier window untouched.
		batchList = new ArrayList<String>();
		// Disposing the earlier window first keeps at most one export window open, since the
		// static fields are about to be overwritten.
		if (shell != null){shell.dispose();}
		batchList.addAll(currentSelection.selectedBatches());
		Properties lang = main.lang;
		
		shell = new Shell(display);
		
		final Image shellImage = new Image(display, main.basePath + "res/positector.png");
		shell.setImage(shellImage);
		shell.addListener(SWT.Dispose, new Listener()
		{
			public void handleEvent(Event event)
			{
				shellImage.dispose();
			}
		});

		shell.setSize(250, 250);
		shell.setText(lang.getProperty("Export Batch(es)"));
		
		// Five grid columns: the all-batches label spans three cells, each table spans two columns
		// and two rows, and the add and remove arrows sit in the single column between the tables.
		GridLayout layout = new GridLayout(5,false);
		shell.setLayout(layout);
		
		Label batchListLabel = new Label(shell, SWT.NONE);
		batchListLabel.setText(lang.getProperty("All Batches") + ":");
		GridData batchListLabelGD = new GridData(GridData.BEGINNING, GridData.BEGINNING, true, false);
		batchListLabelGD.horizontalSpan = 3;
		batchListLabel.setLayoutData(batchListLabelGD);
		
		Label selectedBatchListLabel = new Label(shell, SWT.NONE);
		selectedBatchListLabel.setText(lang.getProperty("Selected Batches") + ":");
		
		batchTable = new Table(shell, SWT.MULTI | SWT.BORDER | SWT.FULL_SELECTION);
		batchTable.setLinesVisible(true);
		batchTable.setHeaderVisible(true);
		
		Button batchAddButton = new Button(shell, SWT.PUSH);
		batchAddButton.setImage(utilImage.get("next_arrow"));
		batchAddButton.setLayoutData(new GridData(SWT.CENTER, SWT.END, false, true));
		
		selectedBatchTable = new Table(shell, SWT.MULTI | SWT.BORDER | SWT.FULL_SELECTION);
		selectedBatchTable.setLinesVisible(true);
		selectedBatchTable.setHeaderVisible(true);
		
		Button batchRemoveButton = new Button(shell, SWT.PUSH);
		batchRemoveButton.setImage(utilImage.get("back_arrow"));
		batchRemoveButton.setLayoutData(new GridData(SWT.CENTER, GridData.BEGINNING, false, true));
		
		
		batchMinusButton = new Button(shell, SWT.PUSH);
		// The back-page button starts disabled whenever the shared page offset is already at the
		// first page, zero or below.
		if (utilTable.batchTableSortPage <= 0)
		{
			batchMinusButton.setEnabled(false);
		}
		batchMinusButton.setImage(utilImage.get("back_arrow"));
		batchMinusButton.setLayoutData(new GridData(SWT.END, GridData.BEGINNING, true, false));
		

		batchPlusButton = new Button(shell, SWT.PUSH);
		batchPlusButton.setEnabled(false);
		batchPlusButton.setImage(utilImage.get("next_arrow"));
		batchPlusButton.setLayoutData(new GridData(GridData.BEGINNING, GridData.BEGINNING, false, false));
		
		okButton = new Button(shell, SWT.PUSH);
		okButton.setText(lang.getProperty("Ok"));
		
		cancelButton = new Button(shell, SWT.PUSH);
		cancelButton.setText(lang.getProperty("Cancel"));
		cancelButton.setLayoutData(new GridData(GridData.BEGINNING, SWT.END, false, false));
		
		// Tables are filled only after every widget exists; the all-batches table is loaded at the
		// current shared page offset, and the selected table shows the seeded batchList.
		utilTable.initBatchTable(batchTable, "viewBatchExport");
		utilTable.populateBatchTable(batchTable, "");
		utilTable.populateSelectedBatchTable(selectedBatchTable,batchList);
		
		GridData batchListGD = new GridData(GridData.FILL, GridData.FILL, true, true);
		batchListGD.horizontalSpan = 2;
		batchListGD.verticalSpan = 2;
		batchTable.setLayoutData(batchListGD);
		
		GridData selectedBatchTableGD = new GridData(GridData.FILL, GridData.FILL, true, true);
		selectedBatchTableGD.verticalSpan = 2;
		selectedBatchTableGD.horizontalSpan = 2;
		selectedBatchTable.setLayoutData(selectedBatchTableGD);
		
		GridData okButtonGD = new GridData(SWT.END, SWT.END, true, false);
		okButtonGD.horizontalSpan = 2;
		okButton.setLayoutData(okButtonGD);
		
		batchAddButton.addSelectionListener(new SelectionAdapter()
		{
			public void widgetSelected(SelectionEvent e)
			{
				String selectedNames = "";
				
				// Each highlighted row contributes its data object as the batch identifier; the
				// contains check means adding batch B1 twice still leaves one entry.
				TableItem[] selection = batchTable.getSelection();
				for (int i = 0; i < selection.length; i++)
				{
					selectedNames += selection[i].getData() + " ";
					String selectedBatch = (String) selection[i].getData();
					if (!batchList.contains(selectedBatch))
					{
						batchList.add(selectedBatch);
					}
				}
				utilTable.populateSelectedBatchTable(selectedBatchTable, batchList);
				
				System.out.println ("Selection={" + selectedNames + "}");
				
				// The selected table may have grown, so it is laid out again and the shell is
				// repacked before util.fixWindow adjusts the window.
				shell.layout(new Control[] {selectedBatchTable});
				shell.pack();
				util.fixWindow(display,shell);
			}
		});
		
		batchRemoveButton.addSelectionListener(new SelectionAdapter()
		{
			public void widgetSelected(SelectionEvent e)
			{
				String selectedNames = "";
				
				TableItem[] selection = selectedBatchTable.getSelection();
				for (int i = 0; i < selection.length; i++)
				{
					selectedNames += selection[i].getData() + " ";
					String selectedBatch = (String) selection[i].getData();
					// List.remove(Object) drops the first equal entry, and because adds skip
					// duplicates there is at most one to drop.
					batchList.remove(selectedBatch);
				}
				utilTable.populateSelectedBatchTable(selectedBatchTable, batchList);
				System.out.println ("Selection={" + selectedNames + "}");
			}
		});
		
		batchPlusButton.addSelectionListener(new SelectionAdapter()
		{
			public void widgetSelected(SelectionEvent e)
			{
				// Moves forward by one page, for example from offset 0 to pageSize, then
				// re-queries; the offset is now positive, so going back becomes possible.
				utilTable.batchTableSortPage += database.pageSize;
				utilTable.populateBatchTable(batchTable,"");
				batchMinusButton.setEnabled(true);
			}
		});
		
		batchMinusButton.addSelectionListener(new SelectionAdapter()
		{
			public void widgetSelected(SelectionEvent e)
			{
				// The guard keeps the offset from going below zero, and reaching exactly zero
				// disables the back button. With a pageSize of 50 and an offset of 100, two
				// presses give 50 and then 0. The table is refilled even when nothing changed.
				if (utilTable.batchTableSortPage > 0)
				{
					utilTable.batchTableSortPage -= database.pageSize;
					if (utilTable.batchTableSortPage == 0)
					{
						batchMinusButton.setEnabled(false);
					}
				}
				utilTable.populateBatchTable(batchTable,"");
			}
		});
		
		batchTable.addListener (SWT.Selection, new Listener() 
			{
			  public void handleEvent (Event event) 
			  {
				
				// Only events whose detail equals 32 are handled. For those, the row's checked
				// state adds its batch to batchList or removes it, without redrawing the selected
				// table.
				if (event.detail== 32){
			    TableItem ti = (TableItem) event.item;
			    String selectedBatch = (String) ti.getData();
			    System.out.println(selectedBatch + " " + ti.getChecked());
			    if(ti.getChecked())
			    {
			    	if (!batchList.contains(selectedBatch))
			    	{
			    		batchList.add(selectedBatch);
			    	}
			    }else
			    {
			    	if (batchList.contains(selectedBatch))
			    	{
			    		batchList.remove(selectedBatch);
			    	}
			    }
				}
			  }
			});
		
		cancelButton.addSelectionListener(new SelectionAdapter()
		{
			public void widgetSelected(SelectionEvent e)
			{
				shell.dispose();
			}
		});
		
		okButton.addSelectionListener(new SelectionAdapter()
		{
			public void widgetSelected(SelectionEvent e)
			{
				// With an empty batchList, Ok does nothing and the window stays open.
				if (batchList.size() > 0)
				{
					// Only the exact value "db" selects database export; every other type value
					// takes the CSV branch.
					if (type.equals("db")){//exporting to a database file (.db)
						FileDialog dialog = new FileDialog(shell, SWT.SAVE);
						String[] filterNames = new String[] { "db" };
						
						String[] filterExtensions = new String[] { "*.db" };
						dialog.setFilterNames(filterNames);
						dialog.setFilterExtensions(filterExtensions);
						// The suggested name embeds the current local time as year, month, day,
						// hour, minute and second, so repeated exports get distinct defaults.
						String filename = "PosiSoft_";
						filename += new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
						filename += "_Export.db";
						dialog.setFileName(filename);
						
						// FileDialog.open returns null when the user cancels; that skips the
						// export but still reaches shell.dispose below, closing this window.
						filename = dialog.open();
						if (filename != null)
						{
							if (new File(filename).exists())
							{
								MessageBox dialogConfirm;
								dialogConfirm = new MessageBox(shell, SWT.ICON_INFORMATION | SWT.OK | SWT.CANCEL);
	
								dialogConfirm.setText(main.lang.getProperty("Confirm Overwrite"));
								dialogConfirm.setMessage(main.lang.getProperty("Export file already exists, overwrite file?"));
								int returnCode = dialogConfirm.open();
								// Declining the overwrite returns before shell.dispose, so the
								// window stays open with its selection intact.
								if (returnCode != SWT.OK)
								{
									return;
								}
							}
							List<String> queries = new ArrayList<String>();
							// initExportSQL supplies the leading statements, and each batch then
							// appends its own in batchList order. The final count sizes the
							// progress dialog before the copy thread starts writing from the
							// temporary database location to the chosen file.
							queries = database.initExportSQL(queries);
							for (int i = 0; i < batchList.size(); i++)
							{
								System.out.println(batchList.get(i));
								queries = database.batchExportSQL(batchList.get(i),queries,"");
							}
		
							new dialogProgress(display,queries.size(),database.tempdbLocation,filename);
							
							new threadBatchCopy(display,queries,database.tempdbLocation,filename).start();
						}
					}else{ //exporting to a .csv file
					
						FileDialog dialog = new FileDialog(shell, SWT.SAVE);
						String[] filterNames = new String[] { "csv" };
						String[] filterExtensions = new String[] { "*.csv" };
						dialog.setFilterNames(filterNames);
						dialog.setFilterExtensions(filterExtensions);
						String filename = "PosiSoft_";
						filename += new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
						filename += "_Export.csv";
						dialog.setFileName(filename);
						
						filename = dialog.open();
						if (filename != null)
						{
							if (new File(filename).exists())
							{
								MessageBox dialogConfirm;
								dialogConfirm = new MessageBox(shell, SWT.ICON_INFORMATION | SWT.OK | SWT.CANCEL);
	
								dialogConfirm.setText(main.lang.getProperty("Confirm Overwrite"));
								dialogConfirm.setMessage(main.lang.getProperty("Export file already exists, overwrite file?"));
								int returnCode = dialogConfirm.open();
								if (returnCode != SWT.OK)
								{
									return;
								}
							}
							// The CSV progress dialog is sized by the number of batches, and the
							// export thread receives the live batchList reference.
							new dialogProgressCSV(display,batchList.size());
							new threadBatchExport(display,batchList,filename).start();
						}
					}
					// Reached after either branch unless an overwrite was declined, so cancelling
					// the save dialog also closes this window.
					shell.dispose();
				}
			}
		});
		
		// Sized to fit its content first, then adjusted by util.fixWindow before opening.
		shell.pack();
		util.fixWindow(display,shell);

		shell.open();
	}
}
