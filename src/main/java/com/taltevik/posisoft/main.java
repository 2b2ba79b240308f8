/*
 * Starts the desktop program and runs its main window until the window closes. start first opens
 * the local SQLite database and creates any missing tables. It then builds the SWT window and
 * starts background daemon threads for cloud sync, the report preview, the HID gauge link, USB
 * drive scanning and the update check. The static fields hold state that views and threads share;
 * the instance fields hold the window's widgets and the current selection. Picking rows in the job
 * and batch tree refills currentSelection, which drives the reading table, the toolbar and the
 * preview reload. Other threads call back through methods that move their work onto the UI thread
 * with asyncExec.
 */
package com.taltevik.posisoft;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicBoolean;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.layout.FillLayout;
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
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.TreeItem;
import org.json.JSONObject;

import com.taltevik.pdm.pdm;
import com.taltevik.pdm.viewUserCalAdj;
import com.taltevik.posisoft.templates.viewTemplate;
import com.taltevik.posisoft.templates.viewTemplateExport;
import com.taltevik.posisoft.templates.viewTemplates;

/**
 * The program's start and its main window. The statics are shared by every view and thread; the
 * one window instance is viewMain.
 */
public class main {
	/**
	 * Every label, tooltip and message looks its text up here, with the English wording as the
	 * key, for example "Confirm Deletion".
	 */
	public static Properties lang;
	/**
	 * Set in start by Display.getDefault; background threads post UI work through its asyncExec.
	 */
	public static Display display;
	/**
	 * The main window; the event loop in main runs until it is disposed.
	 */
	public static Shell shell;
	/**
	 * String settings read from the global table in openDatabase. Keys used here are reportConfig,
	 * autoSync, disableNetWelcome, jobBatchTreeSortField and jobBatchTreeSortOrder.
	 */
	public static threadSafeHashMap globalConfig;
	/**
	 * Assigned in start before any thread is started, so the threads can call back into it.
	 */
	public static main viewMain;
	public static threadNetSync netThread;
	/**
	 * Created after the pdm thread starts; exit closes it.
	 */
	public static importWifi wifi;
	// "" while no job is chosen for imports
	public static String importJob = "";
	// ending in a separator; res/ lives here (pdfGenerator adds "/res/index.pdf" to it)
	public static String basePath = System.getProperty("user.dir") + File.separator;
	// the cloud service, and the host asked for the newest desktop version
	public static String hostname = System.getProperty("posisoft.hostname", "https://www.cloudportal.example");
	public static String updateHost = System.getProperty("posisoft.updateHost", "https://vendor-updates.example");
	/**
	 * Path of the report file now shown; while it is null, Save Report and Print do nothing.
	 */
	public static String currentLocationPDF;
	/**
	 * Bytes of cyberbit.ttf from basePath, read once in start; if the file is missing, start
	 * throws and the program does not open.
	 */
	public static byte[] fontStream;
	/**
	 * Ends in a separator so file names can be appended directly; posisoft.db and temp.db are
	 * placed in it.
	 */
	public static String userFolder = System.getProperty("posisoft.userFolder", System.getProperty("user.home") + File.separator + "PosiSoft") + File.separator;

	/**
	 * Items are config names and getData is a parallel String[] of local ids, so the selection
	 * index also picks the id.
	 */
	public Combo configCombo;
	/**
	 * Created in open and started in start, after the window exists.
	 */
	public threadPDFloading pdfThread;
	/**
	 * Read once in open; Boolean.valueOf gives false when the setting is absent.
	 */
	public boolean autoSync;
	public selection currentSelection = new selection();

	/**
	 * Tree of jobs with their batches; its rows carry jobBatchLink data.
	 */
	jobBatchTree jbTree;
	// jobs shown open in the tree
	HashSet<String> expanded = new HashSet<String>();
	/**
	 * Every change to its text rebuilds the tree through updateJobBatchTree.
	 */
	Text searchText;
	/**
	 * Each row's data is a String that is handed to viewReadingConfig on double-click or Enter.
	 */
	Table readingTable;
	/**
	 * Disabled before each refill and passed to populateReadingTable, which is the only place that
	 * can enable it again.
	 */
	Button moreButton;
	/**
	 * Three columns per device: icon, text and a box of buttons.
	 */
	Composite deviceList;
	Label syncLabel;
	/**
	 * Enabled and disabled only by updateJobBatchToolbar.
	 */
	ToolItem editItem, deleteItem;
	MenuItem ovenRecorderItem;
	// these wait for a type 0x21 gauge on the pdm thread, so they need one connected
	ArrayList<MenuItem> gageItems = new ArrayList<MenuItem>();
	pdfViewer viewer;
	/**
	 * exit waits up to two seconds for it to end.
	 */
	threadPDM pdmThread;
	/**
	 * Makes exit run only once.
	 */
	boolean exited;

	/**
	 * readAndDispatch returns false when no event is pending, and the loop then sleeps until the
	 * next event arrives.
	 */
	public static void main(String[] args) throws Exception {
		start();
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		// By now the shell is disposed, so exit skips disposing it; the display is disposed only
		// after exit has unloaded images and closed the database.
		viewMain.exit();
		display.dispose();
	}

