/*
 * Drives the import and export threads against the fixed folder tree under stubs/drive, then
 * compares what landed in the database with what the folder files hold. Each test calls fresh to
 * reset the database and make J1 the import job. It then starts a worker thread and pumps the SWT
 * display until the thread's progress dialog is disposed. onDrive and stored reduce the files and
 * the rb and b tables to the same map of batch name to comma-joined values, so one assertEquals
 * compares them. Other tests write a batch to a .db file and import it into a second fresh
 * database, export CSV, and fetch batches over WiFi into the user folder.
 */
package com.taltevik.posisoft;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;
import java.util.function.BooleanSupplier;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.junit.jupiter.api.Test;

/**
 * Imports as the device section and the file menu run them, from the stand-in drive folder (the
 * path a drive under /Volumes carries), a .db file written by the batch export, and the WiFi
 * stand-in.
 */
class importTest {

	/**
	 * Made absolute so the path handed to the threads and the files read here name the same
	 * folder.
	 */
	static final File drive = new File("stubs/drive").getAbsoluteFile();

	// a fresh database and job J1 chosen
	static File fresh() throws Exception {
		File dir = testBase.freshDatabase();
		// The jbLink counts below check that imported batches are linked to this job.
		main.importJob = "J1";
		return dir;
	}

	/**
	 * Dispatches SWT events on this thread until done holds, sleeping 5 ms when no event waits,
	 * for at most 30 seconds; the final assertTrue turns a timeout into a failure.
	 */
	static void pump(BooleanSupplier done) throws Exception {
		long end = System.currentTimeMillis() + 30000;
		while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
			if (!main.display.readAndDispatch()) Thread.sleep(5);
		}
		assertTrue(done.getAsBoolean());
	}

	static String one(String sql) throws Exception {
		ResultSet rs = database.posisoftdbConnection.createStatement().executeQuery(sql);
		// Only the first column of the first row is read; an empty result gives null.
		return rs.next() ? rs.getString(1) : null;
	}

	// batch name -> its values in reading order, as the drive folder holds them
	static TreeMap<String, String> onDrive() throws Exception {
		TreeMap<String, String> ret = new TreeMap<String, String>();
		for (String b : new String[] {"B001", "B002", "B003"}) {
			String name = "", values = "";
			for (String l : Files.readAllLines(new File(drive, b + "/header.txt").toPath())) {
				// substring(11) drops the eleven-character "batch_name:" prefix.
				if (l.startsWith("batch_name:")) name = l.substring(11);
			}
			List<String> lines = Files.readAllLines(new File(drive, b + "/readings.txt").toPath());
			// The first line of readings.txt is a header whose names pick the columns to skip.
			List<String> head = List.of(lines.get(0).split(","));
			for (String l : lines.subList(1, lines.size())) {
				String[] f = l.split(",");
				for (int i = 0; i < f.length; i++) {
					// Columns named set_no, index or timestamp are left out: for header
					// "set_no,value,timestamp" and row "1,25,x" only "25" is kept, and kept values
					// from all rows join with commas in file order.
					if (!List.of("set_no", "index", "timestamp").contains(head.get(i))) values += (values.isEmpty() ? "" : ",") + f[i];
				}
			}
			// Keyed by batch name, the same key stored uses, so the two maps can be compared.
			ret.put(name, values);
		}
		return ret;
	}

	// the same, from the database
	static TreeMap<String, String> stored() throws Exception {
		TreeMap<String, String> ret = new TreeMap<String, String>();
		// group_concat orders by seq_no then value_no, matching the row-then-column order onDrive
		// reads, and GROUP BY batch_uid gives one row per batch.
		ResultSet rs = database.posisoftdbConnection.createStatement().executeQuery("SELECT rb.batch_name, group_concat(b.value, ',' ORDER BY b.seq_no, b.value_no) FROM rb JOIN b ON b.batch_uid=rb.batch_uid GROUP BY rb.batch_uid;");
		while (rs.next()) ret.put(rs.getString(1), rs.getString(2));
		return ret;
	}

	@Test
	void driveImportsEachBatchIntoTheJob() throws Exception {
		fresh();
		new dialogProgressImport(main.display);
		new threadBatchImportUSBMS(main.display, drive.getPath(), "", "").start();
		// The import is taken as finished once the dialog's shell is disposed.
		pump(() -> dialogProgressImport.shell.isDisposed());

		assertEquals(onDrive(), stored());
		// The three batch folders, B001 to B003, give three links to J1.
		assertEquals("3", one("SELECT count(*) FROM jbLink WHERE job_id='J1';"));
		assertEquals(Files.readString(new File(drive, "B002/note.txt").toPath()), one("SELECT note_text FROM rb WHERE batch_name='Deck plate';"));
		assertNotEquals("", one("SELECT picture FROM rb WHERE batch_name='Deck plate';"));
		assertEquals("Near weld seam", one("SELECT b.note_text FROM b JOIN rb ON b.batch_uid=rb.batch_uid WHERE batch_name='Deck plate' AND seq_no=3;"));
	}

	@Test
	void usbHidGaugeReadingsImportIntoTheJob() throws Exception {
		fresh();
		// The values are expected back rounded to one decimal: 1.24 as 1.2 and 12.04 as 12.0.
		utilPC.writeBatch(1234567, "mils", new ArrayList<Float>(List.of(1.24f, 3.5f, 12.04f)));
		// No dialog marks the end here, so table b is polled until it holds three rows; a failing
		// query counts as not yet.
		pump(() -> {
			try {
				return "3".equals(one("SELECT count(*) FROM b;"));
			} catch (Exception e) {
				return false;
			}
		});
		String uid = one("SELECT batch_uid FROM rb;");
		assertEquals(uid, one("SELECT batch_uid FROM jbLink WHERE job_id='J1';"));
		String values = "";
		for (reading r : database.getReadings(uid)) values += r.value + " " + r.units + ";";
		assertEquals("1.2 mils;3.5 mils;12.0 mils;", values);
	}

	@Test
	void exportedDbImportsIntoEmptyDatabase() throws Exception {
		File dir = fresh();
		// Puts B002 in the database directly, without a thread, as the batch to export.
		utilUSBMS.importBatch("B002", drive + "/B002", null, null, null);
		TreeMap<String, String> before = stored();
		String uid = one("SELECT batch_uid FROM rb;");
		File file = new File(dir, "export.db");
		// as viewBatchExport's Ok does
		List<String> queries = database.initExportSQL(new ArrayList<String>());
		queries = database.batchExportSQL(uid, queries, "");
		// The dialog is opened first; join waits for the copy thread, then pump dispatches what is
		// left until the dialog closes.
		new dialogProgress(main.display, queries.size(), database.tempdbLocation, file.getPath());
		Thread t = new threadBatchCopy(main.display, queries, database.tempdbLocation, file.getPath());
		t.start();
		t.join();
		pump(() -> dialogProgress.shell.isDisposed());

		// A second reset, so everything stored afterwards comes from the exported file.
		fresh();
		// The exported file is copied to the temp database location that the import queries work
		// from.
		main.copyFile(file, new File(database.tempdbLocation));
		List<String> sql = database.batchesImportSQL();
		new dialogProgress(main.display, sql.size(), "", "");
		t = new threadBatchCopy(main.display, sql, "", "");
		t.start();
		t.join();
		pump(() -> dialogProgress.shell.isDisposed());
		assertEquals(before, stored());
		// The picture survives the round trip: the only batch with a non-empty picture is the
		// exported one.
		assertEquals(uid, one("SELECT batch_uid FROM rb WHERE picture<>'';"));
	}

	// the CSV export doubles a quote inside a field, so the row keeps its columns
	@Test
	void csvExportEscapesQuoteInBatchName() throws Exception {
		File dir = fresh();
		utilUSBMS.importBatch("B002", drive + "/B002", null, null, null);
		String uid = one("SELECT batch_uid FROM rb;");
		PreparedStatement stmt = database.posisoftdbConnection.prepareStatement("UPDATE rb SET batch_name=?;");
		stmt.setString(1, "Deck \"A\" plate");
		stmt.executeUpdate();
		File file = new File(dir, "export.csv");
		new dialogProgressCSV(main.display, 1);
		Thread t = new threadBatchExport(main.display, List.of(uid), file.getPath());
		t.start();
		t.join();
		// The CSV dialog is disposed by hand rather than waited for.
		dialogProgressCSV.shell.dispose();
		// The name Deck "A" plate must appear as the quoted field "Deck ""A"" plate" followed by a
		// comma.
		assertTrue(Files.readString(file.toPath()).contains("\"Deck \"\"A\"\" plate\","));
	}

	@Test
	void wifiGaugeIsListedAndImports() throws Exception {
		File dir = fresh();
		// Points the user folder at the test directory so the fetched files can be checked there.
		main.userFolder = dir.getPath() + File.separator;
		String name = standin.wifiGauge.start(drive.getPath());
		importWifi wifi = new importWifi();
		try {
			// One-element arrays let the lambda and the Runnable write results back to the test.
			connectedDevices.connectedDevice[] cd = {null};
			pump(() -> {
				// The WiFi list is polled until the started gauge appears under its name.
				for (connectedDevices.connectedDevice d : connectedDevices.wifiDevices()) if (d.name.equals(name)) cd[0] = d;
				return cd[0] != null;
			});
			assertEquals(784512, cd[0].sn);

			// threadBatchImport30 ends with an "Import complete." box; Escape closes it
			boolean[] done = {false};
			// The timer re-arms itself every 300 ms, and once the import dialog is gone it posts
			// an Escape press and release. After done is set it stops re-arming.
			main.display.timerExec(300, new Runnable() {public void run() {
				if (done[0]) return;
				if (dialogProgressImport.shell.isDisposed()) {
					for (int type : new int[] {SWT.KeyDown, SWT.KeyUp}) {
						Event e = new Event();
						e.type = type;
						e.character = SWT.ESC;
						e.keyCode = SWT.ESC;
						main.display.post(e);
					}
				}
				main.display.timerExec(300, this);
			}});
			// importBatches is called with the timer already armed, since only the posted Escape
			// closes the completion box.
			assertTrue(wifi.importBatches(cd[0], main.shell));
			pump(() -> dialogProgressImport.shell.isDisposed());
			done[0] = true;
		} finally {
			wifi.close();
			standin.wifiGauge.stop();
			connectedDevices.removeWifiDevice(name, null);
		}
		// fetched into the user folder, then imported
		assertTrue(new File(dir, "usbms/B002/picture").exists());
		assertEquals(onDrive(), stored());
		assertEquals("3", one("SELECT count(*) FROM jbLink WHERE job_id='J1';"));
	}
}
