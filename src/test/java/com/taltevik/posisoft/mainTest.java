/*
 * Starts the whole program once for the class, with a temporary user folder and with update and
 * service hosts set to port 9 on the loopback address. It then stores jobs J1 and J2 with three
 * batches and expands both jobs in the tree. The tests run in Order annotation order and share
 * that window, so each one sees the selection, deletions and jobs the earlier ones left. tree and
 * item read the job and batch tree back through the jobBatchLink data on each TreeItem. close
 * shuts the window, waits for the HID and report threads, and reloads images into the display for
 * later classes.
 */
package com.taltevik.posisoft;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.function.BooleanSupplier;

import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The program's start-up without its event loop: the window over a database of two jobs and
 * three batches.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
// last: its closed window keeps the display's filters, which a later click would meet
@Order(Integer.MAX_VALUE)
class mainTest {

	@BeforeAll
	static void start() throws Exception {
		// the window other tests left open gives way to the program's own
		if (main.shell != null && !main.shell.isDisposed()) main.shell.dispose();
		// Stops a connection left by earlier tests so start can open its own.
		if (database.posisoftdbConnection != null) database.stop();
		main.userFolder = Files.createTempDirectory("posisoft") + java.io.File.separator;
		// Both hosts point at the loopback address, so calls to them stay on this machine.
		main.hostname = "https://127.0.0.1:9";
		main.updateHost = "http://127.0.0.1:9";
		main.start();
		job("J1", "");
		job("J2", "");
		batch("B1_1", "J1", "25", "30");
		batch("B2_1", "J1", "40");
		batch("B3_1", "J2", "12", "14", "16");
		// Both jobs are marked expanded before the rebuild, and the tests then look for batch rows
		// under each job row.
		main.viewMain.expanded.add("J1");
		main.viewMain.expanded.add("J2");
		main.viewMain.updateJobBatchTree();
	}

	static void job(String id, String parent) {
		job jb = new job(id);
		jb.job_name = "Job " + id;
		jb.timestamp = "2026-12-01";
		jb.note_text = "";
		jb.picture = "";
		jb.parent_id = parent;
		// An empty parent_id gives a root job; the fifth test builds C under P by passing P.
		database.insertJob(jb, new ArrayList<String>(), true, false);
	}

	static void batch(String uid, String job, String... values) {
		HashMap<String, String> b = databaseTest.batchDict(uid);
		// One value per reading, so batch B1_1 becomes two rows, 25 and 30.
		b.put("values_per_reading", "1");
		database.insertBatch(b, job);
		database.insertReadings(databaseTest.readings(values), b);
	}

	@AfterAll
	static void close() throws Exception {
		main.viewMain.exit();
		assertTrue(main.shell.isDisposed());
		// pdmThread gets five seconds to end after exit; if it is still alive the test fails.
		main.viewMain.pdmThread.join(5000);
		assertFalse(main.viewMain.pdmThread.isAlive());
		// a report still on its way meets the closed window, as threadPDFloading expects at exit;
		// here the display lives on, so that is let through before the next tests
		long end = System.currentTimeMillis() + 60000;
		// SWTException from events that meet the disposed window is swallowed, so dispatching goes
		// on until the report thread ends or 60 seconds pass.
		while (main.viewMain.pdfThread.isAlive() && System.currentTimeMillis() < end) {
			try {
				if (!main.display.readAndDispatch()) Thread.sleep(5);
			} catch (SWTException e) {
			}
		}
		// leaves the display and the images to the tests that follow
		main.viewMain = null;
		utilImage.loadImages(main.display);
	}

