package com.taltevik.posisoft;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

/**
 * Static access to the posisoft database through a single shared connection. Every public method
 * except gageAlreadyRegistered brackets its work with waitForLock and freeLock.
 * gageAlreadyRegistered takes the lock through getGages.
 */
public class database {
  /**
   * Must be open before any method here is called.
   */
  static Connection posisoftdbConnection;

  // store pictures received from the net in the b, rb and pic tables
  public static void importPicFromNet(List<HashMap<String, String>> picDicts) {
    waitForLock();

    Statement stmt                     = null;
    String sql;

    try {
      // look for rb's that have been marked deleted
      ArrayList<String> deletedBatches = new ArrayList<String>();
      stmt = posisoftdbConnection.createStatement();
      sql = "SELECT batch_uid FROM deleted;";
      ResultSet rs = stmt.executeQuery(sql);
      while (rs.next()) {
        deletedBatches.add(rs.getString("batch_uid"));
      }
      rs.close();
      stmt.close();

      // look up the bad flag of each rb
      HashMap<String, Integer> badBatches = new HashMap<String, Integer>();
      stmt = posisoftdbConnection.createStatement();
      sql = "SELECT batch_uid,bad FROM rb;";
      rs = stmt.executeQuery(sql);
      while (rs.next()) {
        badBatches.put(rs.getString("batch_uid"), rs.getInt("bad"));
      }
      rs.close();
      stmt.close();

      for (int i = 0; i < picDicts.size(); i++) {
        HashMap<String, String> picDict = picDicts.get(i);
        // skip pictures of deleted batches and of batches whose bad flag differs
        if (!deletedBatches.contains(picDict.get("batch_uid")) &&
            (!badBatches.containsKey(picDict.get("batch_uid")) ||
             badBatches.get(picDict.get("batch_uid")) == Integer.valueOf(picDict.get("bad")))) {

          PreparedStatement stmt2;
          PreparedStatement pstmt;
          ResultSet rs2;
          String source = picDict.get("source");
          // The entry is removed from the caller's map. A missing source makes the switch throw,
          // which ends the process.
          picDict.remove("source");
          switch (source) {
          case "B":
            String s;
            // Labels other than "2d" and "3d" fall through to the default branch and go into
            // picture. A label that only shares a hash code with one of them also fails its equals
            // check and falls through.
            switch((s = picDict.get("label")).hashCode()) {
            case 1650:
              if (s.equals("2d")) {
                stmt2 = posisoftdbConnection.prepareStatement("SELECT _id FROM b WHERE batch_uid = ? AND seq_no=? AND value_no=0;");
                stmt2.setString(1, picDict.get("batch_uid"));
                stmt2.setString(2, picDict.get("seq_no"));
                rs2 = stmt2.executeQuery();
                if (rs2.next()) {
                  sql = "UPDATE b SET rpic1=?,pic_sync=1 WHERE batch_uid=? AND seq_no=? AND value_no=0;";
                  pstmt = posisoftdbConnection.prepareStatement(sql);
                  pstmt.setString(1, picDict.get("picture"));
                  pstmt.setString(2, picDict.get("batch_uid"));
                  pstmt.setString(3, picDict.get("seq_no"));
                  pstmt.executeUpdate();
                  pstmt.close();
                }
                else {
                  // Creates a value_no 0 row that holds only the picture, so later pictures for
                  // the same batch_uid and seq_no update this row instead of adding another.
                  sql = "INSERT INTO b (batch_uid,seq_no,value_no,rpic1,pic_sync,sync) VALUES (?,?,0,?,1,1);";
                  // Imported rows get sync and pic_sync 1, so the export queries, which select the
                  // value 2, never send them back out.
                  pstmt = posisoftdbConnection.prepareStatement(sql);
                  pstmt.setString(1, picDict.get("batch_uid"));
                  pstmt.setString(2, picDict.get("seq_no"));
                  pstmt.setString(3, picDict.get("picture"));
                  pstmt.executeUpdate();
                  pstmt.close();
                }
                rs2.close();
                stmt2.close();
                break;
              }
            case 1681:
              if (s.equals("3d")) {
                stmt2 = posisoftdbConnection.prepareStatement("SELECT _id FROM b WHERE batch_uid = ? AND seq_no=? AND value_no=0;");
                stmt2.setString(1, picDict.get("batch_uid"));
                stmt2.setString(2, picDict.get("seq_no"));
                rs2 = stmt2.executeQuery();
                if (rs2.next()) {
                  sql = "UPDATE b SET rpic2=?,pic_sync=1 WHERE batch_uid=? AND seq_no=? AND value_no=0;";
                  pstmt = posisoftdbConnection.prepareStatement(sql);
                  pstmt.setString(1, picDict.get("picture"));
                  pstmt.setString(2, picDict.get("batch_uid"));
                  pstmt.setString(3, picDict.get("seq_no"));
                  pstmt.executeUpdate();
                  pstmt.close();
                }
                else {
                  sql = "INSERT INTO b (batch_uid,seq_no,value_no,rpic2,pic_sync,sync) VALUES (?,?,0,?,1,1);";
                  pstmt = posisoftdbConnection.prepareStatement(sql);
                  pstmt.setString(1, picDict.get("batch_uid"));
                  pstmt.setString(2, picDict.get("seq_no"));
                  pstmt.setString(3, picDict.get("picture"));
                  pstmt.executeUpdate();
                  pstmt.close();
                }
                rs2.close();
                stmt2.close();
                break;
              }
            default:
              stmt2 = posisoftdbConnection.prepareStatement("SELECT _id FROM b WHERE batch_uid = ? AND seq_no=? AND value_no=0;");
              stmt2.setString(1, picDict.get("batch_uid"));
              stmt2.setString(2, picDict.get("seq_no"));
              rs2 = stmt2.executeQuery();
              if (rs2.next()) {
                sql = "UPDATE b SET picture=?,pic_sync=1 WHERE batch_uid=? AND seq_no=? AND value_no=0;";
                pstmt = posisoftdbConnection.prepareStatement(sql);
                pstmt.setString(1, picDict.get("picture"));
                pstmt.setString(2, picDict.get("batch_uid"));
                pstmt.setString(3, picDict.get("seq_no"));
                pstmt.executeUpdate();
                pstmt.close();
              }
              else {
                sql = "INSERT INTO b (batch_uid,seq_no,value_no,picture,pic_sync,sync) VALUES (?,?,0,?,1,1);";
                pstmt = posisoftdbConnection.prepareStatement(sql);
                pstmt.setString(1, picDict.get("batch_uid"));
                pstmt.setString(2, picDict.get("seq_no"));
                pstmt.setString(3, picDict.get("picture"));
                pstmt.executeUpdate();
                pstmt.close();
              }
              rs2.close();
              stmt2.close();
              break;
            }
            break;
          case "RB":
            stmt2 = posisoftdbConnection.prepareStatement("SELECT batch_uid FROM rb WHERE batch_uid = ?;");
            stmt2.setString(1, picDict.get("batch_uid"));
            rs2 = stmt2.executeQuery();
            if (rs2.next()) {
              sql = "UPDATE rb SET picture=?,pic_sync=1 WHERE batch_uid=?;";
              pstmt = posisoftdbConnection.prepareStatement(sql);
              pstmt.setString(1, picDict.get("picture"));
              pstmt.setString(2, picDict.get("batch_uid"));
              pstmt.executeUpdate();
              pstmt.close();
            }
            else {
              sql = "INSERT INTO rb (batch_uid,picture,pic_sync,sync,bad) VALUES (?,?,1,1,?);";
              // Throws if bad is missing or not an integer, and the catch then ends the process.
              int bad = Integer.valueOf(picDict.get("bad"));
              pstmt = posisoftdbConnection.prepareStatement(sql);
              pstmt.setString(1, picDict.get("batch_uid"));
              pstmt.setString(2, picDict.get("picture"));
              pstmt.setInt(3, bad);
              debug(sql);
              pstmt.executeUpdate();
              pstmt.close();
            }
            rs2.close();
            stmt2.close();
            break;
          // Source values other than B, RB and P are skipped without a write.
          case "P":
            stmt2 = posisoftdbConnection.prepareStatement("SELECT batch_uid FROM pic WHERE batch_uid = ? AND pic_uid=?;");
            stmt2.setString(1, picDict.get("batch_uid"));
            stmt2.setString(2, picDict.get("label"));
            rs2 = stmt2.executeQuery();
            if (rs2.next()) {
              sql = "UPDATE pic SET picture=?,sync=1 WHERE batch_uid=? AND pic_uid=?;";
              pstmt = posisoftdbConnection.prepareStatement(sql);
              pstmt.setString(1, picDict.get("picture"));
              pstmt.setString(2, picDict.get("batch_uid"));
              pstmt.setString(3, picDict.get("label"));
              pstmt.executeUpdate();
              pstmt.close();
            }
            else {
              sql = "INSERT INTO pic (batch_uid,picture,sync,pic_uid) VALUES (?,?,1,?);";
              pstmt = posisoftdbConnection.prepareStatement(sql);
              pstmt.setString(1, picDict.get("batch_uid"));
              pstmt.setString(2, picDict.get("picture"));
              pstmt.setString(3, picDict.get("label"));
              pstmt.executeUpdate();
              pstmt.close();
            }
            rs2.close();
            stmt2.close();
          }
        }
      }
    }
    catch ( Exception e ) {
      e.printStackTrace();
      // Any failure ends the process, so freeLock below is not reached.
      System.exit(0);
    }
    freeLock();
  }

