package com.taltevik.posisoft;

import java.io.File;

/**
 * The file import of an .sdf file as the program calls it, for tests outside this package.
 */
public class sdfImport {

	public static String SDF(File f) {
		return importFunctions.SDF(main.shell, f, f.getPath());
	}
}
