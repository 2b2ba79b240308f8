/*
 * Opens a dialog that lets the user pick one stored report template and save its JSON text to a
 * file chosen through a save dialog. The constructor disposes any earlier window held in the
 * static shell and fills a read-only combo from database.getConfigs(), with names as items and
 * local ids as attached data. It preselects the entry at the main window's combo index. It then
 * runs its own event loop, so the constructor does not return until the dialog is disposed.
 */
package com.taltevik.posisoft;

import java.io.PrintWriter;
import java.util.List;
import java.util.Properties;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;

public class viewPdfConfigExport {
	public static Shell shell;
	private Properties lang;
	static Combo configCombo;
	
	public viewPdfConfigExport(final Display d){
		lang = main.lang;
		// The shell is static, so opening a new export window closes any one still open.
		if(shell!=null)shell.dispose();
		shell = new Shell(d);
		final Image icon = new Image(d,main.basePath+"res/positector.png");
		shell.setImage(icon);
		// SWT images hold native resources, so the icon is released together with the shell.
		shell.addListener(SWT.Dispose, new Listener(){
			public void handleEvent(Event event){
				icon.dispose();
			}
		});
		shell.setText(lang.getProperty("Export Report Template"));		
		GridLayout layout = new GridLayout(2,false);
		shell.setLayout(layout);
		
		List<config> listConfigs = database.getConfigs();
		int noOfConfigs = listConfigs.size();
		String[] name = new String[noOfConfigs];
		// Kept parallel to name: entry i of data is the local id of the item shown at position i.
		String[] data = new String[noOfConfigs];
		int configOrder = 0;
		for(int i=0;i<noOfConfigs;i++){
			name[i]=listConfigs.get(i).c_name;
			data[i]=listConfigs.get(i).local_id();
			// Mirrors the main window's selection by position, so if it is 2, entry 2 is selected
			// here; with no selection there (-1) no index matches and entry 0 stays chosen.
			if(i==main.viewMain.configCombo.getSelectionIndex()){
				configOrder=i;		
			}
		}		

		configCombo = new Combo(shell,SWT.READ_ONLY);	
		configCombo.setItems(name);
		configCombo.setData(data);
		configCombo.select(configOrder);
		
			
		shell.open();		
		util.fixWindow(d, shell);	
		Button save = new Button (shell,SWT.PUSH);
		save.setText(lang.getProperty("Ok"));	
		save.setLayoutData(new GridData(SWT.END, SWT.END,false,false));		
		save.addListener(SWT.Selection, new Listener(){
			public void handleEvent(Event event){
				try {
					FileDialog dialog= new FileDialog(shell,SWT.SAVE);
					dialog.setFilterNames(new String[]{"json"});
				    dialog.setFilterExtensions(new String[]{"*.json"});
				    
				    // The selected position indexes the attached id array, and the id is parsed to
				    // look the template up again; a parse or lookup failure lands in the catch
				    // below.
				    config c = database.getConfig(Integer.valueOf(((String[])configCombo.getData())[configCombo.getSelectionIndex()]));
				    // A template named Coating gives the suggested name
				    // PosiSoft_Coating_Template.json.
				    String filename="PosiSoft_";
				    filename+=c.c_name;
				    filename+="_Template.json";
				    dialog.setFileName(filename);				    
				    String path = dialog.open();
				    // A null path means the user cancelled, so nothing is written, but the dialog
				    // is still closed below.
				    if(path!=null){
				    	PrintWriter out = new PrintWriter(path);
				    	out.println(c.json);
				    	out.close();
				    }
				} catch (Exception e) {
					e.printStackTrace();
					MessageBox box = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
					box.setText(lang.getProperty("Export Report Template"));
					box.setMessage(e.toString());
					box.open();
				}		
				shell.dispose();
			}
		});
		
		shell.pack();	
		
		
		// Blocks here, dispatching events, until the Ok handler disposes the shell or the user
		// closes it.
		while (!shell.isDisposed ()){
			if (!d.readAndDispatch ())d.sleep ();
		
		}

	}
}