  // register a gage SN with its key, replacing any existing entry
  public static void insertGage(String sn, String key) {
    waitForLock();
    PreparedStatement stmt       = null;
    try {
      // REPLACE removes any existing row that conflicts on a unique column and then inserts the
      // new one.
      String sql = "REPLACE INTO gage (SN,KEY) VALUES (?,?);";
      stmt = posisoftdbConnection.prepareStatement(sql);
      stmt.setString(1, sn);
      stmt.setString(2, key);
      stmt.executeUpdate();

      stmt.close();
    } catch ( Exception e ) {
      // Failures are only printed, and the lock is still freed.
      e.printStackTrace();
    }
    freeLock();
  }

  // delete a gage and its entries in the deleted table
  public static void removeGage(String sn) {
    waitForLock();

    PreparedStatement stmt = null;
    String sql;
    try {
      // delete gage
      sql = "DELETE FROM gage WHERE SN=?;";
      stmt = posisoftdbConnection.prepareStatement(sql);
      stmt.setString(1, sn);
      debug(sql);
      stmt.executeUpdate();
      stmt.close();

      // remove deleted rb's from deleted table
      sql = "delete from deleted where batch_uid like ?;";
      stmt = posisoftdbConnection.prepareStatement(sql);
      // The pattern matches batch_uids made of B, any seven characters, then the SN. SN 42 gives
      // B_______42%.
      stmt.setString(1, "B_______" + sn + "%");
      debug(sql);
      stmt.executeUpdate();
      stmt.close();
    } catch ( Exception e ) {
      e.printStackTrace();
    }
    freeLock();
  }