	/**
	 * Everything before the event loop: database, window, then the threads, which all find
	 * viewMain in place. Threads are daemons so that closing the window ends the process.
	 */
	static void start() throws Exception {
		// lang and the images must be ready before any widget or dialog asks for them.
		display = Display.getDefault();
		lang = new lang();
		utilImage.loadImages(display);
		// Creates the folder so SQLite can create posisoft.db in it; the result is ignored when
		// the folder already exists.
		new File(userFolder).mkdirs();
		// Fills globalConfig, which open reads, so the database must be opened before the window
		// is built.
		openDatabase(userFolder + "posisoft.db");
		fontStream = Files.readAllBytes(new File(basePath + "cyberbit.ttf").toPath());
		viewPdfConfig.findFonts();

		// The window and viewMain exist before any thread starts, and open creates pdfThread,
		// which is started below.
		shell = new Shell(display);
		viewMain = new main();
		viewMain.open();

		// The sync thread gets the window so it can call updateSyncIcon and the other callbacks.
		netThread = new threadNetSync(viewMain);
		netThread.setDaemon(true);
		netThread.start();
		viewMain.pdfThread.setDaemon(true);
		viewMain.pdfThread.start();
		// Asks the freshly started preview thread for the first report.
		viewMain.autoRefreshPDF();
		viewMain.pdmThread = new threadPDM();
		viewMain.pdmThread.setDaemon(true);
		viewMain.pdmThread.start();
		// Keeps the device list current by scanning for USB drives.
		Thread scan = new connectedDevices.threadScanUSBMS();
		scan.setDaemon(true);
		scan.start();
		wifi = new importWifi();
		// The startup check passes true here; the Help menu passes false.
		Thread update = new threadCheckUpdate(display, shell, true);
		update.setDaemon(true);
		update.start();
		// The welcome window shows unless the setting is exactly "true", so a missing key shows
		// it.
		if (!"true".equals(globalConfig.get("disableNetWelcome"))) {
			new viewNetWelcome(display);
		}
	}

	/**
	 * Opens the local database, creating any table it lacks, then loads the global settings. A
	 * report config always exists and reportConfig names one.
	 */
	static void openDatabase(String dbName) throws SQLException {
		// SQLite creates the file if it does not exist; the connection is kept in a static field
		// of database and shared by all callers.
		database.posisoftdbConnection = DriverManager.getConnection("jdbc:sqlite:" + dbName);
		database.databaseLock = new AtomicBoolean(false);
		// Placed next to the main database file; importFile copies an imported .db here before
		// reading it.
		database.tempdbLocation = new File(dbName).getAbsoluteFile().getParent() + File.separator + "temp.db";
		// Each schema string is stored as a field of database as well as run below.
		database.bTableSQL = "CREATE TABLE IF NOT EXISTS b (_id INTEGER PRIMARY KEY AUTOINCREMENT, batch_uid TEXT, seq_no INTEGER, value TEXT DEFAULT '', significant INTEGER, units TEXT DEFAULT '', timestamp TEXT DEFAULT '', value_no INTEGER, set_no INTEGER, note_text TEXT DEFAULT '', picture TEXT DEFAULT '', rpic1 TEXT DEFAULT '', rpic2 TEXT DEFAULT '', location TEXT DEFAULT '', attr TEXT DEFAULT '', ignored TEXT DEFAULT 'false', sync INTEGER, pic_sync INTEGER, cal_adjustment TEXT DEFAULT '');";
		database.rbTableSQL = "CREATE TABLE IF NOT EXISTS rb (batch_uid TEXT PRIMARY KEY, batch_defn TEXT DEFAULT '', batch_name TEXT DEFAULT '', cal_name TEXT DEFAULT '', coating TEXT DEFAULT '', gage_type TEXT DEFAULT '', gagesn TEXT DEFAULT '', note_text TEXT DEFAULT '', picture TEXT DEFAULT '', probe_sn TEXT DEFAULT '', probe_type TEXT DEFAULT '', substrate TEXT DEFAULT '', timestamp TEXT DEFAULT '', vpr INTEGER DEFAULT 1, sync INTEGER, pic_sync INTEGER, reading_count INTEGER, custom_fields TEXT DEFAULT '', cal_adj TEXT DEFAULT '', bad INTEGER, insert_dt TEXT DEFAULT CURRENT_TIMESTAMP);";
		database.gTableSQL = "CREATE TABLE IF NOT EXISTS global (KEY TEXT PRIMARY KEY, VALUE TEXT);";
		database.pTableSQL = "CREATE TABLE IF NOT EXISTS pic (_id INTEGER PRIMARY KEY AUTOINCREMENT, picture TEXT DEFAULT '', batch_uid TEXT, sync INTEGER, pic_uid TEXT);";
		database.jTableSQL = "CREATE TABLE IF NOT EXISTS j (job_id TEXT PRIMARY KEY, job_name TEXT DEFAULT '', timestamp TEXT DEFAULT '', note_text TEXT DEFAULT '', picture TEXT DEFAULT '', custom_fields TEXT DEFAULT '', sync INTEGER, pic_sync INTEGER, parent_id TEXT DEFAULT '');";
		database.jLinkTableSQL = "CREATE TABLE IF NOT EXISTS jbLink (_id INTEGER PRIMARY KEY AUTOINCREMENT, job_id TEXT, batch_uid TEXT, ignored TEXT DEFAULT 'false', priority INTEGER);";
		database.templateTableSQL = "CREATE TABLE IF NOT EXISTS template (_id INTEGER PRIMARY KEY AUTOINCREMENT, template_name TEXT);";
		database.templatePointTableSQL = "CREATE TABLE IF NOT EXISTS template_point (_id INTEGER PRIMARY KEY AUTOINCREMENT, template_id INTEGER, prompt_text TEXT DEFAULT '', note_text TEXT DEFAULT '', base_picture TEXT DEFAULT '', picture TEXT DEFAULT '', x INTEGER, y INTEGER, zoom INTEGER, index_order INTEGER);";
		Statement s = database.posisoftdbConnection.createStatement();
		// IF NOT EXISTS makes every run harmless on an existing database; a table that already
		// exists is left as it is, even if its columns differ.
		for (String sql : new String[] {database.bTableSQL, database.rbTableSQL, database.gTableSQL, database.pTableSQL,
				database.jTableSQL, database.jLinkTableSQL, database.templateTableSQL, database.templatePointTableSQL,
				"CREATE TABLE IF NOT EXISTS deleted (batch_uid TEXT PRIMARY KEY);",
				"CREATE TABLE IF NOT EXISTS deleted_jobs (job_id TEXT PRIMARY KEY);",
				"CREATE TABLE IF NOT EXISTS deleted_config (c_id TEXT PRIMARY KEY);",
				"CREATE TABLE IF NOT EXISTS config (_id INTEGER PRIMARY KEY AUTOINCREMENT, c_id TEXT UNIQUE, c_name TEXT, json TEXT, sync INTEGER);",
				"CREATE TABLE IF NOT EXISTS cf (cf_id TEXT PRIMARY KEY, cf_name TEXT, timestamp TEXT, data TEXT);",
				"CREATE TABLE IF NOT EXISTS probe_name (sn TEXT PRIMARY KEY, name TEXT);",
				"CREATE TABLE IF NOT EXISTS gage (SN TEXT PRIMARY KEY, KEY TEXT);",
				"CREATE TABLE IF NOT EXISTS cure_schedule (schedule_id TEXT PRIMARY KEY, name TEXT, activation_temp TEXT, exponential INTEGER);",
				"CREATE TABLE IF NOT EXISTS cure_schedule_point (schedule_id TEXT, temp_f TEXT, temp_c TEXT, time_str TEXT);"}) {
			s.executeUpdate(sql);
		}
		s.close();
		// Must come before the reportConfig checks below, which read globalConfig.
		globalConfig = database.getGlobalConfig(dbName);
		// Only an empty config table gets the default, so the first run always has one set of
		// report settings.
		if (database.getConfigs().isEmpty()) {
			// sizes the report needs (font points, tenths of an inch), within viewPdfConfig's sliders
			database.insertPDFConfig("Default", "{\"bodyFontSize\":\"10\",\"headerFontSize\":\"14\",\"headerPictureSize\":\"10\",\"headerPicturePadding\":\"8\","
					+ "\"batchPictureSize\":\"20\",\"readingPictureSize\":\"10\",\"chartSize\":\"30\",\"pageHMargin\":\"5\",\"pageVMargin\":\"5\"}");
		}
		String reportConfig = globalConfig.get("reportConfig");
		// reportConfig must parse as an integer id. For example, if "3" is stored but config 3 was
		// deleted, its json is null and the first config's id is stored instead.
		if (reportConfig == null || database.getConfig(Integer.valueOf(reportConfig)).json == null) {
			util.updateGlobalConfigValue("reportConfig", database.getConfigs().get(0).local_id());
		}
	}

