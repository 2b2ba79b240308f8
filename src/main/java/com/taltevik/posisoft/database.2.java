package com.taltevik.posisoft;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * Static queries over one shared connection. Every public call takes the lock with waitForLock and
 * releases it with freeLock. Any exception, including a null argument, prints the stack trace and
 * calls System.exit(0). The process then ends with status 0, and the lock, statement and result
 * set are never released.
 */
public class database {
    /**
     * This is the row count per page for the batch list queries. The page start comes from
     * utilTable.batchTableSortPage.
     */
    static int pageSize = 300;

    /**
     * This connection must be open before any method here is called.
     */
    static Connection posisoftdbConnection;


    /**
     * If no row matches, the result is an empty batch on which init() was never called. With
     * several rows, the fields come from the last one.
     */
    public static batch getBatchSmall(String batch_uid) {
        waitForLock();
        PreparedStatement stmt = null;

        batch ret = new batch();
        try {
            stmt = posisoftdbConnection.prepareStatement("SELECT * FROM rb WHERE batch_uid=?;");
            stmt.setString(1, batch_uid);
            ResultSet rs = stmt.executeQuery();
            while (rs.next()) {//we should get only one
                ret.batch_uid = batch_uid;
                ret.batch_name = rs.getString("batch_name");
                ret.gage_type = rs.getString("gage_type");
                ret.gagesn = rs.getInt("gagesn");
                ret.probe_sn = rs.getInt("probe_sn");
                ret.probe_type = rs.getString("probe_type");
                ret.timestamp = rs.getString("timestamp");
                ret.reading_count = rs.getInt("reading_count");
                ret.batch_defn = rs.getString("batch_defn");
                ret.vpr = rs.getInt("vpr");
                ret.init();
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
     * Maps each seq_no of a batch to its 1-based position within its set. Callers that already
     * hold the lock pass haveLock=true, so this neither waits for the lock nor frees it.
     */
    public static HashMap<Integer, Integer> getIndicedForSeqNosInBatch(String batch_uid, boolean haveLock) {
        if (!haveLock) {
            waitForLock();
        }
        HashMap<Integer, Integer> ret = new HashMap();
        PreparedStatement stmt = null;
        try {
            int index = 0;
            int lastSetNo = -1;
            stmt = posisoftdbConnection.prepareStatement("SELECT DISTINCT(seq_no),set_no FROM b WHERE batch_uid =? ORDER by seq_no;");
            stmt.setString(1, batch_uid);
            ResultSet rs = stmt.executeQuery();
            while (rs.next()) {
                // Rows arrive ordered by seq_no, so the index restarts at 1 each time set_no
                // differs from the previous row. Example: seq_no 10 and 11 in set 1, then 12 in
                // set 2, gives {10=1, 11=2, 12=1}. A set that reappears later in seq_no order
                // starts again from 1.
                if (lastSetNo != rs.getInt("set_no")) {
                    index = 0;
                    lastSetNo = rs.getInt("set_no");
                }
                Integer seqNo = rs.getInt("seq_no");
                index++;
                // A seq_no listed with two set_no values keeps the index from its last row.
                ret.put(seqNo, index);
            }
            rs.close();
            stmt.close();
        } catch (Exception e) {
            e.printStackTrace();
            System.exit(0);
        }
        if (!haveLock) {
            freeLock();
        }
        return ret;
    }


    public static List<reading> getReading(String batch_uid, Integer seq_no) {
        waitForLock();
        List<reading> ret = new ArrayList<reading>();

        PreparedStatement stmt = null;
        try {
            stmt = posisoftdbConnection.prepareStatement("SELECT * FROM b WHERE batch_uid=? AND seq_no=? ORDER BY value_no;");
            stmt.setString(1, batch_uid);
            // seq_no is bound as its decimal text.
            stmt.setString(2, String.valueOf(seq_no));
            ResultSet rs = stmt.executeQuery();
            while (rs.next()) {

                reading r = new reading();
                r.batch_uid = batch_uid;
                r.seq_no = rs.getInt("seq_no");
                if (!rs.getString("value").equals("")) {
                    // The digit count comes from the row's significant column: significant=2 and a
                    // value of 1.5 give "1.50". An empty stored value stays empty instead of being
                    // parsed.
                    r.value = String.format("%." + rs.getInt("significant") + "f", getStrFloat(rs, "value"));
                } else {
                    r.value = "";
                }

                r.significant = rs.getInt("significant");
                r.units = rs.getString("units");
                r.timestamp = rs.getString("timestamp");
                r.value_no = rs.getInt("value_no");
                r.set_no = rs.getInt("set_no");
                r.note_text = rs.getString("note_text");

                r.picture = rs.getString("picture");
                r.location = rs.getString("location");
                r.attr = rs.getString("attr");
                r.ignored = rs.getString("ignored");
                r.cal_adjustment = rs.getString("cal_adjustment");

                r.sync = rs.getInt("sync");
                r.pic_sync = rs.getInt("pic_sync");

                // Passes true because this method already holds the lock. The map for the whole
                // batch is rebuilt for every row, and every row here shares the requested seq_no.
                r.index = getIndicedForSeqNosInBatch(r.batch_uid, true).get(seq_no);

                ret.add(r);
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


    public static job getJob(String job_id) {
        waitForLock();
        PreparedStatement stmt = null;

        // If no row matches, the job comes back with default field values.
        job ret = new job();
        try {
            stmt = posisoftdbConnection.prepareStatement("SELECT * FROM j WHERE job_id=?;");
            stmt.setString(1, job_id);
            ResultSet rs = stmt.executeQuery();
            while (rs.next()) {//we should get only one
                ret.job_id = rs.getString("job_id");
                ret.job_name = rs.getString("job_name");
                // A null note_text throws here and ends the process through the catch. Carriage
                // returns are stripped.
                ret.note_text = rs.getString("note_text").replace("\r", "");
                ret.timestamp = rs.getString("timestamp");
                ret.picture = rs.getString("picture");
                ret.sync = rs.getInt("sync");
                ret.pic_sync = rs.getInt("pic_sync");
                ret.parent_id = rs.getString("parent_id");
                // After a matching row, parent_id is never null.
                if (ret.parent_id == null) {
                    ret.parent_id = "";
                }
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


    public static int getBatchVPR(String batch_uid) {
        waitForLock();
        // 0 is returned when no batch row matches.
        int ret = 0;
        PreparedStatement stmt = null;
        try {
            stmt = posisoftdbConnection.prepareStatement("SELECT vpr FROM rb WHERE batch_uid=?;");
            stmt.setString(1, batch_uid);
            ResultSet rs = stmt.executeQuery();
            while (rs.next()) {
                ret = rs.getInt("vpr");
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

    public static batch getBatchHeader(String batch_uid) {
        waitForLock();
        batch ret = new batch();
        PreparedStatement stmt = null;
        try {
            // Only batch_defn is filled; every other field keeps its default.
            stmt = posisoftdbConnection.prepareStatement("SELECT batch_defn FROM rb WHERE batch_uid=?;");
            stmt.setString(1, batch_uid);
            ResultSet rs = stmt.executeQuery();
            while (rs.next()) {
                ret.batch_defn = rs.getString("batch_defn");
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

    public static String getBatchProbeType(String batch_uid) {
        // An empty uid returns "" without taking the lock or querying.
        if (batch_uid.equals("")) {
            return "";
        }
        return probe.reportType(getBatchSmall(batch_uid));
    }


    public static List<reading> getReadings(String batch_uid) {
        waitForLock();
        List<reading> ret = new ArrayList<reading>();
        // The map is built under the lock this method holds, before the main query runs.
        HashMap<Integer, Integer> indices = getIndicedForSeqNosInBatch(batch_uid, true);

        PreparedStatement stmt = null;
        try {
            // set_no>0 leaves out rows whose set_no is zero or negative. Those rows still take
            // part in the indices map, which has no such filter.
            stmt = posisoftdbConnection.prepareStatement("SELECT * FROM b WHERE set_no>0 AND batch_uid=? ORDER BY seq_no ASC,value_no ASC;");
            stmt.setString(1, batch_uid);
            ResultSet rs = stmt.executeQuery();
            while (rs.next()) {
                reading r = new reading();
                r.batch_uid = batch_uid;
                r.seq_no = rs.getInt("seq_no");
                if (!rs.getString("value").equals("")) {
                    r.value = String.format("%." + rs.getInt("significant") + "f", getStrFloat(rs, "value"));
                } else {
                    r.value = "";
                }

                r.significant = rs.getInt("significant");
                r.units = rs.getString("units");
                r.timestamp = rs.getString("timestamp");
                r.value_no = rs.getInt("value_no");
                r.set_no = rs.getInt("set_no");
                r.note_text = rs.getString("note_text").replace("\r", "");

                r.picture = rs.getString("picture");
                r.rpic1 = rs.getString("rpic1");
                r.rpic2 = rs.getString("rpic2");

                r.location = rs.getString("location");
                r.attr = rs.getString("attr");
                r.ignored = rs.getString("ignored");
                r.cal_adjustment = rs.getString("cal_adjustment");

                r.sync = rs.getInt("sync");
                r.pic_sync = rs.getInt("pic_sync");

                r.index = indices.get(r.seq_no);

                ret.add(r);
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
     * Returns 1 when the batch has fewer than two matching readings. haveLock works as in
     * getIndicedForSeqNosInBatch.
     */
    public static int getOTLReadingDeltaTime(String batch_uid, boolean haveLock) {
        if (!haveLock) {
            waitForLock();
        }
        int ret = 1;
        String firstTimestamp = null;

        PreparedStatement stmt = null;
        try {
            // value_no=0 takes one row per seq_no, and LIMIT 2 keeps the first two in seq_no
            // order.
            stmt = posisoftdbConnection.prepareStatement("SELECT timestamp FROM b WHERE set_no>0 AND value_no=0 AND batch_uid=? ORDER BY seq_no ASC LIMIT 2;");
            stmt.setString(1, batch_uid);
            ResultSet rs = stmt.executeQuery();
            while (rs.next()) {
                if (firstTimestamp == null) {
                    firstTimestamp = rs.getString("timestamp");
                } else {
                    // The gap between the first two readings is divided by 1000 and truncated to
                    // int. A difference of 5000 from dateToUnix gives 5.
                    ret = (int) ((util.dateToUnix(rs.getString("timestamp")) - util.dateToUnix(firstTimestamp)) / 1000);
                }
            }
            rs.close();
            stmt.close();
        } catch (Exception e) {
            e.printStackTrace();
            System.exit(0);
        }
        if (!haveLock) {
            freeLock();
        }
        return ret;
    }


    public static List<reading> getReadings(String batch_uid, int startIndex, int pageSize) {
        waitForLock();
        List<reading> ret = new ArrayList<reading>();
        // The map is built from the whole batch before the page query, so a reading's index is the
        // same whichever page it lands on.
        HashMap<Integer, Integer> indices = getIndicedForSeqNosInBatch(batch_uid, true);
        PreparedStatement stmt = null;
        try {
            // startIndex is a row offset and pageSize a row count, both written into the SQL. A
            // page can therefore end partway through one seq_no's values. This parameter hides the
            // static pageSize.
            stmt = posisoftdbConnection.prepareStatement("SELECT * FROM b WHERE set_no>0 AND batch_uid=? ORDER BY seq_no ASC,value_no ASC LIMIT " + startIndex + "," + pageSize + ";");
            stmt.setString(1, batch_uid);
            ResultSet rs = stmt.executeQuery();
            while (rs.next()) {

                reading r = new reading();
                r.batch_uid = batch_uid;
                r.seq_no = rs.getInt("seq_no");
                if (!rs.getString("value").equals("")) {
                    r.value = String.format("%." + rs.getInt("significant") + "f", getStrFloat(rs, "value"));
                } else {
                    r.value = "";
                }
                r.significant = rs.getInt("significant");
                r.units = rs.getString("units");
                r.timestamp = rs.getString("timestamp");
                r.value_no = rs.getInt("value_no");
                r.set_no = rs.getInt("set_no");
                r.note_text = rs.getString("note_text").replace("\r", "");

                r.picture = rs.getString("picture");
                r.rpic1 = rs.getString("rpic1");
                r.rpic2 = rs.getString("rpic2");

                r.location = rs.getString("location");
                r.attr = rs.getString("attr");
                r.ignored = rs.getString("ignored");
                r.cal_adjustment = rs.getString("cal_adjustment");

                r.sync = rs.getInt("sync");
                r.pic_sync = rs.getInt("pic_sync");

                r.index = indices.get(r.seq_no);

                ret.add(r);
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
     * Unlike the other reading queries, this one fills neither index, sync nor pic_sync. It
     * returns set_no 0 rows when setNo is 0.
     */
    public static List<reading> getReadings(String batch_uid, int setNo) {
        //get readings only for the given set_no
        waitForLock();
        List<reading> ret = new ArrayList<reading>();
        PreparedStatement stmt = null;
        try {
            stmt = posisoftdbConnection.prepareStatement("SELECT * FROM b WHERE batch_uid=? AND set_no=? ORDER BY seq_no ASC,value_no ASC;");
            stmt.setString(1, batch_uid);
            stmt.setString(2, String.valueOf(setNo));
            ResultSet rs = stmt.executeQuery();
            while (rs.next()) {
                reading r = new reading();
                r.batch_uid = batch_uid;
                r.seq_no = rs.getInt("seq_no");
                r.value = String.format("%." + rs.getInt("significant") + "f", getStrFloat(rs, "value"));
                r.significant = rs.getInt("significant");
                r.units = rs.getString("units");
                r.timestamp = rs.getString("timestamp");
                r.value_no = rs.getInt("value_no");
                r.set_no = rs.getInt("set_no");
                r.note_text = rs.getString("note_text").replace("\r", "");

                r.picture = rs.getString("picture");
                r.rpic1 = rs.getString("rpic1");
                r.rpic2 = rs.getString("rpic2");

                r.location = rs.getString("location");
                r.attr = rs.getString("attr");
                r.ignored = rs.getString("ignored");
                r.cal_adjustment = rs.getString("cal_adjustment");

                ret.add(r);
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
     * Only value-related columns are filled; picture, note and location fields stay unset. Rows of
     * every set_no are included.
     */
    public static List<reading> getReadingsLite(String batch_uid) {
        waitForLock();
        List<reading> ret = new ArrayList<reading>();
        PreparedStatement stmt = null;
        try {
            stmt = posisoftdbConnection.prepareStatement("SELECT * FROM b WHERE batch_uid=? ORDER BY seq_no ASC,value_no ASC;");
            stmt.setString(1, batch_uid);
            ResultSet rs = stmt.executeQuery();
            while (rs.next()) {

                reading r = new reading();
                r.batch_uid = batch_uid;
                r.seq_no = rs.getInt("seq_no");
                r.value = String.format("%." + rs.getInt("significant") + "f", getStrFloat(rs, "value"));
                r.significant = rs.getInt("significant");
                r.units = rs.getString("units");
                r.value_no = rs.getInt("value_no");
                r.set_no = rs.getInt("set_no");
                r.ignored = rs.getString("ignored");
                r.timestamp = rs.getString("timestamp");
                ret.add(r);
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
     * This reads the same rows and columns as getReadingsLite.
     */
    public static List<reading> getReadingsCustomFields(String batch_uid) {
        waitForLock();
        List<reading> ret = new ArrayList<reading>();
        PreparedStatement stmt = null;
        try {
            stmt = posisoftdbConnection.prepareStatement("SELECT * FROM b WHERE batch_uid=? ORDER BY seq_no ASC,value_no ASC;");
            stmt.setString(1, batch_uid);
            ResultSet rs = stmt.executeQuery();
            while (rs.next()) {
                reading r = new reading();
                r.batch_uid = batch_uid;
                r.seq_no = rs.getInt("seq_no");
                r.value = String.format("%." + rs.getInt("significant") + "f", getStrFloat(rs, "value"));
                r.significant = rs.getInt("significant");
                r.units = rs.getString("units");
                r.value_no = rs.getInt("value_no");
                r.set_no = rs.getInt("set_no");
                r.timestamp = rs.getString("timestamp");
                r.ignored = rs.getString("ignored");
                ret.add(r);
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


    public static List<job> getJobs() {
        waitForLock();
        List<job> ret = new ArrayList<job>();
        Statement stmt = null;

        try {
            stmt = posisoftdbConnection.createStatement();
            // Jobs come back newest first. Only id, name and timestamp are filled.
            String q = "SELECT * FROM j ORDER BY timestamp DESC;";
            ResultSet rs = stmt.executeQuery(q);
            while (rs.next()) {
                job j = new job();
                j.job_id = rs.getString("job_id");
                j.job_name = rs.getString("job_name");
                j.timestamp = rs.getString("timestamp");
                ret.add(j);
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

    public static List<batch> getOvenRecorderReferenceBatches() {
        //get one page of OTL reference batches
        waitForLock();
        List<batch> ret = new ArrayList<batch>();
        Statement stmt = null;

        try {
            stmt = posisoftdbConnection.createStatement();
            String sql = "SELECT batch_uid,batch_name,gagesn,probe_sn,probe_type,timestamp,reading_count,sync,pic_sync ";
            // Only reference batches of probe type OTL on substrate R are returned.
            sql += "FROM rb WHERE probe_type IN ('OTL') AND substrate='R' ";
            sql += "ORDER BY " + utilTable.batchTableSortField + " " + (utilTable.batchTableSortOrder ? "ASC" : "DESC");
            sql += "," + utilTable.batchTableSortFieldPrevious + " " + (utilTable.batchTableSortOrderPrevious ? "ASC" : "DESC");
            sql += " LIMIT " + utilTable.batchTableSortPage + "," + pageSize + ";";
            debug(sql);
            ResultSet rs = stmt.executeQuery(sql);
            while (rs.next()) {
                batch b = new batch();
                b.batch_uid = rs.getString("batch_uid");
                b.batch_name = rs.getString("batch_name");
                b.gagesn = rs.getInt("gagesn");
                b.probe_sn = rs.getInt("probe_sn");
                b.probe_type = rs.getString("probe_type");
                b.timestamp = rs.getString("timestamp");
                b.reading_count = rs.getInt("reading_count");
                b.sync = rs.getInt("sync");
                b.pic_sync = rs.getInt("pic_sync");
                ret.add(b);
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

    public static List<batch> getBatches(String job_id, String batchLinkJobId, List<String> ignoredBatchLinks, List<String> batchesToHide) {
        waitForLock();
        if (batchesToHide == null) {
            batchesToHide = new ArrayList<String>();
        }
        List<batch> ret = new ArrayList<batch>();
        PreparedStatement stmt = null;

        try {
            String sql = "";
            List<String> params = new ArrayList<String>();
            // an empty hide list still compares against a single empty string
            List<String> hideValues = batchesToHide.isEmpty() ? Collections.singletonList("") : batchesToHide;
            // There is one placeholder per hide value, never zero, since hideValues has at least
            // one entry.
            String hidePlaceholders = String.join(",", Collections.nCopies(hideValues.size(), "?"));
            // An empty job_id lists all batches, and "-1" lists batches with no job link. Any
            // other value lists the batches linked to that job, with their link data.
            if (job_id.equals("")) {
                sql = "SELECT batch_uid,batch_name,gagesn,probe_sn,probe_type,timestamp,reading_count,sync,pic_sync,'0' as ignored ";
                sql += "FROM rb WHERE batch_UID not IN (" + hidePlaceholders + ") ";
                params.addAll(hideValues);
                // Sort field names and the page offset come from utilTable and go into the SQL as
                // text, not as bound parameters.
                sql += "ORDER BY " + utilTable.batchTableSortField + " " + (utilTable.batchTableSortOrder ? "ASC" : "DESC");
                sql += "," + utilTable.batchTableSortFieldPrevious + " " + (utilTable.batchTableSortOrderPrevious ? "ASC" : "DESC");
                sql += " LIMIT " + utilTable.batchTableSortPage + "," + pageSize + ";";
            } else if (job_id.equals("-1")) {
                //If job_id=-1, then show only batches that have not been linked already
                String ignoreString = "";
                if (ignoredBatchLinks != null && ignoredBatchLinks.size() > 0) {
                    // Links from batchLinkJobId to the batches in ignoredBatchLinks are left out
                    // of the subquery. Those batches still count as unlinked and appear in the
                    // list.
                    ignoreString = " WHERE NOT (jl.job_id=? AND jl.batch_uid IN (" + String.join(",", Collections.nCopies(ignoredBatchLinks.size(), "?")) + "))";
                    // These values go into params before the hide values because their
                    // placeholders come first in the SQL.
                    params.add(batchLinkJobId);
                    params.addAll(ignoredBatchLinks);
                }
                sql = "SELECT batch_uid,batch_name,gagesn,probe_sn,probe_type,timestamp,reading_count,sync,pic_sync,'0' AS priority,'0' AS rbts,'0' as ignored  FROM rb WHERE rb.batch_uid NOT IN (SELECT batch_uid FROM jbLink jl" + ignoreString + ") AND batch_UID not IN (" + hidePlaceholders + ") ";
                params.addAll(hideValues);
                sql += "ORDER BY " + utilTable.batchTableSortField + " " + (utilTable.batchTableSortOrder ? "ASC" : "DESC");
                sql += "," + utilTable.batchTableSortFieldPrevious + " " + (utilTable.batchTableSortOrderPrevious ? "ASC" : "DESC");
                sql += " LIMIT " + utilTable.batchTableSortPage + "," + pageSize + ";";
            } else {
                sql = "SELECT rb.batch_uid,rb.batch_name,rb.gagesn,rb.probe_sn,rb.probe_type,rb.timestamp,rb.reading_count,rb.sync,rb.pic_sync,jbLink.priority,jbLink.ignored FROM rb";
                sql += " JOIN jbLink ON jbLink.batch_uid=rb.batch_uid ";
                sql += "WHERE jbLink.job_id=? ";
                params.add(job_id);
                // The primary sort uses the job-table field and order, but the tie-break uses the
                // plain batch-table previous field.
                sql += "ORDER BY " + utilTable.batchTableJobSortField + " " + (utilTable.batchTableJobSortOrder ? "ASC" : "DESC");
                sql += "," + utilTable.batchTableSortFieldPrevious + " " + (utilTable.batchTableSortOrderPrevious ? "ASC" : "DESC");
                sql += " LIMIT " + utilTable.batchTableSortPage + "," + pageSize + ";";
            }

            debug(sql);
            stmt = posisoftdbConnection.prepareStatement(sql);
            // bind the values in the order their placeholders appear
            for (int i = 0; i < params.size(); i++) {
                stmt.setString(i + 1, params.get(i));
            }
            ResultSet rs = stmt.executeQuery();
            while (rs.next()) {
                batch b = new batch();
                b.batch_uid = rs.getString("batch_uid");
                b.batch_name = rs.getString("batch_name");
                b.gagesn = rs.getInt("gagesn");
                b.probe_sn = rs.getInt("probe_sn");
                b.probe_type = rs.getString("probe_type");
                b.timestamp = rs.getString("timestamp");
                b.reading_count = rs.getInt("reading_count");
                // Only the job branch selects real priority and ignored columns from jbLink. The
                // other branches return constant '0' columns, so they get no link. Boolean.valueOf
                // is true only for the text "true", in any case.
                if (!job_id.equals("") && !job_id.equals("-1")) {
                    b.jobLink = new batchJobLink(Boolean.valueOf(rs.getString("ignored")), rs.getInt("priority"), job_id);
                } else {
                    b.jobLink = null;
                }
                b.sync = rs.getInt("sync");
                b.pic_sync = rs.getInt("pic_sync");
                ret.add(b);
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

}