  // return gage SN-KEY pairs ordered by numeric SN
  public static LinkedHashMap<String, String> getGages() {
    waitForLock();
    LinkedHashMap<String, String> ret = new LinkedHashMap<String, String>();
    Statement stmt               = null;
    try {
      stmt = posisoftdbConnection.createStatement();
      // CAST sorts SNs as numbers, so 9 comes before 10. The LinkedHashMap keeps that order for
      // callers.
      ResultSet rs = stmt.executeQuery("SELECT SN,KEY FROM gage ORDER BY CAST(SN AS INTEGER);");
      while (rs.next()) {
        ret.put(rs.getString("SN"), rs.getString("KEY"));
      }
      rs.close();
      stmt.close();
    } catch ( Exception e ) {
      e.printStackTrace();
      System.exit( 0 );
    }
    freeLock();
    return ret;
  }

  // check whether a gage SN is registered
  public static boolean gageAlreadyRegistered(String sn) {
    // This takes the lock through getGages.
    return getGages().keySet().contains(sn);
  }

  // return gage SN-KEY pairs in a hash map without taking the lock
  private static HashMap<String, String> getGagesNonLocking() {
    // Takes no lock and has no ORDER BY, so entry order is unspecified.
    HashMap<String, String> ret = new HashMap<String, String>();
    Statement stmt               = null;
    try {
      stmt = posisoftdbConnection.createStatement();
      ResultSet rs = stmt.executeQuery("SELECT SN,KEY FROM gage;");
      while (rs.next()) {
        ret.put(rs.getString("SN"), rs.getString("KEY"));
      }
      rs.close();
      stmt.close();
    } catch ( Exception e ) {
      e.printStackTrace();
      System.exit( 0 );
    }
    return ret;
  }

  // return comma separated quoted SNs
  public static String getGageSNString() {
    waitForLock();
    String ret = "";
    Statement stmt               = null;
    try {
      stmt = posisoftdbConnection.createStatement();
      ResultSet rs = stmt.executeQuery("SELECT SN FROM gage ORDER BY SN;");
      while (rs.next()) {
        if (ret.length() > 0)
          ret += ",";
        String sn = rs.getString("SN");
        // Doubling single quotes lets the result be pasted into an SQL IN list. SNs 12 and O'K
        // give '12','O''K'. A NULL SN becomes 'null', and an empty table gives "".
        ret += "'" + (sn == null ? null : sn.replace("'", "''")) + "'";
      }
      rs.close();
      stmt.close();
    } catch ( Exception e ) {
      e.printStackTrace();
      System.exit( 0 );
    }
    freeLock();
    return ret;
  }

