/*
 * Static helpers that create a text label in a grid layout, aligned left, centred or right within
 * its cell.
 */
package com.taltevik.posisoft;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

/**
 * Labels for grid layouts. Each carries GridData, so it can be hidden with exclude.
 */
public class widgets {

	public static Label label(Composite parent, String text) {
		return label(parent, text, SWT.BEGINNING);
	}

	public static Label labelCentered(Composite parent, String text) {
		return label(parent, text, SWT.CENTER);
	}

	public static Label labelRightAlign(Composite parent, String text) {
		return label(parent, text, SWT.END);
	}

	static Label label(Composite parent, String text, int align) {
		Label l = new Label(parent, 0);
		l.setText(text);
		// The label grabs no extra space and sits at the top of its cell; only the horizontal
		// alignment differs between the helpers.
		l.setLayoutData(new GridData(align, SWT.TOP, false, false));
		return l;
	}
}