	/**
	 * Builds the window: menus, toolbar, search, report settings and sync icon on top; the job
	 * tree, the reading table and the devices on the left; the report preview on the right.
	 */
	void open() {
		shell.setText("Coating Gauge Readings");
		shell.setImage(utilImage.get("../positector"));
		// One column: the top row, then the sash below it.
		shell.setLayout(new GridLayout(1, false));
		autoSync = Boolean.valueOf(globalConfig.get("autoSync"));
		// the tree sorts as it was left
		if (globalConfig.containsKey("jobBatchTreeSortField")) {
			utilTable.jobBatchTreeSortField = globalConfig.get("jobBatchTreeSortField");
			utilTable.jobBatchTreeSortOrder = Boolean.valueOf(globalConfig.get("jobBatchTreeSortOrder"));
		}
		// The menus must exist before updateJobBatchToolbar runs at the end, because it enables
		// ovenRecorderItem.
		createMenus();

		Composite top = new Composite(shell, SWT.NONE);
		// Six columns: toolbar, search icon, search box, Report label, settings combo and sync
		// icon.
		top.setLayout(new GridLayout(6, false));
		top.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		ToolBar toolbar = new ToolBar(top, SWT.FLAT);
		toolItem(toolbar, "new24", "New Job", new Listener() {public void handleEvent(Event e) {
			// An empty job id opens the job window for a new job.
			new viewJobConfig(display, "", globalConfig, false, currentSelection);
		}});
		// Kept in a field so updateJobBatchToolbar can enable it only for a selection it can edit.
		editItem = toolItem(toolbar, "edit24", "Edit", new Listener() {public void handleEvent(Event e) {
			editSelected();
		}});
		deleteItem = toolItem(toolbar, "delete24", "Delete", new Listener() {public void handleEvent(Event e) {
			// Asks for confirmation before anything is deleted.
			if (util.confirmDialog(shell, lang.getProperty("Confirm Deletion"), lang.getProperty("This will permanently delete the selected batches. Continue?"))) {
				deleteBatches();
			}
		}});
		toolItem(toolbar, "refresh24", "Refresh", new Listener() {public void handleEvent(Event e) {
			// Refresh redoes all three views; updatePDF also shows the loading dialog.
			updateJobBatchTree();
			updateReadingTable();
			updatePDF();
		}});
		toolItem(toolbar, "save24", "Save Report", new Listener() {public void handleEvent(Event e) {
			saveReport();
		}});
		toolItem(toolbar, "print24", "Print", new Listener() {public void handleEvent(Event e) {
			// Does nothing until a report file exists.
			if (currentLocationPDF != null) new viewPrint(display, currentLocationPDF);
		}});

		new Label(top, SWT.NONE).setImage(utilImage.get("search24"));
		searchText = new Text(top, SWT.SEARCH | SWT.ICON_CANCEL);
		GridData searchGD = new GridData(SWT.FILL, SWT.CENTER, false, false);
		searchGD.widthHint = 200;
		searchText.setLayoutData(searchGD);
		searchText.addListener(SWT.Modify, new Listener() {public void handleEvent(Event e) {
			// Each keystroke reloads the tree, filtered by the search text.
			updateJobBatchTree();
		}});

		new Label(top, SWT.NONE).setText(lang.getProperty("Report") + ":");
		configCombo = new Combo(top, SWT.READ_ONLY);
		configCombo.addListener(SWT.Selection, new Listener() {public void handleEvent(Event e) {
			// Stores the id parallel to the chosen name as reportConfig, then reloads the preview
			// with it.
			util.updateGlobalConfigValue("reportConfig", ((String[]) configCombo.getData())[configCombo.getSelectionIndex()]);
			autoRefreshPDF();
		}});
		syncLabel = new Label(top, SWT.NONE);
		syncLabel.setImage(utilImage.get("sync_none"));
		// Grabbing the spare width pushes the sync icon to the right end of the row.
		syncLabel.setLayoutData(new GridData(SWT.END, SWT.CENTER, true, false));

		SashForm sash = new SashForm(shell, SWT.HORIZONTAL);
		sash.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		// Holds three groups stacked vertically: tree, readings and devices.
		SashForm left = new SashForm(sash, SWT.VERTICAL);

		// job and batch tree
		Group treeGroup = new Group(left, SWT.NONE);
		treeGroup.setText(lang.getProperty("Jobs and Batches"));
		treeGroup.setLayout(new FillLayout());
		// The tree starts with the saved sort field and the set of open jobs.
		jbTree = new jobBatchTree(treeGroup, expanded, utilTable.jobBatchTreeSortField);
		jbTree.tree.addListener(SWT.Selection, new Listener() {public void handleEvent(Event e) {
			// currentSelection is rebuilt from every selected row, so deselected rows drop out.
			currentSelection.clearAll();
			for (TreeItem ti : jbTree.tree.getSelection()) {
				jobBatchLink jbl = (jobBatchLink) ti.getData();
				// the dummy row under a closed job has no data
				if (jbl == null) continue;
				if (jbl.isJob()) currentSelection.addJob(jbl.job_id); else currentSelection.addBatch(jbl);
			}
			// A new selection starts the reading table again at its first row.
			utilTable.readingTableSortPage = 0;
			updateReadingTable();
			updateJobBatchToolbar();
			autoRefreshPDF();
		}});
		jbTree.tree.addListener(SWT.Expand, new Listener() {public void handleEvent(Event e) {
			jobBatchLink jbl = (jobBatchLink) e.item.getData();
			// setting the selection can expand a row too
			if (jbl != null && jbl.isJob() && expanded.add(jbl.job_id)) {
				updateJobBatchTree();
			}
		}});
		jbTree.tree.addListener(SWT.Collapse, new Listener() {public void handleEvent(Event e) {
			jobBatchLink jbl = (jobBatchLink) e.item.getData();
			// Removed so that the next rebuild leaves the job closed.
			if (jbl != null && jbl.isJob()) expanded.remove(jbl.job_id);
		}});

		// readings of the one selected batch
		Group readingGroup = new Group(left, SWT.NONE);
		readingGroup.setText(lang.getProperty("Readings"));
		readingGroup.setLayout(new GridLayout(1, false));
		readingTable = new Table(readingGroup, SWT.MULTI | SWT.FULL_SELECTION | SWT.BORDER);
		readingTable.setHeaderVisible(true);
		readingTable.setLinesVisible(true);
		readingTable.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		readingTable.addListener(SWT.DefaultSelection, new Listener() {public void handleEvent(Event e) {
			new viewReadingConfig(display, (String) e.item.getData());
		}});
		moreButton = new Button(readingGroup, SWT.PUSH);
		moreButton.setText(lang.getProperty("More"));
		moreButton.setEnabled(false);
		moreButton.addListener(SWT.Selection, new Listener() {public void handleEvent(Event e) {
			// next page of 2000 rows
			utilTable.readingTableSortPage += 2000;
			updateReadingTable();
		}});

		Group devices = new Group(left, SWT.NONE);
		devices.setText(lang.getProperty("Devices"));
		devices.setLayout(new FillLayout());
		ScrolledComposite deviceScroll = new ScrolledComposite(devices, SWT.V_SCROLL);
		deviceList = new Composite(deviceScroll, SWT.NONE);
		deviceList.setLayout(new GridLayout(3, false));
		// A ScrolledComposite does not size its content by itself, so drawDevices sets
		// deviceList's size after each rebuild.
		deviceScroll.setContent(deviceList);
		// Weights are relative shares of the height: 45, 30 and 25.
		left.setWeights(new int[] {45, 30, 25});

		// report preview
		Composite right = new Composite(sash, SWT.NONE);
		right.setLayout(new FillLayout());
		viewer = new pdfViewer(right);
		// The preview thread holds the same selection object, so it sees each change without a
		// copy being passed.
		pdfThread = new threadPDFloading(viewer, currentSelection);
		sash.setWeights(new int[] {45, 55});

		// 0 selects the stored reportConfig.
		updateConfigCombo(0);
		drawDevices();
		updateJobBatchToolbar();
		shell.setSize(1200, 800);
		shell.open();
	}

