package com.taltevik.posisoft;

import java.io.File;
import java.nio.file.Files;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * Sets up what main's start-up sets before a test: one Display for the whole run, lang, the
 * images, a fresh database in a user folder of its own, and the main window without its threads.
 */
public class testBase {

	public static File freshDatabase() throws Exception {
		if (main.display == null) {
			main.display = Display.getDefault();
			main.lang = new lang();
			utilImage.loadImages(main.display);
			main.fontStream = Files.readAllBytes(new File("cyberbit.ttf").toPath());
		}
		File dir = Files.createTempDirectory("posisoft").toFile();
		if (database.posisoftdbConnection != null) {
			database.stop();
		}
		main.userFolder = dir.getPath() + File.separator;
		main.openDatabase(main.userFolder + "posisoft.db");
		main.importJob = "";
		if (main.shell == null || main.shell.isDisposed() || main.viewMain == null) {
			main.shell = new Shell(main.display);
			main.viewMain = new main();
			main.viewMain.open();
		} else {
			main.viewMain.currentSelection.clearAll();
			main.viewMain.updateConfigCombo(0);
			main.viewMain.updateJobBatchTree();
		}
		return dir;
	}
}
