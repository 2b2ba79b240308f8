package com.taltevik.posisoft;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

public class otlTest {

	static viewOTLCureScheduleConfig.schedulePoint point(float c, String time) {
		viewOTLCureScheduleConfig.schedulePoint p = new viewOTLCureScheduleConfig.schedulePoint();
		p.degreesC = c;
		p.degreesF = util.CtoF(c).floatValue();
		p.time = time;
		return p;
	}

	// the stand-in oven logger batch, imported as threadBatchImportUSBMS does (one row a minute)
	@Test
	void importedBatchTimesAndCureIndex() throws Exception {
		testBase.freshDatabase();
		utilUSBMS.importBatch("B001", "stubs/drive-otl/B001", "otl rev 1", "C", main.importJob);
		ResultSet rs = database.posisoftdbConnection.createStatement().executeQuery("SELECT batch_uid FROM rb WHERE probe_type='OTL';");
		rs.next();
		String uid = rs.getString(1);
		rs.close();
		List<reading> readings = database.getReadings(uid);
		assertEquals(46 * 4, readings.size());

		// above 199: T1 holds at ~200 in rows 16-31, T2 tops 199 in rows 27-31, T3 and T4 never
		String[] above199 = {"16:00", "5:00", "0:00", "0:00"};
		// above 180: T1 rows 15-32, T2 18-33, T3 20-34, T4 23-34
		String[] above180 = {"18:00", "16:00", "15:00", "12:00"};
		for (int c = 0; c < 4; c++) {
			assertEquals(above199[c], viewOTL.timeAboveThreshold(readings, c, new BigDecimal("199")));
			assertEquals(above180[c], viewOTL.timeAboveThreshold(readings, c, new BigDecimal("180")));
		}

		// linear schedule, 3:20 (200 s) at both 100 and 250 C: each reading above 100 after the first
		// of its run adds 2 * 200 / 200 / 200 * 100 = 1 %. Above 100: T1 rows 8-39, T2 7-39, T3 8-40, T4 9-42.
		ArrayList<viewOTLCureScheduleConfig.schedulePoint> points = new ArrayList<viewOTLCureScheduleConfig.schedulePoint>();
		points.add(point(100, "3:20"));
		points.add(point(250, "3:20"));
		database.updateOTLCureSchedule("S1", "Flat", "", points, 0);
		String[] cure = {"31", "32", "32", "33"};
		for (int c = 0; c < 4; c++) {
			assertEquals(cure[c], viewOTL.cureIndexPercent(readings, c, readings.get(0).units(), "S1"));
		}
		assertEquals("---", viewOTL.cureIndexPercent(readings, 0, "°C", ""));
	}

	// Tools -> DPM Oven Recorder is offered for one oven logger batch, not for a dew point batch
	@Test
	void ovenRecorderOnlyForLoggerBatch() throws Exception {
		testBase.freshDatabase();
		utilUSBMS.importBatch("B001", "stubs/drive-otl/B001", "otl rev 1", "C", main.importJob);
		utilUSBMS.importBatch("B003", "stubs/drive/B003", null, null, null);
		for (String type : new String[] {"OTL", "DPM"}) {
			PreparedStatement stmt = database.posisoftdbConnection.prepareStatement("SELECT batch_uid FROM rb WHERE probe_type=?;");
			stmt.setString(1, type);
			ResultSet rs = stmt.executeQuery();
			rs.next();
			main.viewMain.currentSelection.clearAll();
			main.viewMain.currentSelection.addBatchJob(rs.getString(1));
			rs.close();
			main.viewMain.updateJobBatchToolbar();
			assertEquals(type.equals("OTL"), main.viewMain.ovenRecorderItem.getEnabled());
		}
	}

	@Test
	void cureScheduleReadsBack() throws Exception {
		testBase.freshDatabase();
		ArrayList<viewOTLCureScheduleConfig.schedulePoint> points = new ArrayList<viewOTLCureScheduleConfig.schedulePoint>();
		points.add(point(180, "20"));
		points.add(point(200, "1:10:00"));
		database.updateOTLCureSchedule("S7", "Powder A", "160", points, 1);
		viewOTLCureScheduleConfig.schedule s = database.getCureSchedule("S7");
		assertEquals("Powder A", s.name);
		assertEquals("160", s.activationTemp);
		assertEquals(true, s.exponentialFit);
		assertEquals(2, s.points.size());
		assertEquals(180f, s.points.get(0).temp('C'));
		assertEquals(356f, s.points.get(0).temp('F'));
		assertEquals(70f, s.points.get(1).timeMinutes());
		assertEquals("Powder A", database.getCureSchedules().labels[1]);
	}
}
