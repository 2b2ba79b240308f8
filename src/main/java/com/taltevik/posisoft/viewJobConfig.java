/*
 * Builds and runs an SWT dialog that creates or edits a job: its name, note, picture, place in the
 * job tree and the ordered list of batches linked to it. The constructor loads or initialises the
 * job record, lays out the widgets and wires their listeners. It then runs its own event loop
 * until the window is disposed, so it returns only after the dialog closes. Listeners edit shared
 * static state (the job j, batchList and batchesRemovedList) and redraw the left table through
 * updateAllBatchTable. OK writes everything back through database.insertJob with two change flags,
 * Delete removes the job, and clicking a column header re-sorts the selected batches, which also
 * reorders batchList.
 */
package com.taltevik.posisoft;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.text.Collator;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

import net.coobird.thumbnailator.Thumbnails;

import org.apache.commons.codec.binary.Base64;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.swt.widgets.TreeItem;

public class viewJobConfig {

	/**
	 * Static, so one dialog exists at a time: building a new one first disposes any shell still
	 * held here.
	 */
	static Shell shell;

	/**
	 * Sort direction shared by every sortable column of both sort kinds; each header click flips
	 * it, whichever column was clicked last.
	 */
	static int prevSortDir;

	static Label nameLabel, noteLabel, pictureLabel, pictureField, selectedBatchListLabel;

	static Button deleteButton, pictureRemoveButton, pictureBrowseButton, okButton, cancelButton,
			batchPlusButton, batchMinusButton, allBatchesButton;

	static Text nameField, noteField;

	static Group batchGroup, parentGroup;

	static Table batchTable, selectedBatchTable;

	/**
	 * picChanged and dataChanged are passed to database.insertJob on OK so it knows what changed;
	 * jobCreated is set only after that insert.
	 */
	boolean picChanged = false, dataChanged = false, jobCreated = false;
	
	/**
	 * Job being edited, static so updateAllBatchTable can read its id; replaced each time the
	 * constructor runs.
	 */
	static job j;
	
	/**
	 * Ordered UIDs of the batches chosen for the job; its order is what the move and sort actions
	 * change, and it is saved on OK.
	 */
	static List<String> batchList = new ArrayList<String>();
	
	/**
	 * UIDs taken out of the selection during this dialog; passed to populateBatchTable and cleared
	 * when a new dialog is built.
	 */
	static List<String> batchesRemovedList = new ArrayList<String>();
	
	Tree jobTree;


