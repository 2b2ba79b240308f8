/*
 * Shows a modal dialog telling the user an update is available and returns their choice from open.
 * open builds the shell through createContents, centres it on the parent's monitor and runs its
 * own event loop until the shell is disposed, then returns ignoreUpdate. Ignore this version sets
 * it to true and Remind me later sets it to false; both then close the shell. Download sets it to
 * false, opens the download page in the system browser when java.awt.Desktop is supported, and
 * calls the main view's exit. If the window is closed from its title bar, the result keeps its
 * earlier value, which is null unless setInput was called.
 */
package com.taltevik.posisoft;

import java.awt.Desktop;
import java.net.URI;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 *  Dialog that offers to download an available update
 */
 
class dialogUpdate extends Dialog {
 
  /** the dialog message */
  private String message;
 
  
	/**
	 * Holds the three-state result: true, false, or null while no button or setInput has set it.
	 */
	private Boolean ignoreUpdate;	

 
  public dialogUpdate(Shell parent) {
    // Uses a titled, closable window that blocks input to the application's other windows.
    this(parent, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
  }
 
  /**
   *  Constructor
   *
   *  @param parent
   *  @param style
   */
  public dialogUpdate(Shell parent, int style) {
    super(parent, style);      

    // set initial message text
    setMessage(main.lang.getProperty("Update available."));
  }
 
  /**
   *  Gets the dialog message
   *
   */
  public String getMessage() {
    return message;
  }
 
  /**
   *  Sets the dialog message
   *
   *  @param message
   *          the dialog message
   */
  public void setMessage(String message) {
    this.message = message;
  }
 

  /**
   *  Gets the user input
   *
   */
  public Boolean getInput() {
    return ignoreUpdate;
  }
 
  /**
   *  Sets the user input
   *
   *  @param input
   */
  public void setInput(Boolean input) {
    this.ignoreUpdate = input;
  }
 

  /**
   *  Opens the dialog window
   *
   */
  public Boolean open() {
    Shell shell = new Shell(getParent(), getStyle());
    shell.setText(getText());
    createContents(shell);
    shell.pack();
    // Centres on the parent's monitor, not the primary one. A 400-wide dialog on a 1920-wide
    // monitor starting at x=1920 lands at x=1920+760=2680.
    Rectangle bounds = getParent().getMonitor().getBounds();
    Rectangle rect = shell.getBounds();
    int x = bounds.x + (bounds.width - rect.width) / 2;
    int y = bounds.y + (bounds.height - rect.height) / 2;
    shell.setLocation(x, y);
    shell.open();

    Display display = getParent().getDisplay();
    // Blocks here, dispatching events, until a button or the title bar disposes the shell; by then
    // any button listener has already set ignoreUpdate.
    while (!shell.isDisposed()) {
      if (!display.readAndDispatch()) {
    	  display.sleep();
      }
    }
    return ignoreUpdate;
  }
 
  /**
   *  Create the children of the dialog window
   *  
   *  @param shell
   */
  private void createContents(final Shell shell) {
    // shell layout
    shell.setLayout(new GridLayout(3, true));
 
    shell.setBounds(10, 10, 200,200);
 
    // message label
    final Label label = new Label(shell, SWT.NONE);
    label.setText(message);
    // Spans all three equal-width columns of the grid, so the three buttons below share one row
    // under the message.
    label.setLayoutData(new GridData(SWT.CENTER, SWT.END, false, false, 3, 1));

 
    final Button ignore = new Button(shell, SWT.PUSH);
    ignore.setText(main.lang.getProperty("Ignore this version"));
    ignore.setLayoutData(new GridData(SWT.FILL, SWT.END, false, false));
    ignore.addSelectionListener(new SelectionAdapter() {
      public void widgetSelected(SelectionEvent event) {
    	ignoreUpdate = true;
        shell.close();
      }
    });   
    
    final Button remindme = new Button(shell, SWT.PUSH);
    remindme.setText(main.lang.getProperty("Remind me later"));
    remindme.setLayoutData(new GridData(SWT.FILL, SWT.END, false, false));
    remindme.addSelectionListener(new SelectionAdapter() {
      public void widgetSelected(SelectionEvent event) {
    	ignoreUpdate = false;
        shell.close();
      }
    });
    

    final Button ok = new Button(shell, SWT.PUSH);
    ok.setText(main.lang.getProperty("Download"));
    ok.setLayoutData(new GridData(SWT.FILL, SWT.END, false, false));
    ok.addSelectionListener(new SelectionAdapter() {
      public void widgetSelected(SelectionEvent event) {
    	// This button does not close the shell itself. main.viewMain.exit is reached only when
    	// Desktop is supported and browse does not throw; otherwise the trace is printed and the
    	// dialog stays on screen.
    	ignoreUpdate = false;
    	if (Desktop.isDesktopSupported())
    	{
         	try {
    		  Desktop.getDesktop().browse(new URI("http://www.vendor.example/update"));
    		  main.viewMain.exit(); 
    		 } catch (Exception e) {e.printStackTrace(); }
    	}
      }
    });
 
    // Pressing Enter in the dialog triggers Download.
    shell.setDefaultButton(ok);
  }
}