  // return comma separated keys
  public static String getGageKeyString() {
    waitForLock();
    String ret = "";
    Statement stmt               = null;
    try {
      stmt = posisoftdbConnection.createStatement();
      // Uses the same ORDER BY as getGageSNString, so the nth key belongs to the nth SN as long as
      // the table does not change between the two calls.
      ResultSet rs = stmt.executeQuery("SELECT KEY FROM gage ORDER BY SN;");
      while (rs.next()) {
        if (ret.length() > 0)
          ret += ",";
        ret += rs.getString("KEY");
      }
      rs.close();
      stmt.close();
    } catch ( Exception e ) {
      e.printStackTrace();
      System.exit( 0 );
    }
    freeLock();
    return ret;
  }

  /**
   * Returns the batch_uids of rb rows, and of their value_no 0 b and pic rows, with sync or
   * pic_sync 2, for the given gages. Each uid is wrapped in double quotes and the uids are joined
   * with commas.
   */
  public static String getBatchUIDsToBeSynced(String SNs) {
    waitForLock();
    Statement stmt = null;
    HashSet<String> ret = new HashSet<String>();
    try {
      // rb's to be synced
      stmt = posisoftdbConnection.createStatement();
      // SNs is spliced into the SQL as is, so it must already be a quoted list such as the one
      // from getGageSNString.
      ResultSet rs = stmt.executeQuery("SELECT batch_uid FROM rb where (sync=2 OR pic_sync=2) and gagesn in (" + SNs + ");");
      while (rs.next()) {
        ret.add("\"" + rs.getString("batch_uid") + "\"");
      }
      rs.close();

      // rb's with ancillary b's that need syncing
      rs = stmt.executeQuery("SELECT b.batch_uid FROM b LEFT JOIN rb ON b.batch_uid=rb.batch_uid where (b.sync=2 OR b.pic_sync=2) and b.value_no=0 and rb.gagesn in (" + SNs + ");");
      while (rs.next()) {
        ret.add("\"" + rs.getString("batch_uid") + "\"");
      }
      rs.close();
      
      // rb's with ancillary p's that need syncing
      rs = stmt.executeQuery("SELECT pic.batch_uid FROM pic LEFT JOIN rb ON pic.batch_uid=rb.batch_uid where pic.sync=2 and rb.gagesn in (" + SNs + ");");
      while (rs.next()) {
        ret.add("\"" + rs.getString("batch_uid") + "\"");
      }
      rs.close();
    } catch ( Exception e ) {
      e.printStackTrace();
    }
    freeLock();
    // The HashSet removes a batch_uid found by more than one query. The result order is
    // unspecified. For example, uids a and b give "a","b" in either order, and no rows give "".
    return String.join(",",ret);
  }

  /**
   * Returns job_ids with sync or pic_sync 2, each in double quotes and joined with commas. An
   * empty result gives "".
   */
  public static String getJobIDsToBeSynced() {
    waitForLock();
    Statement stmt = null;
    ArrayList<String> ret = new ArrayList<String>();
    try {
      stmt = posisoftdbConnection.createStatement();
      ResultSet rs = stmt.executeQuery("SELECT job_id FROM j where sync=2 OR pic_sync=2;");
      while (rs.next()) { ret.add("\"" + rs.getString("job_id") + "\""); }
      rs.close();
    } catch ( Exception e ) {
      e.printStackTrace();
    }
    freeLock();
    return String.join(",",ret);
  }

