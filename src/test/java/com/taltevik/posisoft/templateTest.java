/*
 * Stores templates and their points as the template views do, then checks point order, moving a
 * point up, export and import through a .db file, and that sending to the gauge keeps the display
 * running. newTemplate returns the new id and gives each point a note and picture built from its
 * prompt. points renders each stored point as "prompt|note|picture" in the order getTemplatePoints
 * returns.
 */
package com.taltevik.posisoft;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Table;
import org.junit.jupiter.api.Test;

import com.taltevik.posisoft.templates.template;
import com.taltevik.posisoft.templates.templatePoint;
import com.taltevik.posisoft.templates.viewTemplates;

public class templateTest {

	// what viewTemplate and viewTemplatePoint store for a new template and its new points
	static int newTemplate(String name, String... prompts) {
		template t = new template();
		t.template_name = name;
		database.insertTemplate(t);
		// The new id is read back as the newest template id, which holds only while no other
		// template is inserted in between.
		t.id = database.getNewestTempateId();
		for (String p : prompts) {
			templatePoint tp = new templatePoint();
			tp.template_id = t.id;
			tp.prompt_text = p;
			tp.note_text = p + " note";
			tp.picture = "cGlj" + p;
			tp.base_picture = "";
			database.insertTemplatePoint(tp);
		}
		return t.id;
	}

	static List<String> points(int id) {
		List<String> ret = new ArrayList<String>();
		for (templatePoint tp : database.getTemplatePoints(id)) {
			ret.add(tp.prompt_text + "|" + tp.note_text + "|" + tp.picture);
		}
		return ret;
	}

	@Test
	void pointsInOrderAndMoveUp() throws Exception {
		testBase.freshDatabase();
		int id = newTemplate("Deck", "A", "B");
		assertEquals(List.of("A|A note|cGljA", "B|B note|cGljB"), points(id));
		// Moving the second point by -1 puts it first, so A, B becomes B, A.
		database.updateTemplatePointsOrder(database.getTemplatePoints(id).get(1), -1);
		assertEquals(List.of("B|B note|cGljB", "A|A note|cGljA"), points(id));
	}

	@Test
	void exportImportRoundTrip() throws Exception {
		File dir = testBase.freshDatabase();
		int id = newTemplate("Deck 'north'", "A", "B", "C");
		// Moving the third point up turns A, B, C into A, C, B. before keeps that order, so the
		// import must restore it along with the quotes in the name.
		database.updateTemplatePointsOrder(database.getTemplatePoints(id).get(2), -1);
		List<String> before = points(id);
		String file = new File(dir, "t.db").getPath();
		assertTrue(database.exportBatchTemplates(file, new ArrayList<Integer>(List.of(id))));

		testBase.freshDatabase();
		assertTrue(database.importBatchTemplates(file));
		List<template> ts = database.getTemplates();
		assertEquals(1, ts.size());
		assertEquals("Deck 'north'", ts.get(0).template_name);
		assertEquals(before, points(ts.get(0).id));
	}

	// the windows keep answering while a template waits for the gauge link to go idle
	@Test
	void sendToGageKeepsTheDisplayRunning() throws Exception {
		testBase.freshDatabase();
		newTemplate("Deck", "A");
		viewTemplates v = new viewTemplates(main.display, viewTemplates.exportToGage);
		// The table and OK button are reached by reflection, and setAccessible lets the test read
		// them whatever their access.
		java.lang.reflect.Field table = viewTemplates.class.getDeclaredField("templateTable"), ok = viewTemplates.class.getDeclaredField("okButton");
		table.setAccessible(true);
		ok.setAccessible(true);
		((Table) table.get(v)).select(0);
		// Busy starts set, so the send must wait. The helper thread clears it after a second, then
		// waits for UploadRequested and clears that too, answering the upload.
		com.taltevik.pdm.template.Busy.set(true);
		AtomicBoolean served = new AtomicBoolean();
		// This runnable runs only if the display dispatches events while the OK handler waits,
		// because notifyListeners runs the handler on this same thread. served being true
		// afterwards therefore shows that the wait kept pumping.
		main.display.asyncExec(() -> served.set(true));
		// the gauge link: idle after a second, then takes the upload
		new Thread(() -> {
			try {
				Thread.sleep(1000);
				com.taltevik.pdm.template.Busy.set(false);
				while (!com.taltevik.pdm.template.UploadRequested.get()) Thread.sleep(10);
				com.taltevik.pdm.template.UploadRequested.set(false);
			} catch (InterruptedException e) {}
		}).start();
		((Button) ok.get(v)).notifyListeners(SWT.Selection, new Event());
		assertTrue(served.get());
	}
}
