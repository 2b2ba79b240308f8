package com.taltevik.posisoft;

import java.io.File;
import java.nio.file.Files;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * Sets up what main's start-up sets before a test: one Display for the whole run, lang, the
 * images and a fresh database in a folder of its own.
 */
public class testBase {

	public static File freshDatabase() throws Exception {
		if (main.display == null) {
			main.display = Display.getDefault();
			main.lang = new lang();
			utilImage.loadImages(main.display);
			main.fontStream = Files.readAllBytes(new File("cyberbit.ttf").toPath());
		}
		if (main.shell == null || main.shell.isDisposed()) {
			main.shell = new Shell(main.display);
		}
		File dir = Files.createTempDirectory("posisoft").toFile();
		if (database.posisoftdbConnection != null) {
			database.stop();
		}
		main.openDatabase(new File(dir, "posisoft.db").getPath());
		return dir;
	}
}
