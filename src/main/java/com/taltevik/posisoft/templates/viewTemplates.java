/*
 * Shows a window listing stored batch templates by name and acts on the confirmed choice according
 * to the function code given to the constructor. edit opens a template window, exportToFile saves
 * the template to a .dat file, and exportToGage passes it to the com.taltevik.pdm.template upload
 * flags. The constructor fills the table from database.getTemplates() and wires OK, Cancel and
 * double-click. OK and double-click run tableSelectedOrButtonPressed before disposing the shell.
 */
package com.taltevik.posisoft.templates;

import com.taltevik.posisoft.database;
import com.taltevik.posisoft.main;
import com.taltevik.posisoft.util;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

public class viewTemplates{

	Table templateTable;
	Button okButton;
	Button cancelButton;

	/**
	 * These are the function codes compared with the constructor's function argument; any other
	 * value makes confirming just close the window.
	 */
	public static int exportToGage = 2;
	public static int exportToFile = 1;
	public static int edit = 0;

	public viewTemplates(Display d, final int function){

		Properties lang = main.lang;

		final Shell shell = new Shell(d);

		// The image is owned here and is freed by the dispose listener, so closing the shell by
		// any route releases it.
		final Image icon = new Image(d, main.basePath + "res/positector.png");
		shell.setImage(icon);
		shell.addListener(SWT.Dispose, new Listener(){
			public void handleEvent(Event event){
				icon.dispose();
			}
		});
		shell.setSize(250,250);
		shell.setText(lang.getProperty("Prompted Batch Templates"));
		shell.setLayout(new GridLayout(2,false));

		templateTable = new Table(shell, SWT.FULL_SELECTION | SWT.BORDER);
		templateTable.setLinesVisible(true);
		templateTable.setHeaderVisible(true);
		GridData templateTableGD = new GridData(SWT.FILL,SWT.FILL,true,true);
		templateTableGD.horizontalSpan = 2;
		templateTable.setLayoutData(templateTableGD);

		okButton = new Button(shell, SWT.PUSH);
		okButton.setText(lang.getProperty("Ok"));
		cancelButton = new Button(shell, SWT.PUSH);
		cancelButton.setText(lang.getProperty("Cancel"));
		cancelButton.setLayoutData(new GridData(SWT.BEGINNING, SWT.END, false,false));
		GridData okButtonGD = new GridData(SWT.END,SWT.END,true,false);
		okButtonGD.horizontalSpan = 1;
		okButton.setLayoutData(okButtonGD);

		//columns
		TableColumn column = new TableColumn(templateTable, SWT.NONE);
		column.setText(lang.getProperty("Prompted Batch Template Name"));
		column.setAlignment(SWT.LEFT);

		//add data
		List<template> templates = database.getTemplates();
		for(template t: templates){
			TableItem item = new TableItem(templateTable, 0);
			item.setText(0, t.template_name); 
			// The template id is stored as the row's data, which tableSelectedOrButtonPressed
			// later reads back and casts to Integer.
			item.setData(t.id);
		}
		templateTable.getColumn(0).pack();

		// DefaultSelection fires on double-click or Enter and gives the same result as OK. The
		// work runs before dispose, so the shell still exists as a parent for dialogs and for
		// event dispatch.
		templateTable.addListener(SWT.DefaultSelection, new Listener(){
			public void handleEvent(Event event){
				tableSelectedOrButtonPressed(function);
				shell.dispose();
			}
		});

		cancelButton.addSelectionListener(new SelectionAdapter(){
			public void widgetSelected(SelectionEvent e) {
				shell.dispose();
			}
		});

		okButton.addSelectionListener(new SelectionAdapter(){
			public void widgetSelected(SelectionEvent e) {
				tableSelectedOrButtonPressed(function);
				shell.dispose();
			}
		});

		shell.pack();
		util.fixWindow(d, shell);
		shell.open();
	}

	void tableSelectedOrButtonPressed(int function){

		ArrayList<Integer> ids = new ArrayList<Integer>();

		// The table has no SWT.MULTI style, so the selection holds at most one row and ids holds
		// at most one id.
		for(TableItem i: templateTable.getSelection()){
			int id = (Integer) i.getData();
			ids.add(id);
		}
		// With no row selected nothing is done, but the caller still disposes the shell.
		if(ids.isEmpty())return; //nothing selected

		if(function == exportToFile){
			//batch export

			for(int id:ids)try{

				FileDialog dialog = new FileDialog(okButton.getShell(), SWT.SAVE);
				dialog.setFilterNames(new String[]{"dat"});
				dialog.setFilterExtensions(new String[] {"*.dat"});
				String filename = "PosiSoft_Batch_Template.dat";

				dialog.setFileName(filename);
				filename = dialog.open();

				// open() returns null when the user cancels the save dialog, and that id is then
				// skipped without writing.
				if(filename != null){
					//Open the file for writing
					PrintWriter out = new PrintWriter(filename);

					//Write the exported template to the file
					out.println(database.exportBatchTempate(id));

					out.close();
				}
			}
			catch(Exception e){
				e.printStackTrace();
				MessageBox box = new MessageBox(okButton.getShell(), SWT.ICON_ERROR | SWT.OK);
				box.setMessage(e.toString());
				box.open();
			}
		}
		else if(function == exportToGage){

			// the windows keep answering while the waits below run
			Display display = templateTable.getDisplay();
			for(int id:ids){
				// Waits until the previous upload is no longer Busy, so UploadBuffer is never
				// replaced while it is in use.
				while(com.taltevik.pdm.template.Busy.get()) if (!display.readAndDispatch()) try {Thread.sleep(10);} catch (Exception e) {e.printStackTrace();}
				com.taltevik.pdm.template.UploadBuffer = database.exportBatchTempate(id);
				com.taltevik.pdm.template.UploadRequested.set(true);
				// An upload counts as finished only once the other side has cleared
				// UploadRequested and is no longer Busy. When no event is waiting, the loop sleeps
				// 10 ms instead of spinning.
				while(com.taltevik.pdm.template.Busy.get() || com.taltevik.pdm.template.UploadRequested.get()) if (!display.readAndDispatch()) try {Thread.sleep(10);} catch (Exception e) {e.printStackTrace();}
			}
		}
		else if (function == edit){
			for(int id:ids){
				new viewTemplate(templateTable.getDisplay(), id);
			}
		}
	}
}
