package com.taltevik.posisoft;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.util.HashMap;
import java.util.TreeSet;

import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.junit.jupiter.api.Test;

/**
 * Issue 3: the report's reading chart and its hover, as pdfElement draws and asks it.
 */
class chartTest {

	@Test
	void batchChartIsAnImageAndHoverFindsTheNearestReading() throws Exception {
		testBase.freshDatabase();
		HashMap<String, String> b = databaseTest.batchDict("B1_784512_1");
		b.put("values_per_reading", "1");
		database.insertBatch(b, null);
		database.insertReadings(databaseTest.readings("10", "50", "90", "30"), b);
		selection s = new selection();
		s.addBatchJob("B1_784512_1");
		pdfGenerator pg = new pdfGenerator();
		PDDocument doc = PDDocument.load(new File(pg.generatePDF(s)));
		boolean image = false;
		for (PDPage p : doc.getPages())
			for (COSName n : p.getResources().getXObjectNames())
				image |= p.getResources().getXObject(n) instanceof PDImageXObject;
		doc.close();
		assertTrue(image);

		pdfElement.pdfElementChart chart = null;
		// the reading chart, not the histogram after it
		for (pdfElement e : pg.elements)
			if (chart == null && e instanceof pdfElement.pdfElementChart) chart = (pdfElement.pdfElementChart) e;
		// drawn at twice the element's size, as drawMouseOver does
		chart.c.drawChart(chart.pdf.w * 2, chart.pdf.h * 2, 20);
		TreeSet<Integer> found = new TreeSet<Integer>();
		int first = 0, last = 0;
		for (int x = 0; x < chart.pdf.w; x++)
			for (int y = 0; y < chart.pdf.h; y++) {
				taltevikChart.point p = chart.c.getNearestRenderedPoint(x, y);
				if (p == null) continue;
				if (found.isEmpty()) first = p.r.seq_no;
				last = p.r.seq_no;
				found.add(p.r.seq_no);
			}
		// readings stand left to right in seq_no order: the leftmost hit is the first
		assertEquals("[1, 2, 3, 4]", found.toString());
		assertEquals(1, first);
		assertEquals(4, last);
	}
}
