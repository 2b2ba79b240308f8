package com.taltevik.posisoft;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class database {
	static String bTableSQL;
	static String rbTableSQL;
	static String gTableSQL;
	static String pTableSQL;
	static String jTableSQL;
	static String jLinkTableSQL;
	public static String tempdbLocation;
	static Connection posisoftdbConnection;
	/**
	 * Rows go in the order rb, b, jbLink, pic, inside one try, so if one DELETE fails the later
	 * tables keep their rows for this batch. The exception is caught, so freeLock still runs.
	 */
	public static void deleteBatch(String batch_uid) {
		waitForLock();
		Statement stmt = null;
		try {		
			stmt = posisoftdbConnection.createStatement();
			// Every value spliced into SQL here goes through esc, which doubles single quotes so
			// the value stays inside its literal.
			String sql = "DELETE FROM rb WHERE batch_uid='"+esc(batch_uid)+"';";
			debug(sql);
			stmt.executeUpdate(sql);	
			stmt.close();
			
			stmt = posisoftdbConnection.createStatement();
			sql = "DELETE FROM b WHERE batch_uid='"+esc(batch_uid)+"';";
			debug(sql);
			stmt.executeUpdate(sql);
			stmt.close();		
			
			stmt = posisoftdbConnection.createStatement();
			sql = "DELETE FROM jbLink WHERE batch_uid='"+esc(batch_uid)+"';";
			debug(sql);
			stmt.executeUpdate(sql);
			stmt.close();
			
			stmt = posisoftdbConnection.createStatement();
			sql = "DELETE FROM pic WHERE batch_uid='"+esc(batch_uid)+"';";
			debug(sql);
			stmt.executeUpdate(sql);				
			stmt.close();
		} catch (Exception e) {
			e.printStackTrace();
		}		
		freeLock();
	}
	public static void addBatchToDeletedList(String batch_uid) {
		waitForLock();
		Statement stmt = null;
		try {			
			stmt = posisoftdbConnection.createStatement();
			// INSERT OR IGNORE lets the same batch be added twice without an error, as long as the
			// table has a uniqueness constraint that the second insert would break.
			String sql = "INSERT OR IGNORE INTO deleted (batch_uid) VALUES ('"+esc(batch_uid)+"');";
			debug(sql);
			stmt.executeUpdate(sql);				
			stmt.close();
		} catch (Exception e) {
			e.printStackTrace();
		}		
		freeLock();
	}
	public static void removeBatchFromDeletedList(String batch_uid) {
		waitForLock();
		Statement stmt = null;
		try {			
			stmt = posisoftdbConnection.createStatement();
			String sql = "DELETE FROM deleted WHERE batch_uid='"+esc(batch_uid)+"';";
			debug(sql);
			stmt.executeUpdate(sql);				
			stmt.close();
		} catch (Exception e) {
			e.printStackTrace();
		}		
		freeLock();
	}
	public static void deleteReading(String batch_uid,Integer seq_no) {
		waitForLock();
		Statement stmt = null;
		try {		
			stmt = posisoftdbConnection.createStatement();
			// This removes every row with this seq_no, whatever its value_no.
			String sql = "DELETE FROM b WHERE batch_uid='"+esc(batch_uid)+"' AND seq_no='"+seq_no+"';";
			debug(sql);
			stmt.executeUpdate(sql);	
			stmt.close();	
		} catch (Exception e) {
			e.printStackTrace();
		}		
		freeLock();
	}
	public static void ignoreReading(String batch_uid,Integer seq_no) {
		waitForLock();
		Statement stmt = null;
		try {		
			stmt = posisoftdbConnection.createStatement();			
			// If no row matches, current stays false and syncFlag stays 0, and the UPDATE below
			// then changes nothing.
			ResultSet rs = stmt.executeQuery("SELECT ignored,sync FROM b WHERE batch_uid='"+esc(batch_uid)+"' AND seq_no='"+seq_no+"';");
			Boolean current = false;
			int syncFlag = 0;
			while ( rs.next() ) {
				// Boolean.valueOf is true only for the text "true", in any case, so null or any
				// other stored text counts as not ignored.
				current = Boolean.valueOf(rs.getString("ignored"));
				syncFlag = rs.getInt("sync");
			}
			rs.close();
			stmt.close();
			stmt = posisoftdbConnection.createStatement();
			// The flag is written back as the text 'true' or 'false', which is the form the read
			// above expects.
			String sql = "UPDATE b SET ignored='"+!current+"',sync="+util.syncFlagUpdate(syncFlag)+" WHERE batch_uid='"+esc(batch_uid)+"' AND seq_no='"+seq_no+"';";
			debug(sql);
			stmt.executeUpdate(sql);
			stmt.close();
		} catch (Exception e) {
			e.printStackTrace();
		}		
		freeLock();
	}
	public static void deleteConfig(int id,String c_id) {
		waitForLock();
		Statement stmt = null;
		try {
			stmt = posisoftdbConnection.createStatement();
			// One Statement runs both updates. The c_id goes into deleted_config only after the
			// config row's DELETE has not thrown.
			String sql = "DELETE FROM config WHERE _id='"+id+"';";
			debug(sql);
			stmt.executeUpdate(sql);	
			
			sql = "INSERT INTO deleted_config (c_id) VALUES ('"+esc(c_id)+"');";
			debug(sql);
			stmt.executeUpdate(sql);
			stmt.close();
		} catch (Exception e) {
			e.printStackTrace();
		}		
		freeLock();
	}
	public static int getBatchSetCount(String batch_uid) {
		return getBatchSetCount(batch_uid,false);
	}
	/**
	 * Pass haveLock=true when the caller already holds the lock, so this skips waitForLock and
	 * freeLock. On a database error the process exits.
	 */
	public static HashMap<String,Integer> getBatchSetStats(String batch_uid,boolean haveLock) {		
		HashMap<String,Integer> ret = new HashMap<>(); 
		if (haveLock!=true) {
			waitForLock();
		}
		Statement stmt = null;
		try {		
			stmt = posisoftdbConnection.createStatement();
			ResultSet rs = stmt.executeQuery("SELECT COUNT(DISTINCT set_no),MAX(set_no) FROM b WHERE batch_uid='"+esc(batch_uid)+"';");
			while ( rs.next() ) {
				ret.put("set_count", rs.getInt(1));
				// With no rows, MAX is SQL NULL and JDBC getInt gives 0 for it, so an empty batch
				// reports 0 for both keys.
				ret.put("max_set", rs.getInt(2));
			}
			rs.close();
			stmt.close();
		} catch (Exception e) {
			e.printStackTrace();
			System.exit(0);
		}		
		if (haveLock!=true) {
			freeLock();
		}
		return ret;
	}
	public static int getBatchSetCount(String batch_uid,boolean haveLock) {		
		if (haveLock!=true) {
			waitForLock();
		}
		int ret=0;
		Statement stmt = null;
		try {		
			stmt = posisoftdbConnection.createStatement();
			ResultSet rs = stmt.executeQuery("SELECT COUNT(DISTINCT set_no) FROM b WHERE batch_uid='"+esc(batch_uid)+"';");
			while ( rs.next() ) {
				ret = rs.getInt(1);
			}
			rs.close();
			stmt.close();
		} catch (Exception e) {
			e.printStackTrace();
			System.exit(0);
		}		
		if (haveLock!=true) {
			freeLock();
		}
		return ret;
	}
	public static int getBatchMaxSet(String batch_uid) {
		waitForLock();
		int ret=0;
		Statement stmt = null;
		try {		
			stmt = posisoftdbConnection.createStatement();
			ResultSet rs = stmt.executeQuery("SELECT MAX(set_no) FROM b WHERE batch_uid='"+esc(batch_uid)+"';");
			while ( rs.next() ) {
				ret = rs.getInt(1);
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
	 * This appends to the caller's list and returns that same list. The table SQL comes first,
	 * then the global rows that mark the file as dbVer 11 of type batches.
	 */
	public static List<String> initExportSQL(List<String> outData) {		
		List<String> ret = outData;
		ret.add(bTableSQL);
		ret.add(rbTableSQL);		
		ret.add(gTableSQL);
		ret.add(pTableSQL);
		ret.add(jTableSQL);
		ret.add(jLinkTableSQL);		
		ret.add("INSERT INTO global VALUES ('dbVer','11');");
		ret.add("INSERT INTO global VALUES ('dbType','batches');");
		return ret;
	}
	/**
	 * Builds SQL to merge the file at tempdbLocation into the local database. The statements are
	 * only returned, not run. Version <4 files are still edited in place. On any error, the
	 * statements gathered so far are returned.
	 */
	public static List<String> batchesImportSQL() {
		waitForLock();
		List<String> ret = new ArrayList<>();
		List<String> batches = new ArrayList<>();
		try {
			Connection c = null;
			Statement stmt = null;		
			c = DriverManager.getConnection("jdbc:sqlite:" + database.tempdbLocation);
			ResultSet rs;
			// A file with no dbVer row is treated as version 1.
			int version=1;
			stmt = c.createStatement();
			rs = stmt.executeQuery("SELECT VALUE FROM global WHERE KEY='dbVer';");
			while ( rs.next() ) {
				version=rs.getInt("VALUE");
			}
			debug("Database Version found:["+version+"]");
			if (version<4) {
				//check ata layers - change if needed
				stmt = c.createStatement();
				rs = stmt.executeQuery("SELECT b._id,attr FROM b LEFT JOIN rb on b.batch_uid=rb.batch_uid WHERE probe_type=\"ATA\" AND value_no=0;");
				// The UPDATEs are collected first because running one on stmt would close rs,
				// which is still being read.
				List<String> updates=new ArrayList<>();
				while ( rs.next() ) {
					debug("ATA LAYER CONVERSION:"+util.ataLayerConvert(rs.getString("attr")));					
					updates.add("UPDATE b SET attr='"+esc(util.ataLayerConvert(rs.getString("attr")))+"' WHERE _id="+rs.getInt("_id")+";");
				}
				for (String update : updates) {
					stmt.executeUpdate(update);
				}
				rs.close();
			}
			stmt = c.createStatement();
			rs = stmt.executeQuery("SELECT batch_uid FROM rb;");
			while ( rs.next() ) {
				batches.add(rs.getString("batch_uid"));
			}
			rs.close();
			stmt.close();		
			for (int i=0;i<batches.size();i++) {//through each batch
				String batch_uid = batches.get(i);				
				if (!batchExists(batch_uid,true)) {//if doesnt exist
					int bad=0;
					if (version<3) {						
						Statement stmt2 = c.createStatement();
						ResultSet rs2 = stmt2.executeQuery("select min(seq_no) m from b where batch_uid='"+esc(batch_uid)+"';");
						while ( rs2.next() ) {
							// In version <3 files, a batch whose lowest seq_no is below 2 is
							// flagged bad=1.
							if (rs2.getInt("m")<2) {
								bad=1;
							}
						}						
						rs2.close();
						stmt2.close();
					}
					// This SQL opens with "('" and each row of rb appends its values, so it relies
					// on there being one rb row per batch_uid.
					String sql = "INSERT INTO rb (batch_uid,batch_defn,batch_name,custom_fields,cal_name,cal_adj,coating,gage_type,gagesn,note_text,picture,probe_sn,probe_type,substrate,timestamp,vpr,sync,pic_sync,bad,reading_count) VALUES ('";
					stmt = c.createStatement();
					rs = stmt.executeQuery( "SELECT * FROM rb WHERE batch_uid='"+esc(batch_uid)+"';" );
					while ( rs.next() ) {
						sql+=esc(batch_uid)+"',";
						sql+="'"+esc(rs.getString("batch_defn"))+"',";
						sql+="'"+esc(rs.getString("batch_name"))+"',";
						// custom_fields exists only after version 4, cal_adj only after version 6,
						// and sync, pic_sync and bad only after version 2. Older files get '' or
						// 1,1,bad in their place.
						sql+=(version>4 ? "'"+esc(rs.getString("custom_fields"))+"'," : "''"+",");
						sql+="'"+esc(rs.getString("cal_name"))+"',";
						sql+=(version>6 ? "'"+esc(rs.getString("cal_adj"))+"'," : "''"+",");
						sql+="'"+esc(rs.getString("coating"))+"',";
						sql+="'"+esc(rs.getString("gage_type"))+"',";
						sql+=rs.getInt("gagesn")+",";
						sql+="'"+esc(rs.getString("note_text"))+"',";
						sql+="'"+esc(rs.getString("picture"))+"',";
						sql+=rs.getInt("probe_sn")+",";
						sql+="'"+esc(rs.getString("probe_type"))+"',";
						sql+="'"+esc(rs.getString("substrate"))+"',";
						sql+="'"+esc(rs.getString("timestamp"))+"',";
						sql+=rs.getInt("vpr")+",";						
						sql+=(version>2 ? rs.getInt("sync")+","+rs.getInt("pic_sync")+","+rs.getInt("bad") : "1,1,"+bad) +","+ rs.getInt("reading_count");
					}
					sql+=");";
					ret.add(sql);
					// The batch is taken off the local deleted list so the import is not treated
					// as deleted.
					ret.add("DELETE FROM deleted WHERE batch_uid='"+esc(batch_uid)+"';");
					rs.close();
					stmt.close();							
					stmt = c.createStatement();
					rs = stmt.executeQuery( "SELECT * FROM b WHERE batch_uid='"+esc(batch_uid)+"';" );
					while ( rs.next() ) {				
						sql="INSERT INTO b (batch_uid,seq_no,value,significant,units,timestamp,value_no,set_no,note_text,picture,rpic1,rpic2,location,attr,ignored,sync,pic_sync,cal_adjustment) VALUES ('";
						sql+=esc(batch_uid)+"',";
						sql+="'"+rs.getInt("seq_no")+"',";									
						// The value is re-formatted to its own precision, e.g. significant=2 and
						// 1.5 gives "1.50".
						sql+="'"+esc(String.format("%."+rs.getInt("significant")+"f", getStrFloat(rs,"value")))+"',";
						sql+=rs.getInt("significant")+",";
						sql+="'"+esc(rs.getString("units"))+"',";
						sql+="'"+esc(rs.getString("timestamp"))+"',";
						sql+=rs.getInt("value_no")+",";
						sql+=rs.getInt("set_no")+",";
						sql+="'"+esc(rs.getString("note_text"))+"',";
						sql+="'"+esc(rs.getString("picture"))+"',";
						sql+="'"+esc(rs.getString("rpic1"))+"',";
						sql+="'"+esc(rs.getString("rpic2"))+"',";
						sql+="'"+esc(rs.getString("location"))+"',";
						sql+="'"+esc(rs.getString("attr"))+"',";
						sql+="'"+esc(rs.getString("ignored"))+"',";
						sql+=(version>2 ? rs.getInt("sync")+","+rs.getInt("pic_sync") : "1,1")+",";
						sql+="'"+esc(rs.getString("cal_adjustment"))+"'";
						sql+=");";
						ret.add(sql);
					}
					rs.close();
					stmt.close();
					if (version>1) {
						stmt = c.createStatement();
						rs = stmt.executeQuery( "SELECT * FROM pic WHERE batch_uid='"+esc(batch_uid)+"';" );
						while ( rs.next() ) {
							sql="INSERT INTO pic (picture,batch_uid,pic_uid,sync) VALUES ('";
							sql+=esc(rs.getString("picture"))+"',";
							sql+="'"+esc(batch_uid)+"',";
							// Files before version 3 have no pic_uid, so one is built when the
							// statement runs, from the next _id and the current Unix seconds. For
							// example, max(_id)=41 gives "42_" followed by the seconds. Each
							// insert sees the rows inserted before it.
							sql+=(version > 2 ? "'"+esc(rs.getString("pic_uid"))+"',"+rs.getInt("sync") : "" +
								"printf(\"%d_%s\",IFNULL((select max(_id) from pic)" +
								"+1,1),strftime('%s','now'))" +
								"," +
								"1")+");";
							ret.add(sql);
						}
						rs.close();
						stmt.close();	
					}
				}
				else {
					int localSync = getBatchSync(batch_uid);
					// Files at version 2 or below have no sync column and count as synced (1).
					int remoteSync = 1;
					if (version>2) {
						stmt = c.createStatement();
						rs = stmt.executeQuery( "SELECT sync FROM rb WHERE batch_uid='"+esc(batch_uid)+"';" );
						while ( rs.next() ) {
							remoteSync = rs.getInt("sync");
						}
						rs.close();
						stmt.close();
					}
					// The merge happens only when both sides are unsynced (0) or both are synced.
					// If just one side is 0, no readings are imported for this batch.
					if (localSync==0 && remoteSync==0 || localSync>0 && remoteSync>0) {
						//POTENTIAL CONFLICT - BATCH UID EXISTS!!
						//Look through reading values, if any does not exist locally, import
						class rid {
							String batch_uid;
							int seq_no;
							rid(String batch_uid,int seq_no) {
								this.batch_uid=batch_uid;
								this.seq_no=seq_no;
							}
						}
						List<rid> readings = new ArrayList<>();//list of batch_uid and seq_no of each reading value  
						stmt = c.createStatement();
						// Readings are found by their value_no 0 row, and then every row of a
						// missing seq_no is copied, whatever its value_no.
						rs = stmt.executeQuery("SELECT batch_uid,seq_no FROM b WHERE batch_uid='"+esc(batch_uid)+"' AND value_no='0';");//get readings where value_no is 0
						while (rs.next()) {
							readings.add(new rid(rs.getString("batch_uid"),rs.getInt("seq_no")));//add to list
						}
						rs.close();
						stmt.close();
						for (int j=0;j<readings.size();j++) {//iterate through each reading
							rid r = readings.get(j);
							if (!readingExists(r.batch_uid,r.seq_no)) {
								stmt = c.createStatement();
								rs = stmt.executeQuery( "SELECT * FROM b WHERE batch_uid='"+esc(batch_uid)+"' AND seq_no='"+r.seq_no+"';" );
								while (rs.next()) {				
									String sql="INSERT INTO b (batch_uid,seq_no,value,significant,units,timestamp,value_no,set_no,note_text,picture,rpic1,rpic2,location,attr,ignored,sync,pic_sync,cal_adjustment) VALUES ('";
									sql+=esc(batch_uid)+"',";	//batch_uid
									sql+="'"+rs.getInt("seq_no")+"',"; //seq_no
									sql+="'"+esc(String.format("%."+rs.getInt("significant")+"f", getStrFloat(rs,"value")))+"',"; //formatted value
									sql+=rs.getInt("significant")+","; //significant
									sql+="'"+esc(rs.getString("units"))+"',"; //units
									sql+="'"+esc(rs.getString("timestamp"))+"',"; //timestamp
									sql+=rs.getInt("value_no")+","; //value_no
									sql+=rs.getInt("set_no")+","; //set_no
									sql+="'"+esc(rs.getString("note_text"))+"',"; //note_text
									sql+="'"+esc(rs.getString("picture"))+"',"; // picture
									sql+="'"+esc(rs.getString("rpic1"))+"',"; //rpic1
									sql+="'"+esc(rs.getString("rpic2"))+"',"; //rpic2
									sql+="'"+esc(rs.getString("location"))+"',"; //location
									sql+="'"+esc(rs.getString("attr"))+"',"; 
									sql+="'"+esc(rs.getString("ignored"))+"',"; //ignored
									sql+=(version>2 ? rs.getInt("sync")+","+rs.getInt("pic_sync") : "1,1")+",";
									sql+="'"+esc(rs.getString("cal_adjustment"))+"'"; //cal_adjustment
									sql+=");";
									ret.add(sql);
								}										
								rs.close();
								stmt.close();
							}
						}
					}
				}
				// This is added for every batch, new or existing, so reading_count is recounted
				// from b once the inserts above have run.
				ret.add("UPDATE rb SET reading_count = (SELECT COUNT(DISTINCT seq_no) FROM b WHERE batch_uid='"+esc(batch_uid)+"') WHERE batch_uid='"+esc(batch_uid)+"';");
			}//that's all batches
			if (version>2) {
				stmt = c.createStatement();
				rs = stmt.executeQuery("SELECT * FROM j;");
				while (rs.next()) {
					// parent_id only exists after version 8, so version>4 is always true inside
					// this branch.
					if (version>8) {
						// REPLACE INTO means a job already stored with the same key is overwritten
						// by the imported one.
						ret.add("REPLACE INTO j (job_id,job_name,timestamp,note_text,picture,custom_fields,sync,pic_sync,parent_id) VALUES ('"
							+esc(rs.getString("job_id"))+"','"
							+esc(rs.getString("job_name"))+"','"
							+esc(rs.getString("timestamp"))+"','"
							+esc(rs.getString("note_text"))+"','"
							+esc(rs.getString("picture"))+"','"
							+(version>4 ? esc(rs.getString("custom_fields")):"")+"',"
							+rs.getInt("sync")+","
							+rs.getInt("pic_sync")+","
							+nullCheck(rs.getString("parent_id"))
							+");");
					} else {
						ret.add("REPLACE INTO j (job_id,job_name,timestamp,note_text,picture,custom_fields,sync,pic_sync) VALUES ('"
								+esc(rs.getString("job_id"))+"','"
								+esc(rs.getString("job_name"))+"','"
								+esc(rs.getString("timestamp"))+"','"
								+esc(rs.getString("note_text"))+"','"
								+esc(rs.getString("picture"))+"','"
								+(version>4 ? esc(rs.getString("custom_fields")):"")+"',"
								+(version>5 ? rs.getInt("sync")+","+rs.getInt("pic_sync") : "1,1")
								+");");
					}
				}
				rs.close();
				rs = stmt.executeQuery("SELECT * FROM jbLink;");
				while (rs.next()) {
					Statement tmpStmt=posisoftdbConnection.createStatement();
					// The check runs against the local posisoftdbConnection, not the file, so only
					// links that are missing locally get inserted.
					ResultSet tmpResultSet = tmpStmt.executeQuery("SELECT _id FROM jbLink WHERE job_id='"+esc(rs.getString("job_id"))+"' AND batch_uid='"+esc(rs.getString("batch_uid"))+"';");
					if (!tmpResultSet.next()) {
					ret.add("INSERT INTO jbLink (job_id,ignored,batch_uid) VALUES ('"
							+esc(rs.getString("job_id"))+"','"
							+esc(rs.getString("ignored"))+"','"
							+esc(rs.getString("batch_uid"))+"');");
					} else {
						debug("linkid:"+tmpResultSet.getString("_id"));
					}
					tmpResultSet.close();
					tmpStmt.close();					
				}
				rs.close();
				stmt.close();
			}
			c.close();
		} catch ( Exception e ) {
			e.printStackTrace();
		}
		freeLock();
		return ret;
	}
	/**
	 * Returns an unquoted SQL null for Java null, and a quoted, escaped literal for anything else.
	 */
	public static String nullCheck(String string) {
		if (string==null) {
			return "null";
		}
		else {
			return "'"+esc(string)+"'";
		}	
	}
	private static String esc(String value) {
		// String.valueOf turns null into the text "null". Doubling quotes keeps the value one
		// literal, e.g. it's becomes it''s.
		return String.valueOf(value).replace("'", "''");
	}
}
