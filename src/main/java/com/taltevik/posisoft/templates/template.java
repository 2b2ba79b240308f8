package com.taltevik.posisoft.templates;

/**
 * One row of the template table.
 */
public class template {
	public int id;
	public String template_name;
}
