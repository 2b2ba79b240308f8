/*
 * Builds one-batch reports through the database and pdfGenerator and checks what they hold. The
 * first test checks that the generated PDF embeds an image on some page, and that the first chart
 * element's hover lookup maps positions back to each reading in seq_no order. The second gives a
 * batch definition with only a low HiLo limit and checks each reading's report image against that
 * single limit, then that a full report still generates. Each test begins by resetting the
 * database through testBase.freshDatabase.
 */
package com.taltevik.posisoft;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.TreeSet;

import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.junit.jupiter.api.Test;

/**
 * The report's reading chart and its hover, as pdfElement draws and asks it.
 */
class chartTest {

	@Test
	void batchChartIsAnImageAndHoverFindsTheNearestReading() throws Exception {
		testBase.freshDatabase();
		HashMap<String, String> b = databaseTest.batchDict("B1_784512_1");
		// With one value per reading, the four readings give the chart four points with seq_no 1
		// to 4.
		b.put("values_per_reading", "1");
		database.insertBatch(b, null);
		database.insertReadings(databaseTest.readings("10", "50", "90", "30"), b);
		selection s = new selection();
		s.addBatchJob("B1_784512_1");
		pdfGenerator pg = new pdfGenerator();
		PDDocument doc = PDDocument.load(new File(pg.generatePDF(s)));
		// image is OR-ed over every XObject on every page, so one raster image anywhere in the
		// report is enough.
		boolean image = false;
		for (PDPage p : doc.getPages())
			for (COSName n : p.getResources().getXObjectNames())
				image |= p.getResources().getXObject(n) instanceof PDImageXObject;
		// Closing before assertTrue releases the document even when the assertion fails.
		doc.close();
		assertTrue(image);

		pdfElement.pdfElementChart chart = null;
		// the reading chart, not the histogram after it
		for (pdfElement e : pg.elements)
			if (chart == null && e instanceof pdfElement.pdfElementChart) chart = (pdfElement.pdfElementChart) e;
		// drawn at twice the element's size, as drawMouseOver does
		chart.c.drawChart(chart.pdf.w * 2, chart.pdf.h * 2, 20);
		// The TreeSet keeps distinct seq_no values sorted, so its toString is fixed whatever order
		// the hits come in.
		TreeSet<Integer> found = new TreeSet<Integer>();
		int first = 0, last = 0;
		// The scan goes column by column, left to right, over the element's own width and height,
		// so first is the seq_no of the earliest hit and last that of the hit in the rightmost
		// column reached.
		for (int x = 0; x < chart.pdf.w; x++)
			for (int y = 0; y < chart.pdf.h; y++) {
				taltevikChart.point p = chart.c.getNearestRenderedPoint(x, y);
				// Positions with no rendered point near them give null and are skipped.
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

	@Test
	void hiloImageWithOnlyALowLimit() throws Exception {
		testBase.freshDatabase();
		HashMap<String, String> b = databaseTest.batchDict("B1_784512_2");
		b.put("values_per_reading", "1");
		// HL_MAX is present but empty, so only HL_MIN of 90 applies: 101.5 is above it and 80
		// below it.
		b.put("batch_defn", "<batch><HL_data>1</HL_data><HL_MIN>90</HL_MIN><HL_MAX></HL_MAX></batch>");
		database.insertBatch(b, null);
		database.insertReadings(databaseTest.readings("101.5", "80"), b);
		batch got = database.getBatch("B1_784512_2");
		got.init();
		// The image measurement is taken as the last entry of measurements, which init fills.
		batch.measurement image = got.measurements[got.measurements.length - 1];
		List<reading> r = database.getReadings("B1_784512_2");
		assertEquals("pa2_pass", image.rts.reportImage(got, r.get(0)));
		assertEquals("hilo_low", image.rts.reportImage(got, r.get(1)));
		// the report's HiLo summary reads the same limits
		selection s = new selection();
		s.addBatchJob("B1_784512_2");
		// Only the .pdf ending is checked, so this shows that generation with an empty HL_MAX
		// completes without throwing.
		assertTrue(new pdfGenerator().generatePDF(s).endsWith(".pdf"));
	}
}
