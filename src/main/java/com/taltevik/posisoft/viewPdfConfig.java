/*
 * Builds an SWT window for editing one saved report configuration, held in configDict as a map of
 * string keys to string values loaded from the database. A tree on the left chooses a settings
 * panel, and each choice calls populateComposite. That method disposes the previous panel and
 * rebuilds it through the create* helpers, which read their first value from configDict and write
 * every user change straight back into it while setting needRefresh. Nothing reaches the database
 * until saveUpdate turns configDict into JSON and inserts or updates the record; the main window's
 * report combo is then refreshed and the PDF preview may be regenerated. The static findFonts scan
 * must run before the Page panel is shown, because the font drop-down reads the static arrays it
 * fills. Only one editor exists at a time, since building a new one disposes the static shell.
 */
package com.taltevik.posisoft;

import java.awt.Font;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import net.coobird.thumbnailator.Thumbnails;

import org.apache.commons.codec.binary.Base64;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Scale;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.json.JSONObject;

public class viewPdfConfig {
	/**
	 * Static so that building a new editor can find and dispose the previous window, and so
	 * listeners anywhere in the class reach it as viewPdfConfig.shell.
	 */
	public static Shell shell;
	/**
	 * Working copy of the report settings, keyed by option name with every value as a string:
	 * booleans as "true"/"false", sliders as integer text, pictures and PDFs as Base64. Edits land
	 * here and are written to the database only by saveUpdate.
	 */
	HashMap<String, String> configDict;
	Text configName;
	Composite row2;
	/**
	 * Per-device checkbox lists that feed the Toggle All buttons; each holds only the checkboxes
	 * of the panel currently shown, because resetLists empties them on every rebuild.
	 */
	List<Button> ataCheckboxes;
	List<Button> thicknessCheckboxes;
	List<Button> spgCheckboxes;
	List<Button> rtrCheckboxes;
	List<Button> dpmCheckboxes;
	List<Button> u200Checkboxes;
	List<Button> utgCheckboxes;
	List<Button> shdCheckboxes;
	List<Button> sstCheckboxes;
	List<Button> jobCheckboxes;
	List<Button> otlCheckboxes; //oven profile
	List<Button> cmmCheckboxes; //concrete moisture
	List<Button> breakBeforeSectionCheckboxes;
	List<Button> glsCheckboxes; //gloss meter
	/**
	 * Database id of the report being edited; after each save, saveUpdate replaces it with the id
	 * selected in the main window's combo.
	 */
	int local_id;
	/**
	 * When true, the next save inserts a new record instead of updating; saveUpdate forces it for
	 * ids 0 and 1 and clears it after every save.
	 */
	boolean New;
	private Properties lang = main.lang;
	
    /**
     * Pairs a font file reference with its readable name; ordering by display name lets findFonts
     * sort the list shown in the font drop-down.
     */
    private static class configFont implements Comparable<configFont> {
        String filename;
        String displayName;
        
        public configFont(String filename, String displayName) {
        	this.filename = filename;
        	this.displayName = displayName;
        }
        public configFont() {
        }
        
        @Override
        public int compareTo(configFont arg0) {
			// Compares display names only, so two files with the same font name sort next to each
			// other in no fixed order.
			return displayName.compareTo(arg0.displayName);
		}
    }
    
	/**
	 * Set by every edit listener; Ok regenerates the preview only when it is true, and Save and
	 * Refresh clears it after regenerating.
	 */
	boolean needRefresh = false;
	/**
	 * Parallel arrays filled by findFonts: entry i of cacheFontFile is the value stored under
	 * pageFont, and entry i of cacheFontName is the label shown for it.
	 */
	static String[] cacheFontFile;
	static String[] cacheFontName;
	
	/**
	 * Current section sequence as indexes into the sections array built in the Sections panel; it
	 * is rebuilt from configDict each time that panel opens.
	 */
	static List<Integer> sectionOrder;
	
	/**
	 * Adds a child tree node labelled with its translation when one exists. The data is the
	 * untranslated text cut at the first " - ", so "6000 - Coating Thickness" yields the key
	 * "6000" that populateComposite switches on.
	 */
	private org.eclipse.swt.widgets.TreeItem addTreeItem(org.eclipse.swt.widgets.TreeItem parent, String text) {
		org.eclipse.swt.widgets.TreeItem ti = new org.eclipse.swt.widgets.TreeItem(parent, 0);
		if (lang.containsKey(text)) {
			ti.setText(lang.getProperty(text));
		} else {
			ti.setText(text);
		}
		if (text.contains(" - ")) {
			text = text.substring(0, text.indexOf(" - "));
		}
		ti.setData(text);
		return ti;
	}
	
	/**
	 * Top-level variant keeps the whole text as data, so the group nodes match no panel case and
	 * selecting one shows an empty panel.
	 */
	private org.eclipse.swt.widgets.TreeItem addTreeItem(Tree parent, String text) {
		org.eclipse.swt.widgets.TreeItem ti = new org.eclipse.swt.widgets.TreeItem(parent, 0);
		if (lang.containsKey(text)) {
			ti.setText(lang.getProperty(text));
		} else {
			ti.setText(text);
		}
		ti.setData(text);
		return ti;
	}
	
