package com.taltevik.posisoft;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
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

	@Test
	void cureScheduleNameWithQuote() throws Exception {
		testBase.freshDatabase();
		database.updateOTLCureSchedule("S8", "12\" pipe", "", new ArrayList<viewOTLCureScheduleConfig.schedulePoint>(), 0);
		assertEquals("12\" pipe", database.getCureSchedule("S8").name);
	}

	// the stand-in oven logger batch, saved with the given channel labels; gives its uid
	static String loggerBatchWithLabels(String labels) throws Exception {
		testBase.freshDatabase();
		utilUSBMS.importBatch("B001", "stubs/drive-otl/B001", "otl rev 1", "C", main.importJob);
		PreparedStatement stmt = database.posisoftdbConnection.prepareStatement("UPDATE rb SET batch_defn=? WHERE probe_type=?;");
		stmt.setString(1, "<BD><values></values><labels>" + labels + "</labels></BD>");
		stmt.setString(2, "OTL");
		stmt.executeUpdate();
		stmt = database.posisoftdbConnection.prepareStatement("SELECT batch_uid FROM rb WHERE probe_type=?;");
		stmt.setString(1, "OTL");
		ResultSet rs = stmt.executeQuery();
		rs.next();
		String uid = rs.getString(1);
		rs.close();
		return uid;
	}

	// a batch saved with its last channel labels blank opens in the editor and in the oven recorder
	@Test
	void batchWithBlankTrailingLabelsOpens() throws Exception {
		viewOTL v = new viewOTL(main.display, loggerBatchWithLabels("Air|||"));
		assertEquals("Air", v.channels[0].text.getText());
		assertEquals("", v.channels[3].text.getText());
		v.shell.dispose();
		viewDPMOvenRecorder r = new viewDPMOvenRecorder(main.display, loggerBatchWithLabels("Air|Part top||"));
		assertEquals("Part top", r.channels[1].text.getText());
		assertEquals("", r.channels[3].text.getText());
		r.shell.dispose();
	}

	static void setRow(Control[] rows, int row, String temp, String time) {
		((Text)rows[row * 2]).setText(temp);
		((Text)rows[row * 2 + 1]).setText(time);
		rows[row * 2].notifyListeners(SWT.FocusOut, new Event());
	}

	// clearing a middle row and then editing a later row keeps each row on its own point
	@Test
	void cureScheduleRowsKeepTheirPoints() throws Exception {
		testBase.freshDatabase();
		ArrayList<viewOTLCureScheduleConfig.schedulePoint> points = new ArrayList<viewOTLCureScheduleConfig.schedulePoint>();
		points.add(point(100, "10"));
		points.add(point(150, "20"));
		points.add(point(200, "30"));
		database.updateOTLCureSchedule("S2", "Rows", "", points, 0);
		main.display.asyncExec(new Runnable() {
			public void run() {
				for (Shell s : main.display.getShells()) {
					if (!s.getText().contains("Cure Schedule")) continue;
					Control[] rows = ((Composite)s.getChildren()[2]).getChildren();
					rows = java.util.Arrays.copyOfRange(rows, 4, rows.length);
					setRow(rows, 1, "", "");
					setRow(rows, 2, "200", "35");
					s.dispose();
				}
			}
		});
		viewOTLCureScheduleConfig v = new viewOTLCureScheduleConfig(main.display, "S2", 'C');
		assertEquals(2, v.currentSchedule.points.size());
		assertEquals("10", v.currentSchedule.points.get(0).time);
		assertEquals("35", v.currentSchedule.points.get(1).time);
	}

	// Tools -> DPM Monitor with no dew point probe in the database
	@Test
	void dpmMonitorOpensWithoutProbes() throws Exception {
		testBase.freshDatabase();
		viewDPMDashboard d = new viewDPMDashboard(main.display);
		assertFalse(d.shell.isDisposed());
		// let the resize redraw run before closing
		long end = System.currentTimeMillis() + 300;
		while (System.currentTimeMillis() < end) {
			if (!main.display.readAndDispatch()) Thread.sleep(5);
		}
		d.shell.close();
	}
}
