/*
 * Runs sign-in, gauge registration and two-way sync against a local cloud service started once for
 * the class. cloud makes HTTPS connections trust the service's own certificate by loading its
 * PKCS12 store into the default SSL socket factory. It also creates main.netThread without
 * starting it. Each test resets the database and calls netImport directly. A round trip is checked
 * by syncing up, resetting the database and syncing down into the empty one.
 */
package com.taltevik.posisoft;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.cloudService;

/**
 * Sign-in, gauge registration and sync against the stand-in cloud service, through the calls
 * threadNetSync and viewRegisterGage make.
 */
class netImportTest {
	/**
	 * PW is the MD5 of the password the service is started with, the form syncNow and
	 * registerGageForNet receive.
	 */
	static final String USER = "alice", PW = util.MD5("secret"), KEY = "K1";

	@BeforeAll
	static void start() throws Exception {
		// Port 0 is passed to start, and the port the service reports goes into the hostname.
		main.hostname = "https://localhost:" + cloud(Files.createTempDirectory("cloud").toFile()).port;
	}

	// the stand-in in dir, trusted through its own certificate; a net thread that is not run
	static cloudService cloud(File dir) throws Exception {
		cloudService s = cloudService.start(0, dir, "alice:secret");
		KeyStore ks = KeyStore.getInstance("PKCS12");
		ks.load(Files.newInputStream(new File(dir, "cloud.p12").toPath()), cloudService.storePassword.toCharArray());
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(ks);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(null, tmf.getTrustManagers(), null);
		// This sets the default for every HttpsURLConnection made afterwards in this JVM, not only
		// for these tests.
		HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());
		main.netThread = new threadNetSync(null);
		return s;
	}

	@AfterAll
	static void stop() {
		cloudService.stop();
	}

	// a sync event as threadNetSync runs it, signed in
	static boolean sync() {
		String last = main.globalConfig.get("lastSync");
		// With no lastSync stored, the oldest timestamp is passed as the starting point.
		return netImport.syncNow(USER, PW, database.getGageSNString(), database.getGageKeyString(), last == null ? "1902-01-01 01:00:00" : last);
	}

	// a registered gauge with a batch of readings
	static void batch(String uid, String... values) {
		// Registration runs on each call, so a test with two batches registers gauge 722570 twice.
		assertTrue(netImport.registerGageForNet(722570, KEY, 0, null, USER, PW));
		HashMap<String, String> b = databaseTest.batchDict(uid);
		database.insertBatch(b, null);
		database.insertReadings(databaseTest.readings(values), b);
	}

	@Test
	void signInNeedsTheRightPassword() throws Exception {
		testBase.freshDatabase();
		// Empty gauge serial and key strings suffice for a sign-in check.
		assertTrue(netImport.syncNow(USER, PW, "", "", "1902-01-01 01:00:00"));
		assertFalse(netImport.syncNow(USER, util.MD5("wrong"), "", "", "1902-01-01 01:00:00"));
	}

	@Test
	void gageRegisters() throws Exception {
		testBase.freshDatabase();
		assertTrue(netImport.registerGageForNet(722570, KEY, 0, null, USER, PW));
		// getGages maps serial text to key, so the key is read back under "722570".
		assertEquals(KEY, database.getGages().get("722570"));
	}

	@Test
	void batchSyncsUpAndDownIntoAnotherDatabase() throws Exception {
		testBase.freshDatabase();
		batch("261201_722570_1", "101.5", "98", "120.25");
		assertTrue(sync());
		testBase.freshDatabase();
		assertTrue(sync()); // sign-in brings the account's gauge
		// The second sync is expected to bring the batch once the gauge is known.
		assertTrue(sync());
		List<reading> r = database.getReadings("261201_722570_1");
		assertEquals(3, r.size());
		// Compared as a number, so the value text may read 98 or 98.0.
		assertEquals(98, Double.parseDouble(r.get(1).value));
		assertEquals("um", r.get(1).units);
		assertEquals("Deck 4", database.getBatch("261201_722570_1").batch_name);
	}

	@Test
	void deletedBatchLeavesTheService() throws Exception {
		testBase.freshDatabase();
		batch("261201_722570_2", "40");
		batch("261201_722570_3", "50");
		assertTrue(sync());
		// as threadBatchDelete deletes
		database.deleteBatch("261201_722570_2");
		// The uid goes on the deleted list after the local delete, and the next sync is expected
		// to remove it from the service.
		database.addBatchToDeletedList("261201_722570_2");
		assertTrue(sync());
		testBase.freshDatabase();
		// After the reset, two syncs again bring the gauge and then its remaining batch.
		assertTrue(sync());
		assertTrue(sync());
		assertTrue(database.batchExists("261201_722570_3", false));
		assertFalse(database.batchExists("261201_722570_2", false));
	}
}
