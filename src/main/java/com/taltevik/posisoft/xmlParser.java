package com.taltevik.posisoft;

import com.taltevik.pdm.userGage;

/**
 * The flat batch definition parser. It reads the same XML as userGage.xmlParser and adds typed
 * getters; a missing or blank value reads as 0 or false.
 */
public class xmlParser extends userGage.xmlParser {

	public xmlParser(String input) {
		super(input==null?"":input);
	}

	public float getFloat(String index) {
		try {
			return Float.parseFloat(getString(index).trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	// gauges write flags as 1/0
	public boolean getBoolean(String index) {
		String v = getString(index).trim();
		return v.equals("1") || v.equalsIgnoreCase("true");
	}
}