	/**
	 * Returns the item so that callers can keep it and enable it later.
	 */
	private ToolItem toolItem(ToolBar toolbar, String image, String tip, Listener l) {
		ToolItem ti = new ToolItem(toolbar, SWT.PUSH);
		ti.setImage(utilImage.get(image));
		ti.setToolTipText(lang.getProperty(tip));
		ti.addListener(SWT.Selection, l);
		return ti;
	}

	/**
	 * Adds a cascade entry to the bar and returns its drop-down menu to fill.
	 */
	private Menu menu(Menu bar, String text) {
		MenuItem cascade = new MenuItem(bar, SWT.CASCADE);
		cascade.setText(lang.getProperty(text));
		Menu m = new Menu(shell, SWT.DROP_DOWN);
		cascade.setMenu(m);
		return m;
	}

	/**
	 * Returns the item so that some can be kept in gageItems or fields.
	 */
	private MenuItem menuItem(Menu m, String text, Listener l) {
		MenuItem mi = new MenuItem(m, SWT.PUSH);
		mi.setText(lang.getProperty(text));
		mi.addListener(SWT.Selection, l);
		return mi;
	}

	/**
	 * The windows that only the main window opens.
	 */
	private void createMenus() {
		Menu bar = new Menu(shell, SWT.BAR);
		shell.setMenuBar(bar);

		Menu file = menu(bar, "File");
		menuItem(file, "Import Batch Folder...", new Listener() {public void handleEvent(Event e) {
			// Imports need a job chosen first; when jobCheck returns false, nothing is imported.
			if (new viewImportJobSelector().jobCheck(viewMain)) new viewImport30(display);
		}});
		menuItem(file, "Import File (db, sdf)...", new Listener() {public void handleEvent(Event e) {
			importFile();
		}});
		menuItem(file, "Import PDF...", new Listener() {public void handleEvent(Event e) {
			if (new viewImportJobSelector().jobCheck(viewMain)) importFunctions.PDF(shell);
		}});
		new MenuItem(file, SWT.SEPARATOR);
		menuItem(file, "Export Batches (db)...", new Listener() {public void handleEvent(Event e) {
			new viewBatchExport(display, "db", currentSelection);
		}});
		menuItem(file, "Export Batches (csv)...", new Listener() {public void handleEvent(Event e) {
			new viewBatchExport(display, "csv", currentSelection);
		}});
		menuItem(file, "Export Jobs...", new Listener() {public void handleEvent(Event e) {
			new viewJobExport(display, currentSelection);
		}});
		new MenuItem(file, SWT.SEPARATOR);
		menuItem(file, "Save Report...", new Listener() {public void handleEvent(Event e) {
			saveReport();
		}});
		menuItem(file, "Print...", new Listener() {public void handleEvent(Event e) {
			if (currentLocationPDF != null) new viewPrint(display, currentLocationPDF);
		}});
		new MenuItem(file, SWT.SEPARATOR);
		menuItem(file, "Exit", new Listener() {public void handleEvent(Event e) {
			shell.close();
		}});

		Menu report = menu(bar, "Report");
		menuItem(report, "Edit Report Settings...", new Listener() {public void handleEvent(Event e) {
			new viewPdfConfig(display, ((String[]) configCombo.getData())[configCombo.getSelectionIndex()], false);
		}});
		menuItem(report, "New Report Settings...", new Listener() {public void handleEvent(Event e) {
			new viewPdfConfig(display, ((String[]) configCombo.getData())[configCombo.getSelectionIndex()], true);
		}});
		menuItem(report, "Export Report Settings...", new Listener() {public void handleEvent(Event e) {
			new viewPdfConfigExport(display);
		}});

		Menu tools = menu(bar, "Tools");
		menuItem(tools, "New Batch Template...", new Listener() {public void handleEvent(Event e) {
			new viewTemplate(display, -1);
		}});
		menuItem(tools, "Edit Batch Templates...", new Listener() {public void handleEvent(Event e) {
			new viewTemplates(display, viewTemplates.edit);
		}});
		menuItem(tools, "Export Batch Template to File...", new Listener() {public void handleEvent(Event e) {
			new viewTemplates(display, viewTemplates.exportToFile);
		}});
		// Items in gageItems are enabled by drawDevices only while the gauge list it checks is not
		// empty.
		gageItems.add(menuItem(tools, "Send Batch Template to Gage...", new Listener() {public void handleEvent(Event e) {
			new viewTemplates(display, viewTemplates.exportToGage);
		}}));
		menuItem(tools, "Export Batch Templates (db)...", new Listener() {public void handleEvent(Event e) {
			new viewTemplateExport(display, viewTemplates.exportToFile);
		}});
		gageItems.add(menuItem(tools, "Send Batch Templates to Gage...", new Listener() {public void handleEvent(Event e) {
			new viewTemplateExport(display, viewTemplates.exportToGage);
		}}));
		new MenuItem(tools, SWT.SEPARATOR);
		menuItem(tools, "Cloud Account...", new Listener() {public void handleEvent(Event e) {
			new viewNetWelcome(display);
		}});
		menuItem(tools, "Sync Now", new Listener() {public void handleEvent(Event e) {
			// Queues a sync only when none is running.
			netThread.addSyncIfNotSyncing();
		}});
		new MenuItem(tools, SWT.SEPARATOR);
		menuItem(tools, "DPM Dashboard...", new Listener() {public void handleEvent(Event e) {
			new viewDPMDashboard(display);
		}});
		ovenRecorderItem = menuItem(tools, "DPM Oven Recorder...", new Listener() {public void handleEvent(Event e) {
			// Opens with the first selected batch; updateJobBatchToolbar enables this item only
			// for one batch with probe type OTL.
			new viewDPMOvenRecorder(display, currentSelection.firstBatch());
		}});
		gageItems.add(menuItem(tools, "User Calibration Adjustment...", new Listener() {public void handleEvent(Event e) {
			new viewUserCalAdj(display);
		}}));

		Menu help = menu(bar, "Help");
		menuItem(help, "Check for Updates", new Listener() {public void handleEvent(Event e) {
			// Started here without being a daemon, and with false in place of the startup check's
			// true.
			new threadCheckUpdate(display, shell, false).start();
		}});
		menuItem(help, "About", new Listener() {public void handleEvent(Event e) {
			new viewAbout(display);
		}});
	}

