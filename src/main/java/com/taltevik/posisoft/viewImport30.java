/*
 * Shows a non-modal window that asks for a data folder and starts a background import from it. The
 * path box is prefilled with a Batch folder under the user's Documents directory, using the
 * separator style of the current OS. Browse can replace the path with a picked folder. OK adds a
 * trailing separator if needed, checks that the folder exists, and then opens a
 * dialogProgressImport before starting a threadBatchImport30 on that path. OK closes the window in
 * every case, and Cancel only closes it.
 */
package com.taltevik.posisoft;

import java.io.File;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class viewImport30 {

    public viewImport30(final Display d) {

        final Shell shell = new Shell(d);
        // The image holds native resources that garbage collection does not free, so the dispose
        // listener below releases it when the window closes.
        final Image icon = new Image(d, main.basePath + "res/positector.png");
        shell.setImage(icon);
        shell.addListener(SWT.Dispose, new Listener() {

            public void handleEvent(Event event) {
                icon.dispose();
            }
        });
        shell.setText(main.lang.getProperty("Import from PosiSoft 3.0"));
        // Three columns: the label, the path box and Browse fill the first row, then OK spans two
        // cells with Cancel in the third.
        GridLayout layout = new GridLayout(3, false);
        shell.setLayout(layout);

        Label backup = new Label(shell, SWT.CENTER | SWT.WRAP);
        backup.setText(main.lang.getProperty("Data Path") + ":");
        final Text path = new Text(shell, SWT.BORDER);

        // Only Windows gets backslashes; any other OS name gets forward slashes.
        if (!System.getProperty("os.name").startsWith("Windows")) {
            path.setText(System.getProperty("user.home") + "/Documents/PosiSoft/Batch/");
        } else {
            path.setText(System.getProperty("user.home") + "\\Documents\\PosiSoft\\Batch\\");
        }

        Button browseButton = new Button(shell, SWT.PUSH);
        browseButton.setText(main.lang.getProperty("Browse..."));
        browseButton.addListener(SWT.Selection, new Listener() {

            public void handleEvent(Event event) {
                // open() returns null when the user cancels, and in that case the typed path is
                // kept.
                DirectoryDialog dlg = new DirectoryDialog(shell, SWT.OPEN);
                String fileName = dlg.open();
                if (fileName != null) {
                    path.setText(fileName);
                }
            }
        });

        Button okButton = new Button(shell, SWT.PUSH);
        okButton.setText(main.lang.getProperty("Ok"));
        GridData okButtonGD = new GridData(SWT.END, SWT.END, true, false);
        okButtonGD.horizontalSpan = 2;
        okButton.setLayoutData(okButtonGD);

        okButton.addListener(SWT.Selection, new Listener() {

            public void handleEvent(Event event) {
                String dir = path.getText();
                System.out.println(dir);
                // Ensures the path ends in a separator before it reaches the import thread, e.g.
                // "C:\data" becomes "C:\data\" on Windows; an empty path is left empty.
                if (!dir.isEmpty() && dir.charAt(dir.length() - 1) != File.separatorChar) {
                    dir += File.separatorChar;
                }
                System.out.println(dir);
                File directory = new File(dir);
                // For a missing folder, or an empty path (new File("").exists() is false), no
                // import starts and the window just closes.
                if (directory.exists() == true) {
                    // The progress dialog is created before the thread starts, so it exists before
                    // any import work begins.
                    new dialogProgressImport(d);
                    new threadBatchImport30(d, dir, 0).start();
                }
                shell.dispose();
            }
        });

        Button cancelButton = new Button(shell, SWT.PUSH);
        cancelButton.setText(main.lang.getProperty("Cancel"));
        cancelButton.setLayoutData(new GridData(SWT.BEGINNING, SWT.END, false, false));
        cancelButton.addListener(SWT.Selection, new Listener() {

            public void handleEvent(Event event) {
                shell.dispose();
            }
        });

        // The constructor returns right after open(); the window runs on the caller's event loop.
        shell.pack();
        shell.open();
    }
}
