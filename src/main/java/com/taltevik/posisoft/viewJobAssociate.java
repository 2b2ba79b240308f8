/*
 * Edits which jobs a single batch is linked to, in a window with all jobs on the left and the
 * linked jobs on the right. The constructor reads the batch's current job ids from the database
 * into startingList and copies them into newList, the working list. The add and remove buttons
 * change only newList and redraw the right-hand table from it. OK compares the two lists and
 * writes only the differences back through database calls; Cancel or closing the window drops the
 * edits. The widgets are held in static fields, and a new window disposes any earlier one, so at
 * most one such window exists through this class.
 */
package com.taltevik.posisoft;

import java.util.ArrayList;
import java.util.Properties;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.swt.widgets.TreeItem;

public class viewJobAssociate {

    //main view components
    static Shell shell;
    /**
     * Each construction overwrites these static widget fields; the previous window is disposed
     * first, so the fields always refer to the newest window.
     */
    static Tree jobTree;
    static Table selectedJobTable;
    static Button okButton;
    static Button cancelButton;

    ////////////////////////////////////////////////////////////////////////////
    // Constructor
    ////////////////////////////////////////////////////////////////////////////
    public viewJobAssociate(final Display d, final String batch_uid) {

        // startingList is never modified afterwards; it is the baseline that OK compares against.
        final ArrayList<String> startingList = database.getBatchJobList(batch_uid);
        // Working copy edited by the add and remove buttons; the add handler's contains() check
        // keeps it free of duplicates.
        final ArrayList<String> newList = new ArrayList<String>();
        newList.addAll(startingList);

        // Closing any window left from an earlier call also fires its dispose listener, which
        // frees that window's image.
        if (shell != null) {
            shell.dispose();
        }
        Properties lang = main.lang;
        shell = new Shell(d);
        final Image shellImage = new Image(d, main.basePath + "res/positector.png");
        shell.setImage(shellImage);
        shell.addDisposeListener(new DisposeListener() {

            @Override
            public void widgetDisposed(DisposeEvent e) {
                shellImage.dispose();
            }
        });
        shell.setSize(250, 250);
        shell.setText(lang.getProperty("Linked Jobs"));
        // Five columns: the job tree spans two, the add and remove buttons stack in the middle
        // column across two rows, and the linked-jobs table spans the last two.
        GridLayout layout = new GridLayout(5, false);
        shell.setLayout(layout);

        // Top labels
        Label jobListLabel = new Label(shell, SWT.NONE);
        jobListLabel.setText(lang.getProperty("All Jobs") + ":");
        GridData jobListLabelGD = new GridData(SWT.BEGINNING, SWT.BEGINNING, true, false);
        jobListLabelGD.horizontalSpan = 3;
        jobListLabel.setLayoutData(jobListLabelGD);

        Label selectedBatchListLabel = new Label(shell, SWT.NONE);
        selectedBatchListLabel.setText(lang.getProperty("Linked Jobs") + ":");

        //job tree initialize
        jobTree = utilTable.initJobMinimalBatchTree(shell);

        //add button(s)
        Button jobAddButton = new Button(shell, SWT.PUSH);
        jobAddButton.setImage(utilImage.get("next_arrow"));
        jobAddButton.setLayoutData(new GridData(SWT.CENTER, SWT.END, false, true));

        //selected jobs table(s)
        selectedJobTable = new Table(shell, SWT.BORDER | SWT.MULTI | SWT.FULL_SELECTION);
        selectedJobTable.setLinesVisible(true);
        selectedJobTable.setHeaderVisible(true);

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

        for (TreeColumn tc : jobTree.getColumns()) {
            tc.pack();
        }

        // The right-hand table starts from the batch's current links.
        utilTable.populateSelectedJobTable(selectedJobTable, startingList);
        // Clears any selection made while filling, so Add does nothing until the user picks a job.
        jobTree.deselectAll();
        GridData jobListGD = new GridData(SWT.FILL, SWT.FILL, true, true);
        jobListGD.horizontalSpan = 2;
        jobListGD.verticalSpan = 2;
        jobTree.setLayoutData(jobListGD);
        GridData selectedBatchTableGD = new GridData(SWT.FILL, SWT.FILL, true, true);
        selectedBatchTableGD.verticalSpan = 2;
        selectedBatchTableGD.horizontalSpan = 2;
        selectedJobTable.setLayoutData(selectedBatchTableGD);
        GridData okButtonGD = new GridData(SWT.END, SWT.END, true, false);
        okButtonGD.horizontalSpan = 2;
        okButton.setLayoutData(okButtonGD);

        jobAddButton.addSelectionListener(new SelectionAdapter() {

            @Override
            public void widgetSelected(SelectionEvent e) {
                //formatting purpose only...
                String string = "";

                TreeItem[] selection = jobTree.getSelection();
                // Each selected row's data is taken as a job id; a job already in newList is
                // skipped, e.g. adding a job that is already linked leaves the list and table
                // unchanged.
                for (int i = 0; i < selection.length; i++) {
                    string += selection[i].getData() + " ";
                    String selectedBatch = (String) selection[i].getData();
                    if (!newList.contains(selectedBatch)) {
                        newList.add(selectedBatch);
                    }
                }
                utilTable.populateSelectedJobTable(selectedJobTable, newList);
                //formatting purpose only...
                System.out.println("Selection={" + string + "}");
                // The table is laid out again and the window is packed, so the window can grow to
                // fit the added rows.
                shell.layout(new Control[]{selectedJobTable});
                shell.pack();
                util.fixWindow(d, shell);
            }
        });

        jobRemoveButton.addSelectionListener(new SelectionAdapter() {

            @Override
            public void widgetSelected(SelectionEvent e) {
                String string = "";
                TableItem[] selection = selectedJobTable.getSelection();
                for (int i = 0; i < selection.length; i++) {
                    string += selection[i].getData() + " ";
                    String selectedBatch = (String) selection[i].getData();

                    // List.remove(Object) drops the first match; since newList has no duplicates,
                    // that removes the job completely. Nothing is written to the database until
                    // OK.
                    newList.remove(selectedBatch);
                }
                utilTable.populateSelectedJobTable(selectedJobTable, newList);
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
            public void widgetSelected(SelectionEvent e) {
                // Only differences reach the database, e.g. startingList [A,B] and newList [B,C]
                // call addToJob(C, batch) and removeBatchFromJob(batch, A), while B is left alone;
                // note that the two calls take their arguments in opposite order.
                for (String job_id : newList) {
                    if (!startingList.contains(job_id)) {
                        database.addToJob(job_id, batch_uid);
                    }
                }
                for (String job_id : startingList) {
                    if (!newList.contains(job_id)) {
                        database.removeBatchFromJob(batch_uid, job_id);
                    }
                }
                shell.dispose();
            }
        });

        //size and open it
        shell.pack();
        util.fixWindow(d, shell);
        shell.open();
    }
}