	/**
	 * Blocks until the window closes because of the event loop at the end; job_id "" means a new
	 * job, and newJobForImport hides the batch editing area.
	 */
	public viewJobConfig(final Display d, String job_id, threadSafeHashMap globalConfig, boolean newJobForImport, selection currentSelection) {
		if (shell != null)
			shell.dispose();
		// Eclipse SWT open new window
		final Properties lang = main.lang;
			
			// The new job object is used even for an existing job only until database.getJob
			// replaces it below.
			j = new job();
			batchesRemovedList.clear();
			// create the window
			shell = new Shell(d);
			// New job defaults: the name starts with today's date, and the id is "J" plus the
			// current time to the millisecond (17 digits), so two jobs made in the same
			// millisecond would share an id.
			if (job_id.equals("")) {
				j.timestamp = new SimpleDateFormat("yyyy-MM-dd").format(Calendar.getInstance().getTime());
				j.job_name = j.timestamp + " " + lang.getProperty("New Job");
				j.job_id = "J" + new SimpleDateFormat("yyyyMMddHHmmssSSS").format(Calendar.getInstance().getTime());
				j.note_text = "";
				j.picture = "";
				// Values 2 and 1 here drive the sync label built further down, which shows the
				// not-synced text whenever either flag is 2.
				j.sync = 2; //not synced to posisoft.net
				j.pic_sync = 1;
				// A new job starts under whatever job the current selection reports through
				// importJob.
				j.parent_id = currentSelection.importJob();
				shell.setText(lang.getProperty("New Job"));
			} else {
				j = database.getJob(job_id);
				shell.setText(lang.getProperty("Edit Job"));
			}
			shell.setImage(utilImage.get("../positector"));
			shell.setSize(250, 250);
			// Import mode uses one column fewer because the Delete button moves into the OK/Cancel
			// row there instead of taking its own cell in the shell grid.
			if (newJobForImport) {
				shell.setLayout(new GridLayout(3,false));
			} else {
				shell.setLayout(new GridLayout(4,false));
			}
			GridData labelGD = new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false);
			GridData fieldGD = new GridData(SWT.FILL, SWT.CENTER, false, false);
			nameLabel = new Label(shell, SWT.NONE);
			nameLabel.setText(lang.getProperty("Name") + ":");
			nameLabel.setLayoutData(labelGD);
			nameField = new Text(shell, SWT.BORDER);
			nameField.setText(j.job_name);
			nameField.setLayoutData(fieldGD);
			parentGroup = new Group(shell, SWT.SHADOW_IN);
			batchGroup = new Group(shell, SWT.SHADOW_IN);
				// The batch group is a 7-column grid (set further down); the two header labels
				// each span 3 columns with an empty label between, lining up over the two tables
				// and the arrow-button column.
				Label batchListLabel = new Label(batchGroup, SWT.NONE);
				batchListLabel.setText(lang.getProperty("Batches not linked to a Job") + ":");
				GridData batchListLabelGD = new GridData(SWT.BEGINNING, SWT.BEGINNING, true, false);
				batchListLabelGD.horizontalSpan = 3;
				batchListLabel.setLayoutData(batchListLabelGD);
				new Label(batchGroup, SWT.NONE);
				selectedBatchListLabel = new Label(batchGroup, SWT.NONE);
				selectedBatchListLabel.setText(lang.getProperty("Selected Batches") + ":");
				GridData selectedBatchListLabelGD = new GridData(SWT.BEGINNING, SWT.BEGINNING, true, false);
				selectedBatchListLabelGD.horizontalSpan = 3;
				selectedBatchListLabel.setLayoutData(selectedBatchListLabelGD);
				batchTable = new Table(batchGroup, SWT.MULTI | SWT.BORDER | SWT.FULL_SELECTION);
				batchTable.setLinesVisible(true);
				batchTable.setHeaderVisible(true);
			Button batchAddButton = new Button(batchGroup, SWT.PUSH);
			batchAddButton.setImage(utilImage.get("next_arrow"));
			batchAddButton.setLayoutData(new GridData(SWT.CENTER, SWT.END, false, true));
				selectedBatchTable = new Table(batchGroup, SWT.MULTI | SWT.BORDER | SWT.FULL_SELECTION);
				selectedBatchTable.setLinesVisible(true);
				selectedBatchTable.setHeaderVisible(true);
			Button batchRemoveButton = new Button(batchGroup, SWT.PUSH);
			batchRemoveButton.setImage(utilImage.get("back_arrow"));
			batchRemoveButton.setLayoutData(new GridData(SWT.CENTER, SWT.BEGINNING, false, true));
				allBatchesButton = new Button(batchGroup, SWT.CHECK);
				allBatchesButton.setText(main.lang.getProperty("View All Batches"));
				// Toggling the checkbox swaps the left header text and reloads the left table with
				// the matching filter.
				allBatchesButton.addSelectionListener(new SelectionAdapter() {
					public void widgetSelected(SelectionEvent e) {
						if (allBatchesButton.getSelection()) {
							batchListLabel.setText(lang.getProperty("All Batches") + ":");
						} else {
							batchListLabel.setText(lang.getProperty("Batches not linked to a Job") + ":");
						}
						updateAllBatchTable();
					}
				});
				batchMinusButton = new Button(batchGroup, SWT.PUSH);
				// Paging buttons move utilTable.batchTableSortPage by database.pageSize; back is
				// disabled when the offset is already at or below 0.
				if (utilTable.batchTableSortPage <= 0) {
					batchMinusButton.setEnabled(false);
				}
				batchMinusButton.setImage(utilImage.get("back_arrow"));
				batchMinusButton.setLayoutData(new GridData(SWT.END, SWT.BEGINNING, true, false));
				batchPlusButton = new Button(batchGroup, SWT.PUSH);
				// Forward starts disabled; this class only enables the back button, in the forward
				// button's listener.
				batchPlusButton.setEnabled(false);
				batchPlusButton.setImage(utilImage.get("next_arrow"));
				batchPlusButton.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false));
			new Label(batchGroup, SWT.NONE);
			Label orderLabel = new Label(batchGroup, SWT.NONE);
			orderLabel.setText(lang.getProperty("Order") + ":");
			orderLabel.setLayoutData(new GridData(SWT.END, SWT.CENTER, true, false));
			Button moveUp = new Button(batchGroup, SWT.PUSH);
			moveUp.setImage(utilImage.get("up_arrow"));
			Button moveDown = new Button(batchGroup, SWT.PUSH);
			moveDown.setImage(utilImage.get("down_arrow"));
			noteLabel = new Label(shell, SWT.NONE);
			noteLabel.setText(lang.getProperty("Note") + ":");
			noteLabel.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, true));
			noteField = new Text(shell, SWT.MULTI | SWT.V_SCROLL | SWT.BORDER | SWT.WRAP);
			noteField.setText(j.note_text);
			GridData noteFieldGD = new GridData(SWT.FILL, SWT.FILL, true, true);
			noteFieldGD.heightHint = 100;
			noteField.setLayoutData(noteFieldGD);
			pictureLabel = new Label(shell, SWT.NONE);
			pictureLabel.setText(lang.getProperty("Picture") + ":");
			pictureLabel.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false));
			Group pictureGroup = new Group(shell, SWT.SHADOW_IN);
			pictureGroup.setLayout(new GridLayout(2,false));
				pictureField = new Label(pictureGroup, SWT.BORDER);
				// SWT images hold OS resources that are not freed with the label, so the shown
				// image is disposed when the label goes away.
				pictureField.addListener(SWT.Dispose, new Listener() {
					public void handleEvent(Event e) {
						Image shown = ((Label) e.widget).getImage();
						if (shown != null) shown.dispose();
					}
				});
				GridData pictureFieldGD = new GridData(SWT.BEGINNING, SWT.BEGINNING, true, false);
				pictureFieldGD.verticalSpan = 2;
				pictureFieldGD.minimumWidth = 240;
				// if picture data exists, show picture
				if (!j.picture.equals("") && !j.picture.equals("null")) {
					System.out.println("[" + j.picture + "]");
					ByteArrayInputStream bais = new ByteArrayInputStream (Base64.decodeBase64(j.picture));
					Image image = new Image(d, bais);
					pictureField.setImage(image);
				}
				pictureField.setLayoutData(pictureFieldGD);
				pictureBrowseButton = new Button(pictureGroup, SWT.PUSH);
				pictureBrowseButton.setText(lang.getProperty("Browse..."));
				pictureBrowseButton.setLayoutData(new GridData(SWT.BEGINNING, SWT.END, false, false));
				pictureRemoveButton = new Button(pictureGroup, SWT.PUSH);
				pictureRemoveButton.setText(lang.getProperty("Remove"));
				pictureRemoveButton.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false));
			Label customFieldsLabel = new Label(shell, SWT.NONE);
			customFieldsLabel.setText(main.lang.getProperty("Custom Fields") + ":");
			customFieldsLabel.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false));
			Button customFieldsButton = new Button(shell, SWT.PUSH);
			customFieldsButton.setText(main.lang.getProperty("Edit Custom Fields"));
			customFieldsButton.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent e) {
					// Opens the custom field editor for this job id; for a new job that id is not
					// yet in the database until OK is pressed.
					new viewAdvancedEditor().go(d, j.job_id, null, null, true);
				}
			});
			Label syncLabel = new Label(shell, SWT.WRAP);
			// Both flags 1 gives synced; either flag 2 gives not synced; any other pair falls to
			// the old-firmware text.
			if (j.sync == 1 && j.pic_sync == 1) {
				syncLabel.setText(lang.getProperty("Synced with PosiSoft.net"));
			} else if (j.sync == 2 || j.pic_sync == 2) {
				syncLabel.setText(lang.getProperty("Not synced with PosiSoft.net"));
			} else {
				syncLabel.setText(lang.getProperty("From old firmware and can not be synced with PosiSoft.net"));
			}
			GridData gd = new GridData(SWT.FILL,SWT.FILL,false,false);
			gd.horizontalSpan = 2;
			gd.verticalSpan = 1;
			syncLabel.setLayoutData(gd);
			// Outside import mode Delete is a direct cell of the shell grid; in import mode it is
			// created inside okCancel, so either way deleteButton exists before its text is set.
			if (!newJobForImport) {
				deleteButton = new Button(shell, SWT.PUSH);
			}
			Composite okCancel = new Composite(shell, SWT.NONE);
			if (newJobForImport) {
				okCancel.setLayout(new GridLayout(4,false));
				deleteButton = new Button(okCancel, SWT.PUSH);
			} else {
				okCancel.setLayout(new GridLayout(3,false));
			}
				deleteButton.setText(lang.getProperty("Delete"));
			parentGroup.setLayout(new GridLayout(1,false));
				new Label(parentGroup, SWT.NONE).setText(lang.getProperty("Location") + ":");
				// This local tree, not the jobTree field, is the one the OK listener reads for the
				// new parent.
				Tree jobTree = utilTable.initJobMinimalBatchTree(parentGroup);
				utilTable.populateJobTree(jobTree, j.parent_id, j.job_id);
				// A "Not in a Job" row is inserted first with data "", so choosing it saves an
				// empty parent id; it is selected when populateJobTree selected nothing.
				TreeItem noItem = new TreeItem(jobTree, 0, 0);
				noItem.setText(lang.getProperty("Not in a Job"));
				noItem.setData("");
				jobTree.setLayoutData(new GridData(SWT.FILL,SWT.FILL,false,true));
				if (jobTree.getSelectionCount() < 1) {
					jobTree.select(noItem);
				}
				for (TreeColumn tc : jobTree.getColumns())
					tc.pack();
			GridData parentGroupGD = new GridData(SWT.FILL,SWT.FILL,true,true);
			parentGroupGD.horizontalSpan = 1;
			// The location and batch groups each span 5 rows so they stand beside the name, note,
			// picture, custom fields and sync rows.
			parentGroupGD.verticalSpan = 5;
			parentGroup.setLayoutData(parentGroupGD);
			GridData okCancelGD = new GridData(SWT.FILL,SWT.FILL,false,false);
			okCancelGD.horizontalSpan = 3;
			okCancel.setLayoutData(okCancelGD);
			Button helpButton = new Button(okCancel, SWT.PUSH);
			helpButton.setImage(utilImage.get("help16"));
			helpButton.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent e) {
					util.viewHelp("job");
				}
			});
			helpButton.setLayoutData(new GridData(SWT.CENTER,SWT.END,true,false));
			okButton = new Button(okCancel, SWT.PUSH);
			okButton.setText(lang.getProperty("Ok"));
			okButton.setLayoutData(new GridData(SWT.END,SWT.END,false,false));
			cancelButton = new Button(okCancel, SWT.PUSH);
			cancelButton.setText(lang.getProperty("Cancel"));
			cancelButton.setLayoutData(new GridData(SWT.BEGINNING,SWT.END,false,false));
		batchGroup.setLayout(new GridLayout(7,false));
		GridData infoGD = new GridData(SWT.FILL,SWT.FILL,true,true);
		infoGD.horizontalSpan = 1;
		infoGD.verticalSpan = 5;
		batchGroup.setLayoutData(infoGD);
		GridData batchListGD = new GridData(SWT.FILL,SWT.FILL,true,true);
		batchListGD.horizontalSpan = 3;
		batchListGD.verticalSpan = 2;
		batchTable.setLayoutData(batchListGD);
		GridData selectedBatchTableGD = new GridData(SWT.FILL,SWT.FILL,true,true);
		selectedBatchTableGD.horizontalSpan = 3;
		selectedBatchTableGD.verticalSpan = 2;
		selectedBatchTable.setLayoutData(selectedBatchTableGD);
		// Initial selection: a new normal job takes the batches currently selected in the main
		// view, a new import job starts empty, and an existing job loads its linked batch UIDs.
		if (job_id.equals("")) {
			if (!newJobForImport) {
				batchList = currentSelection.selectedBatches();
			} else {
				batchList = new ArrayList<String>();
			}
		} else {
			batchList = database.getBatchUIDs(j.job_id);
		}
		// initialize table
		utilTable.initBatchTable(batchTable, "viewJobConfig" );		
		// The left table must be filled after batchList is set, since populateBatchTable receives
		// that list.
		updateAllBatchTable();
		utilTable.populateSelectedBatchTable(selectedBatchTable,batchList);
		// Columns 0, 2 and 3 sort as text and 1, 4 and 5 as numbers; these listeners are attached
		// again after every repopulation of the selected table.
		selectedBatchTable.getColumn(0).addListener(SWT.Selection, sortListenerStr());
		selectedBatchTable.getColumn(1).addListener(SWT.Selection, sortListenerFloat());
		selectedBatchTable.getColumn(2).addListener(SWT.Selection, sortListenerStr());
		selectedBatchTable.getColumn(3).addListener(SWT.Selection, sortListenerStr());
		selectedBatchTable.getColumn(4).addListener(SWT.Selection, sortListenerFloat());
		selectedBatchTable.getColumn(5).addListener(SWT.Selection, sortListenerFloat());
		batchPlusButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// Example with a page size of 50: forward moves the offset from 0 to 50 and
				// enables back.
				utilTable.batchTableSortPage += database.pageSize;
				updateAllBatchTable();
				batchMinusButton.setEnabled(true);
			}
		});
		batchMinusButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// Back subtracts only while the offset is above 0 and disables itself when it
				// lands exactly on 0, e.g. 100 to 50 to 0.
				if (utilTable.batchTableSortPage > 0) {
					utilTable.batchTableSortPage -= database.pageSize;
					if (utilTable.batchTableSortPage == 0) {
						batchMinusButton.setEnabled(false);
					}
				}
				updateAllBatchTable();
			}
		});
		batchAddButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// Remembers whether the selected table was empty, since the first added batches
				// need a relayout.
				int startCount = batchList.size();
	    		
	    		String string = "";
	    		TableItem[] selection = batchTable.getSelection();
	    		
	    		// Each chosen row's data is its batch UID; duplicates are skipped, and the UID is
	    		// taken off batchesRemovedList because it is selected again.
	    		for (int i = 0; i < selection.length; i++) {
	    			string += selection[i].getData() + " ";
	    			String selectedBatch = (String) selection[i].getData();
	    			if (!batchList.contains(selectedBatch)) {
	    				batchList.add(selectedBatch);
	    			}
	    			batchesRemovedList.remove(selectedBatch);
	    		}
				dataChanged = true;
	    		utilTable.populateSelectedBatchTable(selectedBatchTable,batchList);
	    		updateAllBatchTable();
	    		selectedBatchTable.getColumn(0).addListener(SWT.Selection, sortListenerStr());
				selectedBatchTable.getColumn(1).addListener(SWT.Selection, sortListenerFloat());
				selectedBatchTable.getColumn(2).addListener(SWT.Selection, sortListenerStr());
				selectedBatchTable.getColumn(3).addListener(SWT.Selection, sortListenerStr());
				selectedBatchTable.getColumn(4).addListener(SWT.Selection, sortListenerFloat());
				selectedBatchTable.getColumn(5).addListener(SWT.Selection, sortListenerFloat());
	    		System.out.println("Selection={" + string + "}");
	    		// Going from no selected batches to some changes the selected table's size, so the
	    		// group and shell are laid out and packed again.
	    		if (startCount == 0) {
					batchGroup.layout(new Control[] {selectedBatchTable});
					shell.layout(new Control[] {batchGroup});
					shell.pack();
				}
				util.fixWindow(d, shell);
			}
		});
		moveUp.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// With nothing selected an info box is shown; otherwise the row swaps with the one
				// above it.
				if (selectedBatchTable.getSelectionIndex() == -1) {
					MessageBox warningDialog = new MessageBox(shell, SWT.OK | SWT.ICON_INFORMATION);
					warningDialog.setMessage(lang.getProperty("No batch is currently selected."));
					warningDialog.open();
				} else {
					// Example: selection at index 2 swaps batchList entries 1 and 2, redraws and
					// reselects index 1; at index 0 moveToIndex is -1 and nothing happens.
					int moveToIndex = selectedBatchTable.getSelectionIndex() - 1;
					if (moveToIndex > -1) {
						String batchToMove = batchList.get(selectedBatchTable.getSelectionIndex());
						String batchReplace = batchList.get(moveToIndex);
						batchList.set(moveToIndex, batchToMove);
						batchList.set(selectedBatchTable.getSelectionIndex(), batchReplace);
			    		utilTable.populateSelectedBatchTable(selectedBatchTable,batchList);
			    		selectedBatchTable.getColumn(0).addListener(SWT.Selection, sortListenerStr());
						selectedBatchTable.getColumn(1).addListener(SWT.Selection, sortListenerFloat());
						selectedBatchTable.getColumn(2).addListener(SWT.Selection, sortListenerStr());
						selectedBatchTable.getColumn(3).addListener(SWT.Selection, sortListenerStr());
						selectedBatchTable.getColumn(4).addListener(SWT.Selection, sortListenerFloat());
						selectedBatchTable.getColumn(5).addListener(SWT.Selection, sortListenerFloat());
						selectedBatchTable.setSelection(moveToIndex);
						dataChanged = true;
					}
				}
			}
		});
		moveDown.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				if (selectedBatchTable.getSelectionIndex() == -1) {
					MessageBox warningDialog = new MessageBox(shell, SWT.OK | SWT.ICON_INFORMATION);
					warningDialog.setMessage(lang.getProperty("No batch is currently selected."));
					warningDialog.open();
				} else {
					// Mirror of move up: a row swaps with the next one, and the last row stays put
					// because moveToIndex would reach batchList.size().
					int moveToIndex = selectedBatchTable.getSelectionIndex() + 1;
					if (moveToIndex < batchList.size()) {
						String batchToMove = batchList.get(selectedBatchTable.getSelectionIndex());
						String batchReplace = batchList.get(moveToIndex);
						batchList.set(moveToIndex, batchToMove);
						batchList.set(selectedBatchTable.getSelectionIndex(), batchReplace);
			    		utilTable.populateSelectedBatchTable(selectedBatchTable,batchList);
			    		selectedBatchTable.getColumn(0).addListener(SWT.Selection, sortListenerStr());
						selectedBatchTable.getColumn(1).addListener(SWT.Selection, sortListenerFloat());
						selectedBatchTable.getColumn(2).addListener(SWT.Selection, sortListenerStr());
						selectedBatchTable.getColumn(3).addListener(SWT.Selection, sortListenerStr());
						selectedBatchTable.getColumn(4).addListener(SWT.Selection, sortListenerFloat());
						selectedBatchTable.getColumn(5).addListener(SWT.Selection, sortListenerFloat());
						selectedBatchTable.setSelection(moveToIndex);
						dataChanged = true;
					}
				}
			}
		});
		batchRemoveButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				String string = "";
	    		TableItem[] selection = selectedBatchTable.getSelection();
	    		// Each selected UID leaves batchList and is recorded in batchesRemovedList before
	    		// both tables are redrawn.
	    		for (int i = 0; i < selection.length; i++) {
	    			string += selection[i].getData() + " ";
	    			String selectedBatch = (String) selection[i].getData();
	    			batchList.remove(selectedBatch);
		    		batchesRemovedList.add(selectedBatch);
	    		}
				dataChanged = true;
				utilTable.populateSelectedBatchTable(selectedBatchTable,batchList);
				updateAllBatchTable();
				selectedBatchTable.getColumn(0).addListener(SWT.Selection, sortListenerStr());
				selectedBatchTable.getColumn(1).addListener(SWT.Selection, sortListenerFloat());
				selectedBatchTable.getColumn(2).addListener(SWT.Selection, sortListenerStr());
				selectedBatchTable.getColumn(3).addListener(SWT.Selection, sortListenerStr());
				selectedBatchTable.getColumn(4).addListener(SWT.Selection, sortListenerFloat());
				selectedBatchTable.getColumn(5).addListener(SWT.Selection, sortListenerFloat());
	    		System.out.println("Selection={" + string + "}");
			}
		});
		pictureRemoveButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// Clearing j.picture to "" is what later saves the job without a picture; the old
				// image is disposed only after the label stops using it.
				j.picture = "";
				Image oldImage = pictureField.getImage();
				pictureField.setImage(null);
				if (oldImage != null) oldImage.dispose();
				picChanged = true;
			}
		});
		pictureBrowseButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				FileDialog dlg = new FileDialog(shell, SWT.OPEN);
				// open returns null when the dialog is cancelled, which leaves the current picture
				// as it was.
				String fileName = dlg.open();
				if (fileName != null) {
					System.out.println(fileName);
					try {
						ByteArrayOutputStream baos = new ByteArrayOutputStream();
						// Thumbnailator scales the file to fit within 480 by 480, keeping its
						// proportions, writes it in the format picked from the file name at
						// quality 0.9, and the bytes become the Base64 picture text.
						Thumbnails.of(new File[] {new File(fileName)}).size(480,480).outputFormat(util.getImageFormatFromFileName(fileName)).outputQuality(0.9).toOutputStream(baos);
						j.picture = Base64.encodeBase64String(baos.toByteArray());
						System.out.println(j.picture);
						// The shown image is built from the encoded bytes just stored, and the old
						// image is disposed after the swap.
						ByteArrayInputStream bais = new ByteArrayInputStream (Base64.decodeBase64(j.picture));
						Image image = new Image(d, bais);
						Image oldImage = pictureField.getImage();
						pictureField.setImage(image);
						if (oldImage != null) oldImage.dispose();
						shell.pack();
						// resize tables if needed
						int maxTableSize = (d.getPrimaryMonitor().getBounds().width - 750)/2 ;
						if (j.picture.equals("")) {
							maxTableSize = (d.getPrimaryMonitor().getBounds().width - 550)/2;
						}
						if (batchTable.getBounds().width > maxTableSize) {
							((GridData)batchTable.getLayoutData()).widthHint = maxTableSize;
							((GridData)selectedBatchTable.getLayoutData()).widthHint = maxTableSize;
						}
						shell.pack();
						util.fixWindow(d, shell);
						pictureField.getShell().layout(true,true);
						picChanged = true;
					} catch(Exception ex) {
						ex.printStackTrace();
						MessageBox warningDialog = new MessageBox(main.shell, SWT.OK | SWT.ICON_INFORMATION);
						warningDialog.setMessage(main.lang.getProperty("This isn't a supported image type. These types are supported: GIF, PNG, JPEG"));
						warningDialog.open();
					}
	
				}
			}
		});
		okButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// The new parent is the data of the first selected tree row: "" for the "Not in a
				// Job" row, otherwise whatever populateJobTree stored there.
				String new_parent = null;
				if (jobTree.getSelectionCount() > 0 ) {	
					new_parent = (String) jobTree.getSelection()[0].getData();
				}
				// Any change to the name, note or location sets dataChanged even when no batch
				// changed.
				if (!j.job_name.equals(nameField.getText()) || !j.note_text.equals(noteField.getText()) || !new_parent.equals(j.parent_id)) {
					dataChanged = true;
				}
				// The edited fields are copied into j only after the comparison above, which needs
				// the old values.
				j.job_name = nameField.getText();
				j.note_text = noteField.getText();
				j.parent_id = new_parent;
				j.printJob();
				database.insertJob(j, batchList, dataChanged, picChanged);
				jobCreated = true;
				main.viewMain.selectJob(j.job_id);
				// The batch paging offset is reset to 0 before the main tree is rebuilt.
				utilTable.batchTableSortPage = 0;
				main.viewMain.updateJobBatchTree();
				// Import mode skips the PDF refresh and auto sync that a normal save triggers.
				if (!newJobForImport) {
					main.viewMain.autoRefreshPDF();
					main.autoSync();
				}
				// Disposing the shell ends the constructor's event loop.
				shell.dispose();
			}
		});
		deleteButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// Deletion needs confirmation; Cancel or closing the box leaves the job and the
				// dialog open.
				MessageBox dialog = new MessageBox(shell, SWT.ICON_INFORMATION | SWT.OK | SWT.CANCEL);
				dialog.setText(lang.getProperty("Confirm Deletion"));
				dialog.setMessage(lang.getProperty("Permanently delete this job?") + "\n" +lang.getProperty("Batches will be retained.") );
				// open dialog and await user selection
				int returnCode = dialog.open();
				System.out.println("Return code was:" + returnCode);
				if (returnCode == SWT.OK) {
					System.out.println("SWT.OK");
					// Only the job row is deleted here; the main view then drops the job from its
					// selection and redraws its toolbar, tree and PDF.
					database.deleteJob(j.job_id);
					main.viewMain.deselectJob(j.job_id);
					main.viewMain.updateJobBatchToolbar();
					main.viewMain.updateJobBatchTree();
					main.viewMain.autoRefreshPDF();
					shell.dispose();
				}
			}
		});
		cancelButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				shell.dispose();
			}
		});
		// In import mode the batch group is hidden and excluded from the grid, so it leaves no
		// empty space.
		if (newJobForImport) {
			batchGroup.setVisible(false);
			((GridData)batchGroup.getLayoutData()).exclude = true;
		}
		shell.pack();
		// Same width cap as after choosing a picture, applied once using the picture the job had
		// when loaded.
		int maxTableSize = (d.getPrimaryMonitor().getBounds().width - 750)/2 ;
		if (j.picture.equals("")) {
			maxTableSize = (d.getPrimaryMonitor().getBounds().width - 550)/2;
		}
		if (batchTable.getBounds().width > maxTableSize) {
			((GridData)batchTable.getLayoutData()).widthHint = maxTableSize;
			((GridData)selectedBatchTable.getLayoutData()).widthHint = maxTableSize;
		}
		shell.pack();
		util.fixWindow(d, shell);
		shell.open();
		// Event loop - keeps the window open until shell disposed
		while (d != null && !d.isDisposed() && !shell.isDisposed()) {
			if (!d.readAndDispatch()) {
				d.sleep();
			}
		}
	}
	
	
	/**
	 * Sorts the table of the clicked column by that column's numeric text, with commas read as
	 * decimal points. Each row from the second on is compared with every earlier row; at the first
	 * one it should come before, it is rebuilt at that index with the same texts, data and check
	 * state, and the item array is read again. When prevSortDir is -1 a row moves before any
	 * larger value, giving ascending order, e.g. 3,1,2 becomes 1,3,2 then 1,2,3; when it is 1 a
	 * row moves before any value not larger, giving descending order. Column 6 is then renumbered
	 * from 1 and batchList is rebuilt in the new row order.
	 */
	Listener sortListenerFloat() {
	    return new Listener() {
	      public void handleEvent(Event e) {
	        // determine new sort column and direction
	        TableColumn column = (TableColumn) e.widget;
	        Table table = column.getParent();
	        table.setSortColumn(column);
	        TableItem[] items = table.getItems();
	        int index = (Integer) column.getData();
	        if (prevSortDir == 1) {
	        	prevSortDir = -1;
	        	table.setSortDirection(SWT.UP);
	        } else {
	        	prevSortDir = 1;
	        	table.setSortDirection(SWT.DOWN);
	        }
	        for (int i = 1; i < items.length; i++) {
	        	float value1 = Float.valueOf(items[i].getText(index).replace(",", "."));
	        	for (int j = 0; j < i; j++) {
	        		float value2 = Float.valueOf(items[j].getText(index).replace(",", "."));
	        		if ((value1 < value2 ? 1 : -1) * prevSortDir < 0) {
	        			String[] values = new String[table.getColumnCount()];
	        			for (int k = 0; k < table.getColumnCount(); k++) {
	        				values[k] = items[i].getText(k);
		        		}
	        			Object data = items[i].getData();
	        			Boolean checked = items[i].getChecked();
	        			items[i].dispose();
	        			TableItem item = new TableItem(table, SWT.NONE, j);
	        			item.setText(values);
	        			item.setData(data);
	        			item.setChecked(checked);
	        			items = table.getItems();
	        			break;
	        		}
	        	}
	        }
	        table.setSortColumn(column);
	  		ArrayList<String> newBatchList = new ArrayList<String>();
			for(int i = 0; i < items.length; i++) {
				items[i].setText(6,"" + (i+1));
				newBatchList.add((String) items[i].getData());
			}
			batchList = newBatchList;
			dataChanged = true;
	      }
	    };
	  }
	
	/**
	 * Same insertion move as the numeric sort, but rows are compared as text with a Collator for
	 * the default locale. With prevSortDir 1 a row moves before the first earlier row it collates
	 * before, giving ascending order; with -1 the comparison is reversed, giving descending order.
	 * Afterwards column 6 shows each row's position from 1, and batchList takes the new row order
	 * and is marked changed, so sorting decides the saved batch order.
	 */
	Listener sortListenerStr() {
	    return new Listener() {
	      public void handleEvent(Event e) {
	        // determine new sort column and direction
	        Collator collator = Collator.getInstance(Locale.getDefault());
	        TableColumn column = (TableColumn) e.widget;
	        Table table = column.getParent();
	        table.setSortColumn(column);
	        TableItem[] items = table.getItems();
	      
	        int index = (Integer) column.getData();
	        if (prevSortDir == 1) {
	        	prevSortDir = -1;
	        	table.setSortDirection(SWT.DOWN);
	        } else {
	        	prevSortDir = 1;
	        	table.setSortDirection(SWT.UP);
	        }
	        for (int i = 1; i < items.length; i++) {
	        	String value1 = items[i].getText(index);
	        	for (int j = 0; j < i; j++) {
	        		String value2 = items[j].getText(index);
	        		if (collator.compare(value1, value2) * prevSortDir < 0) {
	        			String[] values = new String[table.getColumnCount()];
	        			for (int k = 0; k < table.getColumnCount(); k++) {
	        				values[k] = items[i].getText(k);
		        		}
	        			Object data = items[i].getData();
	        			Boolean checked = items[i].getChecked();
	        			items[i].dispose();
	        			TableItem item = new TableItem(table, SWT.NONE, j);
	        			item.setText(values);
	        			item.setData(data);
	        			item.setChecked(checked);
	        			items = table.getItems();
	        			break;
	        		}
	        	}
	        }
	        table.setSortColumn(column);
	  		ArrayList<String> newBatchList = new ArrayList<String>();
			for(int i = 0; i < items.length; i++) {
				items[i].setText(6,"" + (i+1));
				newBatchList.add((String) items[i].getData());
			}
			batchList = newBatchList;
			dataChanged = true;
	      }
	    };
	  }
	
	/**
	 * Reloads the left table from the statics set by the constructor, so it works only after
	 * batchTable, allBatchesButton and j exist. The checkbox picks an empty filter string when
	 * checked and "-1" otherwise, matching the header text shown, and the current selection and
	 * removed lists are passed along.
	 */
	static void updateAllBatchTable() {
		utilTable.populateBatchTable(batchTable, (allBatchesButton.getSelection() ? "" : "-1"), batchList, j.job_id, batchesRemovedList);
	}

}
