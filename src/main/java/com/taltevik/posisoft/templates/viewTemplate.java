/*
 * Edits one prompted batch template: its name and its ordered points, shown one per table row with
 * the prompt text, the note text and a thumbnail decoded from the point's stored picture. Point
 * edits, moves and deletions reach the database at once, but the name is stored only by Ok or when
 * a new template is first inserted, so Cancel after Add leaves the new template stored under the
 * name typed then. A new template keeps id -1 until storeNewTemplate inserts it and reads its id
 * back, and updatePointTable lists points only once the id is positive. Each row carries its
 * templatePoint as data, which selectedPoint reads back, and the thumbnails live in pointImages
 * until the next refill or until the shell closes.
 */
package com.taltevik.posisoft.templates;

import com.taltevik.posisoft.database;
import com.taltevik.posisoft.main;
import com.taltevik.posisoft.util;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.commons.codec.binary.Base64;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;

public class viewTemplate{
	Display display;
	Shell shell;
	Text nameText;
	Table pointTable;

	/**
	 * The template being edited; storeNewTemplate, updatePointTable, Ok and Delete Template all
	 * test whether its id is positive.
	 */
	template openTemplate;
	// thumbnails shown in the point table, disposed when the table is refilled
	List<Image> pointImages = new ArrayList<Image>();