	/**
	 * Called after every change to the data: the preview follows it, and a sync is queued when
	 * the user turned automatic sync on.
	 */
	public static void autoSync() {
		// Returns quietly if called before start has built the window.
		if (viewMain == null) return;
		viewMain.autoRefreshPDF();
		// A sync is queued only when the setting is on and the sync thread exists.
		if (viewMain.autoSync && netThread != null) {
			netThread.addSyncIfNotSyncing();
		}
	}

	// called from the HID thread once a gauge has handed over its batches
	public static void autoSyncPDM() {
		// asyncExec runs the body later on the UI thread; the window may have closed in the
		// meantime, hence the disposed check.
		display.asyncExec(new Runnable() {public void run() {
			if (!shell.isDisposed()) {
				viewMain.updateJobBatchTree();
				autoSync();
			}
		}});
	}

	/**
	 * Replaces an existing dest; a failure is only printed and the caller is not told.
	 */
	public static void copyFile(File source, File dest) {
		try {
			Files.copy(source.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reloads the tree from the database, then marks again the rows currentSelection holds and
	 * opens the expanded jobs.
	 */
	public void updateJobBatchTree() {
		// Does nothing before open has built the tree or after the window is gone.
		if (jbTree == null || jbTree.tree.isDisposed()) return;
		jbTree.update(expanded, searchText.getText(), utilTable.jobBatchTreeSortField, false);
		// Rows are rebuilt by update, so the rows matching currentSelection are found again and
		// selected. Selecting from code sends no Selection event, so this does not rebuild
		// currentSelection.
		ArrayList<TreeItem> selected = new ArrayList<TreeItem>();
		selectedItems(jbTree.tree.getItems(), selected);
		jbTree.tree.deselectAll();
		for (TreeItem ti : selected) jbTree.tree.select(ti);
	}

	// also opens again the expanded jobs whose rows were rebuilt
	private void selectedItems(TreeItem[] items, ArrayList<TreeItem> selected) {
		for (TreeItem ti : items) {
			jobBatchLink jbl = (jobBatchLink) ti.getData();
			if (jbl == null) continue;
			if (jbl.isJob() && expanded.contains(jbl.job_id) && !ti.getExpanded()) ti.setExpanded(true);
			// Batch rows are compared by batchUIDWithLinkedJob, the same form that
			// selectedBatchJobs holds, so the match is on the batch together with its linked job.
			if (jbl.isJob() ? currentSelection.containsJob(jbl.job_id) : currentSelection.selectedBatchJobs().contains(jbl.batchUIDWithLinkedJob())) {
				selected.add(ti);
			}
			// Recurses into the children so batches under jobs are matched too.
			selectedItems(ti.getItems(), selected);
		}
	}

	// readings of the batch when exactly one is selected, else an empty table
	public void updateReadingTable() {
		if (readingTable == null || readingTable.isDisposed()) return;
		// Disabled first; it is enabled again only when populateReadingTable turns it on.
		moreButton.setEnabled(false);
		// An empty batch id leaves the table empty when no batch or several batches are selected.
		utilTable.populateReadingTable(readingTable, currentSelection.onlyOneBatchSelected() ? currentSelection.firstBatch() : "", moreButton);
	}

	// called from the device threads
	public void updateConnectedDeviceSection() {
		// asyncExec on a disposed display throws, so a late callback during shutdown returns here
		// instead.
		if (display.isDisposed()) return;
		display.asyncExec(new Runnable() {public void run() {
			if (deviceList != null && !deviceList.isDisposed()) drawDevices();
		}});
	}

	// WiFi gages are listed in the device section
	public void updateWiFiGageList() {
		updateConnectedDeviceSection();
	}

	/**
	 * One row per device: its icon, its text and the buttons for what can be done with it.
	 */
	void drawDevices() {
		// The whole section is rebuilt from the current device lists on every call.
		for (Control c : deviceList.getChildren()) c.dispose();
		ArrayList<connectedDevices.connectedDevice> devices = new ArrayList<connectedDevices.connectedDevice>();
		devices.addAll(connectedDevices.allImportDevices());
		devices.addAll(connectedDevices.posiTectorDevices());
		// The gauge menu items follow whether any gauge from that list is present.
		for (MenuItem mi : gageItems) mi.setEnabled(!connectedDevices.posiTectorDevices().isEmpty());
		if (devices.isEmpty()) {
			new Label(deviceList, SWT.NONE).setText(lang.getProperty("No devices connected"));
		}
		for (final connectedDevices.connectedDevice cd : devices) {
			new Label(deviceList, SWT.NONE).setImage(utilImage.get(cd.icon()));
			Label text = new Label(deviceList, SWT.NONE);
			// A non-empty messageText is translated and added after two spaces.
			text.setText(cd.menuText() + (cd.messageText.equals("") ? "" : "  " + lang.getProperty(cd.messageText)));
			Composite buttons = new Composite(deviceList, SWT.NONE);
			buttons.setLayout(new RowLayout());
			// These rows get no Import button, only an update button when one is available. The
			// button is disabled while an update is running, and a click just raises the flag that
			// the pdm thread acts on.
			if (cd.typeHID && cd.hidId == 0x21) {
				// a type 0x21 gauge: its update goes through the pdm thread
				if (cd.updateAvailable) {
					Button update = new Button(buttons, SWT.PUSH);
					update.setImage(utilImage.get("positector24"));
					update.setText(lang.getProperty("Update Gage"));
					update.setEnabled(!pdm.inProcessPosiTectorUpdate.get());
					update.addListener(SWT.Selection, new Listener() {public void handleEvent(Event e) {
						pdm.triggerPosiTectorUpdate.set(true);
					}});
				}
				continue;
			}
			Button importButton = new Button(buttons, SWT.PUSH);
			importButton.setText(lang.getProperty("Import"));
			importButton.addListener(SWT.Selection, new Listener() {public void handleEvent(Event e) {
				importFromDevice(cd);
			}});
			// Besides Import, a 0x99 device with an update available gets an install button.
			if (cd.typeHID && cd.hidId == 0x99 && cd.updateAvailable) {
				Button install = new Button(buttons, SWT.PUSH);
				install.setText(lang.getProperty("Install Update"));
				install.addListener(SWT.Selection, new Listener() {public void handleEvent(Event e) {
					threadHIDCheckUpdate.downloadUpdate();
				}});
			}
		}
		// Resizes the content so the scroll area matches the new rows.
		deviceList.setSize(deviceList.computeSize(SWT.DEFAULT, SWT.DEFAULT));
		deviceList.layout(true);
	}

	/**
	 * Asks for the job, then imports the device's batches through its own path.
	 */
	void importFromDevice(connectedDevices.connectedDevice cd) {
		// Every import path first needs a job.
		if (!new viewImportJobSelector().jobCheck(this)) return;
		// a WiFi row that shares its serial with a drive carries the drive's flag too
		if (cd.typeWIFI) {
			wifi.importBatches(cd, shell);
		} else if (cd.typeUSBMS) {
			new dialogProgressImport(display);
			new threadBatchImportUSBMS(display, cd.fsUrl, cd.fsProtocol, cd.units).start();
		} else if (cd.hidId == 0x99) {
			pdm.pcGetReadings();
		} else {
			// hidImportDevices gives one entry per unit already
			String units = cd.units;
			// The units dialog is asked only when the device has no unit yet but cd.units() offers
			// some; otherwise units is passed as it stands.
			if (units == null && cd.units() != null) units = utilOldAT.unitsDialog(shell, cd);
			utilOldAT.importData(shell, cd.hidSN, cd.hidId, units);
		}
	}

	// called from the sync thread
	public void updateSyncIcon() {
		if (display.isDisposed()) return;
		display.asyncExec(new Runnable() {public void run() {
			if (syncLabel == null || syncLabel.isDisposed()) return;
			// An error shows red even while syncing; otherwise idle shows no activity and anything
			// else shows green.
			if (netThread.error()) {
				syncLabel.setImage(utilImage.get("sync_red"));
			} else if (netThread.idle()) {
				syncLabel.setImage(utilImage.get("sync_none"));
			} else {
				syncLabel.setImage(utilImage.get("sync_green"));
			}
		}});
	}

	public void autoRefreshPDF() {
		// Does nothing before open has created the preview thread.
		if (pdfThread != null) pdfThread.reload();
	}

	/**
	 * An asked-for refresh: the loading dialog, whose Cancel stops the generation, shows until
	 * the viewer has the new report (pdfViewer.stopLoading closes it).
	 */
	public void updatePDF() {
		pdfThread.reload();
		// The dialog opens after the reload is requested, and the viewer closes it when the report
		// arrives.
		new dialogPDFloading(display);
	}

	/**
	 * Refills the report settings from the database and selects local_id, or the stored
	 * reportConfig for 0 (or the first one when that is gone). The preview follows a change.
	 */
	public void updateConfigCombo(int local_id) {
		// For example, with config ids 1, 4 and 7 and local_id 4, index becomes 1. When no id
		// matches, index stays 0 and the first config is chosen.
		if (local_id == 0) local_id = Integer.valueOf(globalConfig.get("reportConfig"));
		List<config> configs = database.getConfigs();
		String[] names = new String[configs.size()];
		String[] ids = new String[configs.size()];
		int index = 0;
		for (int i = 0; i < configs.size(); i++) {
			names[i] = configs.get(i).c_name;
			ids[i] = configs.get(i).local_id();
			if (configs.get(i).local_id == local_id) index = i;
		}
		configCombo.setItems(names);
		configCombo.setData(ids);
		configCombo.select(index);
		// Stores and reloads only when the selection differs from the stored reportConfig, so a
		// plain refill does not regenerate the report.
		if (!ids[index].equals(globalConfig.get("reportConfig"))) {
			util.updateGlobalConfigValue("reportConfig", ids[index]);
			autoRefreshPDF();
		}
	}

	// after a sync brought report settings
	public void updateReportConfigDropDown() {
		updateConfigCombo(0);
	}

	/**
	 * Writes one key into the JSON of the selected report settings.
	 */
	public void updateConfigPreference(String key, String value) {
		// The id comes from the combo's parallel id array at the selected index.
		int id = Integer.valueOf(((String[]) configCombo.getData())[configCombo.getSelectionIndex()]);
		JSONObject json = new JSONObject(database.getConfig(id).json);
		// put replaces any existing value for the key; the other keys are kept, and the name stays
		// as it was.
		json.put(key, value);
		database.updatePDFConfigNoName(id, json.toString());
		autoRefreshPDF();
		autoSync();
	}

	// a job chosen from code is shown open, so batches added to it show at once
	public void selectJob(String job_id) {
		// Only the selection, the reading table and the toolbar change here; the tree and preview
		// are not refreshed.
		currentSelection.clearAll();
		currentSelection.addJob(job_id);
		expanded.add(job_id);
		updateReadingTable();
		updateJobBatchToolbar();
	}

	public void deselectJob(String job_id) {
		currentSelection.removeJob(job_id);
		expanded.remove(job_id);
	}

	// what can be done with the selection
	public void updateJobBatchToolbar() {
		// Edit is allowed for exactly one job with no batches, or exactly one batch with no jobs,
		// the same two cases editSelected handles.
		editItem.setEnabled((currentSelection.onlyOneJobSelected() && currentSelection.noBatches()) || (currentSelection.onlyOneBatchSelected() && currentSelection.noJobs()));
		deleteItem.setEnabled(currentSelection.containsBatches());
		// Looks the batch up in the database on each call to read its probe type.
		ovenRecorderItem.setEnabled(currentSelection.onlyOneBatchSelected() && "OTL".equals(database.getBatchSmall(currentSelection.firstBatch()).probe_type));
	}

	void editSelected() {
		if (currentSelection.onlyOneJobSelected() && currentSelection.noBatches()) {
			new viewJobConfig(display, currentSelection.firstJob(), globalConfig, false, currentSelection);
		} else if (currentSelection.onlyOneBatchSelected() && currentSelection.noJobs()) {
			new viewBatchConfig(display, currentSelection.firstBatch(), currentSelection.firstBatchJob());
		}
	}

	/**
	 * Deletes the selected batches from their jobs, and from the database once in no job.
	 */
	void deleteBatches() {
		// The list is taken before the selection is cleared, and clearing lets
		// updateJobBatchToolbar disable Delete while the thread runs.
		ArrayList<String> toDelete = currentSelection.selectedBatchJobs();
		currentSelection.clearSelectedBatches();
		updateJobBatchToolbar();
		// The progress dialog is sized by the number of entries the thread will delete.
		new dialogProgressDelete(display, toDelete.size());
		new threadBatchDelete(display, toDelete).start();
		autoRefreshPDF();
	}

	// a copy of the report shown
	void saveReport() {
		if (currentLocationPDF == null) return;
		FileDialog dialog = new FileDialog(shell, SWT.SAVE);
		dialog.setFilterExtensions(new String[] {"*.pdf"});
		dialog.setFileName("report.pdf");
		// null when the user cancels, and then nothing is copied.
		String path = dialog.open();
		if (path != null) copyOrWarn(new File(currentLocationPDF), new File(path));
	}

	// copies as copyFile does, but tells the user when it could not
	private boolean copyOrWarn(File source, File dest) {
		try {
			Files.copy(source.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			MessageBox box = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
			box.setText(lang.getProperty("Fail")); box.setMessage(String.valueOf(e)); box.open();
			return false;
		}
	}

	/**
	 * A .db file this program exported (batches, or batch templates), or an .sdf file.
	 */
	void importFile() {
		FileDialog dialog = new FileDialog(shell, SWT.OPEN);
		dialog.setFilterExtensions(new String[] {"*.db;*.sdf"});
		String fileName = dialog.open();
		if (fileName == null) return;
		// The choice is by extension, in any letter case; .sdf files need a job and are imported
		// directly.
		if (fileName.toLowerCase().endsWith(".sdf")) {
			if (new viewImportJobSelector().jobCheck(this)) {
				importFunctions.SDF(shell, new File(fileName), fileName);
				autoRefreshPDF();
			}
			return;
		}
		// A file without a dbType entry, or one SQLite cannot read, gives null and is refused.
		String type = dbType(fileName);
		if (type == null) {
			MessageBox box = new MessageBox(shell, SWT.ICON_INFORMATION | SWT.OK | SWT.CANCEL);
			box.setText(lang.getProperty("Fail")); box.setMessage("File not supported."); box.open();
			return;
		}
		if (type.equals("batchtemplates")) {
			// Template files are imported as they stand and never go through temp.db.
			database.importBatchTemplates(fileName);
			return;
		}
		// Replaces any earlier temp.db; if the copy fails, the import stops here.
		if (!copyOrWarn(new File(fileName), new File(database.tempdbLocation))) return;
		List<String> sql = database.batchesImportSQL();
		new dialogProgress(display, sql.size(), "", "");
		// The copy statements run on a thread, with a progress dialog sized by their count.
		new threadBatchCopy(display, sql, "", "").start();
	}

	// the dbType the exporting side wrote into the file's global table
	static String dbType(String fileName) {
		String ret = null;
		// Any SQL error, such as a missing global table, is printed and leaves ret null.
		try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + fileName)) {
			PreparedStatement ps = c.prepareStatement("SELECT VALUE FROM global WHERE KEY=?;");
			ps.setString(1, "dbType");
			ResultSet rs = ps.executeQuery();
			if (rs.next()) ret = rs.getString(1);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}

	// the DPM dashboard asks for new readings every minute
	public void dpmViewSync() {
		// Only queues a sync when none is already running.
		netThread.addSyncIfNotSyncing();
	}

	/**
	 * Stops the threads and closes the database last.
	 */
	public void exit() {
		if (exited) return;
		exited = true;
		// Sets the stop flags first so that the threads wind down while the window closes.
		if (netThread != null) netThread.exit.set(true);
		// null until the pdm thread's run() starts
		if (threadPDM.killSwitch != null) threadPDM.killSwitch.set(true);
		if (wifi != null) wifi.close();
		// When exit runs from main, the shell is already disposed.
		if (!shell.isDisposed()) {
			shell.dispose();
		}
		// the preview thread ends with the shell; a report still being made is cancelled and
		// not shown
		pdfThread.updateRequested.set(true);
		pdfGenerator.cancel.set(true);
		try {
			// lets hid4java shut down
			if (pdmThread != null) pdmThread.join(2000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		// The database is closed last, after every other shutdown step.
		utilImage.unloadImages();
		database.stop();
	}
}
