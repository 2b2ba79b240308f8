/*
 * Asks which job an import should go into, using a modal dialog whose tree lists the existing jobs
 * below two extra entries, New Job and No Job. jobCheck builds the dialog and runs its own event
 * loop, so it blocks until the dialog is disposed. It returns true only if ok() accepted a choice,
 * and the choice is stored in the static main.importJob. Both the OK button and a default
 * selection on the tree (double-click or Enter) call ok(). ok() reads the tree and the two extra
 * items from fields that jobCheck set up. Cancel, closing the window, or declining to create a new
 * job all return false.
 */
package com.taltevik.posisoft;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.swt.widgets.TreeItem;

public class viewImportJobSelector {

    /**
     * Result of the last jobCheck call; it starts false and only ok() sets it to true.
     */
    boolean ret;
    Tree jobTree;
    main viewMain;
    /**
     * The New Job and No Job rows are kept so that ok() can tell them apart from real job rows by
     * identity.
     */
    TreeItem newItem;
    TreeItem noItem;
    Shell dialog;

    /**
     * main.shell, main.display and v.currentSelection must already exist, because the dialog, its
     * event loop and the default job all come from them.
     */
    public boolean jobCheck(main v) {
        viewMain = v;
        ret = false;
        // APPLICATION_MODAL blocks input to the other windows until the choice is made.
        dialog = new Shell(main.shell, SWT.DIALOG_TRIM
                | SWT.APPLICATION_MODAL);
        dialog.setLayout(new GridLayout(1, true));
        dialog.setText(main.lang.getProperty("Import"));
        new Label(dialog, SWT.NONE).setText(main.lang.getProperty("Select a Job") + ":");
        jobTree = utilTable.initJobMinimalBatchTree(dialog);

        // main.importJob is set from the current selection before the tree is filled and is passed
        // in as populateJobTree's second argument.
        main.importJob = v.currentSelection.importJob();
        utilTable.populateJobTree(jobTree, main.importJob, "");
        // The two extra rows are inserted at index 0 and 1 after filling, so they always sit above
        // the job rows.
        newItem = new TreeItem(jobTree, SWT.NONE, 0);
        newItem.setText(main.lang.getProperty("New Job"));
        noItem = new TreeItem(jobTree, SWT.NONE, 1);
        noItem.setText(main.lang.getProperty("No Job"));
        jobTree.setLayoutData(new GridData(GridData.FILL, GridData.FILL, false, true));
        // With no current job, New Job is preselected, so pressing OK at once goes to job
        // creation.
        if(main.importJob.equals("")){
            jobTree.select(newItem);
        }

        for (TreeColumn tc : jobTree.getColumns()) {
            tc.pack();
        }

        jobTree.addSelectionListener(new SelectionListener() {

            // A double-click or Enter on a row confirms the row at once; a plain click only moves
            // the selection.
            public void widgetDefaultSelected(SelectionEvent event) {
                ok();
            }

            public void widgetSelected(SelectionEvent event) {
            }
        });

        //OK, CANCEL button(s)
        Composite okCancelComposite = new Composite(dialog, SWT.NONE);
        okCancelComposite.setLayout(new GridLayout(2, false));
        okCancelComposite.setLayoutData(new GridData(SWT.END, SWT.END, false, false));
        Button okButton = new Button(okCancelComposite, SWT.PUSH);
        okButton.setText(main.lang.getProperty("Ok"));
        okButton.addSelectionListener(new SelectionAdapter() {

            public void widgetSelected(SelectionEvent event) {
                ok();
            }
        });
        Button cancelButton = new Button(okCancelComposite, SWT.PUSH);
        cancelButton.setText(main.lang.getProperty("Cancel"));
        cancelButton.addSelectionListener(new SelectionAdapter() {

            public void widgetSelected(SelectionEvent event) {
                // ret stays false, so jobCheck returns false.
                dialog.dispose();
            }
        });
        
        //size, center window, and open it
        dialog.pack();
        util.centerChildInParent(dialog, main.shell);
        util.fixWindow(main.display, dialog);
        dialog.open();
        // This local loop dispatches events until the dialog is disposed by any path, including
        // the title-bar close, and only then does jobCheck return.
        while (!dialog.isDisposed()) {
            if (!main.display.readAndDispatch()) {
                main.display.sleep();
            }
        }
        System.out.println("jobCheck() [" + ret + "]");
        return ret;
    }

    private void ok() {
        // With nothing selected, OK does nothing and the dialog stays open.
        if (jobTree.getSelectionCount() > 0) {
            // TreeItem does not override equals, so this compares identity with the stored extra
            // rows.
            if (jobTree.getSelection()[0].equals(newItem)) {
                // The selector is hidden, not disposed, while the job form is shown; the code
                // reads jobCreated right after construction.
                dialog.setVisible(false);
                viewJobConfig job = new viewJobConfig(main.display, "",
                        main.globalConfig, true, new selection());
                // If no job was created, the dialog closes and ret stays false, so the import is
                // cancelled rather than falling back to another choice.
                if (!job.jobCreated) {
                    dialog.dispose();
                    return;
                } else {
                    // The new job's id is read from the static viewJobConfig.j; unlike the other
                    // branches, no job tree refresh or PDF refresh is called here.
                    main.importJob = viewJobConfig.j.job_id;
                }

            } else if (jobTree.getSelection()[0].equals(noItem)) {
                // An empty string is the value for "no job", the same value jobCheck tests to
                // preselect New Job.
                main.importJob = "";
                utilTable.batchTableSortPage = 0;
                viewMain.updateJobBatchTree();
                viewMain.autoRefreshPDF();
            } else {
                // Real job rows carry their job id as a String in getData(); the cast relies on
                // that.
                main.importJob = (String) jobTree.getSelection()[0].getData();
                utilTable.batchTableSortPage = 0;
                viewMain.updateJobBatchTree();
                viewMain.autoRefreshPDF();
            }
            dialog.dispose();
            // ret is set before this handler returns to the loop in jobCheck, which then sees the
            // disposed dialog and returns true.
            ret = true;
        }
    }
}
