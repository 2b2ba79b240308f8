package com.taltevik.posisoft;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicBoolean;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

import com.taltevik.pdm.pdm;

/**
 * The program's start and its main window. The statics are shared by every view and thread; the
 * one window instance is viewMain.
 */
public class main {
	public static Properties lang;
	public static Display display;
	public static Shell shell;
	public static threadSafeHashMap globalConfig;
	public static main viewMain;
	public static threadNetSync netThread;
	public static importWifi wifi;
	// "" while no job is chosen for imports
	public static String importJob = "";
	// "" or ending in a separator; res/ lives here
	public static String basePath = "";
	// the cloud service, and the host asked for the newest desktop version
	public static String hostname = System.getProperty("posisoft.hostname", "https://www.cloudportal.example");
	public static String updateHost = System.getProperty("posisoft.updateHost", "https://vendor-updates.example");
	public static String currentLocationPDF;
	public static byte[] fontStream;
	public static String userFolder = System.getProperty("posisoft.userFolder", System.getProperty("user.home") + File.separator + "PosiSoft") + File.separator;

	public Combo configCombo;
	public threadPDFloading pdfThread;
	public boolean autoSync;
	public selection currentSelection = new selection();

	public static void main(String[] args) throws Exception {
		display = new Display();
		lang = new lang();
		utilImage.loadImages(display);
		new File(userFolder).mkdirs();
		openDatabase(userFolder + "posisoft.db");
		fontStream = Files.readAllBytes(new File(basePath + "cyberbit.ttf").toPath());

		shell = new Shell(display);
		viewMain = new main();
		viewMain.open();
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		viewMain.exit();
		display.dispose();
	}

	/**
	 * Opens the local database, creating any table it lacks, then loads the global settings. A
	 * report config always exists and reportConfig names one.
	 */
	static void openDatabase(String dbName) throws SQLException {
		database.posisoftdbConnection = DriverManager.getConnection("jdbc:sqlite:" + dbName);
		database.databaseLock = new AtomicBoolean(false);
		database.tempdbLocation = new File(dbName).getAbsoluteFile().getParent() + File.separator + "temp.db";
		database.bTableSQL = "CREATE TABLE IF NOT EXISTS b (_id INTEGER PRIMARY KEY AUTOINCREMENT, batch_uid TEXT, seq_no INTEGER, value TEXT DEFAULT '', significant INTEGER, units TEXT DEFAULT '', timestamp TEXT DEFAULT '', value_no INTEGER, set_no INTEGER, note_text TEXT DEFAULT '', picture TEXT DEFAULT '', rpic1 TEXT DEFAULT '', rpic2 TEXT DEFAULT '', location TEXT DEFAULT '', attr TEXT DEFAULT '', ignored TEXT DEFAULT 'false', sync INTEGER, pic_sync INTEGER, cal_adjustment TEXT DEFAULT '');";
		database.rbTableSQL = "CREATE TABLE IF NOT EXISTS rb (batch_uid TEXT PRIMARY KEY, batch_defn TEXT DEFAULT '', batch_name TEXT DEFAULT '', cal_name TEXT DEFAULT '', coating TEXT DEFAULT '', gage_type TEXT DEFAULT '', gagesn TEXT DEFAULT '', note_text TEXT DEFAULT '', picture TEXT DEFAULT '', probe_sn TEXT DEFAULT '', probe_type TEXT DEFAULT '', substrate TEXT DEFAULT '', timestamp TEXT DEFAULT '', vpr INTEGER, sync INTEGER, pic_sync INTEGER, reading_count INTEGER, custom_fields TEXT DEFAULT '', cal_adj TEXT DEFAULT '', bad INTEGER, insert_dt TEXT DEFAULT CURRENT_TIMESTAMP);";
		database.gTableSQL = "CREATE TABLE IF NOT EXISTS global (KEY TEXT PRIMARY KEY, VALUE TEXT);";
		database.pTableSQL = "CREATE TABLE IF NOT EXISTS pic (_id INTEGER PRIMARY KEY AUTOINCREMENT, picture TEXT DEFAULT '', batch_uid TEXT, sync INTEGER, pic_uid TEXT);";
		database.jTableSQL = "CREATE TABLE IF NOT EXISTS j (job_id TEXT PRIMARY KEY, job_name TEXT DEFAULT '', timestamp TEXT DEFAULT '', note_text TEXT DEFAULT '', picture TEXT DEFAULT '', custom_fields TEXT DEFAULT '', sync INTEGER, pic_sync INTEGER, parent_id TEXT DEFAULT '');";
		database.jLinkTableSQL = "CREATE TABLE IF NOT EXISTS jbLink (_id INTEGER PRIMARY KEY AUTOINCREMENT, job_id TEXT, batch_uid TEXT, ignored TEXT DEFAULT 'false', priority INTEGER);";
		database.templateTableSQL = "CREATE TABLE IF NOT EXISTS template (_id INTEGER PRIMARY KEY AUTOINCREMENT, template_name TEXT);";
		database.templatePointTableSQL = "CREATE TABLE IF NOT EXISTS template_point (_id INTEGER PRIMARY KEY AUTOINCREMENT, template_id INTEGER, prompt_text TEXT DEFAULT '', note_text TEXT DEFAULT '', base_picture TEXT DEFAULT '', picture TEXT DEFAULT '', x INTEGER, y INTEGER, zoom INTEGER, index_order INTEGER);";
		Statement s = database.posisoftdbConnection.createStatement();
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
		globalConfig = database.getGlobalConfig(dbName);
		if (database.getConfigs().isEmpty()) {
			database.insertPDFConfig("Default", "{}");
		}
		String reportConfig = globalConfig.get("reportConfig");
		if (reportConfig == null || database.getConfig(Integer.valueOf(reportConfig)).json == null) {
			util.updateGlobalConfigValue("reportConfig", database.getConfigs().get(0).local_id());
		}
	}

	void open() {
		shell.setText("PosiSoft Desktop");
		shell.setLayout(new FillLayout());
		autoSync = Boolean.valueOf(globalConfig.get("autoSync"));
		shell.setSize(1200, 800);
		shell.open();
	}

	/**
	 * Queues a sync when the user turned automatic sync on.
	 */
	public static void autoSync() {
		if (viewMain != null && viewMain.autoSync && netThread != null) {
			netThread.addSyncIfNotSyncing();
		}
	}

	// called from the HID thread once a gauge has handed over its batches
	public static void autoSyncPDM() {
		display.asyncExec(new Runnable() {public void run() {
			if (!shell.isDisposed()) {
				viewMain.updateJobBatchTree();
				autoSync();
			}
		}});
	}

	public static void copyFile(File source, File dest) {
		try {
			Files.copy(source.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void updateJobBatchTree() {
	}

	public void updateReadingTable() {
	}

	public void updateConnectedDeviceSection() {
	}

	public void updateWiFiGageList() {
	}

	public void updateSyncIcon() {
	}

	public void autoRefreshPDF() {
	}

	public void updatePDF() {
	}

	public void updateConfigCombo(int local_id) {
	}

	public void updateReportConfigDropDown() {
	}

	public void updateConfigPreference(String key, String value) {
	}

	public void selectJob(String job_id) {
	}

	public void deselectJob(String job_id) {
	}

	public void updateJobBatchToolbar() {
	}

	public void dpmViewSync() {
	}

	/**
	 * Stops the threads and closes the database last.
	 */
	public void exit() {
		if (!shell.isDisposed()) {
			shell.dispose();
		}
		utilImage.unloadImages();
		database.stop();
	}
}
