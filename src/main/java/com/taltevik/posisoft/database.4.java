package com.taltevik.posisoft;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Static helpers over one shared connection. Each public method runs between waitForLock and
 * freeLock, and exceptions are printed, not passed to the caller.
 */
public class database {
	static Connection posisoftdbConnection;

	/*
	 * insertBatch - batchDict should have at least 'sync' set!
	 */
	public static void insertBatch(HashMap<String, String> batchDict,
			String insertJob) {
		waitForLock();

		PreparedStatement stmt = null;
		try {
			// Any row for this uid in deleted is cleared before the batch is stored.
			String sql = "DELETE FROM deleted WHERE batch_uid=?;";
			stmt = posisoftdbConnection.prepareStatement(sql);
			stmt.setString(1, String.valueOf(batchDict.get("batch_uid")));
			stmt.executeUpdate();
			stmt.close();

			PreparedStatement stmtOuter = posisoftdbConnection
					.prepareStatement("SELECT batch_uid,bad FROM rb WHERE batch_uid = ?;");
			stmtOuter.setString(1, String.valueOf(batchDict.get("batch_uid")));
			ResultSet rs = stmtOuter.executeQuery();
			// A new row is inserted only when rb has no row for this uid. An existing row is
			// changed only when bad is 0 and sync is "2", and then only cal_adj.
			if (!rs.next()) {

				String fields = "";
				String values = "";
				List<String> params = new ArrayList<String>();
				for (Map.Entry<String, String> entry : batchDict.entrySet()) {
					String key = entry.getKey();
					String value = entry.getValue();
					// Keys not listed here are ignored. Several keys map to columns with different
					// names, for example cal to cal_adj and gageSN to gagesn.
					switch (key) {
					case "timestamp":
					case "batch_defn":
					case "note_text":
					case "picture":
					case "batch_name":
					case "batch_uid":
					case "substrate":
					case "coating":
					case "reading_count":
					case "bad":
						fields = fields + key + ",";
						values = values + "?,";
						params.add(String.valueOf(value));
						break;
					case "sync":
						fields = fields + "sync,pic_sync,";
						values = values + "?,?,";
						params.add(String.valueOf(value));
						// pic_sync takes the same value as sync only when a non-empty picture is
						// present; otherwise it is "1". For example, sync "2" with picture "a.jpg"
						// gives pic_sync "2", and sync "2" with no picture gives pic_sync "1".
						params.add((batchDict.containsKey("picture") && !batchDict
								.get("picture").equals("")) ? String
								.valueOf(value) : "1");
						break;
					case "cal":
						fields = fields + "cal_adj,";
						values = values + "?,";
						params.add(String.valueOf(value));
						break;
					case "cal_name":
						fields = fields + "cal_name" + ",";
						values = values + "?,";
						params.add(String.valueOf(value));
						break;
					case "probeType":
						fields = fields + "probe_type" + ",";
						values = values + "?,";
						params.add(String.valueOf(value));
						break;
					case "probeSN":
						fields = fields + "probe_sn" + ",";
						values = values + "?,";
						params.add(String.valueOf(value));
						break;
					case "gageType":
						fields = fields + "gage_type" + ",";
						values = values + "?,";
						params.add(String.valueOf(value));
						break;
					case "gageSN":
						fields = fields + "gagesn" + ",";
						values = values + "?,";
						params.add(String.valueOf(value));
						break;
					case "values_per_reading":
						fields = fields + "vpr" + ",";
						values = values + "?,";
						params.add(String.valueOf(value));
						break;
					}
				}
				// These calls strip the trailing comma. If no key in batchDict is recognised,
				// fields is empty, substring(0, -1) throws, and the catch means no row is written.
				fields = fields.substring(0, fields.length() - 1);
				values = values.substring(0, values.length() - 1);

				sql = "INSERT INTO rb (" + fields + ") VALUES (" + values
						+ ");";
				debug(sql);
				stmt = posisoftdbConnection.prepareStatement(sql);
				for (int i = 0; i < params.size(); i++) {
					stmt.setString(i + 1, params.get(i));
				}
				stmt.executeUpdate();
				stmt.close();
			} else {
				if (rs.getInt("bad") == 0) {
					// If the map has no "sync" key, get() returns null, equals throws, and the
					// catch below absorbs it.
					if (batchDict.get("sync").equals("2")) {
						sql = "UPDATE rb SET sync=2,cal_adj=? WHERE batch_uid=?;";
						debug(sql);
						stmt = posisoftdbConnection.prepareStatement(sql);
						stmt.setString(1, String.valueOf(batchDict.get("cal")));
						stmt.setString(2,
								String.valueOf(batchDict.get("batch_uid")));
						stmt.executeUpdate();
						stmt.close();
					}
				}
			}

			rs.close();
			stmtOuter.close();
			// The final true tells addToJob that the lock is already held here.
			if (insertJob != null)
				addToJob(insertJob, batchDict.get("batch_uid"), true);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// This runs after the catch, so the lock is freed even when a statement throws.
		freeLock();
	}// end insertBatch

	/*
	 * insertJob - batches must contain only the UIDs of the batches
	 */
	public static void insertJob(job j, List<String> batches,
			boolean dataChanged, boolean picChanged) {
		waitForLock();
		// "2" when the data changed; otherwise the job's current sync value. Both flags are
		// concatenated straight into the SQL.
		String sync = dataChanged ? "2" : j.sync + "";
		String pic_sync = picChanged ? "2" : j.pic_sync + "";

		HashMap<String, Integer> batchOrdering = new HashMap<String, Integer>();
		for (int i = 0; i < batches.size(); i++) {
			// Priority is the 1-based position in batches. For [A,B,C] this gives A=1, B=2, C=3.
			batchOrdering.put(batches.get(i), (i + 1));
		}
		PreparedStatement stmt = null;
		try {
			String sql = "REPLACE INTO j (job_id,job_name,timestamp,note_text,picture,sync,pic_sync,parent_id) VALUES (?,?,?,?,?,"
					+ sync + "," + pic_sync + ",?);";
			String[] params = new String[] { String.valueOf(j.job_id),
					String.valueOf(j.job_name), String.valueOf(j.timestamp),
					String.valueOf(j.note_text), String.valueOf(j.picture),
					String.valueOf(j.parent_id) };

			// An existing job is updated rather than replaced, so job_id moves to the last
			// parameter.
			if (jobExists(j.job_id, true)) {
				// no need for replace, just update
				sql = "UPDATE j SET job_name=?,timestamp=?,note_text=?,picture=?,sync="
						+ sync
						+ ",pic_sync="
						+ pic_sync
						+ ",parent_id=? WHERE job_id=?;";
				params = new String[] { String.valueOf(j.job_name),
						String.valueOf(j.timestamp),
						String.valueOf(j.note_text), String.valueOf(j.picture),
						String.valueOf(j.parent_id), String.valueOf(j.job_id) };
			}

			debug(sql);
			stmt = posisoftdbConnection.prepareStatement(sql);
			for (int i = 0; i < params.length; i++) {
				stmt.setString(i + 1, params[i]);
			}
			stmt.executeUpdate();
			stmt.close();

			// first check existing job and remove jbLinks if batch_uid in
			// batches is different
			stmt = posisoftdbConnection
					.prepareStatement("SELECT * FROM jbLink WHERE job_id=?;");
			stmt.setString(1, String.valueOf(j.job_id));
			ResultSet rs = stmt.executeQuery();
			while (rs.next()) {
				String batch_uid = rs.getString("batch_uid");

				// if its still selected, update. or just a new job so no
				// updates
				if (batches.contains(batch_uid)) {
					String sqlR = "UPDATE jbLink SET priority="
							+ batchOrdering.get(batch_uid) + " WHERE _id=?;";
					debug(sqlR);
					PreparedStatement stmtR = posisoftdbConnection
							.prepareStatement(sqlR);
					stmtR.setString(1, String.valueOf(rs.getString("_id")));
					stmtR.executeUpdate();
					stmtR.close();

					// This removes the uid from the caller's list. After the loop, the list holds
					// only batches that had no jbLink for this job.
					batches.remove(batch_uid);
				}
				// otherwise it has been unselected, remove its jbLink
				else {
					String sqlR = "DELETE FROM jbLink WHERE _id=?;";
					debug(sqlR);
					PreparedStatement stmtR = posisoftdbConnection
							.prepareStatement(sqlR);
					stmtR.setString(1, String.valueOf(rs.getString("_id")));
					stmtR.executeUpdate();
					stmtR.close();
				}
			}
			rs.close();
			stmt.close();

			// these are all the new batches in job
			for (int i = 0; i < batches.size(); i++) {
				// ignored is stored as the text 'false'.
				sql = "INSERT INTO jbLink (job_id,batch_uid,ignored,priority) VALUES (?,?,'"
						+ false
						+ "',"
						+ batchOrdering.get(batches.get(i)) + ");";
				debug(sql);
				stmt = posisoftdbConnection.prepareStatement(sql);
				stmt.setString(1, String.valueOf(j.job_id));
				stmt.setString(2, String.valueOf(batches.get(i)));
				stmt.executeUpdate();
				stmt.close();
			}

			debug("commiting job:" + j.job_id);
		} catch (Exception e) {
			e.printStackTrace();
		}
		freeLock();
	}// end insertJob

	/*
	 * addToJob - add a batch to an existing job
	 */
	public static void addToJob(String job_id, String batch_uid) {
		addToJob(job_id, batch_uid, false);
	}

	/**
	 * haveLock is true when the caller already holds the lock, as insertBatch does. The lock is
	 * then neither taken nor freed here.
	 */
	public static void addToJob(String job_id, String batch_uid, boolean haveLock) {
		if (job_id == null || job_id.length() < 1)
			return;
		if (!haveLock) {
			waitForLock();
		}
		PreparedStatement stmt = null;
		try {

			stmt = posisoftdbConnection
					.prepareStatement("SELECT COUNT(*) AS c FROM jbLink WHERE job_id=? AND batch_uid=?;");
			stmt.setString(1, job_id);
			stmt.setString(2, String.valueOf(batch_uid));
			ResultSet rs = stmt.executeQuery();
			while (rs.next()) {
				// If the link already exists, nothing is inserted and the job's sync flag is left
				// unchanged.
				if (rs.getInt("c") > 0) {
					if (!haveLock) {
						freeLock();
					}
					return;
				}
			}
			stmt.close();

			// insert to jbLink
			int priority = 0;
			stmt = posisoftdbConnection
					.prepareStatement("SELECT COUNT(*) AS c FROM jbLink WHERE job_id=?;");
			stmt.setString(1, job_id);
			rs = stmt.executeQuery();
			// The new link goes last: with 3 links for the job, priority becomes 4.
			while (rs.next())
				priority = rs.getInt("c") + 1;
			stmt.close();

			String sql = "INSERT INTO jbLink (job_id,batch_uid,ignored,priority) VALUES (?,?,'"
					+ false
					+ "',"
					+ priority + ");";
			debug(sql);
			stmt = posisoftdbConnection.prepareStatement(sql);
			stmt.setString(1, job_id);
			stmt.setString(2, String.valueOf(batch_uid));
			stmt.executeUpdate();
			stmt.close();

			// flag the job for sync
			sql = "UPDATE j SET sync=2 WHERE job_id=?;";
			debug(sql);
			stmt = posisoftdbConnection.prepareStatement(sql);
			stmt.setString(1, job_id);
			stmt.executeUpdate();

			stmt.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (!haveLock) {
			freeLock();
		}
	}// end addToJob

	/*
	 * getBatchJobCount - how many jobs a batch belongs to,
	 * = # of jbLinks with that
	 * batch_uid
	 */
	public static int getBatchJobCount(String batch_uid) {
		waitForLock();
		int ret = 0;
		PreparedStatement stmt = null;
		try {
			stmt = posisoftdbConnection
					.prepareStatement("SELECT COUNT(*) AS c FROM jbLink WHERE batch_uid=?;");
			stmt.setString(1, String.valueOf(batch_uid));

			ResultSet rs = stmt.executeQuery();

			while (rs.next()) {
				ret = rs.getInt("c");
			}

			stmt.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		freeLock();
		return ret;
	}// end getBatchJobCount

	/*
	 * getBatchJobList - get a list of job_id's that this batch
	 * belongs
	 * to
	 */
	public static ArrayList<String> getBatchJobList(String batch_uid) {
		waitForLock();
		ArrayList<String> ret = new ArrayList<String>();
		PreparedStatement stmt = null;
		try {
			stmt = posisoftdbConnection
					.prepareStatement("SELECT job_id FROM jbLink WHERE batch_uid=?;");
			stmt.setString(1, String.valueOf(batch_uid));

			ResultSet rs = stmt.executeQuery();

			while (rs.next()) {
				ret.add(rs.getString("job_id"));
			}

			stmt.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		freeLock();
		return ret;
	}// end getBatchJobList

	public static void updateBatch(batch b, boolean dataChanged,
			boolean picChanged) {
		waitForLock();

		PreparedStatement stmt = null;
		try {
			// The sync and pic_sync values are written as quoted literals. They are advanced
			// through util.syncFlagUpdate only when the matching flag is set.
			String sql = "UPDATE rb SET batch_name=?, note_text=?, picture=?, batch_defn=?, sync='"
					+ (dataChanged ? util.syncFlagUpdate(b.sync) : b.sync)
					+ "',pic_sync='"
					+ (picChanged ? util.syncFlagUpdate(b.pic_sync) : b.pic_sync)
					+ "'" + " WHERE batch_uid=?;";

			stmt = posisoftdbConnection.prepareStatement(sql);
			stmt.setString(1, String.valueOf(b.batch_name));
			stmt.setString(2, String.valueOf(b.note_text));
			stmt.setString(3, String.valueOf(b.picture));
			stmt.setString(4, String.valueOf(b.batch_defn));
			stmt.setString(5, String.valueOf(b.batch_uid));
			stmt.executeUpdate();
			stmt.close();

			/* IMPORTANT: must actually get which ones are left */
			stmt = posisoftdbConnection
					.prepareStatement("SELECT * FROM pic WHERE batch_uid=?;");
			stmt.setString(1, String.valueOf(b.batch_uid));
			ResultSet rs = stmt.executeQuery();
			List<Integer> existingIds = new ArrayList<Integer>();

			while (rs.next()) {
				existingIds.add(rs.getInt("_id"));
			}
			rs.close();
			stmt.close();

			// Keys above 0 are _ids of pictures already stored and are kept. Keys of 0 or below
			// are new pictures to insert.
			for (Map.Entry<Integer, String> entry : b.pictures.entrySet()) {
				if (entry.getKey() > 0) { // existing
					// getKey() is an Integer, so this calls remove(Object) and drops the matching
					// _id, not the element at that index.
					existingIds.remove(entry.getKey());
				} else {
					stmt = posisoftdbConnection
							.prepareStatement("INSERT INTO pic (picture,batch_uid,sync,pic_uid) VALUES (?,?,"
									+ util.syncFlagUpdate(b.pic_sync)
									+ ",printf(\"%d_%s\",IFNULL((select max(_id) from pic)+1,1),strftime('%s','now')));");
					stmt.setString(1, String.valueOf(entry.getValue()));
					stmt.setString(2, String.valueOf(b.batch_uid));
					stmt.executeUpdate();
					stmt.close();
				}
			}

			// foreach (to be deleted) delete pictures
			for (int i = 0; i < existingIds.size(); i++) {
				stmt = posisoftdbConnection
						.prepareStatement("DELETE FROM pic WHERE _id=?;");
				stmt.setInt(1, existingIds.get(i));
				stmt.executeUpdate();
				stmt.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		freeLock();
	}// end updateBatch

	public static void updateBatchOTL(batch b, boolean dataChanged,
			boolean picChanged) {
		waitForLock();

		PreparedStatement stmt = null;
		try {
			// This is the same as updateBatch, but it also writes substrate as the first
			// parameter.
			String sql = "UPDATE rb SET substrate=?,batch_name=?, note_text=?, picture=?, batch_defn=?, sync='"
					+ (dataChanged ? util.syncFlagUpdate(b.sync) : b.sync)
					+ "',pic_sync='"
					+ (picChanged ? util.syncFlagUpdate(b.pic_sync) : b.pic_sync)
					+ "'" + " WHERE batch_uid=?;";

			stmt = posisoftdbConnection.prepareStatement(sql);
			stmt.setString(1, String.valueOf(b.substrate));
			stmt.setString(2, String.valueOf(b.batch_name));
			stmt.setString(3, String.valueOf(b.note_text));
			stmt.setString(4, String.valueOf(b.picture));
			stmt.setString(5, String.valueOf(b.batch_defn));
			stmt.setString(6, String.valueOf(b.batch_uid));
			stmt.executeUpdate();
			stmt.close();

			/* IMPORTANT: must actually get which ones are left */
			stmt = posisoftdbConnection
					.prepareStatement("SELECT * FROM pic WHERE batch_uid=?;");
			stmt.setString(1, String.valueOf(b.batch_uid));
			ResultSet rs = stmt.executeQuery();
			List<Integer> existingIds = new ArrayList<Integer>();

			while (rs.next()) {
				existingIds.add(rs.getInt("_id"));
			}
			rs.close();
			stmt.close();

			for (Map.Entry<Integer, String> entry : b.pictures.entrySet()) {
				if (entry.getKey() > 0) { // existing
					existingIds.remove(entry.getKey());
				} else {
					stmt = posisoftdbConnection
							.prepareStatement("INSERT INTO pic (picture,batch_uid,sync,pic_uid) VALUES (?,?,"
									+ util.syncFlagUpdate(b.pic_sync)
									+ ",printf(\"%d_%s\",IFNULL((select max(_id) from pic)+1,1),strftime('%s','now')));");
					stmt.setString(1, String.valueOf(entry.getValue()));
					stmt.setString(2, String.valueOf(b.batch_uid));
					stmt.executeUpdate();
					stmt.close();
				}
			}

			// foreach (to be deleted) delete pictures
			for (int i = 0; i < existingIds.size(); i++) {
				stmt = posisoftdbConnection
						.prepareStatement("DELETE FROM pic WHERE _id=?;");
				stmt.setInt(1, existingIds.get(i));
				stmt.executeUpdate();
				stmt.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		freeLock();
	}

	public static void updateBatchReadingCount(String batch_uid) {
		waitForLock();

		PreparedStatement stmt = null;
		try {
			int count = 0;
			stmt = posisoftdbConnection
					.prepareStatement("SELECT COUNT(DISTINCT seq_no) FROM b WHERE batch_uid=?;");
			stmt.setString(1, String.valueOf(batch_uid));

			ResultSet rs = stmt.executeQuery();

			while (rs.next()) {
				count = rs.getInt(1);
			}
			rs.close();
			stmt.close();

			String sql = "UPDATE rb SET reading_count = " + count
					+ " WHERE batch_uid=?;";
			stmt = posisoftdbConnection.prepareStatement(sql);
			stmt.setString(1, String.valueOf(batch_uid));
			stmt.executeUpdate();
			stmt.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		freeLock();
	}// end updateBatchReadingCount

	public static void updateBatchIgnored(batch b) {
		// A batch with no job link has nothing to update, so this returns before taking the lock.
		if (b.jobLink == null)
			return;

		// update with job
		waitForLock();

		PreparedStatement stmt = null;
		try {
			String sql = "UPDATE jbLink SET ignored=? WHERE batch_uid=? AND job_id=?;";

			debug(sql);
			stmt = posisoftdbConnection.prepareStatement(sql);
			stmt.setString(1, String.valueOf(b.jobLink.ignored));
			stmt.setString(2, String.valueOf(b.batch_uid));
			stmt.setString(3, String.valueOf(b.jobLink.job_id));
			stmt.executeUpdate();
			stmt.close();

			// Changing a link's ignored state flags the job with sync=2.
			sql = "UPDATE j SET sync=2 WHERE job_id=?;";

			debug(sql);
			stmt = posisoftdbConnection.prepareStatement(sql);
			stmt.setString(1, String.valueOf(b.jobLink.job_id));
			stmt.executeUpdate();

			stmt.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		freeLock();
	}

	public static void removeBatchFromJob(String batch_uid, String job_id) {
		waitForLock();

		PreparedStatement stmt = null;
		try {
			String sql = "DELETE FROM jbLink WHERE batch_uid=?" + " AND job_id=?;";
			debug(sql);

			stmt = posisoftdbConnection.prepareStatement(sql);
			stmt.setString(1, String.valueOf(batch_uid));
			stmt.setString(2, String.valueOf(job_id));
			stmt.executeUpdate();
			stmt.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		// The lock is freed before reorderJob runs.
		freeLock();
		reorderJob(job_id);
	}

	public static void updateBatchPriority(String batch_uid, String job_id,
			int newValue) {
		waitForLock();

		PreparedStatement stmt = null;
		try {
			// newValue is concatenated into the SQL as a quoted literal.
			String sql = "UPDATE jbLink SET priority='" + newValue
					+ "' WHERE batch_uid=? AND job_id=?;";
			debug(sql);
			stmt = posisoftdbConnection.prepareStatement(sql);
			stmt.setString(1, String.valueOf(batch_uid));
			stmt.setString(2, String.valueOf(job_id));
			stmt.executeUpdate();
			stmt.close();

			sql = "UPDATE j SET sync=2 WHERE job_id=?;";
			debug(sql);
			stmt = posisoftdbConnection.prepareStatement(sql);
			stmt.setString(1, String.valueOf(job_id));
			stmt.executeUpdate();

			stmt.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		freeLock();
	}

	public static void updateReading(reading r, boolean dataChanged,
			boolean picChanged) {
		waitForLock();

		PreparedStatement stmt = null;
		try {
			String sql = "UPDATE b SET ignored=?, note_text=?, picture=?, attr=?,sync="
					+ (dataChanged ? util.syncFlagUpdate(r.sync) : r.sync)
					+ ",pic_sync="
					+ (picChanged ? util.syncFlagUpdate(r.pic_sync)
							: r.pic_sync)
					+ " WHERE batch_uid=? AND seq_no=? AND value_no='0';";
			debug(sql);
			stmt = posisoftdbConnection.prepareStatement(sql);
			stmt.setString(1, String.valueOf(r.ignored));
			stmt.setString(2, String.valueOf(r.note_text));
			stmt.setString(3, String.valueOf(r.picture));
			stmt.setString(4, String.valueOf(r.attr));
			stmt.setString(5, String.valueOf(r.batch_uid));
			stmt.setString(6, String.valueOf(r.seq_no));
			stmt.executeUpdate();
			stmt.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		freeLock();
	}// end updateReading

	public static void deleteJob(String job_id) {
		waitForLock();
		PreparedStatement stmt = null;
		try {
			String sql = "DELETE FROM j WHERE job_id=?;";
			debug(sql);
			stmt = posisoftdbConnection.prepareStatement(sql);
			stmt.setString(1, String.valueOf(job_id));
			stmt.executeUpdate();
			stmt.close();

			sql = "DELETE FROM jbLink WHERE job_id=?;";
			debug(sql);
			stmt = posisoftdbConnection.prepareStatement(sql);
			stmt.setString(1, String.valueOf(job_id));
			stmt.executeUpdate();
			stmt.close();

			// insert into deleted job list
			sql = "INSERT OR IGNORE INTO deleted_jobs (job_id) VALUES (?);";
			debug(sql);
			stmt = posisoftdbConnection.prepareStatement(sql);
			stmt.setString(1, String.valueOf(job_id));
			stmt.executeUpdate();
			stmt.close();

		} catch (Exception e) {
			e.printStackTrace();
		}
		freeLock();
	}

}
