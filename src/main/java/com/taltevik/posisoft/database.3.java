package com.taltevik.posisoft;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Class database - handle all database read and write functions.
 *
 */
public class database {

	static Connection posisoftdbConnection = null;

	public static List<batch> getBatchUIDsAndProbeType(String job_id) {
		// Each method pairs waitForLock with freeLock. The methods with haveLock skip both when
		// the caller already holds the lock.
		waitForLock();
		List<batch> ret = new ArrayList<batch>();
		PreparedStatement stmt = null;
		try {
			String sql = "";
			// Batches are returned in priority order.
			sql = "SELECT rb.batch_defn,rb.batch_uid,rb.batch_name,rb.probe_type,rb.vpr,jbLink.ignored,rb.gage_type"
					+ " FROM rb JOIN jbLink"
					+ " WHERE rb.batch_uid=jblink.batch_uid AND jbLink.job_id=?"
					+ " ORDER BY priority;";
			stmt = posisoftdbConnection.prepareStatement(sql);
			stmt.setString(1, job_id);
			ResultSet rs = stmt.executeQuery();
			while (rs.next()) {
				// Retrieve by column name
				batch b = new batch();
				b.batch_uid = rs.getString("batch_uid");
				b.gage_type = rs.getString("gage_type");
				b.probe_type = rs.getString("probe_type");
				b.batch_name = rs.getString("batch_name");
				b.batch_defn = rs.getString("batch_defn");
				b.vpr = rs.getInt("vpr");
				// Boolean.valueOf gives true only for "true" in any case. Null or any other text
				// means the batch is not ignored.
				b.jobLink = new batchJobLink(Boolean.valueOf(rs.getString("ignored")), 0, job_id);
				// Ignored batches are neither initialised nor returned.
				if (b.jobLink.ignored == false) {
					b.init();
					ret.add(b);
				}
			}
			rs.close();
			stmt.close();
		} catch (Exception e) {
			e.printStackTrace();
			// Any failure ends the process, so freeLock below is reached only after a successful
			// read.
			System.exit(0);
		}
		freeLock();
		return ret;

	}

	public static List<String> getDeletedBatches() {
		waitForLock();
		List<String> ret = new ArrayList<String>();
		Statement stmt = null;
		try {
			stmt = posisoftdbConnection.createStatement();
			String sql = "SELECT batch_uid FROM deleted;";
			ResultSet rs = stmt.executeQuery(sql);
			while (rs.next()) {
				// Retrieve by column name
				ret.add(rs.getString("batch_uid"));
			}
			rs.close();
			stmt.close();
		} catch (Exception e) {
			e.printStackTrace();
			System.exit(0);
		}
		freeLock();
		return ret;
	}

	public static List<String> getBatchUIDs(String job_id) {
		waitForLock();
		List<String> ret = new ArrayList<String>();
		PreparedStatement stmt = null;
		try {
			// Rows are ordered by priority, and by timestamp within the same priority.
			String sql = "SELECT rb.batch_uid"
					+ " FROM rb JOIN jbLink"
					+ " WHERE rb.batch_uid=jblink.batch_uid AND jbLink.job_id=?"
					+ " ORDER BY jbLink.priority, rb.timestamp;";
			stmt = posisoftdbConnection.prepareStatement(sql);
			stmt.setString(1, job_id);
			ResultSet rs = stmt.executeQuery();
			while (rs.next()) {
				// Retrieve by column name
				ret.add(rs.getString("batch_uid"));
			}
			rs.close();
			stmt.close();
		} catch (Exception e) {
			e.printStackTrace();
			System.exit(0);
		}
		freeLock();
		return ret;
	}

