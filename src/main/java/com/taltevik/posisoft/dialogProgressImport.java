/*
 * Shows a progress window for importing batches; its range is set after construction through
 * setMax, once the batch count is known. Constructing a new one first disposes any earlier window
 * still held in the static shell field. Unlike the export and delete windows, setProgress here
 * only moves the bar and logs the value, so callers close dialogProgressImport.shell themselves.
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

public class dialogProgressImport
{
	static ProgressBar progress;
	static Shell shell;

	public dialogProgressImport(Display display)
	{
		// Keeps only one import window at a time: a leftover one from an earlier import is
		// disposed before the field is replaced.
		if (shell != null)
			shell.dispose();

		shell = new Shell(display, SWT.APPLICATION_MODAL | SWT.ON_TOP | SWT.SHELL_TRIM | SWT.TOOL);
		shell.setLayout(new RowLayout(SWT.VERTICAL));

		Label l = new Label(shell, SWT.NONE);
		l.setText(main.lang.getProperty("Importing Batches"));

		// No maximum is set here; until setMax is called the bar keeps SWT's default range of 0 to
		// 100.
		progress = new ProgressBar(shell, SWT.SMOOTH);

		Button cancelButton = new Button(shell, SWT.PUSH);
		cancelButton.setText(main.lang.getProperty("Cancel"));
		cancelButton.addSelectionListener(new SelectionAdapter()
		{
			public void widgetSelected(SelectionEvent e)
			{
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

	public static void setMax(int max)
	{
		// Must follow the constructor, because progress is null before the first dialog is built.
		progress.setMaximum(max);
	}

	public static void setProgress(int p)
	{
		progress.setSelection(p);
		
		System.out.println("PROGRESS BAR VALUE=" + p);
	}

}
