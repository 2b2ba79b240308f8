/*
 * Starts the cloud service once for the class, points main.updateHost at it, and stops it after
 * all tests. check writes the version to serve, runs threadCheckUpdate, and pumps the display
 * while a timer looks for the answer button in any open shell and presses it. The tests cover a
 * newer and a not-newer version, ignoring a version, and a manual check against a port with no
 * listener.
 */
package com.taltevik.posisoft;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.cloudService;

/**
 * The update check against the stand-in's version answer: the dialog, "ignore this version", and
 * a host that cannot be reached.
 */
class threadCheckUpdateTest {
	static File dir;

	@BeforeAll
	static void start() throws Exception {
		dir = Files.createTempDirectory("cloud").toFile();
		main.updateHost = "https://localhost:" + netImportTest.cloud(dir).port;
	}

	@AfterAll
	static void stop() {
		cloudService.stop();
	}

	/**
	 * Runs a check off the UI thread while pumping the display; presses the button named answer
	 * in the update dialog once it shows. Returns whether it showed.
	 */
	static boolean check(String served, boolean startup, String answer) throws Exception {
		Files.writeString(new File(dir, "desktop_version.txt").toPath(), served);
		// A one-element array lets the timer runnable record that it found the button.
		boolean[] shown = {false};
		Runnable press = new Runnable() {
			public void run() {
				for (Shell s : main.display.getShells()) {
					for (Control c : s.getChildren()) {
						if (c instanceof Button && ((Button) c).getText().equals(main.lang.getProperty(answer))) {
							shown[0] = true;
							c.notifyListeners(SWT.Selection, new Event());
							return;
						}
					}
				}
				// Until the button shows, the runnable schedules itself again every 20 ms, and it
				// stops once it has pressed.
				main.display.timerExec(20, this);
			}
		};
		main.display.timerExec(20, press);
		Thread t = new threadCheckUpdate(main.display, main.shell, startup);
		t.start();
		t.join(); // the check only queues its dialogs
		// After the join the dialogs are waiting in the display's queue, so 300 ms of dispatching
		// lets them open and lets the timer press a button.
		long end = System.currentTimeMillis() + 300;
		while (System.currentTimeMillis() < end) {
			if (!main.display.readAndDispatch()) Thread.sleep(5);
		}
		// A time of -1 cancels the pending timer, so a press that never happened cannot fire into
		// a later test.
		main.display.timerExec(-1, press);
		return shown[0];
	}

	@Test
	void newerVersionOpensUpdateDialog() throws Exception {
		testBase.freshDatabase();
		// 103 brings no dialog and 104 does, so the check counts 104 as newer and 103 as not.
		// Answering "Remind me later" leaves versionIgnore unset.
		assertFalse(check("103", true, "Remind me later"));
		assertTrue(check("104", true, "Remind me later"));
		assertNull(main.globalConfig.get("versionIgnore"));
	}

	@Test
	void ignoredVersionStaysQuietAtStartup() throws Exception {
		testBase.freshDatabase();
		assertTrue(check("104", true, "Ignore this version"));
		assertEquals("104", main.globalConfig.get("versionIgnore"));
		// With 104 stored as ignored, the next startup check for 104 shows nothing.
		assertFalse(check("104", true, "Ignore this version"));
	}

	@Test
	void unreachableHostOnManualCheckTellsUser() throws Exception {
		testBase.freshDatabase();
		String served = main.updateHost;
		// A free port is taken and closed at once, so the check's connection is expected to be
		// refused.
		ServerSocket closed = new ServerSocket(0);
		main.updateHost = "http://127.0.0.1:" + closed.getLocalPort();
		closed.close();
		// Any earlier dialog is disposed so that the asserts read the one this check opens.
		if (util.dialog != null) util.dialog.dispose();
		// startup false makes this a manual check. Its result is not used, since only util.dialog
		// is checked.
		check("104", false, "Remind me later");
		main.updateHost = served;
		assertFalse(util.dialog.isDisposed());
		assertEquals(main.lang.getProperty("Fail"), util.dialog.getText());
		String text = main.lang.getProperty("The Internet connection appears to be offline. It is suggested to check your internet connection and retry the operation.");
		assertEquals(text, ((Label) util.dialog.getChildren()[0]).getText());
		util.dialog.dispose();
	}
}
