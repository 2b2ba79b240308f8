package com.taltevik.posisoft;

import java.io.File;

/**
 * The file import of an .sdf file as the program calls it, for tests outside this package.
 */
public class sdfImport {

	public static String SDF(File f) {
		if (main.viewMain == null) {
			main.viewMain = new main();
		}
		return importFunctions.SDF(main.shell, f, f.getPath());
	}
}
