/*
 * Builds an export of chosen jobs into a separate .db file. The static jobList starts with the
 * currently selected jobs and all their descendants. The add button, the remove button and
 * check-box toggles in the tree then edit that list, and the right-hand table is redrawn from it
 * after add and remove. OK asks for a target file and confirms any overwrite. It then collects SQL
 * strings: database.initExportSQL first, then for each job its batches' batchExportSQL followed by
 * its jobSQL. The list is passed to a dialogProgress and a threadBatchCopy, which take the temp
 * database location and the chosen file. A new window disposes any earlier one, since the shell
 * and widgets are static.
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
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.swt.widgets.TreeItem;

public class viewJobExport {

    //main view components
    static Shell shell;
    /**
     * Each construction overwrites these static widget fields after the previous window is
     * disposed.
     */
    static Tree jobTree;
    static Table selectedBatchTable;
    static Button okButton;
    static Button cancelButton;
    //variables
    static List<String> jobList = new ArrayList<String>();

    ////////////////////////////////////////////////////////////////////////////
    // Constructor
    ////////////////////////////////////////////////////////////////////////////
    public viewJobExport(final Display d, final selection currentSelection) {

        jobList = new ArrayList<String>();
        if (shell != null) {
            shell.dispose();
        }

        // Selected jobs come first, then descendants not yet present, e.g. selection [J1] with
        // descendants [J2, J3] gives [J1, J2, J3]; a descendant shared by two selected jobs
        // appears once.
        jobList.addAll(currentSelection.selectedJobs());
        for (String jobId : currentSelection.selectedJobs()) {
            for (String j : database.getJobDescendants(jobId, false)) {
                if (!jobList.contains(j)) {
                    jobList.add(j);
                }
            }
        }

        Properties lang = main.lang;
        shell = new Shell(d);
        final Image shellImage = new Image(d, main.basePath + "res/positector.png");
        shell.setImage(shellImage);
        shell.addListener(SWT.Dispose, new Listener() {

            public void handleEvent(Event event) {
                shellImage.dispose();
            }
        });
        shell.setSize(250, 250);
        shell.setText(lang.getProperty("Export Jobs"));
        // Five columns, as in the associate window: the tree spans two, the arrow buttons share
        // the middle column and the selected-jobs table spans two.
        GridLayout layout = new GridLayout(5, false);
        shell.setLayout(layout);

        // Top labels
        Label jobListLabel = new Label(shell, SWT.NONE);
        jobListLabel.setText(lang.getProperty("All Jobs") + ":");
        GridData jobListLabelGD = new GridData(SWT.BEGINNING, SWT.BEGINNING, true, false);
        jobListLabelGD.horizontalSpan = 3;
        jobListLabel.setLayoutData(jobListLabelGD);

        Label selectedBatchListLabel = new Label(shell, SWT.NONE);
        selectedBatchListLabel.setText(lang.getProperty("Selected Jobs") + ":");

        //job tree initialize
        jobTree = utilTable.initJobMinimalBatchTree(shell);

        //add button(s)
        Button jobAddButton = new Button(shell, SWT.PUSH);
        jobAddButton.setImage(utilImage.get("next_arrow"));
        jobAddButton.setLayoutData(new GridData(SWT.CENTER, SWT.END, false, true));

        //selected jobs table(s)
        selectedBatchTable = new Table(shell, SWT.BORDER | SWT.MULTI | SWT.FULL_SELECTION);
        selectedBatchTable.setLinesVisible(true);
        selectedBatchTable.setHeaderVisible(true);

        //remove button(s)
        Button jobRemoveButton = new Button(shell, SWT.PUSH);
        jobRemoveButton.setImage(utilImage.get("back_arrow"));
        jobRemoveButton.setLayoutData(new GridData(SWT.CENTER, SWT.BEGINNING, false, true));

        okButton = new Button(shell, SWT.PUSH);
        okButton.setText(lang.getProperty("Ok"));
        cancelButton = new Button(shell, SWT.PUSH);
        cancelButton.setText(lang.getProperty("Cancel"));
        cancelButton.setLayoutData(new GridData(SWT.BEGINNING, SWT.END, false, false));

        //populate main tree
        utilTable.populateJobTree(jobTree, "", "");
        // The table shows the starting list before the user changes anything.
        utilTable.populateSelectedJobTable(selectedBatchTable, jobList);

        for (TreeColumn tc : jobTree.getColumns()) {
            tc.pack();
        }

        GridData jobListGD = new GridData(SWT.FILL, SWT.FILL, true, true);
        jobListGD.horizontalSpan = 2;
        jobListGD.verticalSpan = 2;
        jobTree.setLayoutData(jobListGD);
        GridData selectedBatchTableGD = new GridData(SWT.FILL, SWT.FILL, true, true);
        selectedBatchTableGD.verticalSpan = 2;
        selectedBatchTableGD.horizontalSpan = 2;
        selectedBatchTable.setLayoutData(selectedBatchTableGD);
        GridData okButtonGD = new GridData(SWT.END, SWT.END, true, false);
        okButtonGD.horizontalSpan = 2;
        okButton.setLayoutData(okButtonGD);

        jobAddButton.addSelectionListener(new SelectionAdapter() {

            @Override
            public void widgetSelected(SelectionEvent e) {
                //formatting purpose only...
                String string = "";

                TreeItem[] selection = jobTree.getSelection();
                for (int i = 0; i < selection.length; i++) {
                    string += selection[i].getData() + " ";
                    String selectedBatch = (String) selection[i].getData();
                    // Adding a job also adds its descendants, each at most once, e.g. adding J1 to
                    // an empty list with descendants [J2] gives [J1, J2].
                    if (!jobList.contains(selectedBatch)) {
                        jobList.add(selectedBatch);
                    }
                    for (String j : database.getJobDescendants(selectedBatch, false)) {
                        if (!jobList.contains(j)) {
                            jobList.add(j);
                        }
                    }
                }
                utilTable.populateSelectedJobTable(selectedBatchTable, jobList);
                //formatting purpose only...
                System.out.println("Selection={" + string + "}");
                shell.layout(new Control[]{selectedBatchTable});
                shell.pack();
                util.fixWindow(d, shell);
            }
        });

        jobRemoveButton.addSelectionListener(new SelectionAdapter() {

            @Override
            public void widgetSelected(SelectionEvent e) {
                String string = "";
                TableItem[] selection = selectedBatchTable.getSelection();
                for (int i = 0; i < selection.length; i++) {
                    string += selection[i].getData() + " ";
                    String selectedBatch = (String) selection[i].getData();

                    // Only the selected rows are removed; descendants that came in with a job stay
                    // unless they are selected too, e.g. [J1, J2, J3] minus J1 leaves [J2, J3].
                    jobList.remove(selectedBatch);
                }
                utilTable.populateSelectedJobTable(selectedBatchTable, jobList);
                System.out.println("Selection={" + string + "}");
            }
        });

        // Acts only when a tree item's check box is toggled (detail == SWT.CHECK). Checking adds
        // just that job id and unchecking removes it, with no descendants. The table is not
        // redrawn here, so the change shows in it only after the next add or remove.
        jobTree.addListener(SWT.Selection, new Listener() {

            public void handleEvent(Event event) {
                if (event.detail == SWT.CHECK) {
                    TreeItem ti = (TreeItem) event.item;
                    String selectedBatch = (String) ti.getData();
                    System.out.println(selectedBatch + " " + ti.getChecked());
                    if (ti.getChecked()) {
                        if (!jobList.contains(selectedBatch)) {
                            jobList.add(selectedBatch);
                        }
                    } else {
                        if (jobList.contains(selectedBatch)) {
                            jobList.remove(selectedBatch);
                        }
                    }
                }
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
            public void widgetSelected(SelectionEvent e) {
                // With an empty list, OK does nothing and the window stays open.
                if (jobList.size() > 0) {
                    FileDialog dialog = new FileDialog(shell, SWT.SAVE);
                    dialog.setFilterNames(new String[]{"db"});
                    dialog.setFilterExtensions(new String[]{"*.db"});
                    String filename = "PosiSoft_";
                    // The default file name is the prefix, then the current time as
                    // yyyyMMdd_HHmmss, then "_Export.db", so each export gets a distinct
                    // suggestion down to the second.
                    filename += new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
                    filename += "_Export.db";
                    dialog.setFileName(filename);
                    // open() returns null on cancel; the code then skips the export but still
                    // reaches shell.dispose() below, so cancelling the save dialog also closes
                    // this window.
                    filename = dialog.open();
                    if (filename != null) {
                        if (new File(filename).exists()) {
                            MessageBox dialogConfirm = new MessageBox(shell,
                                    SWT.ICON_INFORMATION | SWT.OK | SWT.CANCEL);
                            dialogConfirm.setText(main.lang.getProperty("Confirm Overwrite"));
                            dialogConfirm.setMessage(main.lang.getProperty("Export file already exists, overwrite file?"));
                            int returnCode = dialogConfirm.open();
                            // Anything but OK returns before dispose, leaving the export window
                            // open so another file can be chosen.
                            if (returnCode != SWT.OK) {
                                return;
                            }
                        }

                        // The order is fixed: the init statements come first, then for each job
                        // its batches' statements and then the job's own, e.g. J1 with batches
                        // [B1, B2] gives init, B1, B2, J1.
                        List<String> queries = new ArrayList<String>();
                        // Each database helper is given the list and its return value is used, so
                        // the helpers are chained through the returned list.
                        queries = database.initExportSQL(queries);
                        for (int i = 0; i < jobList.size(); i++) {
                            System.out.println(jobList.get(i));
                            List<String> batchList = new ArrayList<String>();
                            batchList = database.getBatchUIDs(jobList.get(i));
                            for (int j = 0; j < batchList.size(); j++) {
                                queries = database.batchExportSQL(batchList.get(j), queries, "");
                            }
                            queries = database.jobSQL(jobList.get(i), queries, "");
                        }
                        // The progress dialog is sized by the query count and created before the
                        // copy thread starts; all queries are built on the UI thread first.
                        new dialogProgress(d, queries.size(), database.tempdbLocation, filename);
                        new threadBatchCopy(d, queries, database.tempdbLocation, filename).start();
                    }
                    // Reached after starting an export or after cancelling the file dialog.
                    shell.dispose();
                }
            }
        });

        //size and open it
        shell.pack();
        util.fixWindow(d, shell);
        shell.open();
    }
}