	/**
	 * Get batch ignored flag.
	 */
	static batchJobLink getBatchIgnoredFlag(String batch_uid, String job,
			boolean haveLock) {

		batchJobLink ret = new batchJobLink(false, 0, job);
		// An empty job returns a not-ignored link without touching the database or the lock.
		if (job.equals(""))
			return ret;
		if (!haveLock)
			database.waitForLock();
		PreparedStatement stmt = null;
		try {
			stmt = posisoftdbConnection.prepareStatement("SELECT ignored"
					+ " FROM jbLink " + " WHERE job_id=?" + " AND batch_uid=?" + ";");
			stmt.setString(1, job);
			stmt.setString(2, batch_uid);
			ResultSet rs = stmt.executeQuery();
			while (rs.next()) {
				// If several rows match, the last one read decides.
				ret.ignored = Boolean.valueOf(rs.getString("ignored"));
			}
			rs.close();
			stmt.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (!haveLock)
			freeLock();
		return ret;
	}

	public static List<String> getReadingValues(String batch_uid) {
		database.waitForLock();
		PreparedStatement stmt = null;
		List<String> ret = new ArrayList<String>();
		try {
			stmt = posisoftdbConnection
					.prepareStatement("SELECT value"
							+ " FROM b "
							+ " WHERE value_no='0' AND batch_uid=?"
							+ ";");
			stmt.setString(1, batch_uid);
			ResultSet rs = stmt.executeQuery();
			while (rs.next()) {
				// Locale.US fixes the decimal point, and %f gives six decimals, e.g. 12.5 becomes
				// "12.500000".
				ret.add(String.format(Locale.US, "%f", database.getStrFloat(rs, "value")));
			}
			rs.close();
			stmt.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		database.freeLock();
		return ret;
	}

	public static boolean getRTRHasTapeType(String batch_uid, boolean haveLock) {
		if (!haveLock)
			database.waitForLock();
		PreparedStatement stmt = null;
		boolean ret = false;
		try {
			String attr;
			stmt = posisoftdbConnection
					.prepareStatement("SELECT attr from b WHERE batch_uid=?"
							+ " AND attr LIKE '%/%' AND TRIM(attr) NOT LIKE '/%' "
							+ " ORDER BY seq_no ASC, value_no ASC LIMIT 1;");
			stmt.setString(1, batch_uid);
			ResultSet rs = stmt.executeQuery();
			while (rs.next()) {
				attr = rs.getString("attr");
				System.out.println("attr[" + attr + "]");
				ret = true;
			}
			rs.close();
			stmt.close();
		} catch (Exception e) {
		}
		if (!haveLock)
			database.freeLock();
		return ret;
	}

	public static String getRTRFirstReadingLinearizeMode(String batch_uid,
			boolean haveLock) {
		if (!haveLock)
			database.waitForLock();
		PreparedStatement stmt = null;
		String ret = "H";
		try {
			String attr;
			stmt = posisoftdbConnection
					.prepareStatement("SELECT attr from b WHERE batch_uid=?"
							+ " ORDER BY seq_no ASC, value_no ASC LIMIT 1;");
			stmt.setString(1, batch_uid);
			ResultSet rs = stmt.executeQuery();
			while (rs.next()) {
				attr = rs.getString("attr");
				// The attr is split as "tape/mode", and this takes the part after the first "/".
				// "A/" yields "" because the -1 limit keeps empty parts. An attr without "/", or a
				// null attr, throws here and "H" is returned.
				ret = attr.split("/", -1)[1];
			}
			rs.close();
			stmt.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (!haveLock)
			database.freeLock();
		return ret;
	}

	public static String getRTRFirstReadingTapeType(String batch_uid,
			boolean haveLock) {
		if (!haveLock)
			database.waitForLock();
		PreparedStatement stmt = null;
		String ret = "H";
		try {
			String attr;
			stmt = posisoftdbConnection
					.prepareStatement("SELECT attr from b WHERE batch_uid=?"
							+ " ORDER BY seq_no ASC, value_no ASC LIMIT 1;");
			stmt.setString(1, batch_uid);
			ResultSet rs = stmt.executeQuery();
			while (rs.next()) {
				attr = rs.getString("attr");
				// This takes the text before the first "/", so "A/B" gives "A". With no row, "H"
				// is returned.
				ret = attr.split("/", -1)[0];
			}
			rs.close();
			stmt.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (!haveLock)
			database.freeLock();
		return ret;
	}

	public static List<HashMap<String, String>> getReadingUIDs(String batch_uid) {
		database.waitForLock();
		PreparedStatement stmt = null;
		List<HashMap<String, String>> ret = new ArrayList<HashMap<String, String>>();
		try {
			stmt = posisoftdbConnection.prepareStatement("SELECT batch_uid,seq_no"
					+ " FROM b "
					+ " WHERE value_no='0' AND batch_uid=?"
					+ ";");
			stmt.setString(1, batch_uid);
			ResultSet rs = stmt.executeQuery();
			while (rs.next()) {
				HashMap<String, String> reading = new HashMap<String, String>();
				reading.put("batch_uid", rs.getString("batch_uid"));
				reading.put("seq_no", rs.getString("seq_no"));
			}
			rs.close();
			stmt.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		database.freeLock();
		return ret;

	}

	public static boolean batchExists(String batch_uid, boolean haveLock) {
		if (!haveLock)
			database.waitForLock();
		PreparedStatement stmt = null;
		boolean ret = false;
		try {
			stmt = posisoftdbConnection
					.prepareStatement("SELECT batch_uid FROM rb WHERE batch_uid = ?;");
			stmt.setString(1, batch_uid);
			ResultSet rs = stmt.executeQuery();
			if (rs.next() == true) {
				// A matching batch was found
				ret = true;
			} else {
				ret = false;
			}
			rs.close();
			stmt.close();
		} catch (Exception e) {
			e.printStackTrace();
			// Errors count as existing, so callers treat the key as already taken.
			ret = true; // treat errors as existing
		}
		if (!haveLock)
			database.freeLock();
		return ret;
	}

	public static boolean jobExists(String job_id, boolean haveLock) {
		if (!haveLock)
			database.waitForLock();
		PreparedStatement stmt = null;
		boolean ret = false;
		try {
			stmt = posisoftdbConnection
					.prepareStatement("SELECT job_id FROM j WHERE job_id = ?;");
			stmt.setString(1, job_id);
			ResultSet rs = stmt.executeQuery();
			if (rs.next() == true) {
				// A matching job was found
				ret = true;
			} else {
				ret = false;
			}
			rs.close();
			stmt.close();
		} catch (Exception e) {
			e.printStackTrace();
			ret = true; // treat errors as existing
		}
		if (!haveLock)
			database.freeLock();
		return ret;
	}

	/**
	 * This overload takes no lock, so it must only be called while the lock is held, as
	 * insertReadings does.
	 */
	private static boolean readingExists(String batch_uid, int seq_no) {
		PreparedStatement stmt = null;
		boolean ret = false;
		try {
			stmt = posisoftdbConnection
					.prepareStatement("SELECT batch_uid FROM b WHERE batch_uid = ? AND seq_no=?;");
			stmt.setString(1, batch_uid);
			stmt.setString(2, String.valueOf(seq_no));
			ResultSet rs = stmt.executeQuery();
			if (rs.next() == true) {
				// A matching reading was found
				ret = true;
			} else {
				ret = false;
			}
			rs.close();
			stmt.close();
		} catch (Exception e) {
			e.printStackTrace();
			ret = true; // treat errors as existing
		}
		return ret;
	}

	public static boolean readingExists(String batch_uid, int seq_no,
			int value_no) {
		database.waitForLock();
		PreparedStatement stmt = null;
		boolean ret = false;
		try {
			stmt = posisoftdbConnection
					.prepareStatement("SELECT batch_uid FROM b WHERE batch_uid = ? AND seq_no=?"
							+ " AND value_no=?;");
			stmt.setString(1, batch_uid);
			stmt.setString(2, String.valueOf(seq_no));
			stmt.setString(3, String.valueOf(value_no));
			ResultSet rs = stmt.executeQuery();
			if (rs.next() == true) {
				// A matching reading was found
				ret = true;
			} else {
				ret = false;
			}
			rs.close();
			stmt.close();
		} catch (Exception e) {
			e.printStackTrace();
			ret = true; // treat errors as existing
		}
		database.freeLock();
		return ret;
	}



	public static void insertReadings(List<HashMap<String, String>> readingDict,
			HashMap<String, String> batchDict) {
		waitForLock();

		if ((batchDict.containsKey("label") == false)
				|| (batchDict.containsKey("units") == false)) {
			freeLock();
			return;
		}
		// labels are split without a limit, so trailing empty labels are dropped, while units keep
		// them. For label "T1,T2" VPR is 2, and units.get(0) and units.get(1) must exist for both.
		List<String> labels = Arrays.asList(batchDict.get("label").split(","));
		List<String> units = Arrays
				.asList(batchDict.get("units").split(",", -1));
		int VPR = labels.size();
		String batchUID = batchDict.get("batch_uid");
		// Quote-escaped copy for use inside SQL string literals
		String batchUIDSql = batchUID == null ? null : batchUID.replace("'", "''");

		Statement stmt = null;
		try {
			// Auto-commit is off so that every insert and update for this batch is committed
			// together at the end. If an exception is thrown, that commit is skipped and
			// auto-commit is turned back on below.
			posisoftdbConnection.setAutoCommit(false);

			int seq_no = 0;
			for (int i = 0; i < readingDict.size(); i++) {
				HashMap<String, String> reading = readingDict.get(i);
				String key, value, fieldName;
				String commonFields = "", commonValues = "";
				String value0Fields = "", value0Values = "";
				// The counter is incremented before use, so the first reading gets 1. It is used
				// only when a reading has "index" but no "seq_no".
				++seq_no;
				// This stays 0 unless the reading has seq_no with a non-"0" set_no, or has index
				// without seq_no.
				int checkSeqNo = 0;
				for (Map.Entry<String, String> entry : reading.entrySet()) {
					key = entry.getKey();
					value = entry.getValue();
					// Single quotes are doubled because values are placed inside SQL string
					// literals.
					if (value != null)
						value = value.replace("'", "''");
					// Reading fields
					switch (fieldName = key) {
					case "timestamp":
					case "sync":
					case "pic_sync":
						commonFields += key + ",";
						commonValues += "'" + value + "',";
						break;
					case "seq_no":
						commonFields += key + ",";
						commonValues += "'" + value + "',";
						// Every reading must carry set_no. Without it this line throws, the outer
						// catch runs and the commit is skipped.
						if (reading.get("set_no").equals("0") == false)
							checkSeqNo = Integer.valueOf(value);
						break;
					case "index": // Do not add "index" to db
						if (reading.containsKey("seq_no") == false) {
							commonFields += "seq_no,";
							commonValues += "'" + seq_no + "',";
							checkSeqNo = seq_no;
						}
						break;
					case "set_no":
						commonFields += key + ",";
						commonValues += "'" + value + "',";
						break;
					case "status":
						// A status of "X", ignoring spaces, marks the reading as ignored.
						if (value.replace(" ", "").equals("X")) { // ignored
							commonFields += "ignored,";
							commonValues += "'true',";
						}
						break;
					case "ignored":
						// "x", "1" and "true" all store 'true'. Any other value leaves the column
						// out of the row.
						if (value.equals("x")) {
							commonFields += key + ",";
							commonValues += "'true',";
						} else if (value.equals("1")) {
							commonFields += key + ",";
							commonValues += "'true',";
						} else if (value.equals("true")) {
							commonFields += key + ",";
							commonValues += "'" + value + "',";
						}
						break;
					// Value fields:
					case "rpic1":
					case "rpic2":
						value0Fields += key + ",";
						value0Values += "'" + value + "',";
						break;
					case "attr":
						value0Fields += key + ",";
						value0Values += "'" + value + "',";
						break;
					case "note_text":
						commonFields += key + ",";

						// "<br>" in the note is stored as a newline.
						commonValues += "'" + value.replace("<br>", "\n")
								+ "',";
						break;
					}
				}

				// A row is inserted only when set_no is not "0" and no row with this seq_no exists
				// yet. Readings with set_no "0" are never inserted; they only update rows that
				// already exist.
				if ((reading.get("set_no").equals("0") == false)
						&& (readingExists(batchUID, checkSeqNo) == false)) {
					for (Map.Entry<String, String> entry : reading.entrySet()) {
						key = entry.getKey();
						value = entry.getValue();
						String valueSql = value == null ? null : value.replace("'", "''");

						// Add value fields:
						for (int valueNo = 0; valueNo < VPR; valueNo++) {
							if (key.equals(labels.get(valueNo))) {
								stmt = posisoftdbConnection.createStatement();
								String sql;
								if (valueNo == 0)
									sql = "INSERT INTO b ("
											+ value0Fields
											+ commonFields
											+ "value,value_no,units,batch_uid,significant) VALUES ("
											+ value0Values
											+ commonValues
											+ "'" + valueSql + "','" + valueNo
											+ "','" + units.get(valueNo).replace("'", "''") + "','"
											+ batchUIDSql + "','"
											+ util.countSignificant(value)
											+ "');";
								else
									sql = "INSERT INTO b ("
											+ commonFields
											+ "value,value_no,units,batch_uid,significant) VALUES ("
											+ commonValues
											+ "'" + valueSql + "','" + valueNo
											+ "','" + units.get(valueNo).replace("'", "''") + "','"
											+ batchUIDSql + "','"
											+ util.countSignificant(value)
											+ "');";
								debug(sql);
								stmt.executeUpdate(sql);
								stmt.close();
							}
						}
					}

				} else if (readingExists(batchUID, checkSeqNo) == true) { // update if reading exists
					for (Map.Entry<String, String> entry : reading.entrySet()) {
						key = entry.getKey();
						value = entry.getValue();
						String valueSql = value == null ? null : value.replace("'", "''");

						// Add value fields:
						for (int valueNo = 0; valueNo < VPR; valueNo++) {
							if (key.equals(labels.get(valueNo))) {
								stmt = posisoftdbConnection.createStatement();
								String sql;
								sql = "UPDATE b SET value='"
										+ valueSql
										+ "',"
										+ "units='"
										+ units.get(valueNo).replace("'", "''")
										+ "',"
										+ "significant='"
										+ util.countSignificant(value)
										+ "'"
										+ " WHERE batch_uid='"
										+ batchUIDSql
										+ "'"
										+ " AND seq_no='"
										+ checkSeqNo
										+ "'"
										+ " AND value_no='"
										+ valueNo
										+ "';";
								debug(sql);
								stmt.executeUpdate(sql);
								stmt.close();
							}
						}
					}
				}
			} // for each reading of batch
			posisoftdbConnection.commit();

		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			posisoftdbConnection.setAutoCommit(true);
		} catch (Exception e) {
			e.printStackTrace();
		}
		freeLock();
	}

}