  /**
   * Builds one line per pending record, in the order rb, b, then pictures for rb, b and p. The
   * first field names the record type.
   */
  public static String exportToNet(String SNs) {
    waitForLock();
    StringBuffer ret = new StringBuffer();

    Statement stmt               = null;
    try {
      // rb's
      stmt = posisoftdbConnection.createStatement();
      ResultSet rs = stmt.executeQuery(
        "SELECT " +
        "bad,custom_fields,gagesn,batch_uid,batch_name,timestamp,probe_type,probe_sn,vpr," +
        "coating,substrate,cal_name,batch_defn,note_text,cal_adj " +
        "FROM rb WHERE sync=2 and gagesn in (" + SNs + ");");
      while (rs.next()) {
        // Free-text columns go through util.b64utf8. The others are written raw, so a comma or
        // newline in them would break the comma-separated, one-record-per-line format.
        ret.append("rb,"+
          rs.getString("gagesn") + "," +
          rs.getString("batch_uid") + "," +
          util.b64utf8(rs.getString("batch_name")) + "," +
          rs.getString("timestamp") + "," +
          rs.getString("probe_type") + "," +
          rs.getString("probe_sn") + "," +
          rs.getString("vpr") + "," +
          util.b64utf8(rs.getString("coating")) + "," +
          util.b64utf8(rs.getString("substrate")) + "," +
          util.b64utf8(rs.getString("cal_name")) + "," +
          util.b64utf8(rs.getString("batch_defn")) + "," +
          util.b64utf8(rs.getString("note_text")) + "," +
          rs.getInt("bad") + "," +
          util.b64utf8(rs.getString("custom_fields")) + "," +
          util.b64utf8(rs.getString("cal_adj")) +
          "\n");
      }
      rs.close();

      // b's
      debug("SELECT batch_uid,seq_no,value_no,set_no,value,significant,units,timestamp,attr,cal_adjustment,ignored,note_text," +
        "(select gagesn from rb where rb.batch_uid=b.batch_uid) gagesn," +
        "(select bad from rb where rb.batch_uid=b.batch_uid) bad " +
        "FROM b where sync=2 and gagesn in (" + SNs + ");");
      rs = stmt.executeQuery("SELECT batch_uid,seq_no,value_no,set_no,value,significant,units,timestamp,attr,cal_adjustment,ignored,note_text," +
        "(select gagesn from rb where rb.batch_uid=b.batch_uid) gagesn," +
        "(select bad from rb where rb.batch_uid=b.batch_uid) bad " +
        "FROM b where sync=2 and gagesn in (" + SNs + ");");
      while (rs.next()) {
        ret.append("b,"+
          rs.getString("batch_uid") + "," +
          rs.getString("seq_no") + "," +
          rs.getString("value_no") + "," +
          (rs.getInt("set_no")-1) + "," +
          String.format(Locale.US, "%f", getStrFloat(rs, "value")) + "," +
          rs.getString("significant") + "," +
          util.b64utf8(rs.getString("units")) + "," +
          rs.getString("timestamp") + "," +
          util.b64utf8(rs.getString("attr")) + "," +
          util.b64utf8(rs.getString("cal_adjustment")) + "," +
          (rs.getString("ignored").equals("true") ? "checked":"") + "," +
          util.b64utf8(rs.getString("note_text")) + "," +
          rs.getInt("bad") +
          "\n");
      }
      rs.close();

      // pic for rb
      rs = stmt.executeQuery(
        "SELECT picture,batch_uid, bad FROM rb where pic_sync=2 and gagesn in (" + SNs + ");");
      while (rs.next()) {
        ret.append("pic,rb," +
          rs.getInt("bad") + "," +
          rs.getString("picture") + "," +
          rs.getString("batch_uid") +
          "\n");
      }
      rs.close();

      // pic for b
      rs = stmt.executeQuery(
        "SELECT picture,batch_uid,seq_no,(select gagesn from rb where rb.batch_uid=b.batch_uid) gagesn," +
        "(select bad from rb where rb.batch_uid=b.batch_uid) bad " +
        "FROM b where pic_sync=2 and value_no=0 and gagesn in (" + SNs + ");");
      while (rs.next()) {
        ret.append("pic,b," +
          rs.getInt("bad") + "," +
          rs.getString("picture") + "," +
          rs.getString("batch_uid") + "," +
          rs.getInt("seq_no") +
          ",\n");
      }
      rs.close();

      // pic for p
      rs = stmt.executeQuery("SELECT picture,batch_uid,pic_uid,(select gagesn from rb where rb.batch_uid=pic.batch_uid) gagesn," +
        "(select bad from rb where rb.batch_uid=pic.batch_uid) bad " +
        "FROM pic where sync=2 and gagesn in (" + SNs + ");");
      while (rs.next()) {
        ret.append("pic,p," +
          rs.getInt("bad") + "," +
          rs.getString("picture") +  "," +
          rs.getString("batch_uid") + "," +
          rs.getString("pic_uid") +
          "\n");
      }
      rs.close();

      stmt.close();
    } catch ( Exception e ) {
      e.printStackTrace();
      System.exit( 0 );
    }
    freeLock();
    return ret.toString();
  }
}