	/**
	 * Parses the id text with Integer.valueOf, so a non-numeric id throws NumberFormatException
	 * before any window is built; the editor opens on the default Page panel.
	 */
	public viewPdfConfig(Display d, String config_idInput, boolean NewInput) {
		this(d, Integer.valueOf(config_idInput), NewInput, null);
	}
	/**
	 * Loads the configuration and builds the three-row window: name field, then tree plus scrolled
	 * settings panel, then the button bar. It wires the buttons, opens the window and can jump to
	 * the panel whose key is startTab.
	 */
	public viewPdfConfig(final Display d, int config_idInput, boolean NewInput, String startTab) {
		local_id = config_idInput;
		New = NewInput;
		if (viewPdfConfig.shell!=null) { //close a report editor that is already open
			viewPdfConfig.shell.dispose();
		}
		// Start with empty checkbox lists; populateComposite also resets them before each panel is
		// built.
		resetLists();
		
		needRefresh = false;
		
		// The config record supplies the starting name and the database id used for deletion,
		// while the map copy is what the panels edit.
		final config startConfig = database.getConfig(local_id);
		final String startConfigName = startConfig.c_name;
		configDict = database.getConfigAsHashMap(local_id);
    			
		shell = new Shell(d);
		// The window icon is a native resource, so the Dispose listener releases it when the shell
		// closes.
		final Image shellImage = new Image(d, main.basePath+"res/positector.png");
		shell.setImage(shellImage);
		shell.addListener(SWT.Dispose, new Listener() {
			@Override
			public void handleEvent(Event event) {
				shellImage.dispose();
			}
		});
		shell.setText(lang.getProperty("Report Configuration"));
		GridLayout layout = new GridLayout(1, true);
		shell.setLayout(layout);
		
		//row 1
		final Composite row1 = new Composite(shell, 0);
		row1.setLayout(new GridLayout(2, false));
		
		//row 2
		Composite row2parent = new Composite(shell, 0);
		row2parent.setLayout(new GridLayout(2, false));
		
		// Tree nodes carry their panel key as data, and the selection listener passes it to
		// populateComposite to rebuild the right-hand panel.
		final Tree tree = new Tree(row2parent, SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER);
		
		org.eclipse.swt.widgets.TreeItem reportSettingsTree = addTreeItem(tree, "Report Settings");
		org.eclipse.swt.widgets.TreeItem sectionSettingsTree = addTreeItem(tree, "Section Settings");
		org.eclipse.swt.widgets.TreeItem batchSettingsTree = addTreeItem(tree, "Batch Settings");
		
		org.eclipse.swt.widgets.TreeItem tiSelection;
		tiSelection = addTreeItem(reportSettingsTree, "Page");
		addTreeItem(reportSettingsTree, "Sections");
		addTreeItem(reportSettingsTree, "Charts");
		
		addTreeItem(sectionSettingsTree, "Header");
		addTreeItem(sectionSettingsTree, "Cover Page");
		addTreeItem(sectionSettingsTree, "Custom Fields");
		addTreeItem(sectionSettingsTree, "Job / Multi-Batch Overview");
		addTreeItem(sectionSettingsTree, "Footer");
		
		addTreeItem(batchSettingsTree, "6000 - Coating Thickness");
		addTreeItem(batchSettingsTree, "DPM / IRT - Environmental");
		addTreeItem(batchSettingsTree, "AT-A / AT-M - Adhesion Testing");
		addTreeItem(batchSettingsTree, "RTR - Surface Profile");
		addTreeItem(batchSettingsTree, "SPG - Surface Profile");
		addTreeItem(batchSettingsTree, "UTG - Wall Thickness");
		addTreeItem(batchSettingsTree, "200 - Coating Thickness");
		addTreeItem(batchSettingsTree, "SHD / BHI - Hardness");
		addTreeItem(batchSettingsTree, "SST - Salt Contamination");
		addTreeItem(batchSettingsTree, "OTL - Oven Profile");
		addTreeItem(batchSettingsTree, "CMM - Concrete Moisture");
		addTreeItem(batchSettingsTree, "GLS - Gloss Meter");
		addTreeItem(batchSettingsTree, "PDF Batch");
		
		reportSettingsTree.setExpanded(true);
		sectionSettingsTree.setExpanded(true);
		batchSettingsTree.setExpanded(true);
		
		GridData treeGD = new GridData(SWT.FILL, SWT.FILL, false, true);
		tree.setLayoutData(treeGD);
		// Preselects Page to match the panel that populateComposite(row2, "Page") builds further
		// down.
		tree.setSelection(tiSelection);
		tree.addSelectionListener(new SelectionListener() {
			@Override public void widgetDefaultSelected(SelectionEvent event) {}
			@Override public void widgetSelected(SelectionEvent event) {
				// Skips selection events that arrive with nothing selected, which would otherwise
				// index an empty array.
				if (tree.getSelectionCount()>0) {
					populateComposite(row2, (String)tree.getSelection()[0].getData());
				}
			}
		});
		
		
		row2parent.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		
		
		// Settings panels can be taller than the window, so row2 lives inside a scrolled
		// composite; setContent is called near the end, after row2 has been packed.
		final ScrolledComposite row2scroll = new ScrolledComposite(row2parent, SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER);
		
		
		//row 3
		Composite row3 = new Composite(shell, 0);
		// Six columns hold all six buttons of the bar in one row.
		row3.setLayout(new GridLayout(6, false));
		
		// row2 is the single parent every panel is rebuilt into; it is a field so that listeners
		// and populateComposite can repack it.
		row2 = new Composite(row2scroll, 0);
		row2.setLayout(new GridLayout(1, false));
		
		row1.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
		row2scroll.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		row2.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		row3.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));

		Label configNameLabel = new Label(row1, 0);
		configNameLabel.setText(lang.getProperty("Report Name")+":");
		configName = new Text(row1, 2048);
		// The name field shows the stored name; saveUpdate reads it back and filters it when
		// saving.
		configName.setText(startConfigName);
		configName.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, true));
		// Caps the name at 255 characters before saveUpdate strips the characters it does not
		// allow.
		configName.setTextLimit(255);

		Button deleteButton = new Button(row3, SWT.PUSH);
		deleteButton.setText(lang.getProperty("Delete"));
		deleteButton.setLayoutData(new GridData(SWT.BEGINNING, SWT.END, false, false));
		Button export = new Button(row3, SWT.PUSH);
		export.setText(lang.getProperty("Export"));
		export.setLayoutData(new GridData(SWT.CENTER, SWT.END, true, false));
		Button help = new Button(row3, SWT.PUSH);
		help.setImage(utilImage.get("help16"));
		help.setLayoutData(new GridData(SWT.CENTER, SWT.END, true, false));
		help.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected (SelectionEvent e) {
				util.viewHelp("report");
			}
		});
		Button refresh = new Button(row3, SWT.PUSH);
		refresh.setText(lang.getProperty("Save and Refresh"));
		refresh.setLayoutData(new GridData(SWT.CENTER, SWT.END, true, false));
		Button save = new Button(row3, SWT.PUSH);
		save.setText(lang.getProperty("Ok"));
		save.setLayoutData(new GridData(SWT.END, SWT.END, false, false));
		Button cancelButton = new Button(row3, SWT.PUSH);
		cancelButton.setText(lang.getProperty("Cancel"));
		cancelButton.setLayoutData(new GridData(SWT.BEGINNING, SWT.END, false, false));
		
		populateComposite(row2, "Page");
		// A new report starts dirty, so Ok regenerates the preview even without edits, and its
		// Delete button stays disabled.
		if (New) {
			needRefresh = true;
			deleteButton.setEnabled(false);
		} else {
			deleteButton.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected (SelectionEvent e) {
					MessageBox dialog = new MessageBox(shell, SWT.ICON_INFORMATION | SWT.OK | SWT.CANCEL);
					dialog.setText(lang.getProperty("Confirm Deletion"));
					dialog.setMessage(lang.getProperty("This will permanently delete the report. Continue?"));
    
					// open dialog and await user selection
					int returnCode = dialog.open();
					System.out.println("Return code was:" + returnCode);
					switch(returnCode) {
					case SWT.OK:
						System.out.println("SWT.OK");
						// Deletion is refused when only one report remains, so this dialog never
						// removes the last report.
						List<config> listConfigs = database.getConfigs();
						if (listConfigs.size()>1) {
							// Removes the record by both ids, points the main combo at index 0,
							// syncs, and closes the editor.
							database.deleteConfig(local_id, startConfig.c_id);
							main.viewMain.updateConfigCombo(0);
							main.autoSync();
							shell.dispose();
						} else {
							MessageBox dialog2 = new MessageBox(shell, SWT.ICON_INFORMATION | SWT.CANCEL);
							dialog2.setMessage(lang.getProperty("There must be at least one report."));
							dialog2.open();
						}
						break;
					}
				}
			});
		}
		// Exports the unsaved working copy, not the stored record, as a flat JSON object of string
		// values. The suggested file name puts the report name with spaces removed between a fixed
		// prefix and "_Template.json", so "Site A" gives "..._SiteA_Template.json".
		export.addListener(SWT.Selection, new Listener() {
			@SuppressWarnings({ "unchecked" })
			@Override
			public void handleEvent(Event event) {
				JSONObject json = new JSONObject();
				Iterator it = configDict.entrySet().iterator();
			    while (it.hasNext()) {
			        Map.Entry pair = (Map.Entry)it.next();
			        json.put((String)pair.getKey(), (String)pair.getValue());
			    }
				try {
					FileDialog dialog = new FileDialog(viewPdfConfig.shell, SWT.SAVE);
					dialog.setFilterNames(new String[] { "json" });
					dialog.setFilterExtensions(new String[] { "*.json" });
					String filename = "PosiSoft_";
					filename += (configName.getText()).replace(" ", "");
					filename += "_Template.json";
					dialog.setFileName(filename);
					// open returns null when the user cancels, and in that case nothing is
					// written.
					filename = dialog.open();
					if (filename!=null) {
						PrintWriter out = new PrintWriter(filename);
						out.println(json);
						out.close();
					}
				} catch (Exception e) {
					e.printStackTrace();
					MessageBox box = new MessageBox(viewPdfConfig.shell, SWT.ICON_ERROR | SWT.OK);
					box.setMessage(e.toString());
					box.open();
				}
			}
		});
		// Saves, then regenerates the preview every time, and marks the editor clean so a later Ok
		// with no further edits skips another refresh.
		refresh.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event event) {
				saveUpdate();
				main.viewMain.updatePDF();
				needRefresh = false;
			}
		});
		// Ok saves first, refreshes the preview only if something changed since the last refresh,
		// then closes the window.
		save.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event event) {
				saveUpdate();
				if (needRefresh) {
					main.viewMain.autoRefreshPDF();
				}
				shell.dispose();
			}
		});
		// Cancel drops configDict; only changes already written by Save and Refresh remain in the
		// database.
		cancelButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected (SelectionEvent e) {
				shell.dispose();
			}
		});
		
		// row2 must be packed before it becomes the scrolled content, so the scrolled composite
		// starts with its preferred size.
		row2.pack();
		row2scroll.setContent(row2);

		// Packing and fitting are repeated after util.layout, so the final window size reflects
		// whatever that call changed.
		shell.pack();
		util.fixWindow(d, shell);
		util.layout(shell);
		shell.pack();
		util.fixWindow(d, shell);
		
		// The shell opens showing the Page panel; a requested start tab then replaces it.
		shell.open();
		
		//select custom tab
		if (startTab!=null) {
			// Searches the top-level nodes and their children for the node whose data equals
			// startTab and selects it; populateComposite then runs with startTab whether or not a
			// node matched.
			for (org.eclipse.swt.widgets.TreeItem ti : tree.getItems()) {
				String data = (String)ti.getData();
				if (data.equals(startTab)) {
					tree.setSelection(ti);
					break;
				} else {
					System.out.println("["+data+"] != ["+startTab+"]");
				}
				//check children
				for (org.eclipse.swt.widgets.TreeItem ti2 : ti.getItems()) {
					data = (String)ti2.getData();
					if (data.equals(startTab)) {
						tree.setSelection(ti2);
						break;
					}
				}
			}
			
			populateComposite(row2, startTab);
		}
	}
	
	
	/**
	 * Replaces every checkbox list with a fresh empty one, so Toggle All never reaches buttons
	 * that were disposed with an earlier panel.
	 */
	private void resetLists() {
		ataCheckboxes = new ArrayList<Button>();
		thicknessCheckboxes = new ArrayList<Button>();
		spgCheckboxes = new ArrayList<Button>();
		rtrCheckboxes = new ArrayList<Button>();
		dpmCheckboxes = new ArrayList<Button>();
		u200Checkboxes = new ArrayList<Button>();
		utgCheckboxes = new ArrayList<Button>();
		shdCheckboxes = new ArrayList<Button>();
		sstCheckboxes = new ArrayList<Button>();
		otlCheckboxes = new ArrayList<Button>();
		jobCheckboxes = new ArrayList<Button>();
		cmmCheckboxes = new ArrayList<Button>();
		glsCheckboxes = new ArrayList<Button>();
		breakBeforeSectionCheckboxes = new ArrayList<Button>();
	}
	
	
	/**
	 * Rebuilds the settings panel for a tree key: old controls are disposed, a new one-column
	 * composite is filled by the case for the key, and an unknown key leaves it empty.
	 */
	private void populateComposite(Composite parent, String key) {
		resetLists();
		
		System.out.println("populateComposite key["+key+"]");
		// Disposing the old panel also fires the Dispose listeners that free title fonts and
		// picture images.
		for (Control c : parent.getChildren()) {
			c.dispose();
		}
		final Composite g = new Composite(parent, 0);
		g.setLayout(new GridLayout(1, false));
		
		switch (key) {
		
		case "Page":
			setTitle(g, lang.getProperty("Page"));
			
			createPageSizeDropDown(g, "Page Size", "pageSize");
			
			createFontDropDown(g, "Font", "pageFont");
			// Font sizes store the raw slider value in points, while the sliders below store
			// tenths of an inch; for example chartSize 20..60 covers 2.0 to 6.0 in.
			createSliderPixels(g, "Body Font Size", "bodyFontSize", 4, 24, 1f);
			createSlider(g, "Batch Picture Size", "batchPictureSize", 5, 40, 10f);
			createSlider(g, "Reading Picture Size", "readingPictureSize", 5, 40, 10f);
			createSlider(g, "Chart Size", "chartSize", 20, 60, 10f);
			createSlider(g, "Horizontal Margin", "pageHMargin", 0, 10, 10f);
			createSlider(g, "Vertical Margin", "pageVMargin", 0, 10, 10f);
			// A leading "-" in a label marks an option that belongs to the one above it; here the
			// column break is listed under Two Columns.
			createCheckbox(g, "Page Break Between Batches", "batchPageBreak");
			createCheckbox(g, "Group Sections from Different Batches", "sectionGrouping");
			createCheckbox(g, "Two Columns", "twoColumns");
			createCheckbox(g, "-Column Break Between Batches", "batchColumnBreak");
			break;
			
		case "Sections":
			// Three columns let the Order label and the two arrow buttons sit side by side under
			// the table.
			g.setLayout(new GridLayout(3, false));
			
			setTitle(g, lang.getProperty("Section Order"));
			// Position in this array is the section id stored in sectionOrder and in the
			// pageBreakBefore keys, so the entries must keep this order.
			final String[] sections = new String[] {lang.getProperty("Custom Fields"),lang.getProperty("Gage Info"),lang.getProperty("Batch Note"),lang.getProperty("Batch Picture"),lang.getProperty("Summary"),lang.getProperty("Readings"),lang.getProperty("Charts"),lang.getProperty("Calibration")};
			sectionOrder = new ArrayList<Integer>();
			// The stored order is a comma list of ids; Integer.valueOf throws on any non-numeric
			// entry.
			if (configDict.containsKey("sectionOrder")) {
				for (String s : configDict.get("sectionOrder").split(",")) {
					sectionOrder.add(Integer.valueOf(s));
				}
			}
			// Ids 0..6 missing from the stored order are appended in id order, then Calibration
			// (7) is inserted right after Gage Info; stored "5,1,0" becomes 5,1,0,2,3,4,6 and then
			// 5,1,7,0,2,3,4,6.
			for (int i = 0; i < 7; i++) {
				if (!sectionOrder.contains(i)) {
					sectionOrder.add(i);
				}
			}
			if (!sectionOrder.contains(7)) {
				sectionOrder.add(sectionOrder.indexOf(Integer.valueOf(1))+1, 7); //insert calibration after Gage Info
			}
			
			// Two empty labels take grid cells ahead of the table, which spans all three columns.
			new Label(g, 0);
			new Label(g, 0);
			final Table sectionTable = new Table(g, SWT.MULTI|SWT.BORDER|SWT.FULL_SELECTION);
			for (Integer sectionId : sectionOrder) {
				TableItem item = new TableItem(sectionTable, SWT.NONE);
				item.setText(0, sections[sectionId]);
				item.setData(sectionId);
			}
			final GridData sectionTableGD = new GridData(SWT.FILL, SWT.FILL, true, true);
			sectionTableGD.horizontalSpan = 3;
			sectionTable.setLayoutData(sectionTableGD);
			
			final Label orderLabel = new Label(g, SWT.NONE);
			orderLabel.setText(lang.getProperty("Order")+":");
			orderLabel.setLayoutData(new GridData(SWT.END, SWT.CENTER, true, false));
			
			Button d1 = new Button(g, SWT.PUSH);
			d1.setImage(utilImage.get("up_arrow"));
			Button d2 = new Button(g, SWT.PUSH);
			d2.setImage(utilImage.get("down_arrow"));
			
			// Swaps the selected section with the one above it, redraws the table from
			// sectionOrder, and stores the new order; nothing happens with no selection or when
			// the first row is selected.
			d1.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected (SelectionEvent e) {
					if (sectionTable.getSelectionIndex()!=-1) {
						int moveToIndex = sectionTable.getSelectionIndex()-1;
						if (moveToIndex>-1) {
							Integer batchToMove = sectionOrder.get(sectionTable.getSelectionIndex());
							Integer batchReplace = sectionOrder.get(moveToIndex);
							sectionOrder.set(moveToIndex, batchToMove);
							sectionOrder.set(sectionTable.getSelectionIndex(), batchReplace);
							sectionTable.removeAll();
							for (Integer i : sectionOrder) {
								TableItem item = new TableItem(sectionTable, SWT.NONE);
								item.setText(0, sections[i]);
								item.setData(i);
							}
							// Builds "a,b,c," and drops the trailing comma, so ids 1,0,7 give
							// "1,0,7". sectionOrder holds at least the ids 0 through 7, so there
							// is always a comma to drop.
							String stringorder = "";
							for (Integer i : sectionOrder) {
								stringorder += i+",";
							}
							stringorder = stringorder.substring(0, stringorder.length()-1);
							System.out.println("NEW ORDER:"+stringorder);
							configDict.put("sectionOrder", stringorder);
							sectionTable.setSelection(moveToIndex); //keeps the moved section selected
						}
					}
				}
			});
			// Mirror of the up button; the last row cannot move down because moveToIndex would
			// equal the list size.
			d2.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected (SelectionEvent e) {
					if (sectionTable.getSelectionIndex()!=-1) {
						int moveToIndex = sectionTable.getSelectionIndex()+1;
						if (moveToIndex<sectionOrder.size()) {
							Integer batchToMove = sectionOrder.get(sectionTable.getSelectionIndex());
							Integer batchReplace = sectionOrder.get(moveToIndex);
							sectionOrder.set(moveToIndex, batchToMove);
							sectionOrder.set(sectionTable.getSelectionIndex(), batchReplace);
							sectionTable.removeAll();
							for (Integer i : sectionOrder) {
								TableItem item = new TableItem(sectionTable, SWT.NONE);
								item.setText(0, sections[i]);
								item.setData(i);
							}
							String stringorder = "";
							for (Integer i : sectionOrder) {
								stringorder += i+",";
							}
							stringorder = stringorder.substring(0, stringorder.length()-1);
							System.out.println("NEW ORDER:"+stringorder);
							configDict.put("sectionOrder", stringorder);
							sectionTable.setSelection(moveToIndex); //keeps the moved section selected
						}
					}
				}
			});
			
			// Break checkboxes are keyed by section id, not by display position, so moving a
			// section keeps its break setting; Summary is always pageBreakBefore4.
			final Composite breakBeforeSectionComposite = new Composite(g, 0);
			breakBeforeSectionComposite.setLayout(new GridLayout(1, false));
			final GridData sectionTableGD2 = new GridData(SWT.FILL, SWT.FILL, true, true);
			sectionTableGD2.horizontalSpan = 3;
			breakBeforeSectionComposite.setLayoutData(sectionTableGD2);
			setTitle(breakBeforeSectionComposite, lang.getProperty("Page/Column Break Before Section"));
			// Toggle All is created before its checkboxes but reads the list only when clicked,
			// and by then the loop below has filled it.
			createToggle(breakBeforeSectionComposite, breakBeforeSectionCheckboxes);
			for (int sectionNum = 0; sectionNum < sections.length; sectionNum++) {
				createCheckbox(breakBeforeSectionComposite, sections[sectionNum], "pageBreakBefore"+sectionNum, breakBeforeSectionCheckboxes);
			}
			break;
			
		case "Charts":
			setTitle(g, lang.getProperty("Charts"));
			createCheckbox(g, "Timestamped Charts", "timestampedCharts");
			createCheckbox(g, "Legends", "legendsCharts");
			break;
			
		case "Header":
			setTitle(g, lang.getProperty("Header"));
			
			// The text box is enabled only while the header style is Custom; the listener below
			// checks this again on every style change.
			final Combo headerTypeCombo = createHeaderTypeDropDown(g, "Header Text", "headerTextStyle");
			final Text headerText = createMultiLineTextField(g, "Text", 60, "headerText");
			createAlignment(g, "Text Alignment", "headerTextAlign");
			//headerFontSize
			createSliderPixels(g, "Header Font Size", "headerFontSize", 8, 72, 1f);
			createPicture(g, "Picture/Logo", "headerPicture", g.getDisplay());
			createAlignment(g, "Picture Alignment", "headerPictureAlign");
			createSlider(g, "Picture Size", "headerPictureSize", 5, 30, 10f);
			createSliderPixels(g, "Picture Padding", "headerPicturePadding", 0, 72, 1f);
			
			headerTypeCombo.addSelectionListener(new SelectionListener() {
				@Override public void widgetDefaultSelected(SelectionEvent event) {}
				@Override public void widgetSelected(SelectionEvent event) {
					enableTextBasedOnHeaderCombo(headerText, headerTypeCombo);
				}
			});
			// Applies the rule once for the stored style, so a non-Custom header opens with the
			// box disabled and empty.
			enableTextBasedOnHeaderCombo(headerText, headerTypeCombo);
			headerText.setFocus();
			break;
			
		case "Footer":
			setTitle(g, lang.getProperty("Footer"));
			createTextField(g, "Text", "footerText");
			createAlignmentLR(g, "Text Alignment", "footerTextAlign");
			createCheckbox(g, "Show Page Numbers", "footerPageNumber");
			break;
			
		case "Cover Page":
			setTitle(g, lang.getProperty("Cover Page"));
			
			// Cover text uses the multi-line field with a taller height hint of 120.
			createMultiLineTextField(g, "Text", 120, "companyDetails");

			createCheckbox(g, "Page Break after Text", "companyDetailsPageBreak");
			
			Label separator = new Label(g, SWT.SEPARATOR | SWT.HORIZONTAL);
			separator.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

			// The chosen PDF is stored Base64-encoded under coverPageData, and its bare file name
			// under coverPage.
			createFile(g, "Custom PDF", "coverPage");
			createCheckbox(g, "Include header/footer", "coverHeaderFooter");
			break;	
			
		case "Job / Multi-Batch Overview":
			setTitle(g, lang.getProperty("Job / Multi-Batch Overview"));
			
			// All job overview checkboxes share one list, so its Toggle All flips every job option
			// at once.
			createToggle(g, jobCheckboxes);
			createCheckbox(g, "Custom Fields", "jobCF", jobCheckboxes);
			createCheckbox(g, "Note", "jobNote", jobCheckboxes);
			createCheckbox(g, "Picture", "jobPicture", jobCheckboxes);
			createCheckbox(g, "Summary", "jobSummary", jobCheckboxes);
			createCheckbox(g, "Batch Comparison Chart", "jobCompareChart", jobCheckboxes);
			createCheckbox(g, "Charts", "jobCharts", jobCheckboxes);
			createCheckbox(g, "Histogram", "jobHist", jobCheckboxes);
			
			
			break;	
			
		case "Custom Fields":
			setTitle(g, lang.getProperty("Custom Fields"));
			
			// Each designer edits through viewAdvancedEditor; a non-empty result replaces the
			// stored layout and marks the editor dirty, while an empty string leaves it unchanged.
			final Button jobcfButton = new Button(g, SWT.PUSH);
			jobcfButton.setText(lang.getProperty("Job Custom Fields Designer"));
			jobcfButton.setLayoutData(new GridData(SWT.BEGINNING, SWT.END, false, false));
			jobcfButton.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected (SelectionEvent e) {
					String tmp =  new viewAdvancedEditor().go(g.getDisplay(), null, null, configDict, true);
					if (!tmp.equals("")) {
						configDict.put("jobCustomFields", tmp);
						needRefresh = true;
					}
				}
			});
			
			final Button cfButton = new Button(g, SWT.PUSH);
			cfButton.setText(lang.getProperty("Batch Custom Fields Designer"));
			cfButton.setLayoutData(new GridData(SWT.BEGINNING, SWT.END, false, false));
			cfButton.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected (SelectionEvent e) {
					String tmp =  new viewAdvancedEditor().go(g.getDisplay(), null, null, configDict, false);
					if (!tmp.equals("")) {
						configDict.put("customFields", tmp);
						needRefresh = true;
					}
				}
			});
			break;
			
		// Device panels follow one pattern: a Toggle All button, then checkboxes keyed by a device
		// prefix plus an option name, all added to that device's list. Labels without a
		// translation are shown as written.
		case "DPM / IRT":
			setTitle(g, "DPM / IRT");
			
			createToggle(g, dpmCheckboxes);
			createCheckbox(g, "Custom Fields", "dpmCustomFields", dpmCheckboxes);
			createCheckbox(g, "Gage Info", "dpmInfo", dpmCheckboxes);
			createCheckbox(g, "Batch Note", "dpmBNote", dpmCheckboxes);
			createCheckbox(g, "Batch Picture", "dpmBPicture", dpmCheckboxes);
			createCheckbox(g, "Summary", "dpmSummary", dpmCheckboxes);
			createCheckbox(g, "Readings", "dpmReadings", dpmCheckboxes);
			createCheckbox(g, "-Time", "dpmTime", dpmCheckboxes);
			createCheckbox(g, "-Note", "dpmNotes", dpmCheckboxes);
			createCheckbox(g, "-Picture", "dpmPictures", dpmCheckboxes);
			createCheckbox(g, "-Hide Ignored", "dpmIgnored", dpmCheckboxes);
			createCheckbox(g, "-Force Full Page Width", "dpmFullWidth", dpmCheckboxes);
			createCheckbox(g, "Ta,Ts,Td Chart", "dpmTaTsTdChart", dpmCheckboxes);
			createCheckbox(g, "Ts-Td Chart", "dpmTsTdChart", dpmCheckboxes);
			createCheckbox(g, "Ts-Td Histogram", "dpmTsTdHist", dpmCheckboxes);
			createCheckbox(g, "RH Chart", "dpmRHChart", dpmCheckboxes);
			createCheckbox(g, "RH Histogram", "dpmRHHist", dpmCheckboxes);
			createCheckbox(g, "Tw Chart", "dpmTwChart", dpmCheckboxes);
			createCheckbox(g, "Tw Histogram", "dpmTwHist", dpmCheckboxes);
			createCheckbox(g, "Ta Chart", "dpmTaChart", dpmCheckboxes);
			createCheckbox(g, "Ta Histogram", "dpmTaHist", dpmCheckboxes);
			createCheckbox(g, "Ts Chart", "dpmTsChart", dpmCheckboxes);
			createCheckbox(g, "Ts Histogram", "dpmTsHist", dpmCheckboxes);
			createCheckbox(g, "Td Chart", "dpmTdChart", dpmCheckboxes);
			createCheckbox(g, "Td Histogram", "dpmTdHist", dpmCheckboxes);
			createCheckbox(g, "v Chart", "dpmvChart", dpmCheckboxes);
			createCheckbox(g, "v Histogram", "dpmvHist", dpmCheckboxes);
			
			break;
			
		case "SHD / BHI":
			setTitle(g, "SHD / BHI");
			
			createToggle(g, shdCheckboxes);
			createCheckbox(g, "Custom Fields", "shdCustomFields", shdCheckboxes);
			createCheckbox(g, "Gage Info", "shdInfo", shdCheckboxes);
			createCheckbox(g, "Calibration", "shdCals", shdCheckboxes);
			createCheckbox(g, "Batch Note", "shdBNote", shdCheckboxes);
			createCheckbox(g, "Batch Picture", "shdBPicture", shdCheckboxes);
			createCheckbox(g, "Summary", "shdSummary", shdCheckboxes);
			createCheckbox(g, "Readings", "shdReadings", shdCheckboxes);
			createCheckbox(g, "-Time", "shdTime", shdCheckboxes);
			createCheckbox(g, "-Note", "shdNotes", shdCheckboxes);
			createCheckbox(g, "-Picture", "shdPictures", shdCheckboxes);
			createCheckbox(g, "-Hide Ignored", "shdIgnored", shdCheckboxes);
			createCheckbox(g, "-Force Full Page Width", "shdFullWidth", shdCheckboxes);
			createCheckbox(g, "Charts", "shdCharts", shdCheckboxes);
			createCheckbox(g, "Histogram", "shdHist", shdCheckboxes);
			
			
			break;	
			
		case "SST":
			setTitle(g, "SST");
			
			createToggle(g, sstCheckboxes);
			createCheckbox(g, "Custom Fields", "sstCustomFields", sstCheckboxes);
			createCheckbox(g, "Gage Info", "sstInfo", sstCheckboxes);
			createCheckbox(g, "Calibration", "sstCals", sstCheckboxes);
			createCheckbox(g, "Batch Note", "sstBNote", sstCheckboxes);
			createCheckbox(g, "Batch Picture", "sstBPicture", sstCheckboxes);
			createCheckbox(g, "Summary", "sstSummary", sstCheckboxes);
			createCheckbox(g, "Readings", "sstReadings", sstCheckboxes);
			createCheckbox(g, "-Time", "sstTime", sstCheckboxes);
			createCheckbox(g, "-Note", "sstNotes", sstCheckboxes);
			createCheckbox(g, "-Picture", "sstPictures", sstCheckboxes);
			createCheckbox(g, "-Hide Ignored", "sstIgnored", sstCheckboxes);
			createCheckbox(g, "-Force Full Page Width", "sstFullWidth", sstCheckboxes);
			createCheckbox(g, "Charts", "sstCharts", sstCheckboxes);
			createCheckbox(g, "Histogram", "sstHist", sstCheckboxes);
			
			
			break;	
		case "SPG":
			setTitle(g, "SPG");
			
			createToggle(g, spgCheckboxes);
			createCheckbox(g, "Custom Fields", "spgCustomFields", spgCheckboxes);
			createCheckbox(g, "Gage Info", "spgInfo", spgCheckboxes);
			createCheckbox(g, "Calibration", "spgCals", spgCheckboxes);
			createCheckbox(g, "Batch Note", "spgBNote", spgCheckboxes);
			createCheckbox(g, "Batch Picture", "spgBPicture", spgCheckboxes);
			createCheckbox(g, "Summary", "spgSummary", spgCheckboxes);
			createCheckbox(g, "Readings", "spgReadings", spgCheckboxes);
			createCheckbox(g, "-Time", "spgTime", spgCheckboxes);
			createCheckbox(g, "-Note", "spgNotes", spgCheckboxes);
			createCheckbox(g, "-Picture", "spgPictures", spgCheckboxes);
			createCheckbox(g, "-Hide Ignored", "spgIgnored", spgCheckboxes);
			createCheckbox(g, "-Force Full Page Width", "spgFullWidth", spgCheckboxes);
			createCheckbox(g, "Charts", "spgCharts", spgCheckboxes);
			createCheckbox(g, "Histogram", "spgHist", spgCheckboxes);	
			break;	
			
		case "RTR":
			setTitle(g, "RTR");
			
			createToggle(g, rtrCheckboxes);
			createCheckbox(g, "Custom Fields", "rtrCustomFields", rtrCheckboxes);
			createCheckbox(g, "Gage Info", "rtrInfo", rtrCheckboxes);
			createCheckbox(g, "Calibration", "rtrCals", rtrCheckboxes);
			createCheckbox(g, "Batch Note", "rtrBNote", rtrCheckboxes);
			createCheckbox(g, "Batch Picture", "rtrBPicture", rtrCheckboxes);
			createCheckbox(g, "Summary", "rtrSummary", rtrCheckboxes);
			createCheckbox(g, "Readings", "rtrReadings", rtrCheckboxes);
			createCheckbox(g, "-Time", "rtrTime", rtrCheckboxes);
			createCheckbox(g, "-Note", "rtrNotes", rtrCheckboxes);
			createCheckbox(g, "-Picture", "rtrPictures", rtrCheckboxes);
			createCheckbox(g, "-Hide Ignored", "rtrIgnored", rtrCheckboxes);
			createCheckbox(g, "-Force Full Page Width", "rtrFullWidth", rtrCheckboxes);
			createCheckbox(g, "Charts", "rtrCharts", rtrCheckboxes);
			createCheckbox(g, "Histogram", "rtrHist", rtrCheckboxes);
			
		 
			
			break;
		case "GLS":
			setTitle(g, "GLS");
			
			createToggle(g, glsCheckboxes);
			createCheckbox(g, "Custom Fields", "glsCustomFields", glsCheckboxes);
			createCheckbox(g, "Gage Info", "glsInfo", glsCheckboxes);
			createCheckbox(g, "Calibration", "glsCals", glsCheckboxes);
			createCheckbox(g, "Batch Note", "glsBNote", glsCheckboxes);
			createCheckbox(g, "Batch Picture", "glsBPicture", glsCheckboxes);
			createCheckbox(g, "Summary", "glsSummary", glsCheckboxes);
			createCheckbox(g, "Readings", "glsReadings", glsCheckboxes);
			createCheckbox(g, "-Time", "glsTime", glsCheckboxes);
			createCheckbox(g, "-Note", "glsNotes", glsCheckboxes);
			createCheckbox(g, "-Picture", "glsPictures", glsCheckboxes);
			createCheckbox(g, "-Hide Ignored", "glsIgnored", glsCheckboxes);
			createCheckbox(g, "-Force Full Page Width", "glsFullWidth", glsCheckboxes);
			createCheckbox(g, "Charts", "glsCharts", glsCheckboxes);
			createCheckbox(g, "Histogram", "glsHist", glsCheckboxes);
			
		 
			
			break;
		case "UTG":
			setTitle(g, "UTG");
			
			createToggle(g, utgCheckboxes);
			createCheckbox(g, "Custom Fields", "utgCustomFields", utgCheckboxes);
			createCheckbox(g, "Gage Info", "utgInfo", utgCheckboxes);
			createCheckbox(g, "Calibration", "utgCals", utgCheckboxes);
			createCheckbox(g, "Batch Note", "utgBNote", utgCheckboxes);
			createCheckbox(g, "Batch Picture", "utgBPicture", utgCheckboxes);
			createCheckbox(g, "Summary", "utgSummary", utgCheckboxes);
			createCheckbox(g, "Readings", "utgReadings", utgCheckboxes);
			createCheckbox(g, "-Time", "utgTime", utgCheckboxes);
			createCheckbox(g, "-Note", "utgNotes", utgCheckboxes);
			createCheckbox(g, "-Picture", "utgPictures", utgCheckboxes);
			createCheckbox(g, "-Hide Ignored", "utgIgnored", utgCheckboxes);
			createCheckbox(g, "-Force Full Page Width", "utgFullWidth", utgCheckboxes);
			createCheckbox(g, "Charts", "utgCharts", utgCheckboxes);
			createCheckbox(g, "Histogram", "utgHist", utgCheckboxes);
			
			
			break;
		case "CMM":
			setTitle(g, "CMM");
			
			createToggle(g, cmmCheckboxes);
			createCheckbox(g, "Custom Fields", "cmmCustomFields", cmmCheckboxes);
			createCheckbox(g, "Gage Info", "cmmInfo", cmmCheckboxes);
			createCheckbox(g, "Batch Note", "cmmBNote", cmmCheckboxes);
			createCheckbox(g, "Batch Picture", "cmmBPicture", cmmCheckboxes);
			createCheckbox(g, "Summary", "cmmSummary", cmmCheckboxes);
			createCheckbox(g, "Readings", "cmmReadings", cmmCheckboxes);
			// CMM lists three reading-type options keyed cmmV0 to cmmV2 and has no time option.
			createCheckbox(g, "-Concrete", "cmmV0", cmmCheckboxes);
			createCheckbox(g, "-Carbide Method", "cmmV1", cmmCheckboxes);
			createCheckbox(g, "-Relative", "cmmV2", cmmCheckboxes);
			createCheckbox(g, "-Note", "cmmNotes", cmmCheckboxes);
			createCheckbox(g, "-Picture", "cmmPictures", cmmCheckboxes);
			createCheckbox(g, "-Hide Ignored", "cmmIgnored", cmmCheckboxes);
			createCheckbox(g, "-Force Full Page Width", "cmmFullWidth", cmmCheckboxes);
			createCheckbox(g, "Charts", "cmmCharts", cmmCheckboxes);
			createCheckbox(g, "Histogram", "cmmHist", cmmCheckboxes);
			
			
			break;
		// OTL offers no Calibration or histogram option.
		case "OTL":
			setTitle(g, "OTL");
			
			createToggle(g, otlCheckboxes);
			createCheckbox(g, "Custom Fields", "otlCustomFields", otlCheckboxes);
			createCheckbox(g, "Gage Info", "otlInfo", otlCheckboxes);
			createCheckbox(g, "Batch Note", "otlBNote", otlCheckboxes);
			createCheckbox(g, "Batch Picture", "otlBPicture", otlCheckboxes);
			createCheckbox(g, "Summary", "otlSummary", otlCheckboxes);
			createCheckbox(g, "Readings", "otlReadings", otlCheckboxes);
			createCheckbox(g, "-Time", "otlTime", otlCheckboxes);
			createCheckbox(g, "-Note", "otlNotes", otlCheckboxes);
			createCheckbox(g, "-Picture", "otlPictures", otlCheckboxes);
			createCheckbox(g, "-Hide Ignored", "otlIgnored", otlCheckboxes);
			createCheckbox(g, "-Force Full Page Width", "otlFullWidth", otlCheckboxes);
			createCheckbox(g, "Charts", "otlCharts", otlCheckboxes);
			
			
			break;
		case "6000":
			setTitle(g, "6000");
			
			createToggle(g, thicknessCheckboxes);
			createCheckbox(g, "Custom Fields", "6000CustomFields", thicknessCheckboxes);
			createCheckbox(g, "Gage Info", "6000Info", thicknessCheckboxes);
			createCheckbox(g, "Calibration", "6000Cals", thicknessCheckboxes);
			createCheckbox(g, "Batch Note", "6000BNote", thicknessCheckboxes);
			createCheckbox(g, "Batch Picture", "6000BPicture", thicknessCheckboxes);
			createCheckbox(g, "Summary", "6000Summary", thicknessCheckboxes);
			createCheckbox(g, "Readings", "6000Readings", thicknessCheckboxes);
			createCheckbox(g, "-Time", "6000Time", thicknessCheckboxes);
			createCheckbox(g, "-Note", "6000Notes", thicknessCheckboxes);
			createCheckbox(g, "-Picture", "6000Pictures", thicknessCheckboxes);
			createCheckbox(g, "-Hide Ignored", "6000Ignored", thicknessCheckboxes);
			createCheckbox(g, "-Force Full Page Width", "6000FullWidth", thicknessCheckboxes);
			createCheckbox(g, "Charts", "6000Charts", thicknessCheckboxes);
			createCheckbox(g, "Histogram", "6000Hist", thicknessCheckboxes);
			
			
			break;		
			
			
			
		case "200":
			setTitle(g, "200");
			
			createToggle(g, u200Checkboxes);
			createCheckbox(g, "Custom Fields", "200CustomFields", u200Checkboxes);
			createCheckbox(g, "Gage Info", "200Info", u200Checkboxes);
			createCheckbox(g, "Calibration", "200Cals", u200Checkboxes);
			createCheckbox(g, "Batch Note", "200BNote", u200Checkboxes);
			createCheckbox(g, "Batch Picture", "200BPicture", u200Checkboxes);
			createCheckbox(g, "Summary", "200Summary", u200Checkboxes);
			createCheckbox(g, "Readings", "200Readings", u200Checkboxes);
			createCheckbox(g, "-Time", "200Time", u200Checkboxes);
			createCheckbox(g, "-Note", "200Notes", u200Checkboxes);
			createCheckbox(g, "-Picture", "200Pictures", u200Checkboxes);
			createCheckbox(g, "-Hide Ignored", "200Ignored", u200Checkboxes);
			createCheckbox(g, "-Force Full Page Width", "200FullWidth", u200Checkboxes);
			createCheckbox(g, "Charts", "200Charts", u200Checkboxes);
			createCheckbox(g, "Histogram", "200Hist", u200Checkboxes);
			
			
			break;
			
		// AT-A / AT-M has no Calibration or Summary option, but adds layer and pass/fail options
		// under Readings.
		case "AT-A / AT-M":
			setTitle(g, "AT-A / AT-M");
			
			createToggle(g, ataCheckboxes);
			createCheckbox(g, "Custom Fields", "ataCustomFields", ataCheckboxes);
			createCheckbox(g, "Gage Info", "ataInfo", ataCheckboxes);
			createCheckbox(g, "Batch Note", "ataBNote", ataCheckboxes);
			createCheckbox(g, "Batch Picture", "ataBPicture", ataCheckboxes);
			createCheckbox(g, "Readings", "ataReadings", ataCheckboxes);
			createCheckbox(g, "-Layers", "ataLayers", ataCheckboxes);
			createCheckbox(g, "-Time", "ataTime", ataCheckboxes);
			createCheckbox(g, "-Pass/Fail", "ataPassFail", ataCheckboxes);
			createCheckbox(g, "-Note", "ataNotes", ataCheckboxes);
			createCheckbox(g, "-Picture", "ataPictures", ataCheckboxes);
			createCheckbox(g, "-Hide Ignored", "ataIgnored", ataCheckboxes);
			createCheckbox(g, "-Force Full Page Width", "ataFullWidth", ataCheckboxes);
			createCheckbox(g, "Charts", "ataCharts", ataCheckboxes);
			createCheckbox(g, "Histogram", "ataHist", ataCheckboxes);
			
			break;
		// PDF Batch has a single option and no Toggle All.
		case "PDF Batch":
			setTitle(g, "PDF Batch");
			
			createCheckbox(g, "Include header/footer", "pdfHeaderFooter");
			break;
		}
		
		// Packs the new content to its preferred size and lays out the parent again, so the
		// scrolled area resizes to the new panel.
		row2.pack();
		parent.layout(true, false);
	}
	
	/**
	 * Single-line field: every key release copies the whole text into configDict, so the map
	 * matches what was typed.
	 */
	private void createTextField(Composite g, String text, final String pref) {
		final Label l = new Label(g, 0);
		l.setText(lang.getProperty(text));
		final Text t = new Text(g, 2048);
		t.setText(getStringConfig(pref));
		GridData tGD = new GridData(SWT.FILL, SWT.CENTER, true, false);
		tGD.widthHint = 190;
		t.setLayoutData(tGD);
		t.addKeyListener(new KeyListener() {
			@Override
			public void keyPressed(KeyEvent event) {}
			@Override
			public void keyReleased(KeyEvent event) {
				configDict.put(pref, t.getText());
				needRefresh = true;
			}
		});
	}
	/**
	 * Carriage returns are removed so stored text uses \n only, and "a\r\nb" is kept as "a\nb". An
	 * empty label text skips the label, and the widget is returned so callers can enable or clear
	 * it.
	 */
	private Text createMultiLineTextField(Composite g, String text, Integer height, final String pref) {
		if (!text.equals("")) {
			final Label l = new Label(g, 0);
			l.setText(lang.getProperty(text));
		}
		final Text t = new Text(g, SWT.MULTI|SWT.WRAP|SWT.V_SCROLL|SWT.BORDER);
		t.setText(getStringConfig(pref));
		GridData tGD = new GridData(SWT.FILL, SWT.CENTER, true, false);
		tGD.heightHint = height;
		tGD.widthHint = 190;
		t.setLayoutData(tGD);
		t.addKeyListener(new KeyListener() {
			@Override
			public void keyPressed(KeyEvent event) {}
			@Override
			public void keyReleased(KeyEvent event) {
				configDict.put(pref, t.getText().replace("\r", ""));
				needRefresh = true;
			}
		});
		return t;
	}
	/**
	 * Three toggle buttons act as a radio group whose button data ("left", "center" or "right") is
	 * the stored value; a stored value matching none of them leaves all three unselected.
	 */
	private void createAlignment(Composite g, String text, final String pref) {
		Label l = new Label(g, 0);
		l.setText(lang.getProperty(text));
		Composite c = new Composite(g, 0);
		RowLayout layout = new RowLayout(SWT.HORIZONTAL);
		c.setLayout(layout);
		
		final Button left = new Button(c, SWT.TOGGLE);
		left.setImage(utilImage.get("left"));
		left.setData("left");
		final Button center = new Button(c, SWT.TOGGLE);
		center.setImage(utilImage.get("center"));
		center.setData("center");
		final Button right = new Button(c, SWT.TOGGLE);
		right.setImage(utilImage.get("right"));
		right.setData("right");
		
		switch (getStringConfig(pref)) {
		case "left":
			left.setSelection(true);
			center.setSelection(false);
			right.setSelection(false);
			break;
		case "center":
			left.setSelection(false);
			center.setSelection(true);
			right.setSelection(false);
			break;
		case "right":
			left.setSelection(false);
			center.setSelection(false);
			right.setSelection(true);
			break;
		}
		
		Listener ls = new Listener() {
			@Override
			public void handleEvent(Event event) {
				Button b = (Button) event.widget;
				String configOption = (String)b.getData();
				// Clicking the active button turns all three off, so it is selected again to keep
				// one choice; otherwise the other two are cleared. Either way, the clicked
				// button's value is stored.
				if (!center.getSelection() && !left.getSelection() && !right.getSelection()) {
					b.setSelection(true);
				} else {
					switch (configOption) {
					case "left":
						center.setSelection(false);
						right.setSelection(false);
						break;
					case "center":
						left.setSelection(false);
						right.setSelection(false);
						break;
					case "right":
						center.setSelection(false);
						left.setSelection(false);
						break;
					}
				}
				System.out.println(left.getSelection()+"|"+center.getSelection()+"|"+right.getSelection()+"  "+b.getSelection()+" "+configOption);
				configDict.put(pref, configOption);
				needRefresh = true;
			}
		};
		
		center.addListener(SWT.Selection, ls);
		left.addListener(SWT.Selection, ls);
		right.addListener(SWT.Selection, ls);
	}
	/**
	 * Same scheme as createAlignment, with only Left and Right buttons and translated text in
	 * place of icons.
	 */
	private void createAlignmentLR(Composite g, String text, final String pref) {
		Label l = new Label(g, 0);
		l.setText(lang.getProperty(text));
		Composite c = new Composite(g, 0);
		RowLayout layout = new RowLayout(SWT.HORIZONTAL);
		c.setLayout(layout);
		
		final Button left = new Button(c, SWT.TOGGLE);
		left.setText(lang.getProperty("Left"));
		left.setData("left");
		final Button right = new Button(c, SWT.TOGGLE);
		right.setText(lang.getProperty("Right"));
		right.setData("right");
		
		switch (getStringConfig(pref)) {
		case "left":
			left.setSelection(true);
			right.setSelection(false);
			break;
		case "right":
			left.setSelection(false);
			right.setSelection(true);
			break;
		}
		
		Listener ls = new Listener() {
			@Override
			public void handleEvent(Event event) {
				Button b = (Button) event.widget;
				String configOption = (String)b.getData();
				if (!left.getSelection() && !right.getSelection()) {
					b.setSelection(true);
				} else {
					switch (configOption) {
					case "left":
						right.setSelection(false);
						break;
					case "right":
						left.setSelection(false);
						break;
					}
				}
				configDict.put(pref, configOption);
				needRefresh = true;
			}
		};
		
		left.addListener(SWT.Selection, ls);
		right.addListener(SWT.Selection, ls);
	}
	
	/**
	 * Writes configDict to the database as a JSON object and reloads the editor's id from the main
	 * combo. It can also run after the shell is disposed; the name field then cannot be read, and
	 * an existing record is updated without touching its name.
	 */
	@SuppressWarnings({ "unchecked" })
	public void saveUpdate() {
		JSONObject json = new JSONObject();
		Iterator it = configDict.entrySet().iterator();
	    while (it.hasNext()) {
	        Map.Entry pair = (Map.Entry)it.next();
	        json.put((String)pair.getKey(), pair.getValue());
	    }
	    
	    // Fallback name, used only when inserting after the window has closed.
	    String configname = "New Report";
	    
	    if (!shell.isDisposed()) {
			// Quotes are doubled first, then the filter below keeps only ASCII letters, digits,
			// whitespace and parentheses, so "Site's Report #2" becomes "Sites Report 2".
			configname = configName.getText().replace("'", "''");
		}
		configname = configname.replaceAll("[^a-zA-Z0-9\\s()]", "");

		if (local_id==0||local_id==1) { //reports 0 and 1 are always saved as a new report
			New = true;
		}
		if (shell.isDisposed()) {
			if (New) {
				local_id = database.insertPDFConfig(configname, json.toString());
			} else {
				database.updatePDFConfigNoName(local_id, json.toString());
			}
		} else {
			if (New) {
				local_id = database.insertPDFConfig(configname, json.toString());
			} else {
				database.updatePDFConfig(local_id, configname, json.toString());
			}
		}
		// The main combo is told about the saved id first, so the selection read back below
		// reflects it.
		main.viewMain.updateConfigCombo(local_id);
		// Later saves from this editor update the record just written instead of inserting again,
		// unless the id is 0 or 1.
		New = false;
		
		//take the id of the report selected in the combo
		String[] configIDs;
		// The combo's data holds the report ids as strings in item order, and the selected one
		// becomes local_id.
		configIDs = (String[]) main.viewMain.configCombo.getData();
		
		local_id = Integer.valueOf(configIDs[main.viewMain.configCombo.getSelectionIndex()]);
		main.autoSync();
	}
	
	/**
	 * Lets the user attach a PDF: the label shows the stored file name, Browse reads and stores a
	 * new file, and Remove clears both keys.
	 */
	private void createFile(Composite g, String text, final String pref) {
		Label l = new Label(g, 0);
		l.setText(lang.getProperty(text));
		final Label l2 = new Label(g, 0);
		String pdfFilename = getStringConfig(pref);
		// The string "null" is treated like an empty value, so no name is shown.
		if (!pdfFilename.equals("") && !pdfFilename.equals("null")) {
			l2.setText("\t"+pdfFilename);
		}
		Composite c = new Composite(g, 0);
		RowLayout layout = new RowLayout(SWT.HORIZONTAL);
		c.setLayout(layout);
		
		Button b = new Button(c, SWT.PUSH);
		b.setText(lang.getProperty("Browse..."));
		b.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event event) {
				FileDialog dlg = new FileDialog(shell, SWT.OPEN);
				String fileName = dlg.open();
				if (fileName != null) {
			        System.out.println(fileName);
			        try {
			        	// Pages of the chosen PDF are added to a fresh document, which is saved to
			        	// memory before either document is closed, because the added pages come
			        	// from the input document.
			        	PDDocument inputDoc = null;
        			    inputDoc = PDDocument.load(new File(fileName));
        			    PDDocument outputDoc = new PDDocument();
        			    for (int i = 0 ; i < inputDoc.getNumberOfPages(); i++) {
        			    	PDPage coverPage = inputDoc.getPage(i);
        		            
        			    	outputDoc.addPage(coverPage);
        			    }
				    	ByteArrayOutputStream outputBytes = new ByteArrayOutputStream();
			        	outputDoc.save(outputBytes);
			        	// The PDF bytes go under pref+"Data", and only the bare file name goes
			        	// under pref.
			        	configDict.put(pref + "Data", Base64.encodeBase64String(outputBytes.toByteArray()));
			        	outputDoc.close();
			        	inputDoc.close();
						// Both path separator styles are stripped in turn, so "C:\docs\cover.pdf"
						// and "/docs/cover.pdf" both store "cover.pdf".
						String[] parts = fileName.split("/"); //for mac
						fileName = parts[parts.length-1];
						parts = fileName.split("\\\\"); //for windows
						fileName = parts[parts.length-1];
						configDict.put(pref, fileName);
						needRefresh = true;
						l2.setText("\t"+fileName);
						l2.pack();
					} catch (Exception e) {
						e.printStackTrace();
			        }
			    }
			}
		});
		
		Button r = new Button(c, SWT.PUSH);
		r.setText(lang.getProperty("Remove"));
		r.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				// Remove clears both the name and the encoded data and marks the editor dirty.
				configDict.put(pref, "");
				configDict.put(pref + "Data", "");
				needRefresh = true;
				l2.setText("");
			}
		});
	}
	
	/**
	 * Plain checkbox tied to no Toggle All list; its label falls back to the untranslated text,
	 * and the selection is stored as "true" or "false".
	 */
	private Button createCheckbox(Composite g, String text, final String pref) {
		Button b = new Button(g, SWT.CHECK);
		if (!text.equals("")) {
			b.setText(((lang.containsKey(text)) ? lang.getProperty(text) : text));
		}
		b.setSelection(getBooleanConfig(pref));
		b.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event event) {
				Button b = (Button) event.widget;
				System.out.println(b.getSelection() + " " + pref);
				configDict.put(pref, String.valueOf(b.getSelection()));
				needRefresh = true;
			}
		});
		return b;
	}
	
	/**
	 * Checkbox added to a Toggle All list; its option key is kept as button data because the
	 * toggle handler reads it back to update configDict.
	 */
	private void createCheckbox(Composite g, String text, final String pref, final List<Button> list) {
		Button b = new Button(g, SWT.CHECK);
		list.add(b);
		
		String translatedText;
		if (text.charAt(0) == '-') { //keep - at start
			// Sub-options translate only the text after the dash, so "-Time" shows a dash plus the
			// translation of "Time", or the original text when none exists.
			if (lang.getProperty(text.substring(1))==null) {
				translatedText = text;
			} else {
				translatedText = "-"+lang.getProperty(text.substring(1));
			}
		} else {
			translatedText = lang.getProperty(text);
		}
		if (translatedText==null) {
			translatedText = text;
		}
		
		b.setText(translatedText);
		b.setData(pref);
		b.setSelection(getBooleanConfig(pref));
		b.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event event) {
				Button b = (Button) event.widget;
				System.out.println(b.getSelection() + " " + pref);
				configDict.put(pref, String.valueOf(b.getSelection()));
				needRefresh = true;
			}
		});
	}
	
	/**
	 * Slider whose stored value is the raw selection in points, shown in the label as, for
	 * example, "Body Font Size (10 pt)"; min and max bound the scale.
	 */
	private void createSliderPixels(Composite g, final String text, final String pref, int min, int max, final float divisor) {
		final Label l = new Label(g, 0);
		final Scale s = new Scale(g, 0);
		s.setMinimum(min);
		s.setMaximum(max);
		s.setSelection(getIntConfig(pref));
		
		l.setText(String.format("%s (%d pt)", lang.getProperty(text), s.getSelection()));
		s.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
		s.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event event) {
				Scale s = (Scale) event.widget;
					l.setText(String.format("%s (%d pt)", lang.getProperty(text), s.getSelection()));
				
				l.pack();
				System.out.println(s.getSelection() + " " + pref);
				configDict.put(pref, String.valueOf(s.getSelection()));
				needRefresh = true;
			}
		});
	}
	/**
	 * Slider storing tenths of an inch as an integer: the label divides by divisor and converts to
	 * centimetres, so a selection of 20 with divisor 10 reads "2.0 in. / 5.1 cm".
	 */
	private void createSlider(Composite g, final String text, final String pref, int min, int max, final float divisor) {
		final Label l = new Label(g, 0);
		final Scale s = new Scale(g, 0);
		s.setMinimum(min);
		s.setMaximum(max);
		s.setSelection(getIntConfig(pref));
		
		final float in = s.getSelection()/divisor;
		l.setText(String.format("%s (%.1f in. / %.1f cm)", lang.getProperty(text), in, in*2.54));
		s.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
		s.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event event) {
				Scale s = (Scale) event.widget;
				final float in = s.getSelection()/divisor;
					l.setText(String.format("%s (%.1f in. / %.1f cm)", lang.getProperty(text), in, in*2.54));
				
				l.pack();
				System.out.println(s.getSelection() + " " + pref);
				configDict.put(pref, String.valueOf(s.getSelection()));
				needRefresh = true;
			}
		});
	}
	/**
	 * Adds a Toggle All button for a checkbox list; it reads list.get(0), so at least one checkbox
	 * must be in the list before it is clicked.
	 */
	private void createToggle(Composite g, final List<Button> list) {
		Button b = new Button(g, SWT.PUSH);
		b.setText(lang.getProperty("Toggle All"));
		
		b.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event event) {
				//every checkbox gets the opposite of the first one
				boolean toggleTo = !list.get(0).getSelection();
				for (int i = 0; i < list.size(); i++) {
					list.get(i).setSelection(toggleTo);
					// Writing through each button's stored key keeps configDict current, since
					// setSelection does not fire the checkboxes' own Selection listeners.
					configDict.put((String) list.get(i).getData(), String.valueOf(toggleTo));
					needRefresh = true;
				}
			}
		});
	}
	
	/**
	 * Adds a bold label, one point larger than the default, that spans every column of the
	 * composite's GridLayout; the composite must use GridLayout or the cast fails. The derived
	 * font is disposed with the label.
	 */
	private void setTitle(Composite g, String t) {
		GridLayout gl = (GridLayout) g.getLayout();
		Label l = new Label(g, 0);
		GridData lgd = new GridData(SWT.BEGINNING, SWT.TOP, false, false);
		lgd.horizontalSpan = gl.numColumns;
		l.setLayoutData(lgd);
		l.setText(t);
		
		org.eclipse.swt.graphics.Font f = l.getFont();
		FontData[] fd = f.getFontData();
		fd[0].setStyle(SWT.BOLD);
		fd[0].setHeight(fd[0].getHeight()+1);
		final org.eclipse.swt.graphics.Font titleFont = new org.eclipse.swt.graphics.Font(l.getDisplay(), fd);
		l.setFont(titleFont);
		l.addListener(SWT.Dispose, new Listener() {
			@Override
			public void handleEvent(Event event) {
				titleFont.dispose();
			}
		});
	}
	
	/**
	 * Missing keys default to true except twoColumns; any stored text other than "true", ignoring
	 * case, reads as false.
	 */
	private boolean getBooleanConfig(String pref) {
		if (configDict.containsKey(pref)) {
			return Boolean.valueOf(configDict.get(pref));
		}
		if (pref.equals("twoColumns")) {
			return false; //the only config option that defaults to false
		}
		System.out.println("Missing config option: '" + pref + "'");
		return true;
	}
	/**
	 * Missing keys read as the empty string, which callers treat as unset.
	 */
	private String getStringConfig(String pref) {
		if (configDict.containsKey(pref)) {
			return configDict.get(pref);
		}
		System.out.println("Missing config option: '" + pref + "'");
		return "";
	}
	/**
	 * Missing keys default to 1; a stored value that is not an integer throws
	 * NumberFormatException.
	 */
	private Integer getIntConfig(String pref) {
		if (configDict.containsKey(pref)) {
			return Integer.valueOf(configDict.get(pref));
		}
		System.out.println("Missing config option: '" + pref + "'");
		return 1;
	}
	/**
	 * Compares the combo's displayed text with "Custom". Clearing the box here does not change
	 * configDict, because only key releases write it, so the stored headerText survives switching
	 * away.
	 */
	private void enableTextBasedOnHeaderCombo(final Text t, Combo headerCombo) {
		t.setEnabled(headerCombo.getText().equals("Custom"));
		if (!headerCombo.getText().equals("Custom")) {
			t.setText("");
		}
	}
	
	/**
	 * Combo index i corresponds to data[i]; a stored value that matches neither entry selects US
	 * Letter.
	 */
	private void createPageSizeDropDown(Composite g, String text, final String pref) {
		if (!text.equals("")) {
			Label l = new Label(g, 0);
			l.setText(lang.getProperty(text));
		}
		final Combo configCombo = new Combo(g, SWT.READ_ONLY);
		String name[] = {
			lang.getProperty("US Letter"),
			"A4"
		};
		String data[] = {
			"usletter",
			"a4"
		};
		System.out.println("--"+pref+"--"+getStringConfig(pref));
		int configOrder = 0;
		for (int i = 0; i < 2; i++) {
			if (data[i].equals(getStringConfig(pref))) {
				configOrder = i;
			}
		}
		
		configCombo.addSelectionListener(new SelectionListener() {
			@Override public void widgetDefaultSelected(SelectionEvent event) {}
			@Override public void widgetSelected(SelectionEvent event) {
				configDict.put(pref, data[configCombo.getSelectionIndex()]);
				needRefresh = true;
			}
		});
		
		configCombo.setItems(name);
		configCombo.setData(data);
		configCombo.pack();
		// select is called after setItems, because an index is ignored while the combo has no
		// items.
		configCombo.select(configOrder);
	}
	
	/**
	 * The Custom entry stores the empty string, so a missing or empty headerTextStyle also selects
	 * Custom. The combo is returned so the caller can enable the text box from it.
	 */
	private Combo createHeaderTypeDropDown(Composite g, String text, final String pref) {
		if (!text.equals("")) {
			Label l = new Label(g, 0);
			l.setText(lang.getProperty(text));
		}
		final Combo configCombo = new Combo(g, SWT.READ_ONLY);
		String name[] = {
			"Custom",
			"Job Name - Batch Name - Report Type",
			"Job Name - Batch Name",
			"Job Name"
		};
		String data[] = {
			"",
			"jbt",
			"jb",
			"j"
		};
		
		System.out.println("--"+pref+"--"+getStringConfig(pref));
		int configOrder = 0;
		for (int i = 0; i < data.length; i++) {
			if (data[i].equals(getStringConfig(pref))) {
				configOrder = i;
			}
		}
		
		configCombo.addSelectionListener(new SelectionListener() {
			@Override public void widgetDefaultSelected(SelectionEvent event) {}
			@Override public void widgetSelected(SelectionEvent event) {
				configDict.put(pref, data[configCombo.getSelectionIndex()]);
				needRefresh = true;
			}
		});
		
		configCombo.setItems(name);
		configCombo.setData(data);
		configCombo.pack();
		configCombo.select(configOrder);
		return configCombo;
	}
	
	/**
	 * Scans the platform font folders for .ttf files and builds the static parallel arrays used by
	 * the font combo. It reuses display names cached in the global config to avoid parsing each
	 * font again, then writes the new lists back to that cache.
	 */
	public static void findFonts() {
        String dirs[] = new String[] {"/Library/Fonts", "/System/Library/Fonts", "/System/Library/Fonts/Supplemental"};
        if (System.getProperty("os.name").startsWith("Windows")) {
        	String dirs2[] = {"C:\\Windows\\Fonts"};
        	dirs = dirs2;
        }
        List<configFont> fonts = new ArrayList<configFont>();
        List<String> cacheFontFileNames = new ArrayList<String>();
        List<String> cacheFontDisplayNames = new ArrayList<String>();
        // Cached files and names are used only when both lists have the same length, because they
        // are matched by position.
        if (main.globalConfig.containsKey("cacheFontFile") && main.globalConfig.containsKey("cacheFontName")) {
        	String[] dbCacheFiles = main.globalConfig.get("cacheFontFile").split(",");
        	String[] dbCacheNames = main.globalConfig.get("cacheFontName").split(",");
        	if (dbCacheFiles.length==dbCacheNames.length) {
        		for (int i = 0; i < dbCacheFiles.length; i++) {
        			cacheFontFileNames.add(dbCacheFiles[i]);
        			cacheFontDisplayNames.add(dbCacheNames[i]);
        		}
        	}
        }
        for (String dir : dirs) {
        	try {
	            final File folder = new File(dir);
	            // listFiles returns null for a missing folder; the resulting exception is caught
	            // below and that folder is skipped.
	            File[] listOfFiles = folder.listFiles();
	            for (int i = 0; i < listOfFiles.length; i++) {
	            	if (listOfFiles[i].isFile()) {
	            		if (listOfFiles[i].getName().toLowerCase().endsWith(".ttf")) {
	            			// Drops the four-character ".ttf" extension, so "serif.ttf" gives
	            			// "serif".
	            			String fn = listOfFiles[i].getName().substring(0, listOfFiles[i].getName().length()-4);
	            			configFont cf = new configFont();
	            			if (cacheFontFileNames.contains(fn)) {
	            				cf.displayName = cacheFontDisplayNames.get(cacheFontFileNames.indexOf(fn));
	            			} else {
	            				try (FileInputStream fis = new FileInputStream(listOfFiles[i])) {
		            				// Reading the file with java.awt.Font gives the font's own
		            				// name; if that fails, the file name is used as the display
		            				// name.
		            				Font f = Font.createFont(java.awt.Font.TRUETYPE_FONT, fis);
			            			cf.displayName = f.getName();
	            				} catch (Exception e) {
	            					e.printStackTrace();
	            					cf.displayName = fn;
	            				}
	            			}
	            			
		            		// Windows entries keep only the base name, while other systems keep
		            		// the full path without the extension.
		            		if (System.getProperty("os.name").startsWith("Windows")) {
			            		cf.filename = fn;
		            		} else {
			            		cf.filename = dir+"/"+fn;
		            		}
	            			fonts.add(cf);
	            		}
	            	}
	            }
            } catch (Exception e) {
            	e.printStackTrace();
            }
        }
        
        // Sorting by display name happens before the two fixed entries are put in front, so
        // Cyberbit is entry 0 and Roboto entry 1.
        Collections.sort(fonts);
        
        fonts.add(0, new configFont("Roboto", "Roboto"));
        fonts.add(0, new configFont("Cyberbit", "Cyberbit"));
        

        cacheFontFile = new String[fonts.size()];
		cacheFontName = new String[fonts.size()];
		for (int i = 0; i < fonts.size(); i++) {
			cacheFontFile[i] = fonts.get(i).filename;
			cacheFontName[i] = fonts.get(i).displayName;
		}
		// Values are joined with a trailing comma; split(",") drops trailing empty strings, so
		// reading them back yields the same number of entries.
		String out = "";
		for (String fontFile : cacheFontFile) {
			out+=fontFile+",";
		}
		util.updateGlobalConfigValue("cacheFontFile", out);
		
		out = "";
		for (String fontName : cacheFontName) {
			out+=fontName+",";
		}
		util.updateGlobalConfigValue("cacheFontName", out);
	}
	/**
	 * Reads the static arrays, so findFonts must already have run; the combo index is the index
	 * into cacheFontFile, and a stored font not in the list selects entry 0.
	 */
	private void createFontDropDown(Composite g, String text, final String pref) {
		Label l = new Label(g, 0);
		l.setText(lang.getProperty(text));
		
		final Combo configCombo = new Combo(g, SWT.READ_ONLY);
		
		System.out.println("--"+pref+"--"+getStringConfig(pref));
		int configOrder = 0;
		for (int i = 0; i < cacheFontFile.length; i++) {
			if (cacheFontFile[i].equals(getStringConfig(pref))) {
				configOrder = i;
			}
		}
		
		configCombo.addSelectionListener(new SelectionListener() {
			@Override public void widgetDefaultSelected(SelectionEvent event) {}
			@Override public void widgetSelected(SelectionEvent event) {
				System.out.println(cacheFontFile[configCombo.getSelectionIndex()]);
				configDict.put(pref, cacheFontFile[configCombo.getSelectionIndex()]);
				needRefresh = true;
			}
		});
		
		configCombo.setItems(cacheFontName);
		configCombo.setData(cacheFontFile);
		configCombo.pack();
		configCombo.select(configOrder);
	}
	/**
	 * Shows a stored Base64 image on a label and lets the user replace or remove it; the label's
	 * Dispose listener frees whichever image it holds when the panel is rebuilt.
	 */
	private void createPicture(Composite g, String text, final String pref, Display d) {
		Label l = new Label(g, 0);
		l.setText(lang.getProperty(text));
		final Label l2 = new Label(g, 0);
		l2.addListener(SWT.Dispose, new Listener() {
			@Override
			public void handleEvent(Event event) {
				if (l2.getImage() != null) {
					l2.getImage().dispose();
				}
			}
		});
		String picture = getStringConfig(pref);
		if (!picture.equals("") && !picture.equals("null")) {
			ByteArrayInputStream bais = new ByteArrayInputStream(Base64.decodeBase64(picture));
			Image image = new Image(d, bais);
			l2.setImage(image);
		}
		Composite c = new Composite(g, 0);
		RowLayout layout = new RowLayout(SWT.HORIZONTAL);
		c.setLayout(layout);
		
		Button b = new Button(c, SWT.PUSH);
		b.setText(lang.getProperty("Browse..."));
		b.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event event) {
				FileDialog dlg = new FileDialog(shell, SWT.OPEN);
				String fileName = dlg.open();
				if (fileName != null) {
			        System.out.println(fileName);
			        try {
			        	ByteArrayOutputStream baos = new ByteArrayOutputStream();
			        	// Images are scaled to fit within 480 by 480 pixels and re-encoded in the
			        	// format named by the file's extension before being stored.
			        	Thumbnails.of(new File(fileName))
				    	.size(480, 480)
				    	.outputFormat(util.getImageFormatFromFileName(fileName))
				    	.outputQuality(0.9)
				    	.toOutputStream(baos);
						String picture = Base64.encodeBase64String(baos.toByteArray());
						// The preview is decoded from the same Base64 string that gets stored, so
						// it shows exactly the picture the report will use.
						ByteArrayInputStream bais = new ByteArrayInputStream(Base64.decodeBase64(picture));
						Image image = new Image(d, bais);
						// The old image is released only after the label holds the new one.
						Image oldImage = l2.getImage();
						l2.setImage(image);
						if (oldImage != null) {
							oldImage.dispose();
						}
						// The window is laid out and packed again, so the panel grows or shrinks
						// to fit the new image.
						l2.getShell().layout(true, true);
	            		g.pack();
						row2.pack();
						viewPdfConfig.shell.pack();
						configDict.put(pref, picture);
						needRefresh = true;
					} catch (Exception ex) {
						ex.printStackTrace();
						MessageBox dialog2 = new MessageBox(main.shell, SWT.ICON_INFORMATION | SWT.OK);
				        dialog2.setMessage(main.lang.getProperty("This isn't a supported image type. These types are supported: GIF, PNG, JPEG"));
				        dialog2.open();
					}
			    }
			}
		});
		
		Button r = new Button(c, SWT.PUSH);
		r.setText(lang.getProperty("Remove"));
		r.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				// Remove frees the shown image and stores the empty string, which the next panel
				// build treats as no picture.
				Image oldImage = l2.getImage();
				l2.setImage(null);
				if (oldImage != null) {
					oldImage.dispose();
				}
				l2.getShell().layout(true, true);
	    		g.pack();
	    		viewPdfConfig.shell.pack();
				configDict.put(pref, "");
				needRefresh = true;
			}
		});
	}
	
}