	/**
	 * Unlike importTest's pump, this one does not assert at the end; callers check the outcome
	 * themselves.
	 */
	static void pump(BooleanSupplier done) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
			if (!main.display.readAndDispatch()) Thread.sleep(5);
		}
	}

	// batch uids under each job row
	static HashMap<String, HashSet<String>> tree() {
		HashMap<String, HashSet<String>> ret = new HashMap<String, HashSet<String>>();
		for (TreeItem ti : main.viewMain.jbTree.tree.getItems()) {
			HashSet<String> uids = new HashSet<String>();
			// Every child row's data is cast to jobBatchLink to read its batch uid.
			for (TreeItem c : ti.getItems()) uids.add(((jobBatchLink) c.getData()).batch_uid);
			ret.put(((jobBatchLink) ti.getData()).job_id, uids);
		}
		return ret;
	}

	/**
	 * Only batch rows one level under a top-level job are searched; no match gives null.
	 */
	static TreeItem item(String uid) {
		for (TreeItem ti : main.viewMain.jbTree.tree.getItems()) {
			for (TreeItem c : ti.getItems()) if (uid.equals(((jobBatchLink) c.getData()).batch_uid)) return c;
		}
		return null;
	}

	@Test
	@Order(1)
	void opensWindowOverEveryTable() throws Exception {
		assertTrue(main.shell.isVisible());
		HashSet<String> tables = new HashSet<String>();
		ResultSet rs = database.posisoftdbConnection.createStatement().executeQuery("SELECT name FROM sqlite_master WHERE type='table';");
		while (rs.next()) tables.add(rs.getString(1));
		for (String t : new String[] {"rb", "b", "pic", "j", "jbLink", "deleted", "deleted_jobs", "deleted_config", "config", "cf", "global", "probe_name", "gage", "template", "template_point", "cure_schedule", "cure_schedule_point"}) {
			// The message names the table that is missing.
			assertTrue(tables.contains(t), t);
		}
		// A fresh user folder is expected to offer exactly one configuration.
		assertEquals(1, main.viewMain.configCombo.getItemCount());
		// the HID thread runs with no device attached
		pump(() -> threadPDM.running != null);
		assertTrue(main.viewMain.pdmThread.isAlive());
	}

	@Test
	@Order(2)
	void treeShowsBatchesUnderTheirJobs() {
		HashMap<String, HashSet<String>> t = tree();
		assertEquals(2, t.size());
		assertEquals(new HashSet<String>(java.util.List.of("B1_1", "B2_1")), t.get("J1"));
		assertEquals(new HashSet<String>(java.util.List.of("B3_1")), t.get("J2"));
	}

	@Test
	@Order(3)
	void selectingBatchFillsReadingTable() {
		main.viewMain.jbTree.tree.setSelection(item("B3_1"));
		// setSelection sends no event, so the Selection listener is invoked by hand to fill the
		// reading table.
		main.viewMain.jbTree.tree.notifyListeners(SWT.Selection, new Event());
		assertEquals(3, main.viewMain.readingTable.getItemCount());
		String rows = "";
		// Column 2 holds each reading's value text.
		for (int i = 0; i < 3; i++) rows += main.viewMain.readingTable.getItem(i).getText(2) + ";";
		assertEquals("12;14;16;", rows);
		// Row data joins the uid and numbers with commas; the second row of B3_1 carries
		// "B3_1,2,2".
		assertEquals("B3_1,2,2", main.viewMain.readingTable.getItem(1).getData());
	}

	@Test
	@Order(4)
	void deleteRemovesBatchFromDatabaseAndTree() throws Exception {
		main.viewMain.jbTree.tree.setSelection(item("B2_1"));
		main.viewMain.jbTree.tree.notifyListeners(SWT.Selection, new Event());
		// The row may vanish only after later display events, so pump waits for it before the
		// database and tree are checked.
		main.viewMain.deleteBatches();
		pump(() -> item("B2_1") == null);
		assertFalse(database.batchExists("B2_1", false));
		assertEquals(new HashSet<String>(java.util.List.of("B1_1")), tree().get("J1"));
		// The table empties even though B3_1's readings filled it in the previous test.
		assertEquals(0, main.viewMain.readingTable.getItemCount());
	}

	@Test
	@Order(5)
	void batchRenamedUnderACollapsedJobWhileTheTopLevelChanges() throws Exception {
		// P holds C, and C holds B4_1, two levels down.
		job("P", "");
		job("C", "P");
		batch("B4_1", "C", "50");
		main.viewMain.expanded.add("P");
		main.viewMain.expanded.add("C");
		main.viewMain.updateJobBatchTree();
		// Collapsing P after both levels were built leaves C under a collapsed job for the next
		// rebuild.
		main.viewMain.expanded.remove("P");
		main.viewMain.updateJobBatchTree();
		// a new root job rebuilds the top level while the batch is renamed
		job("Q", "");
		batch b = database.getBatch("B4_1");
		b.batch_name = "Deck 5";
		database.updateBatch(b, true, false);
		main.viewMain.updateJobBatchTree();
		// Four top-level rows: J1, J2, P and Q, with C staying under P.
		assertEquals(4, main.viewMain.jbTree.tree.getItemCount());
	}
}
