package com.taltevik.posisoft;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class database {

	public static String tempdbLocation;
	static Connection posisoftdbConnection;

	public static List<String> batchExportSQL(String batch_uid, List<String> input, String dbName){
		waitForLock();
		// The caller's list is appended to and returned as the same object, so statements already
		// in it stay ahead of this batch's statements.
		List<String> ret = input;
		try{
			String sql =  "INSERT INTO rb (batch_uid,batch_defn,batch_name,cal_name,coating,gage_type,gagesn,note_text," +
					"picture,probe_sn,probe_type,substrate,timestamp,vpr,sync,pic_sync,reading_count,custom_fields," +
					"cal_adj,bad) " +
					"VALUES ('";

			Connection c = null;
			Statement stmt = null;
			// Only whether dbName is empty matters. Empty uses the shared posisoftdbConnection,
			// which stays open. Anything else opens a new connection to tempdbLocation, which is
			// closed at the end.
			if(dbName.equals("")){
				c = posisoftdbConnection;
			}else{
				c = DriverManager.getConnection("jdbc:sqlite:"+tempdbLocation);
			}
			// One VALUES list is opened before the loop and closed after it, so the text is a
			// single INSERT only when exactly one rb row matches batch_uid.
			PreparedStatement query = c.prepareStatement("SELECT * FROM rb WHERE batch_uid=?;");
			query.setString(1, batch_uid);
			stmt = query;
			ResultSet rs = query.executeQuery();
			while(rs.next()){
				sql += escapeText(batch_uid)+"','"+escapeText(rs.getString("batch_defn"))+"','"+escapeText(rs.getString("batch_name"))+"','"+
						escapeText(rs.getString("cal_name"))+"','"+escapeText(rs.getString("coating"))+"','"+escapeText(rs.getString("gage_type"))+
						"',"+rs.getInt("gagesn")+",'"+escapeText(rs.getString("note_text"))+"','"+
						escapeText(rs.getString("picture"))+"',"+rs.getInt("probe_sn")+",'"+escapeText(rs.getString("probe_type"))+
						"','"+escapeText(rs.getString("substrate"))+"','"+escapeText(rs.getString("timestamp"))+"',"+rs.getInt("vpr")+
						","+rs.getInt("sync")+","+rs.getInt("pic_sync")+","+rs.getInt("reading_count")+",'"+escapeText(rs.getString("custom_fields"))+
						"','"+escapeText(rs.getString("cal_adj"))+"',"+rs.getInt("bad");
			}
			sql+=");";
			ret.add(sql);
			rs.close();
			stmt.close();

			query = c.prepareStatement("SELECT * FROM b WHERE batch_uid=?;");
			query.setString(1, batch_uid);
			stmt = query;
			rs = query.executeQuery();
			while(rs.next()){
				sql =  "INSERT INTO b (batch_uid,seq_no,value,significant,units,timestamp,value_no,set_no,note_text," +
						"picture,rpic1,rpic2,location,attr,ignored,sync,pic_sync,cal_adjustment) " +
						"VALUES ('";
				// The value is written with as many decimals as its significant column holds, e.g.
				// significant 2 and 3.14159 give "3.14".
				sql+=escapeText(batch_uid)+"','"+rs.getInt("seq_no")+"','"+String.format("%." + rs.getInt("significant") + "f",getStrFloat(rs, "value"))+
						"',"+rs.getInt("significant")+",'"+escapeText(rs.getString("units"))+"','"+escapeText(rs.getString("timestamp"))+
						"',"+rs.getInt("value_no")+","+rs.getInt("set_no")+
						",'"+escapeText(rs.getString("note_text"))+"','"+escapeText(rs.getString("picture"))+"','"+escapeText(rs.getString("rpic1"))+
						"','"+escapeText(rs.getString("rpic2"))+"','"+escapeText(rs.getString("location"))+"','"+escapeText(rs.getString("attr"))+
						"','"+escapeText(rs.getString("ignored"))+"',"+rs.getInt("sync")+","+rs.getInt("pic_sync")+",'"+
						escapeText(rs.getString("cal_adjustment"))+"');";
				ret.add(sql);
			}
			rs.close();
			stmt.close();

			query = c.prepareStatement("SELECT * FROM pic WHERE batch_uid=?;");
			query.setString(1, batch_uid);
			stmt = query;
			rs = query.executeQuery();
			while(rs.next()){
				sql =  "INSERT INTO pic (picture,batch_uid,pic_uid,sync) " +
						"VALUES ('";
				sql+= escapeText(rs.getString("picture"))+"','"+escapeText(batch_uid)+"','"+escapeText(rs.getString("pic_uid"))+"',"+
						rs.getInt("sync")+");";
				ret.add(sql);
			}
			rs.close();
			stmt.close();
		if(!dbName.equals(""))
			c.close();
		}
		catch ( Exception e ) {
			// Any failure while reading ends the whole process, so the lock is never freed on that
			// path.
			e.printStackTrace();
			System.exit(0);
		}
		freeLock();
		return ret;
	}
	
	/**
	 * Emits the j row for job_id, then one jbLink INSERT per linked batch. The list is handled the
	 * same way as in batchExportSQL.
	 */
	public static List<String> jobSQL(String job_id, List<String> input, String dbName){
		waitForLock();
		List<String> ret = input;
		try{
			String sql =  "INSERT INTO j (job_id,job_name,timestamp,note_text,picture,custom_fields," +
					"sync,pic_sync,parent_id) " +
					"VALUES ('";

			Connection c = null;
			Statement stmt = null;
			if(dbName.equals("")){
				c = posisoftdbConnection;
			}else{
				c = DriverManager.getConnection("jdbc:sqlite:"+tempdbLocation);
			}

			PreparedStatement query = c.prepareStatement("SELECT * FROM j WHERE job_id=?;");
			query.setString(1, job_id);
			stmt = query;
			ResultSet rs = query.executeQuery();
			while(rs.next()){
				sql += escapeText(job_id)+"','"+escapeText(rs.getString("job_name"))+"','"+escapeText(rs.getString("timestamp"))+"','"+
						escapeText(rs.getString("note_text"))+"','"+escapeText(rs.getString("picture"))+"','"+escapeText(rs.getString("custom_fields"))+
						"',"+rs.getInt("sync")+","+rs.getInt("pic_sync")+","+nullCheck(rs.getString("parent_id"));
			}
			sql+=");";
			ret.add(sql);
			rs.close();
			stmt.close();

			query = c.prepareStatement("SELECT * FROM jbLink WHERE job_id=?;");
			query.setString(1, job_id);
			stmt = query;
			rs = query.executeQuery();
			while(rs.next()){
				sql =  "INSERT INTO jbLink (job_id,ignored,batch_uid,priority) " +
						"VALUES ('";
				sql+=escapeText(job_id)+"','"+escapeText(rs.getString("ignored"))+"','"+escapeText(rs.getString("batch_uid"))+
						"',"+rs.getInt("priority")+");";
				ret.add(sql);
			}
			rs.close();
			stmt.close();
			if(!dbName.equals(""))
				c.close();
		}
		catch ( Exception e ) {
			e.printStackTrace();
			System.exit(0);
		}

		freeLock();
		return ret;
	}

	/**
	 * Lists every batch_uid in rb of the database at tempdbLocation, not the shared connection.
	 */
	public static List<String> getExportBatchUIDs(){
		waitForLock();
		List<String> ret = new ArrayList<String>();
		Connection c = null;
		Statement stmt = null;
		try{
			c = DriverManager.getConnection("jdbc:sqlite:"+tempdbLocation);
			stmt = c.createStatement();
			ResultSet rs = stmt.executeQuery("SELECT batch_uid FROM rb;");
			while(rs.next()){
				ret.add(rs.getString("batch_uid"));
			}
			rs.close();
			stmt.close();
			c.close();
		}
		catch ( Exception e ) {
			e.printStackTrace();
			System.exit(0);
		}

		freeLock();
		return ret;
	}
	
	/**
	 * Each dict maps rb column names to text values. Every key is written as a column, so an
	 * unknown key makes that statement fail.
	 */
	public static void importBatchFromNet(List<HashMap<String, String>> batchDicts){
		waitForLock();
		
		Statement stmt = null;
		String sql;
		ResultSet rs = null;
		
		try{
			// Auto-commit stays off until the end so rows are committed in groups rather than one
			// by one.
			posisoftdbConnection.setAutoCommit(false);
			
			ArrayList<String> deletedBatches = new ArrayList<String>();
			stmt = posisoftdbConnection.createStatement();
			sql = "SELECT batch_uid FROM deleted;";
			rs = stmt.executeQuery(sql);
			while(rs.next()){
				deletedBatches.add(rs.getString("batch_uid"));
			}
			rs.close();
			stmt.close();
			
			// Both lists are read once, before any dict is applied, so rows written by this call
			// do not change the filter.
			HashMap<String, Integer> badBatches = new HashMap<String, Integer>();
			stmt = posisoftdbConnection.createStatement();
			sql = "SELECT batch_uid,bad FROM rb;";
			rs = stmt.executeQuery(sql);
			while(rs.next()){
				badBatches.put(rs.getString("batch_uid"), rs.getInt("bad"));
			}
			rs.close();
			stmt.close();
			
			for(int i=0; i<batchDicts.size(); i++){
				HashMap<String, String> batchDict = batchDicts.get(i);
				// bad is parsed only when the batch is already in rb. An empty or non-numeric
				// value then throws and stops the remaining dicts.
				if(!deletedBatches.contains(batchDict.get("batch_uid")) && 
						(!badBatches.containsKey(batchDict.get("batch_uid")) || 
								badBatches.get(batchDict.get("batch_uid")) == Integer.valueOf(batchDict.get("bad")))){
					//the batch is not on the deleted list, and it is either not known locally or its local bad status
					//matches the incoming bad status
					String batchUidEscaped = String.valueOf(batchDict.get("batch_uid")).replace("'", "''");
					Statement stmtOuter = posisoftdbConnection.createStatement();
					rs = stmtOuter.executeQuery("SELECT batch_uid FROM rb WHERE batch_uid = '" + batchUidEscaped + "';");
					if (rs.next()) { //if the batch_uid already exists, update with syncable values
						String update = "UPDATE rb SET ";
						Iterator<Map.Entry<String, String>> it = batchDict.entrySet().iterator();
						while(it.hasNext()){
							Map.Entry<String, String> entry = it.next();
							String key = entry.getKey();
							String value = entry.getValue();
							value = value.replace("'", "''");
							// Whitespace-only values are stored as an empty string. Other values
							// keep their spaces.
							if(value.trim().equals("")){
								value = value.trim();
							}
							update += quoteIdentifier(key)+"='"+value+"',";
						}
						// Incoming rows are marked synced. An update leaves pic_sync as it was,
						// while an insert sets both sync and pic_sync.
						update+="sync='1',";
						update = update.substring(0, update.length()-1); //remove trailing ','
						update+=" WHERE batch_uid='"+batchUidEscaped+"'";
						stmt = posisoftdbConnection.createStatement();
						sql = update;
						debug(sql);
						stmt.executeUpdate(sql);
						stmt.close();
					} else { //if batch_uid does not exist, insert with syncable values
						String fields = "";
						String values = "";
						Iterator<Map.Entry<String, String>> it = batchDict.entrySet().iterator();
						while(it.hasNext()){
							Map.Entry<String, String> entry = it.next();
							String key = entry.getKey();
							String value = entry.getValue();
							value = value.replace("'", "''");
							fields += quoteIdentifier(key) + ",";
							if(value.trim().equals("")){
								value = value.trim();
							}
							values += "'" + value + "',";
						}
						fields += "sync,";
						values += "'1',";
						fields += "pic_sync,";
						values += "'1',";
						fields = fields.substring(0, fields.length()-1);
						values = values.substring(0, values.length()-1);
						stmt = posisoftdbConnection.createStatement();
						sql = "INSERT INTO rb (" + fields + ") VALUES (" + values + ");";
						debug(sql);
						stmt.executeUpdate(sql);
						stmt.close();
					}
					rs.close();
					stmtOuter.close();
				}else{
					debug("import error");
				}
				// The check also passes at i = 0, so commits happen after dicts 0, 1000, 2000 and
				// so on. The commit after the loop covers the rest.
				if(i % 1000 == 0){
					posisoftdbConnection.commit(); //commit in groups of 1000
				}
			}
			posisoftdbConnection.commit();
		}catch (Exception e){
			e.printStackTrace();
		}
		// Under JDBC, switching auto-commit back on during a transaction commits it. After an
		// exception here, changes since the last group commit are therefore kept.
		try{
			posisoftdbConnection.setAutoCommit(true);
		}catch (Exception e){
			e.printStackTrace();
		}
		freeLock();
	}
	
	/**
	 * Each dict must hold a bad key, or get("bad") throws. Unlike the batch import, a failure here
	 * ends the process.
	 */
	public static void importReadingFromNet(List<HashMap<String, String>> readingDicts){
		waitForLock();
		
		Statement stmt = null;
		String sql;
		
		try{
			posisoftdbConnection.setAutoCommit(false);
			
			ArrayList<String> deletedBatches = new ArrayList<String>();
			stmt = posisoftdbConnection.createStatement();
			sql = "SELECT batch_uid FROM deleted;";
			ResultSet rs = stmt.executeQuery(sql);
			while(rs.next()){
				deletedBatches.add(rs.getString("batch_uid"));
			}
			rs.close();
			stmt.close();
			
			HashMap<String, Integer> badBatches = new HashMap<String, Integer>();
			stmt = posisoftdbConnection.createStatement();
			sql = "SELECT batch_uid,bad FROM rb;";
			rs = stmt.executeQuery(sql);
			while(rs.next()){
				badBatches.put(rs.getString("batch_uid"), rs.getInt("bad"));
			}
			rs.close();
			stmt.close();
			
			for(int i=0; i<readingDicts.size(); i++){
				HashMap<String, String> readingDict = readingDicts.get(i);
				// Normalised before the filter so an empty flag compares as 0.
				if(readingDict.get("bad").equals(""))
					readingDict.put("bad", "0"); //if bad flag is empty, change to 0
				if(!deletedBatches.contains(readingDict.get("batch_uid")) && 
						(!badBatches.containsKey(readingDict.get("batch_uid")) || 
								badBatches.get(readingDict.get("batch_uid")) == Integer.valueOf(readingDict.get("bad")))){
					//the batch is not on the deleted list, and it is either not known locally or its local bad status
					//matches the incoming bad status
					readingDict.remove("bad");
					//local db does not have bad in b, bad is in rb
					//check if reading exists already
					stmt = posisoftdbConnection.createStatement();
					// A reading is identified by batch_uid, seq_no and value_no together. The
					// update then targets the _id found here.
					sql = "SELECT _id FROM b WHERE batch_uid = '" + String.valueOf(readingDict.get("batch_uid")).replace("'", "''") + "' AND seq_no=" +
					"'" + String.valueOf(readingDict.get("seq_no")).replace("'", "''") + "' AND value_no='" + String.valueOf(readingDict.get("value_no")).replace("'", "''") + "';";
					debug(sql);
					rs = stmt.executeQuery(sql);
					if(rs.next()){ //if the reading already exists, update with syncable values
						String update = "UPDATE b SET ";
						Iterator<Map.Entry<String, String>> it = readingDict.entrySet().iterator();
						while(it.hasNext()){
							Map.Entry<String, String> entry = it.next();
							String key = entry.getKey();
							String value = entry.getValue();
							value = value.replace("'", "''");
							update += quoteIdentifier(key)+"='"+value+"',";
						}
						update+="sync='1',";
						update = update.substring(0, update.length()-1); //remove trailing ','
						// Only the first matching _id is updated.
						update+=" WHERE _id='"+rs.getInt("_id")+"'";
						Statement stmtInner = posisoftdbConnection.createStatement();
						sql = update;
						debug(sql);
						stmtInner.executeUpdate(sql);
						stmtInner.close();
					}else{ //if reading does not exist, insert with syncable values
						String fields = "";
						String values = "";
						Iterator<Map.Entry<String, String>> it = readingDict.entrySet().iterator();
						while(it.hasNext()){
							Map.Entry<String, String> entry = it.next();
							String key = entry.getKey();
							String value = entry.getValue();
							value = value.replace("'", "''");
							fields += quoteIdentifier(key) + ",";
							values += "'" + value + "',";
						}
						fields += "sync,";
						values += "'1',";
						fields += "pic_sync,";
						values += "'1',";
						fields = fields.substring(0, fields.length()-1);
						values = values.substring(0, values.length()-1);
						Statement stmtInner = posisoftdbConnection.createStatement();
						sql = "INSERT INTO b (" + fields + ") VALUES (" + values + ");";
						debug(sql);
						stmtInner.executeUpdate(sql);
						stmtInner.close();
					}
					rs.close();
					stmt.close();
				}else{
					debug("Batch:"+readingDict.get("batch_uid")+" is not syncable, reading not imported");
				}
				// Groups of 100 start at i = 0, so the first commit happens after the first dict.
				if(i % 100 == 0){
					posisoftdbConnection.commit(); //commit in groups of 100
				}
			}
			posisoftdbConnection.commit();
		}catch (Exception e){
			e.printStackTrace();
			System.exit(0);
		}
		try{
			posisoftdbConnection.setAutoCommit(true);
		}catch (Exception e){
			e.printStackTrace();
		}
		freeLock();
	}

	/**
	 * Doubles single quotes for use inside a '...' literal, e.g. it's becomes it''s. A null
	 * becomes the text null.
	 */
	private static String escapeText(String value){
		return String.valueOf(value).replace("'", "''");
	}

	/**
	 * Wraps a column name in double quotes and doubles any embedded ones, e.g. a"b becomes "a""b".
	 */
	private static String quoteIdentifier(String name){
		return "\"" + name.replace("\"", "\"\"") + "\"";
	}
	
}