	/**
	 * Opens the editor and returns at once. An id below 1 is a new template, which is stored when
	 * its first point is added or Ok is pressed.
	 */
	public viewTemplate(Display d, int id){
		final Properties lang = main.lang;
		display = d;

		// Ids of 1 and up are read from the database, while 0 and negatives become an unsaved
		// template with id -1 and an empty name, so the name field starts empty.
		if(id > 0){
			openTemplate = database.getTemplate(id);
		} else {
			openTemplate = new template();
			openTemplate.id = -1;
			openTemplate.template_name = "";
		}

		shell = new Shell(d);
		// The icon is disposed by the shell's dispose listener below, together with the
		// thumbnails.
		final Image icon = new Image(d, main.basePath + "res/positector.png");
		shell.setImage(icon);
		shell.setSize(250,250);
		shell.setText(lang.getProperty("Prompted Batch Template"));
		shell.setLayout(new GridLayout(2,false));

		Label nameLabel = new Label(shell, SWT.NONE);
		nameLabel.setText(lang.getProperty("Prompted Batch Template Name")+":");
		nameText = new Text(shell, SWT.BORDER);
		nameText.setText(openTemplate.template_name);
		nameText.setLayoutData(new GridData(SWT.FILL,SWT.CENTER,true,false));

		pointTable = new Table(shell, SWT.FULL_SELECTION | SWT.BORDER);
		pointTable.setLinesVisible(true);
		pointTable.setHeaderVisible(true);
		GridData pointTableGD = new GridData(SWT.FILL,SWT.FILL,true,true);
		pointTableGD.horizontalSpan = 2;
		pointTableGD.minimumHeight = 160;
		pointTable.setLayoutData(pointTableGD);
		// The columns are created in this order, so the indexes updatePointTable writes to are 0
		// for the prompt, 1 for the note and 2 for the picture.
		for(String s: new String[]{"Gage Prompt","Report Note","Picture"}){
			TableColumn column = new TableColumn(pointTable, SWT.NONE);
			column.setText(lang.getProperty(s));
			column.setAlignment(SWT.LEFT);
		}

		Composite pointComposite = new Composite(shell, SWT.NONE);
		// Five columns put the five point buttons on a single row.
		pointComposite.setLayout(new GridLayout(5, false));
		GridData pointCompositeGD = new GridData(SWT.FILL,SWT.BEGINNING,true,false);
		pointCompositeGD.horizontalSpan = 2;
		pointComposite.setLayoutData(pointCompositeGD);

		Button addButton = new Button(pointComposite, SWT.PUSH);
		addButton.setText(lang.getProperty("Add"));
		Button editButton = new Button(pointComposite, SWT.PUSH);
		editButton.setText(lang.getProperty("Edit"));
		Button upButton = new Button(pointComposite, SWT.PUSH);
		upButton.setText(lang.getProperty("Move Up"));
		Button downButton = new Button(pointComposite, SWT.PUSH);
		downButton.setText(lang.getProperty("Move Down"));
		Button deletePointButton = new Button(pointComposite, SWT.PUSH);
		deletePointButton.setText(lang.getProperty("Delete"));

		Composite footerComposite = new Composite(shell, SWT.NONE);
		// Three columns: Delete Template, then Ok pushed right by its grabbing GridData, then
		// Cancel after it.
		footerComposite.setLayout(new GridLayout(3, false));
		GridData footerCompositeGD = new GridData(SWT.FILL,SWT.END,true,false);
		footerCompositeGD.horizontalSpan = 2;
		footerComposite.setLayoutData(footerCompositeGD);

		Button deleteButton = new Button(footerComposite, SWT.PUSH);
		deleteButton.setText(lang.getProperty("Delete Template"));
		Button okButton = new Button(footerComposite, SWT.PUSH);
		okButton.setText(lang.getProperty("Ok"));
		okButton.setLayoutData(new GridData(SWT.END,SWT.END,true,false));
		Button cancelButton = new Button(footerComposite, SWT.PUSH);
		cancelButton.setText(lang.getProperty("Cancel"));
		cancelButton.setLayoutData(new GridData(SWT.BEGINNING,SWT.END,false,false));

		addButton.addSelectionListener(new SelectionAdapter(){
			public void widgetSelected(SelectionEvent e){
				// the point needs the template's id, so a new template is stored first
				storeNewTemplate();
				new viewTemplatePoint(display, -1, openTemplate);
				// An id of -1 matches no point, so the refilled table has no selection.
				updatePointTable(-1);
			}
		});

		editButton.addSelectionListener(new SelectionAdapter(){
			public void widgetSelected(SelectionEvent e){
				editSelectedPoint();
			}
		});

		// DefaultSelection comes from a double-click or Enter on a row, so it edits the same way
		// the Edit button does.
		pointTable.addListener(SWT.DefaultSelection, new Listener(){
			public void handleEvent(Event event){
				editSelectedPoint();
			}
		});

		upButton.addSelectionListener(new SelectionAdapter(){
			public void widgetSelected(SelectionEvent e){
				moveSelectedPoint(-1);
			}
		});

		downButton.addSelectionListener(new SelectionAdapter(){
			public void widgetSelected(SelectionEvent e){
				moveSelectedPoint(1);
			}
		});

		deletePointButton.addSelectionListener(new SelectionAdapter(){
			public void widgetSelected(SelectionEvent e){
				templatePoint tp = selectedPoint();
				// Nothing happens without a selected row, and the point is deleted only when the
				// dialog returns true.
				if(tp != null && util.confirmDialog(shell, lang.getProperty("Confirm Deletion"), lang.getProperty("This will permanently delete the prompted batch template reading. Continue?"))){
					database.deleteTemplatePoint(tp);
					updatePointTable(-1);
				}
			}
		});

		deleteButton.addSelectionListener(new SelectionAdapter(){
			public void widgetSelected(SelectionEvent e){
				// a new template not stored yet only needs its window closed
				if(openTemplate.id < 0){
					shell.dispose();
				} else if(util.confirmDialog(shell, lang.getProperty("Confirm Deletion"), lang.getProperty("This will permanently delete the prompted batch template. Continue?"))){
					// its points go with it
					for(templatePoint tp: database.getTemplatePoints(openTemplate.id))
						database.deleteTemplatePoint(tp);
					// The template row is deleted after its points, and only then is the window
					// closed; a declined confirmation leaves it open.
					database.deleteTemplate(openTemplate);
					shell.dispose();
				}
			}
		});

		okButton.addSelectionListener(new SelectionAdapter(){
			public void widgetSelected(SelectionEvent e){
				// A new template is inserted with the typed name, while a stored one has only its
				// name updated, because its points were already written as they were edited.
				if(openTemplate.id < 0){
					storeNewTemplate();
				} else {
					openTemplate.template_name = nameText.getText();
					database.updateTemplate(openTemplate);
				}
				shell.dispose();
			}
		});

		cancelButton.addSelectionListener(new SelectionAdapter(){
			public void widgetSelected(SelectionEvent e){
				shell.dispose();
			}
		});

		shell.addDisposeListener(new DisposeListener(){
			public void widgetDisposed(DisposeEvent e){
				for(Image i: pointImages)i.dispose();
				icon.dispose();
			}
		});

		updatePointTable(-1);

		shell.pack();
		util.fixWindow(d, shell);
		shell.open();
	}

