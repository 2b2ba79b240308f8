/*
 * Stores one configuration row; local_id() renders the numeric id as decimal text.
 */
package com.taltevik.posisoft;

public class config {
	public int local_id;
	public String c_name;
	public String c_id;
	public String json;
	
	public String local_id(){
		return String.format("%d", local_id);
	}
}
