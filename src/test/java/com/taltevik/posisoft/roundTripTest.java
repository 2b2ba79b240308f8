/*
 * Round trips three things: a note containing an apostrophe through the batch editor, the ignored
 * flag of a job's batch link through the job tree and a cloud download, and batch order through an
 * exported .db file. jobWith builds a job with its batches, and ignoredInTree reads the job's
 * links back. The sync test answers every request with the link lines it exported, through a URL
 * handler for the scheme fake.
 */
package com.taltevik.posisoft;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.stream.Collectors;

import javax.net.ssl.HttpsURLConnection;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.junit.jupiter.api.Test;

/**
 * Quotes, the ignored flag of links and batch order through a .db file.
 */
public class roundTripTest {

	// what the fake service answers to every post
	static String served = "";

	/**
	 * Inserts one batch per uid, with timestamps a day apart in argument order, then a job named J
	 * linking those uids.
	 */
	static void jobWith(String id, String... uids) {
		for (int i = 0; i < uids.length; i++) {
			HashMap<String, String> b = databaseTest.batchDict(uids[i]);
			b.put("timestamp", "2026-12-0" + (i + 1) + " 10:00:00");
			database.insertBatch(b, null);
		}
		job j = new job();
		j.job_id = id; j.job_name = "J"; j.timestamp = "2026-12-01"; j.note_text = ""; j.picture = ""; j.parent_id = "";
		database.insertJob(j, new ArrayList<String>(Arrays.asList(uids)), true, false);
	}

	/**
	 * Reads the links of the one job and returns the flag of the uid's link. When the uid has no
	 * link, an AssertionError naming the uid is thrown.
	 */
	static boolean ignoredInTree(String job_id, String uid) {
		for (jobBatchLink l : database.getLinks(new HashSet<String>(Arrays.asList(job_id)), null))
			if (l.batch_uid.equals(uid)) return l.ignored;
		throw new AssertionError(uid);
	}

	@Test
	public void apostropheNoteSavedTwiceInTheBatchEditor() throws Exception {
		testBase.freshDatabase();
		database.insertBatch(databaseTest.batchDict("B1"), null);
		// The first pass types the note and saves. The second opens the editor on the stored note
		// and saves it unchanged, so the assert checks the text after it is reloaded into the
		// field and written again.
		for (int i = 0; i < 2; i++) {
			new viewBatchConfig(main.display, "B1", "");
			if (i == 0) viewBatchConfig.noteField.setText("it's");
			viewBatchConfig.okButton.notifyListeners(SWT.Selection, new Event());
		}
		assertEquals("it's", database.getBatch("B1").note_text);
	}

	@Test
	public void ignoredLinkInTreeAndThroughSync() throws Exception {
		testBase.freshDatabase();
		jobWith("J1", "A", "B");
		batch a = database.getBatch("A");
		// Marks A's link to J1 as ignored, while B's link stays not ignored, as the second assert
		// checks.
		a.jobLink = new batchJobLink(true, 1, "J1");
		database.updateBatchIgnored(a);
		assertEquals(true, ignoredInTree("J1", "A"));
		assertEquals(false, ignoredInTree("J1", "B"));

		// the service hands back the link lines as uploaded
		served = Arrays.stream(database.exportToNet().split("\n")).filter(l -> l.startsWith("jbl,")).collect(Collectors.joining("\n"));
		// A JVM accepts only one URL stream handler factory, and a second call throws an Error.
		// Returning null for other protocols keeps their default handlers.
		URL.setURLStreamHandlerFactory(p -> !p.equals("fake") ? null : new URLStreamHandler() {
			protected URLConnection openConnection(URL u) {
				// Every request reads served as its body, anything written is discarded, and
				// connect and disconnect do nothing.
				return new HttpsURLConnection(u) {
					public InputStream getInputStream() { return new ByteArrayInputStream(served.getBytes()); }
					public OutputStream getOutputStream() { return new ByteArrayOutputStream(); }
					public String getCipherSuite() { return null; }
					public Certificate[] getLocalCertificates() { return null; }
					public Certificate[] getServerCertificates() { return null; }
					public void connect() {}
					public void disconnect() {}
					public boolean usingProxy() { return false; }
				};
			}
		});
		String hostname = main.hostname;
		main.hostname = "fake://service";
		// Deleting the job first means the links read afterwards can come only from the download.
		database.deleteJob("J1");
		netImport.downloadJobsAndTemplates("u", "p", null);
		main.hostname = hostname;
		assertEquals(true, ignoredInTree("J1", "A"));
		assertEquals(false, ignoredInTree("J1", "B"));
	}

	@Test
	public void batchOrderThroughDbFile() throws Exception {
		testBase.freshDatabase();
		jobWith("J1", "A", "B", "C");
		// Inserting the job again with C, A, B replaces its batch order, which getBatchUIDs then
		// returns.
		database.insertJob(database.getJob("J1"), new ArrayList<String>(Arrays.asList("C", "A", "B")), true, false);
		assertEquals(Arrays.asList("C", "A", "B"), database.getBatchUIDs("J1"));

		// export as viewJobExport does
		List<String> q = database.initExportSQL(new ArrayList<String>());
		for (String uid : database.getBatchUIDs("J1"))
			q = database.batchExportSQL(uid, q, "");
		q = database.jobSQL("J1", q, "");
		File file = new File(Files.createTempDirectory("export").toFile(), "job.db");
		new dialogProgress(main.display, q.size(), database.tempdbLocation, file.getPath());
		// run is called on the test thread, so the copy finishes before pump waits for the
		// progress dialog to close.
		new threadBatchCopy(main.display, q, database.tempdbLocation, file.getPath()).run();
		importTest.pump(() -> dialogProgress.shell.isDisposed());

		testBase.freshDatabase();
		// The exported file is copied over the temporary database location before batchesImportSQL
		// builds the import queue from it.
		Files.copy(file.toPath(), new File(database.tempdbLocation).toPath(), StandardCopyOption.REPLACE_EXISTING);
		q = database.batchesImportSQL();
		new dialogProgress(main.display, q.size(), "", "");
		new threadBatchCopy(main.display, q, "", "").run();
		importTest.pump(() -> dialogProgress.shell.isDisposed());
		assertEquals(Arrays.asList("C", "A", "B"), database.getBatchUIDs("J1"));
	}
}
