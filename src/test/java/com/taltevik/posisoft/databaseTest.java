/*
 * Gives other test classes two builders, batchDict and readings, that produce the string maps
 * taken by database.insertBatch and insertReadings. It also checks two behaviours of those
 * inserts. First, a stored batch and its readings read back field by field through getBatch and
 * getReadings. Second, a reading list with one row lacking set_no leaves no readings at all. Each
 * reading map carries its value under "Thickness", the name batchDict gives as label.
 */
package com.taltevik.posisoft;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.jupiter.api.Test;

public class databaseTest {

	static HashMap<String, String> batchDict(String uid) {
		HashMap<String, String> b = new HashMap<String, String>();
		b.put("batch_uid", uid);
		b.put("batch_name", "Deck 4");
		b.put("timestamp", "2026-12-01 10:20:30");
		b.put("gageType", "6000");
		b.put("gageSN", "722570");
		b.put("probeType", "FN");
		b.put("probeSN", "1234");
		b.put("note_text", "north side");
		// reading_count stays 3 whatever number of readings a caller then inserts; chartTest
		// inserts four and mainTest one to three.
		b.put("reading_count", "3");
		b.put("sync", "2");
		b.put("label", "Thickness");
		b.put("units", "um");
		return b;
	}

	/**
	 * Each value becomes one reading in set 1, with seq_no counting from 1 and the index appended
	 * to the timestamp's seconds.
	 */
	static List<HashMap<String, String>> readings(String... values) {
		List<HashMap<String, String>> ret = new ArrayList<HashMap<String, String>>();
		for (int i = 0; i < values.length; i++) {
			HashMap<String, String> r = new HashMap<String, String>();
			r.put("seq_no", String.valueOf(i + 1));
			r.put("set_no", "1");
			r.put("timestamp", "2026-12-01 10:20:3" + i);
			r.put("sync", "2");
			r.put("Thickness", values[i]);
			ret.add(r);
		}
		return ret;
	}

	@Test
	public void batchAndReadingsReadBack() throws Exception {
		testBase.freshDatabase();
		HashMap<String, String> b = batchDict("B1_722570_1");
		database.insertBatch(b, null);
		database.insertReadings(readings("101.5", "98.0", "120.25"), b);

		batch got = database.getBatch("B1_722570_1");
		assertEquals("Deck 4", got.batch_name);
		assertEquals("north side", got.note_text);
		assertEquals("2026-12-01 10:20:30", got.timestamp);
		// gagesn comes back as a number parsed from the gageSN string "722570".
		assertEquals(722570, got.gagesn);
		List<reading> r = database.getReadings("B1_722570_1");
		assertEquals(3, r.size());
		assertEquals("101.5", r.get(0).value);
		assertEquals("98.0", r.get(1).value);
		assertEquals("120.25", r.get(2).value);
		assertEquals("um", r.get(2).units);
		assertEquals(3, r.get(2).seq_no);
	}

	// the third reading has no set_no, so the insert fails midway and none of the batch is kept
	@Test
	public void failedInsertKeepsNoReadings() throws Exception {
		testBase.freshDatabase();
		HashMap<String, String> b = batchDict("B2_722570_1");
		database.insertBatch(b, null);
		List<HashMap<String, String>> r = readings("101.5", "98.0", "120.25");
		r.get(2).remove("set_no");
		database.insertReadings(r, b);
		// Zero rows, not two, shows the two good readings were not kept once the third failed.
		assertEquals(0, database.getReadings("B2_722570_1").size());
	}
}
