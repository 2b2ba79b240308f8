package com.taltevik.posisoft.templates;

/**
 * One row of the template_point table; order is its index_order.
 */
public class templatePoint {
	public int id, order, template_id, x, y, zoom;
	public String picture, base_picture, prompt_text, note_text;
}