	/**
	 * Inserts a template that isn't in the database yet under the typed name and takes its new id.
	 */
	void storeNewTemplate(){
		// An id above 0 means the template is already stored, so pressing Add twice inserts it
		// once.
		if(openTemplate.id > 0)return;
		openTemplate.template_name = nameText.getText();
		database.insertTemplate(openTemplate);
		// The new id is read back by a second query rather than taken from insertTemplate.
		openTemplate.id = database.getNewestTempateId();
	}

	templatePoint selectedPoint(){
		TableItem[] selection = pointTable.getSelection();
		if(selection.length == 0)return null; //nothing selected
		// The table is single-select, so the first selected row is the only one, and its data is
		// the templatePoint set in updatePointTable.
		return (templatePoint) selection[0].getData();
	}

	void editSelectedPoint(){
		templatePoint tp = selectedPoint();
		if(tp == null)return;
		// blocks until the point window is closed
		new viewTemplatePoint(display, tp.id, openTemplate);
		// Passing the point's id selects the edited row again after the refill.
		updatePointTable(tp.id);
	}

	// direction: -1 up, 1 down
	void moveSelectedPoint(int direction){
		templatePoint tp = selectedPoint();
		if(tp == null)return;
		database.updateTemplatePointsOrder(tp, direction);
		// Reselecting tp.id keeps the moved row selected, so repeated presses keep moving the same
		// point.
		updatePointTable(tp.id);
	}

	/**
	 * Reads the points again in gage order and selects the point with selectId if it is still there.
	 */
	void updatePointTable(int selectId){
		// the template window may have been closed while a point window was open
		if(shell.isDisposed())return;
		pointTable.removeAll();
		// The old thumbnails are disposed only after removeAll, so no remaining row still shows a
		// disposed image.
		for(Image i: pointImages)i.dispose();
		pointImages.clear();

		// An unsaved template with id -1 shows an empty table.
		if(openTemplate.id > 0)for(templatePoint tp: database.getTemplatePoints(openTemplate.id)){
			TableItem item = new TableItem(pointTable, SWT.NONE);
			// String.valueOf shows a null text as the word null instead of failing.
			item.setText(0, String.valueOf(tp.prompt_text));
			item.setText(1, String.valueOf(tp.note_text));
			item.setData(tp);
			// Empty, "null" and "0" pictures count as no picture, and their cell stays blank.
			if(tp.picture != null && !tp.picture.equals("") && !tp.picture.equals("null") && !tp.picture.equals("0")){
				try{
					// the stored gage preview, shown at 32 pixels high
					ImageData data = new ImageData(new ByteArrayInputStream(Base64.decodeBase64(tp.picture)));
					// The width keeps the aspect ratio at a height of 32: for example a 640x480
					// picture becomes 42x32, since 640*32/480 is 42 in integer division, and
					// Math.max keeps a very tall picture at least 1 pixel wide.
					Image image = new Image(display, data.scaledTo(Math.max(1, data.width*32/data.height), 32));
					pointImages.add(image);
					item.setImage(2, image);
				}
				catch(Exception e){
					// A picture that fails to decode is printed, and its row stays without an
					// image.
					e.printStackTrace();
				}
			}
			// Selection is set while the rows are added, and -1 matches no id.
			if(tp.id == selectId)pointTable.setSelection(item);
		}
		// The columns are packed after filling, so they fit the new texts and images.
		for(TableColumn c: pointTable.getColumns())c.pack();
	}
}
