/*
 * Shows the same kind of progress window as for exporting, but labelled for deleting batches. The
 * static shell and bar fields tie the static setProgress to the most recently constructed dialog,
 * so construction must come first. When progress reaches max minus one, the window refreshes the
 * main view's job/batch tree and reading table and then disposes itself.
 */
package com.taltevik.posisoft;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;

public class dialogProgressDelete {
	
	static ProgressBar progress;
	static Shell shell;

	public dialogProgressDelete(Display display, int max)
	{
		shell = new Shell(display, SWT.APPLICATION_MODAL | SWT.ON_TOP | SWT.SHELL_TRIM | SWT.TOOL);
		shell.setLayout(new RowLayout(SWT.VERTICAL));

		Label l = new Label(shell, SWT.NONE);
		l.setText(main.lang.getProperty("Deleting Batches"));

		progress = new ProgressBar(shell, SWT.SMOOTH);
		progress.setMaximum(max);

		Button cancelButton = new Button(shell, SWT.PUSH);
		cancelButton.setText(main.lang.getProperty("Cancel"));
		cancelButton.addSelectionListener(new SelectionAdapter()
		{
			public void widgetSelected(SelectionEvent e)
			{
				// Cancel disposes the window without the view refresh that setProgress runs on
				// completion.
				shell.dispose();
				progress.dispose();
			}
		});

		shell.pack();
		
	    Rectangle bounds = display.getPrimaryMonitor().getBounds();
	    Rectangle rect = shell.getBounds();
	    int x = bounds.x + (bounds.width - rect.width) / 2;
	    int y = bounds.y + (bounds.height - rect.height) / 2;
	    shell.setLocation(x, y);

		shell.open();
	}

	public static void setProgress(int p)
	{
		progress.setSelection(p);
        // With max 5 this fires at p=4, the final index of a 0-based count of 5.
        if (p > progress.getMaximum() -2)
        {
			main.viewMain.updateJobBatchTree();
			main.viewMain.updateReadingTable();

        	shell.dispose();
			progress.dispose();
		}
	}
}
