/*
 * Two preview tests on the main window's pdfViewer, each starting from testBase.freshDatabase. The
 * first builds a one-value batch with three readings and loads its PDF through threadPDFloading
 * while pumping the display. It then checks the written file against the viewer, clicks the second
 * reading on the canvas, and expects that reading's edit window to open. The second test opens a
 * combo custom field for editing and commits it with a click elsewhere, then checks that the
 * stored pick survives.
 */
package com.taltevik.posisoft;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.util.HashMap;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.junit.jupiter.api.Test;

class pdfViewerTest {

	@Test
	void previewOfSelectedBatchRendersAndAReadingClickOpensItsEditor() throws Exception {
		testBase.freshDatabase();
		HashMap<String, String> b = databaseTest.batchDict("B1_784512_1");
		b.put("values_per_reading", "1");
		database.insertBatch(b, null);
		database.insertReadings(databaseTest.readings("212", "198", "225"), b);
		selection s = new selection();
		s.addBatchJob("B1_784512_1");

		// the main window's preview, shown for this selection
		pdfViewer viewer = main.viewMain.viewer;
		threadPDFloading t = new threadPDFloading(viewer, s);
		// A daemon thread cannot keep the JVM alive if loading never ends.
		t.setDaemon(true);
		t.start();
		t.reload();
		long end = System.currentTimeMillis() + 60000;
		// The loop runs on the UI thread and dispatches its events, so work the loader hands to
		// the display can run. It sleeps 5 ms whenever the queue is empty and gives up after 60 s,
		// after which busy() must be false.
		while (t.busy() && System.currentTimeMillis() < end) {
			if (!main.display.readAndDispatch()) Thread.sleep(5);
		}
		assertFalse(t.busy());

		// main.currentLocationPDF, viewer.pages and viewer.elements are read only after the loader
		// has stopped being busy.
		assertTrue(main.currentLocationPDF.endsWith(".pdf"), main.currentLocationPDF);
		PDDocument doc = PDDocument.load(new File(main.currentLocationPDF));
		String text = new PDFTextStripper().getText(doc);
		assertTrue(text.contains("Deck 4") && text.contains("212") && text.contains("198") && text.contains("225"), text);
		assertEquals(doc.getNumberOfPages(), viewer.pages.size());
		doc.close();

		pdfElement row = null;
		for (pdfElement e : viewer.elements) {
			if (e instanceof pdfElement.pdfElementReading && ((pdfElement.pdfElementReading)e).seq_no == 2) row = e;
		}
		// The element's rendered rectangle minus viewer.offset() gives canvas coordinates, and
		// adding half the size aims at the centre. For example, r.x 100, r.w 40 and offset.x 30
		// give e.x 90.
		pdfElement.rect r = viewer.renderDetails(null).elementRenderedLocation(row);
		pdfElement.XY offset = viewer.offset();
		Event e = new Event();
		e.button = 1;
		e.x = r.x - offset.x + r.w / 2;
		e.y = r.y - offset.y + r.h / 2;
		// Press and release are both sent, as a real click delivers them, and the reading editor
		// must then be open and visible.
		viewer.canvas.notifyListeners(SWT.MouseDown, e);
		viewer.canvas.notifyListeners(SWT.MouseUp, e);
		assertTrue(viewReadingConfig.shell != null && viewReadingConfig.shell.isVisible());
		boolean found = false;
		for (Control c : viewReadingConfig.shell.getChildren()) {
			found |= c instanceof Label && ((Label)c).getText().equals("Deck 4 #2");
		}
		assertTrue(found);
		viewReadingConfig.shell.dispose();
	}

	@Test
	void comboLeftWithoutAPickKeepsItsStoredValue() throws Exception {
		testBase.freshDatabase();
		database.insertBatch(databaseTest.batchDict("B1_784512_2"), null);
		pdfCustomFields cf = new pdfCustomFields();
		HashMap<String, String> batchDict = new HashMap<String, String>();
		batchDict.put(cf.uid + ":k", "Fail");
		database.updateBatchCustomFields("B1_784512_2", viewAdvancedEditor.dictToString(batchDict));
		pdfCell cell = new pdfCell(0, 0, 60, 20, "left", "combo", "Pass,Fail", "k", 1);
		pdfElement.pdfElementCustomFields e = new pdfElement.pdfElementCustomFields(cf, cell, batchDict, new HashMap<String, String>(), "B1_784512_2", null, 1, 0, 0, 60, 20);
		pdfViewer viewer = main.viewMain.viewer;
		// No item is chosen in the editor opened here, so the value written on commit must still
		// be the stored "Fail" under cf.uid + ":k".
		e.onMouseUp(viewer.renderDetails(null));
		// a click elsewhere commits the combo
		viewer.canvas.notifyListeners(SWT.MouseDown, new Event());
		assertEquals("Fail", database.getBatchCustomFields("B1_784512_2").get(cf.uid + ":k"));
	}
}
