/*
 * Opens the reading editor on one stored reading, changes a layer field or the layer count,
 * presses OK, and checks the attr string written back. open() prepares a fresh database with one
 * nine-value batch whose single reading carries the attr from the class comment.
 */
package com.taltevik.posisoft;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashMap;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.junit.jupiter.api.Test;

/**
 * The edit window of a one-layer ATA reading: attr "1 10 20 30 40 50 60" (count, A, A/B, B, B/Y,
 * glue Y, Y/Z).
 */
public class readingConfigTest {

	static viewReadingConfig open() throws Exception {
		testBase.freshDatabase();
		HashMap<String, String> b = databaseTest.batchDict("A1_1");
		b.put("probeType", "ATA");
		b.put("values_per_reading", "9");
		b.put("label", "P,D,H,R,L,HP,S,Rt,PF");
		b.put("units", ",,,,,,,,");
		database.insertBatch(b, null);
		List<HashMap<String, String>> r = databaseTest.readings("1");
		// The generated reading's Thickness entry is dropped, and each of the nine labels is then
		// given the value 1.
		r.get(0).remove("Thickness");
		for (String l : b.get("label").split(",")) r.get(0).put(l, "1");
		r.get(0).put("attr", "1 10 20 30 40 50 60");
		database.insertReadings(r, b);
		// The key joins the batch uid and reading number 1, the same pair that getReading reads
		// back.
		return new viewReadingConfig(main.display, "A1_1,1");
	}

	@Test
	public void clearedInterfaceKeepsLayerCount() throws Exception {
		viewReadingConfig v = open();
		v.layerFields.get(0).setText("");
		v.okButton.notifyListeners(SWT.Selection, new Event());
		// Clearing the first layer field zeroes only the last attr number, 60, while the leading
		// count 1 and the other values stay.
		assertEquals("1 10 20 30 40 50 0", database.getReading("A1_1", 1).get(0).attr);
	}

	// a layer typed in before the layer count changes is still there after it
	@Test
	public void layerCountKeepsTypedValues() throws Exception {
		viewReadingConfig v = open();
		v.layerFields.get(2).setText("33");
		Combo layers = null;
		for (Control c : v.infoGroup.getChildren())
			if (c instanceof Composite) layers = (Combo) ((Composite) c).getChildren()[1];
		// SWT's select does not fire Selection, so the event is sent by hand for the editor to
		// react to the new count.
		layers.select(1);
		layers.notifyListeners(SWT.Selection, new Event());
		v.okButton.notifyListeners(SWT.Selection, new Event());
		// With two layers the count becomes 2, the typed 33 takes the place of 40, and two zeros
		// are appended.
		assertEquals("2 10 20 30 33 50 60 0 0", database.getReading("A1_1", 1).get(0).attr);
	}

}
