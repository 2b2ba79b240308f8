/*
 * Shows a welcome dialog that promotes the cloud service and then hands off to the gauge view,
 * unless a sync is running, in which case only an info message appears. Wrapped labels are stacked
 * in a three-column grid, each spanning all three columns, and the three buttons then share one
 * row. Each button opens viewGages and disposes this shell; "Don't ask again" first writes
 * disableNetWelcome as "true". Fonts made for bold labels are freed through dispose listeners tied
 * to each label.
 */
package com.taltevik.posisoft;

import java.awt.Desktop;
import java.net.URI;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class viewNetWelcome {

	public viewNetWelcome(Display display) {
		final Shell shell = new Shell(display);
		// The sync check comes before any widget is built, and the shell made just above is
		// disposed on that path so no empty window is left open.
		if(!main.netThread.idle()) {
			util.infoDialog(main.shell,"",main.lang.getProperty("Sync settings cannot be updated while a sync is in progress."));
			shell.dispose();
			return;
		}
		shell.setImage(new Image(display,main.basePath+"res/positector.png"));
		shell.setText("PosiSoft.net");
		// Three columns let the three buttons sit side by side, while every text label spans all
		// of them.
		shell.setLayout(new GridLayout(3,false));
		shell.setSize(400, 400);
		
		addText(shell,main.lang.getProperty("Access the free PosiSoft.net Cloud Service")+"\n",true, true);		
		addText(shell,main.lang.getProperty("Login or Register to take advantage of the free cloud-based application offering secure storage of PosiTector and PosiTest Inspection Instrument data.")+"\n\n",false);
		addText(shell,main.lang.getProperty("PosiSoft.net Features"),true);
		
		addText(shell,"\u2022 "+main.lang.getProperty("Securely backup data for all of your jobs, batches, readings, and report templates")+"\n"+
				"\u2022 "+main.lang.getProperty("Synchronize measurement data from your instrument to and from PosiSoft.net")+"\n"+
				"\u2022 "+main.lang.getProperty("Share data with other authorized users and multiple copies of PosiSoft Desktop software")+"\n"+
				"\u2022 "+main.lang.getProperty("Review data from any web connected device")+"\n\n",false);
		
		addText(shell,main.lang.getProperty("Backup all measurement data"),true);
		
		addText(shell,
				"\u2022 "+main.lang.getProperty("Jobs")+"\n"+
				"\u2022 "+main.lang.getProperty("Batches")+"\n"+
				"\u2022 "+main.lang.getProperty("Readings")+"\n"+
				"\u2022 "+main.lang.getProperty("Report Templates")+"\n"+
				"\u2022 "+main.lang.getProperty("Notes")+"\n"+
				"\u2022 "+main.lang.getProperty("Images")
				,false);
		
			
		Button registerButton = new Button(shell,SWT.PUSH);
		registerButton.setText(main.lang.getProperty("Register"));
		registerButton.setLayoutData(new GridData(SWT.CENTER,SWT.END,true,false));
		registerButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// opens the registration site in the system browser, then moves on to the gauge view
				if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
					try {
						// Any exception from building the URI or opening the browser is only
						// printed, and the handler still goes on to the gauge view.
						Desktop.getDesktop().browse(new URI("http://www.cloudportal.example"));
					} catch (Exception e1) {
						e1.printStackTrace();
					}
					new viewGages(display);
					shell.dispose();
				}
			}
		});
		
		Button loginButton = new Button(shell,SWT.PUSH);
		loginButton.setText(main.lang.getProperty("Login"));
		loginButton.setLayoutData(new GridData(SWT.CENTER,SWT.END,true,false));
		loginButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				new viewGages(display);
				shell.dispose();
			}
		});
		
		Button stopAskingButton = new Button(shell,SWT.PUSH);
		stopAskingButton.setText(main.lang.getProperty("Don't ask again"));
		stopAskingButton.setLayoutData(new GridData(SWT.CENTER,SWT.END,true,false));
		stopAskingButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// The config value is written before the views switch, so it is set even though
				// this shell is disposed right after.
				util.updateGlobalConfigValue("disableNetWelcome","true");
				new viewGages(display);
				shell.dispose();
			}
		});
		
		// pack resizes the shell to its preferred size and replaces the earlier 400x400, so the
		// labels' 400-pixel width hint decides the final width.
		shell.pack();
		shell.open();
	}
	
	void addText(Shell shell, String text, boolean bold) {
		addText(shell,text,bold,false);
	}
	
	void addText(Shell shell, String text, boolean bold, boolean big) {
		Label labelText = new Label(shell,SWT.WRAP);
		labelText.setText(text);
		// big wins over bold, and makeBoldAndBig also sets bold, so passing both flags gives the
		// same result as passing big alone.
		if(big) makeBoldAndBig(labelText);
		else if(bold) makeBold(labelText);
		GridData labelTextGD = new GridData(SWT.FILL,SWT.FILL,true,true);
		labelTextGD.horizontalSpan=3;
		// Without this hint a wrapping label would ask for its full unwrapped width, and pack
		// would make the shell as wide as the longest paragraph.
		labelTextGD.widthHint=400;
		labelText.setLayoutData(labelTextGD);
	}
	
	void makeBold(Label l) {
		Font f = l.getFont();
		FontData[] fd = f.getFontData();
		// Only the first FontData entry is restyled; any further entries keep their original
		// style.
		fd[0].setStyle(SWT.BOLD);
		setOwnedFont(l,fd);
	}
	
	void makeBoldAndBig(Label l) {
		Font f = l.getFont();
		FontData[] fd = f.getFontData();
		fd[0].setStyle(SWT.BOLD);
		// The height is in points, so a 9-point default font becomes 10 points.
		fd[0].setHeight(fd[0].getHeight()+1);
		setOwnedFont(l,fd);
	}
	
	private void setOwnedFont(Label l, FontData[] fd) {
		// The new Font is a native resource that the label does not free by itself, so the
		// listener disposes it along with the label, which happens when the shell is disposed.
		final Font font = new Font(l.getDisplay(),fd);
		l.setFont(font);
		l.addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent e) {
				font.dispose();
			}
		});
	}

}
