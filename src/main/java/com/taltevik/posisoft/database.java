/*
 * Static data layer over SQLite that reads and writes everything the program stores. rb holds one
 * row per batch_uid. b holds the value rows of each reading, keyed by batch_uid, seq_no and
 * value_no. The other tables hold pictures (pic), jobs (j), job–batch links (jbLink), report
 * configs, custom fields, gages, templates and cure schedules. Work on the shared
 * posisoftdbConnection is serialised by waitForLock and freeLock, a non-reentrant spin flag;
 * helpers that may run while it is held take a haveLock argument or skip locking. Local edits set
 * sync or pic_sync to 2, which the export queries select, while data imported from the net gets 1.
 * A second file at tempdbLocation carries imports and exports, as SQL statement lists or copied
 * template rows.
 */
package com.taltevik.posisoft;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.Collections;
import java.util.Arrays;
import java.util.Locale;
import java.util.Map;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Set;

import org.apache.commons.codec.binary.Base64;
import org.json.JSONObject;
import com.taltevik.posisoft.templates.template;
import com.taltevik.posisoft.templates.templatePoint;

/**
 * All state is static, so every caller shares one connection and one lock flag.
 */
public class database {
	/**
	 * The connection that most methods here run their statements on. getGlobalConfig,
	 * batchesImportSQL, getExportBatchUIDs and the template copy open separate connections to
	 * other files instead.
	 */
	static Connection posisoftdbConnection;
	/**
	 * True while some thread holds the database. Nothing records which thread set it, so a thread
	 * that already holds it and calls waitForLock again spins forever; that is why nested helpers
	 * take haveLock.
	 */
	static AtomicBoolean databaseLock;

	/**
	 * Closes the shared connection; every method here that uses posisoftdbConnection depends on it
	 * being open.
	 */
	public static void stop(){
		try {
			posisoftdbConnection.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Generates bCount batches of rCount readings each. Batches go through insertBatch, which
	 * takes and releases the lock itself. Readings are then written straight to b without the
	 * lock. Each reading gets set_no 1, a fixed timestamp, seq_no j and value
	 * (int)(Math.random()*j), so reading 0 always holds 0 and reading 5 holds a value from 0 to 4.
	 */
	public static void filldatabase(int bCount,int rCount){
		
		
		for(int i=0;i<bCount;i++){
			
			HashMap<String, String> b = new HashMap<String, String>();
			
			// The uid shape B00001_0722570_<i>_<random> is matched by removeGage's pattern
			// B_______722570%, because the seven underscores absorb the characters 00001_0.
			b.put("batch_uid","B00001_0722570_"+i+"_"+(int)(Math.random()*99999));
			b.put("batch_name","Big"+i+"_"+(int)(Math.random()*999));
			// Hours run 0–23, minutes and seconds 0–58, and none is zero-padded, so an hour of 7
			// is written as 7, not 07.
			b.put("timestamp","2017-02-22 "+(int)(Math.random()*24)+":"+(int)(Math.random()*59)+":"+(int)(Math.random()*59));
			b.put("coating","N");
			b.put("substrate","F");
			b.put("cal_name","Cal 1");
			b.put("batch_defn","");
			b.put("gageType","WiEx");
			b.put("gageSN","722570");
			b.put("probeType","FN");
			b.put("probeSN",String.valueOf((int)(Math.random()*99999)));
			b.put("values_per_reading","1");
			b.put("reading_count",String.valueOf(rCount));
			// insertBatch needs sync. The same key also sets pic_sync, which becomes 1 here
			// because the map has no picture entry.
			b.put("sync","2");
			
			database.insertBatch(b,null);
			

			Statement stmt = null;
			
			try {
				for(int j=0;j<rCount;j++){
					// A fresh Statement is created and closed for each row, and each insert
					// commits on its own while autocommit is on.
					stmt = posisoftdbConnection.createStatement();
					String sql = "INSERT INTO b (set_no,timestamp,seq_no,value,value_no,units,batch_uid,significant,sync) "
									+ "VALUES ('1'"
									+ ",'2015-12-13 12:12:12'"
									+ ",'"+j+"'" 
									+ ",'"+(int)(Math.random()*j)+"'"
									+ ",'0'"
									+ ",'microns'"
									+ ",'"+b.get("batch_uid")+"'" 
									+ ",'0'"
									+ ",'2');";
					debug(sql);
					stmt.executeUpdate(sql);
					stmt.close();
				}
				
				
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
		
		
	}
	
	/**
	 * getAndSet(true) returns the previous value, so only the caller that flips the flag from
	 * false to true leaves the loop. Every failed try sleeps 2000 ms, so a contended call waits in
	 * two-second steps rather than waking as soon as the flag clears.
	 */
	public static void waitForLock(){
		while (databaseLock.getAndSet(true)) {
			try {
				Thread.sleep(2000);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Clears the flag without checking who set it. Every waitForLock must therefore be matched by
	 * exactly one freeLock on every path, early returns included.
	 */
	public static void freeLock(){
		databaseLock.set(false);
	}
	
	/**
	 * Inserts jCount generated jobs with ids JA0, JA1 and so on. The month is
	 * (int)(Math.random()*12), so it ranges 0–11 and is not zero-padded.
	 */
	public static void addJobs(int jCount){
		
		waitForLock();
		Statement stmt = null;
		
		try {
			for(int j=0;j<jCount;j++){
				stmt = posisoftdbConnection.createStatement();
				String sql = "INSERT INTO j (job_id,job_name,timestamp) "
								+ "VALUES ('JA"+j+"'"
								+ ",'J"+ (int)(Math.random()*999)+"'"
								+ ",'2015-"+(int)(Math.random()*12)+"-01 "+(int)(Math.random()*23)+":"+(int)(Math.random()*59)+":00');";
				debug(sql);
				stmt.executeUpdate(sql);
				stmt.close();
			}
			
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		freeLock();
	}
	
	/**
	 * Writes one KEY/VALUE pair of the global table with REPLACE. REPLACE removes a row that
	 * conflicts on a unique constraint before inserting the new one.
	 */
	public static void setGlobalConfig(String key,String value){
		waitForLock();
		PreparedStatement stmt = null;
		
		try {
			String sql = "REPLACE INTO global (KEY,VALUE) VALUES (?,?);";
			stmt = posisoftdbConnection.prepareStatement(sql);
			stmt.setString(1, key);
			stmt.setString(2, value);
			stmt.executeUpdate();
			stmt.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		freeLock();
	}
	
	/**
	 * Stores the display name for probe serial sn with REPLACE; getProbeNames reads these rows
	 * back keyed by the integer sn.
	 */
	public static void setProbeName(String sn, String name){
		waitForLock();
		PreparedStatement stmt = null;
		
		try {
			String sql = "REPLACE INTO probe_name (sn,name) VALUES (?,?);";
			stmt = posisoftdbConnection.prepareStatement(sql);
			stmt.setString(1, sn);
			stmt.setString(2, name);
			debug(sql+" "+sn+","+name);
			stmt.executeUpdate();
			stmt.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		freeLock();
	}
	
	/**
	 * Stores a new report config under a cleaned, unique name and returns its _id. c_id is C plus
	 * the current epoch milliseconds. The id returned is MAX(_id) read straight after the insert,
	 * which is the new row while every writer holds the lock. If anything throws, 0 is returned.
	 */
	public static int insertPDFConfig(String reportName,String json){
		waitForLock();
		int id = 0;
		Statement stmt = null;
		try {
			// Passing -1 as the excluded id makes every other row with this name count as a clash,
			// unless a row's _id is itself -1.
			reportName = reportNameCleanup(reportName,-1);
			String c_id = "C"+System.currentTimeMillis();
			String sql = "REPLACE INTO config (c_id,c_name,json,sync) "
							+ "VALUES (?,?,?,2);";
			PreparedStatement insert = posisoftdbConnection.prepareStatement(sql);
			insert.setString(1, c_id);
			insert.setString(2, reportName);
			insert.setString(3, json);
			insert.executeUpdate();
			insert.close();
			
			stmt = posisoftdbConnection.createStatement();
	        // MAX yields a single row, so the loop assigns once.
	        ResultSet rs = stmt.executeQuery("SELECT max(_id) AS c FROM config;");
            while (rs.next()){
            	id = rs.getInt("c");
            }
			
			stmt.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		freeLock();
		return id;
	}
	
	/**
	 * Makes a config name storable and unique. Everything except ASCII letters, digits, whitespace
	 * and parentheses is dropped first. While another row (with _id not equal to id) holds the
	 * name, a trailing (n) is bumped to (n+1), or (2) is appended when there is no parseable
	 * number. So Report becomes Report(2), then Report(3), and A(b) becomes A(b)(2). The lock must
	 * already be held, because getConfigCount is called with haveLock true.
	 */
	private static String reportNameCleanup(String reportName,int id){
		reportName = reportName.replaceAll("[^a-zA-Z0-9\\s()]", "");
		while(getConfigCount(reportName,id,true) > 0){
			if (reportName.endsWith(")") && reportName.contains("(")){
				try{
					// base keeps everything up to and including the last '(' and number is the
					// text between it and the final ')'. For Test(12) these are Test( and 12,
					// which gives Test(13).
					String base = reportName.substring(0,reportName.lastIndexOf('(')+1);
					String number = reportName.substring(reportName.lastIndexOf('(')+1);
					number = number.substring(0,number.length()-1);
					Integer newNumber = Integer.valueOf(number)+1;
					reportName = base+newNumber+")";
				}
				catch(Exception e){
					reportName += "(2)";
				}
			}
			else{
				reportName += "(2)";
			}	
		}
		
		return reportName;
	}
	
	/**
	 * Counts config rows named name whose _id differs from id. haveLock true skips locking for
	 * callers that already hold the flag. A query failure ends the process.
	 */
	public static int getConfigCount(String name,int id,boolean haveLock){
		if(!haveLock){
			waitForLock();
		}
        int ret = 0;
		PreparedStatement stmt = null;
		
		try{

			stmt = posisoftdbConnection.prepareStatement("SELECT count(*) c FROM config WHERE c_name=? AND _id !=?;");
			stmt.setString(1, name);
			stmt.setInt(2, id);
        	ResultSet rs = stmt.executeQuery();
    		while ( rs.next() ) {
    		    ret = rs.getInt("c");
    		}
    		rs.close();
            stmt.close();
		} catch ( Exception e ) {
			e.printStackTrace();
			System.exit(0);
		}
		
		if(!haveLock){
			freeLock();
		}

		return ret;
	}
	
	/**
	 * Stores a custom field set under id with the current local time as yyyyMMddHHmmssSSS. That
	 * fixed-width digit string sorts as text in time order, which getCustomFields relies on in its
	 * ORDER BY.
	 */
	public static void insertCustomFields(String id, String name, String data){
		waitForLock();
		PreparedStatement stmt = null;
		
		try {
			String timestamp = new SimpleDateFormat("yyyyMMddHHmmssSSS").format(Calendar.getInstance().getTime());
			String sql = "REPLACE INTO cf (cf_id,cf_name,timestamp,data) VALUES (?,?,?,?);";
			stmt = posisoftdbConnection.prepareStatement(sql);
			stmt.setString(1, id);
			stmt.setString(2, name);
			stmt.setString(3, timestamp);
			stmt.setString(4, data);
			String logged = sql+" "+id+","+name+","+timestamp+","+data;
			// Only the first 120 characters of the statement and its values reach debug, so large
			// data payloads are cut from the log text.
			debug(logged.substring(0,Math.min(120,logged.length())));
			stmt.executeUpdate();
			stmt.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		freeLock();
	}
	
	public static void deleteCustomFields(String id){
		waitForLock();
		PreparedStatement stmt = null;
		
		try {
			String sql = "DELETE FROM cf WHERE cf_id=?;";
			stmt = posisoftdbConnection.prepareStatement(sql);
			stmt.setString(1, id);
			stmt.executeUpdate();
			stmt.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		freeLock();
	}
	
	/**
	 * Replaces the custom_fields text of one rb row and sets sync to 2 for export. The text is
	 * stored as given. getBatchCustomFields reads it back as Base64 of a serialized HashMap.
	 */
	public static void updateBatchCustomFields(String batch_uid,String data){
		waitForLock();
		PreparedStatement stmt = null;
		
		try {
			String sql = "UPDATE rb SET custom_fields=?,sync=2 WHERE batch_uid=?;";
			stmt = posisoftdbConnection.prepareStatement(sql);
			stmt.setString(1, data);
			stmt.setString(2, batch_uid);
			stmt.executeUpdate();
			stmt.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		freeLock();
	}
	
	/**
	 * Same as updateBatchCustomFields, but for the j row; getJobCustomFields decodes it.
	 */
	public static void updateJobCustomFields(String job_uid,String data){
		waitForLock();
		PreparedStatement stmt = null;
		
		try {
			String sql = "UPDATE j SET custom_fields=?,sync=2 WHERE job_id=?;";
			stmt = posisoftdbConnection.prepareStatement(sql);
			stmt.setString(1, data);
			stmt.setString(2, job_uid);
			stmt.executeUpdate();
			stmt.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		freeLock();
	}
	
	/**
	 * Renames and rewrites a config and flags it with sync 2. The name goes through
	 * reportNameCleanup with this row's id, so the row does not count as clashing with itself.
	 */
	public static void updatePDFConfig(int id,String name,String json){
		waitForLock();
		PreparedStatement stmt = null;
		try {
			name = reportNameCleanup(name,id);
			String sql = "UPDATE config SET c_name=?,json=?,sync=2 WHERE _id=?;";
			stmt = posisoftdbConnection.prepareStatement(sql);
			stmt.setString(1, name);
			stmt.setString(2, json);
			stmt.setInt(3, id);
			stmt.executeUpdate();
			stmt.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		freeLock();
	}
	
	/**
	 * Rewrites only the JSON and flags the row for sync; the name is neither checked nor changed.
	 */
	public static void updatePDFConfigNoName(int id,String json){
		waitForLock();
		PreparedStatement stmt = null;
		try {
			String sql = "UPDATE config SET json=?,sync=2 WHERE _id=?;";
			stmt = posisoftdbConnection.prepareStatement(sql);
			stmt.setString(1, json);
			stmt.setInt(2, id);
			stmt.executeUpdate();
			stmt.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		freeLock();
	}
	
	/**
	 * Lists every config with only local_id and c_name filled; c_id and json are not loaded.
	 */
	public static List<config> getConfigs(){
		waitForLock();
		List<config> ret = new ArrayList<config>();
		Statement stmt = null;
		
		try {
			stmt = posisoftdbConnection.createStatement();
	        ResultSet rs = stmt.executeQuery( "SELECT _id,c_name FROM config;" );
            while ( rs.next() ) {
                config c = new config();
                c.local_id = rs.getInt("_id");
                c.c_name = rs.getString("c_name");
                ret.add(c);
            }
            rs.close();
            stmt.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		freeLock();
		return ret;
	}
	
	/**
	 * Loads one config by _id. When no row matches, the object comes back with its default field
	 * values.
	 */
	public static config getConfig(int id){
		waitForLock();
		config ret = new config();
		Statement stmt = null;
		
		try {
			stmt = posisoftdbConnection.createStatement();
	        ResultSet rs = stmt.executeQuery( "SELECT c_name,json,c_id FROM config WHERE _id='"+id+"';" );
            while ( rs.next() ) {
                ret.local_id = id;
                ret.c_id = rs.getString("c_id");
                ret.c_name = rs.getString("c_name");
                ret.json = rs.getString("json");
            }
            rs.close();
            stmt.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		freeLock();
		return ret;
	}
	
	/**
	 * Uses the config whose _id is stored in main.globalConfig under reportConfig. That value must
	 * parse as an integer, or Integer.valueOf throws NumberFormatException.
	 */
	public static HashMap<String,String> getConfigAsHashMap(){
		return getConfigAsHashMap(Integer.valueOf(main.globalConfig.get("reportConfig")));
	}
	
	/**
	 * Flattens a stored config JSON into string pairs. getConfig takes and releases the lock
	 * itself, so this method holds none. The defaults are put first and each JSON key then
	 * overwrites its default. A config saved without timestampedCharts, for example, still yields
	 * false for it.
	 */
	public static HashMap<String,String> getConfigAsHashMap(int id){
		HashMap<String,String> ret = new HashMap<String,String>();
		config startConfig = getConfig(id);
		JSONObject configJSON = new JSONObject(startConfig.json);
		Iterator<?> keys = configJSON.keys();
		
		ret = new HashMap<String,String>();
		// defaults for keys missing from the stored JSON
		ret.put("pageBreakBefore0", "false");
		ret.put("pageBreakBefore1", "false");
		ret.put("pageBreakBefore2", "false");
		ret.put("pageBreakBefore3", "false");
		ret.put("pageBreakBefore4", "false");
		ret.put("pageBreakBefore5", "false");
		ret.put("pageBreakBefore6", "false");
		ret.put("pageBreakBefore7", "false");
		ret.put("pageBreakBefore8", "false");
		ret.put("pageBreakBefore9", "false");
		ret.put("timestampedCharts", "false");
		// Adds false defaults for dpmFullWidth, otlFullWidth, 200FullWidth and the other prefixed
		// width keys.
		for(String prefix : new String[]{"dpm","otl","200","shd","rtr","ata","spg","6000","utg","pdf","sst","cmm"}){
			ret.put(prefix+"FullWidth","false");
		}
		ret.put("dpmCals", "false");
		
		while(keys.hasNext()){
			String key = (String)keys.next();
			ret.put(key, configJSON.getString(key));
		}
		
		return ret;
	}
	
	/**
	 * Returns two parallel arrays, names at index 0 and ids at index 1. Position 0 of both is the
	 * Blank entry with an empty id, followed by the stored sets newest first. The same position
	 * therefore picks a matching name and id.
	 */
	public static List<String[]> getCustomFields(){
		waitForLock();
		List<String[]> ret = new ArrayList<String[]>();
		List<String> cf_names = new ArrayList<String>();
		List<String> cf_ids = new ArrayList<String>();
		
		cf_names.add("Blank");
		cf_ids.add("");
		
		Statement stmt = null;
		
		try {
			stmt = posisoftdbConnection.createStatement();
	        ResultSet rs = stmt.executeQuery( "SELECT cf_id,cf_name FROM cf ORDER BY timestamp DESC;" );
            while ( rs.next() ) {
                cf_names.add(rs.getString("cf_name"));
                cf_ids.add(rs.getString("cf_id"));
            }
            rs.close();
            stmt.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		ret.add(cf_names.toArray(new String[cf_names.size()]));
		ret.add(cf_ids.toArray(new String[cf_ids.size()]));
		
		freeLock();
		return ret;
	}
	
	/**
	 * Returns the data of the set with this id, or an empty string when none exists; if several
	 * rows match, the last one read wins.
	 */
	public static String getCustomField(String id){
		waitForLock();
		String ret = "";
		PreparedStatement stmt = null;
		
		try {
			stmt = posisoftdbConnection.prepareStatement( "SELECT * FROM cf WHERE cf_id=?;" );
			stmt.setString(1, id);
	        ResultSet rs = stmt.executeQuery();
            while ( rs.next() ) {
                ret = rs.getString("data");
            }
            rs.close();
            stmt.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		freeLock();
		return ret;
	}
	
	/**
	 * Reads every KEY/VALUE pair of the global table from the file dbName over its own connection,
	 * not the shared one, and closes it afterwards. The flag is still taken, so this cannot be
	 * called while the thread holds it. On error, the pairs read so far are returned.
	 */
	public static threadSafeHashMap getGlobalConfig(String dbName){
		waitForLock();
		Connection c = null;
	    Statement stmt = null;
	    threadSafeHashMap ret = new threadSafeHashMap();
	    
	    try {
			c = DriverManager.getConnection("jdbc:sqlite:" + dbName);
	        stmt = c.createStatement();
	        ResultSet rs = stmt.executeQuery( "SELECT * FROM global;" );
            while ( rs.next() ) {
                ret.put(rs.getString("KEY"),rs.getString("VALUE"));
            	debug("Configuration option '"+rs.getString("KEY")+"' = '"+rs.getString("VALUE")+"'");
            }
            rs.close();
            stmt.close();
            c.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	    
	    freeLock();
	    return ret;
	}
	
	/**
	 * Maps each probe_name row's sn, read as an integer, to its name.
	 */
	public static HashMap<Integer,String> getProbeNames(String sn){
		waitForLock();
		Statement stmt = null;
		HashMap<Integer,String> ret = new HashMap<Integer,String>();
		
		try {
			stmt = posisoftdbConnection.createStatement();
	        ResultSet rs = stmt.executeQuery( "SELECT * FROM probe_name;" );
            while ( rs.next() ) {
            	ret.put(rs.getInt("sn"), rs.getString("name"));
            }
            rs.close();
            stmt.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		freeLock();
		return ret;
	}
	
	/**
	 * Loads a batch with no job context. The empty job_id makes getBatchIgnoredFlag return its
	 * default link.
	 */
	public static batch getBatch(String batch_uid){
		return getBatch(batch_uid,"");
	}
	
	/**
	 * Loads the full rb row, the batch's link flag for job_id and all its pic rows. init runs only
	 * after every field, including the rewritten batch_defn, is set. A batch that does not exist
	 * prints its uid and ends the process.
	 */
	public static batch getBatch(String batch_uid,String job_id){
		waitForLock();
		batch ret = new batch();
		PreparedStatement stmt = null;
		
		try {
			stmt = posisoftdbConnection.prepareStatement( "SELECT batch_defn,batch_name,cal_name,cal_adj,coating,gage_type,gagesn,note_text,picture,probe_sn,probe_type,substrate,timestamp,vpr,reading_count,sync,pic_sync FROM rb WHERE batch_uid=?;" );
			stmt.setString(1, batch_uid);
	        ResultSet rs = stmt.executeQuery();
            while ( rs.next() ) {
                ret.batch_uid = batch_uid;
            	ret.batch_defn = rs.getString("batch_defn");
                ret.batch_name = rs.getString("batch_name");
                ret.cal_name = rs.getString("cal_name");
                ret.cal_adj = rs.getString("cal_adj");
                ret.coating = rs.getString("coating");
                ret.gage_type = rs.getString("gage_type");
                ret.gagesn = rs.getInt("gagesn");
                // Removes carriage returns so only \n line breaks remain in the note.
                ret.note_text = rs.getString("note_text").replace("\r", "");
                ret.picture = rs.getString("picture");
                ret.probe_sn = rs.getInt("probe_sn");
                ret.probe_type = rs.getString("probe_type");
                ret.substrate = rs.getString("substrate");
                ret.timestamp = rs.getString("timestamp");
                ret.vpr = rs.getInt("vpr");
                // haveLock is true because this method already holds the flag.
                ret.jobLink = getBatchIgnoredFlag(batch_uid,job_id,true);
                ret.reading_count = rs.getInt("reading_count");
                ret.sync = rs.getInt("sync");
                ret.pic_sync = rs.getInt("pic_sync");
                // Hack to fix up batch definitions: Get rid of the "Layer Names"
                if (ret.probe_type.contains("200") ) {
                	String batchDefn = ret.batch_defn;
                	if (batchDefn.equals("")) {
                		batchDefn = "<LayerColours><Layer1Colour>red</Layer1Colour></LayerColours><LayerNames><Layer1Name>Thickness</Layer1Name></LayerNames>";
                	}
                	// These two replaces move the layer names inside the colours block. The
                	// default text becomes
                	// <LayerColours><Layer1Colour>red</Layer1Colour><Layer1Name>Thickness</Layer1Name></LayerColours>.
                	// A definition that was already rewritten contains neither search string and
                	// is left unchanged.
                	batchDefn = batchDefn.replace("</LayerColours><LayerNames>", "");
                	batchDefn = batchDefn.replace("</LayerNames>", "</LayerColours>");
                	ret.batch_defn = batchDefn;
                }
                ret.init();
            }
            
            // batch_uid is set only inside the row loop, so null here means no rb row matched.
            if(ret.batch_uid == null){
            	new Exception().printStackTrace();
            	System.out.println("can't find:"+batch_uid);
            	System.exit(0);
            }
            
            rs.close();
            
            // Pictures are keyed by their pic _id. updateBatch treats positive keys as rows that
            // already exist.
            PreparedStatement picStmt = posisoftdbConnection.prepareStatement( "SELECT * FROM pic WHERE batch_uid=?;" );
            picStmt.setString(1, batch_uid);
            rs = picStmt.executeQuery();
            while ( rs.next() ) {
            	ret.pictures.put(rs.getInt("_id"), rs.getString("picture"));
            }
            rs.close();
            picStmt.close();
            stmt.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		freeLock();
		return ret;
	}
	
	/**
	 * Returns the batch's bad flag, or 0 when the batch does not exist. A query error ends the
	 * process.
	 */
	public static Integer getBatchBadFlag(String batch_uid){
		waitForLock();
		Integer ret = 0;
		PreparedStatement stmt = null;
		
		try {
			stmt = posisoftdbConnection.prepareStatement( "SELECT bad FROM rb WHERE batch_uid=?;" );
			stmt.setString(1, batch_uid);
	        ResultSet rs = stmt.executeQuery();
            while ( rs.next() ) {
                ret = rs.getInt("bad");
            }
            rs.close();
            stmt.close();
		} catch ( Exception e ) {
			e.printStackTrace();
			System.exit(0);
		}
		
		freeLock();
		return ret;
	}
	
	/**
	 * Reads a batch's custom_fields text and decodes it into a map. The lock is released as soon
	 * as the text is read, because decoding touches no database. An empty string yields an empty
	 * map. A null column makes the equals call throw inside the decoding try, so it also yields an
	 * empty map, as does any failure to decode, including a rejected class.
	 */
	@SuppressWarnings("unchecked")
	public static HashMap<String,String> getBatchCustomFields(String batch_uid){
		HashMap<String, String> ret = new HashMap<String, String>();
		ObjectInputStream in;
		waitForLock();
		String str = "";
		PreparedStatement stmt = null;
		try {
			stmt = posisoftdbConnection.prepareStatement( "SELECT custom_fields FROM rb WHERE batch_uid=?;" );
			stmt.setString(1, batch_uid);
	        ResultSet rs = stmt.executeQuery();
            while ( rs.next() ) {
                str = rs.getString("custom_fields");
            }
            rs.close();
            stmt.close();
		} catch ( Exception e ) {
			e.printStackTrace();
			System.exit(0);
		}

		freeLock();
		
		try{
	        if(!str.equals("")){
				ByteArrayInputStream fileIn = new ByteArrayInputStream(Base64.decodeBase64(str));
				in = customFieldsInputStream(fileIn);
				// The cast is unchecked. The stream from customFieldsInputStream accepts only
				// HashMap and String class descriptors, which bounds what readObject can return.
				ret = (HashMap<String, String>)in.readObject();
				in.close();
				fileIn.close();
	        }
		}
		catch(Exception e){
			e.printStackTrace();
		}
		
		return ret;
	}
	
	/**
	 * Same decoding as getBatchCustomFields, but it reads j.custom_fields for the job whose job_id
	 * equals the argument named batch_uid.
	 */
	@SuppressWarnings("unchecked")
	public static HashMap<String,String> getJobCustomFields(String batch_uid){
		HashMap<String, String> ret = new HashMap<String, String>();
		ObjectInputStream in;
		waitForLock();
		String str = "";
		PreparedStatement stmt = null;
		try {
			stmt = posisoftdbConnection.prepareStatement( "SELECT custom_fields FROM j WHERE job_id=?;" );
			stmt.setString(1, batch_uid);
	        ResultSet rs = stmt.executeQuery();
            while ( rs.next() ) {
                str = rs.getString("custom_fields");
            }
            rs.close();
            stmt.close();
		} catch ( Exception e ) {
			e.printStackTrace();
			System.exit(0);
		}

		freeLock();
		
		try{
	        if(!str.equals("")){
				ByteArrayInputStream fileIn = new ByteArrayInputStream(Base64.decodeBase64(str));
				in = customFieldsInputStream(fileIn);
				ret = (HashMap<String, String>)in.readObject();
				in.close();
				fileIn.close();
	        }
		}
		catch(Exception e){
			e.printStackTrace();
		}
		
		return ret;
	}
	
	/**
	 * Wraps the bytes in an ObjectInputStream whose resolveClass accepts only java.util.HashMap
	 * and java.lang.String by name. Any other class descriptor throws InvalidClassException before
	 * super.resolveClass can load it. Both custom-field readers depend on this.
	 */
	private static ObjectInputStream customFieldsInputStream(ByteArrayInputStream fileIn) throws IOException {
		return new ObjectInputStream(fileIn){
			@Override
			protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
				String name = desc.getName();
				if (!name.equals(HashMap.class.getName()) && !name.equals(String.class.getName())) {
					throw new InvalidClassException(name, "Unexpected class in custom fields");
				}
				return super.resolveClass(desc);
			}
		};
	}
	
	/**
	 * Returns the batch's sync without taking the lock, because batchesImportSQL calls it while
	 * holding the flag. A batch that does not exist gives 0, which batchesImportSQL then compares
	 * with the remote sync.
	 */
	private static int getBatchSync(String batch_uid){
		int ret = 0;
		PreparedStatement stmt = null;
		
		try {
			stmt = posisoftdbConnection.prepareStatement( "SELECT sync FROM rb WHERE batch_uid=?;" );
			stmt.setString(1, batch_uid);
	        ResultSet rs = stmt.executeQuery();
            while ( rs.next() ) {
                ret = rs.getInt("sync");
            }
            rs.close();
            stmt.close();
		} catch ( Exception e ) {
			e.printStackTrace();
			System.exit(0);
		}
		return ret;
	}

    /**
     * Rows per page for the paged batch listings; it is the count in their LIMIT offset,count
     * clauses.
     */
    static int pageSize = 300;


    /**
     * Loads the rb fields used for listings and for probe.reportType, then runs init; all other
     * fields keep their defaults. A batch that does not exist comes back with a null batch_uid. A
     * query error ends the process.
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
     * Maps each seq_no of a batch to its 1-based position within its set. DISTINCT applies to the
     * (seq_no, set_no) pair, so the value rows of one reading count once. Rows come in seq_no
     * order and the counter restarts whenever set_no changes. Seq 1 and 2 in set 1 plus seq 3 in
     * set 2 give {1:1, 2:2, 3:1}. Pass haveLock true when the flag is already held.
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
                if (lastSetNo != rs.getInt("set_no")) {
                    index = 0;
                    lastSetNo = rs.getInt("set_no");
                }
                Integer seqNo = rs.getInt("seq_no");
                index++;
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


    /**
     * Returns the value rows of one reading ordered by value_no. A non-empty value is reformatted
     * to significant decimals in the default locale, so 12.3 with significant 2 becomes 12.30; an
     * empty value stays empty. For each row the whole-batch index map is rebuilt with the lock
     * held, and this seq_no's position is taken from it.
     */
    public static List<reading> getReading(String batch_uid, Integer seq_no) {
        waitForLock();
        List<reading> ret = new ArrayList<reading>();

        PreparedStatement stmt = null;
        try {
            stmt = posisoftdbConnection.prepareStatement("SELECT * FROM b WHERE batch_uid=? AND seq_no=? ORDER BY value_no;");
            stmt.setString(1, batch_uid);
            stmt.setString(2, String.valueOf(seq_no));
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
                r.note_text = rs.getString("note_text");

                r.picture = rs.getString("picture");
                r.location = rs.getString("location");
                r.attr = rs.getString("attr");
                r.ignored = rs.getString("ignored");
                r.cal_adjustment = rs.getString("cal_adjustment");

                r.sync = rs.getInt("sync");
                r.pic_sync = rs.getInt("pic_sync");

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


    /**
     * Loads one job by id. note_text loses carriage returns and a null parent_id becomes empty,
     * the form that getAllJobs also produces. A job that does not exist keeps default fields; a
     * query error ends the process.
     */
    public static job getJob(String job_id) {
        waitForLock();
        PreparedStatement stmt = null;

        job ret = new job();
        try {
            stmt = posisoftdbConnection.prepareStatement("SELECT * FROM j WHERE job_id=?;");
            stmt.setString(1, job_id);
            ResultSet rs = stmt.executeQuery();
            while (rs.next()) {//we should get only one
                ret.job_id = rs.getString("job_id");
                ret.job_name = rs.getString("job_name");
                ret.note_text = rs.getString("note_text").replace("\r", "");
                ret.timestamp = rs.getString("timestamp");
                ret.picture = rs.getString("picture");
                ret.sync = rs.getInt("sync");
                ret.pic_sync = rs.getInt("pic_sync");
                ret.parent_id = rs.getString("parent_id");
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


    /**
     * Returns the batch's vpr, or 0 when the batch does not exist.
     */
    public static int getBatchVPR(String batch_uid) {
        waitForLock();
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

    /**
     * Returns a batch object carrying only batch_defn; unlike getBatchSmall, init is not called.
     */
    public static batch getBatchHeader(String batch_uid) {
        waitForLock();
        batch ret = new batch();
        PreparedStatement stmt = null;
        try {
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

    /**
     * An empty uid returns an empty type without touching the database. Otherwise probe.reportType
     * works from the getBatchSmall result.
     */
    public static String getBatchProbeType(String batch_uid) {
        if (batch_uid.equals("")) {
            return "";
        }
        return probe.reportType(getBatchSmall(batch_uid));
    }


    /**
     * Returns every value row with set_no above 0, ordered by seq_no then value_no. Notes have
     * carriage returns removed, both rpic columns are loaded, and empty values stay empty. index
     * comes from one lookup map built before the query, not per row.
     */
    public static List<reading> getReadings(String batch_uid) {
        waitForLock();
        List<reading> ret = new ArrayList<reading>();
        HashMap<Integer, Integer> indices = getIndicedForSeqNosInBatch(batch_uid, true);

        PreparedStatement stmt = null;
        try {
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
     * Takes the value_no 0 rows of the two lowest-seq_no readings with set_no above 0. It returns
     * (util.dateToUnix(second) − util.dateToUnix(first)) / 1000, truncated to int. With fewer than
     * two such readings the result stays 1.
     */
    public static int getOTLReadingDeltaTime(String batch_uid, boolean haveLock) {
        if (!haveLock) {
            waitForLock();
        }
        int ret = 1;
        String firstTimestamp = null;

        PreparedStatement stmt = null;
        try {
            stmt = posisoftdbConnection.prepareStatement("SELECT timestamp FROM b WHERE set_no>0 AND value_no=0 AND batch_uid=? ORDER BY seq_no ASC LIMIT 2;");
            stmt.setString(1, batch_uid);
            ResultSet rs = stmt.executeQuery();
            while (rs.next()) {
                if (firstTimestamp == null) {
                    firstTimestamp = rs.getString("timestamp");
                } else {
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


    /**
     * Paged form of getReadings. LIMIT startIndex,pageSize in SQLite skips startIndex rows and
     * returns at most pageSize of them. Offsets count value rows, not readings, so with vpr 2 a
     * page of 300 rows covers 150 complete readings. The pageSize parameter shadows the static
     * field.
     */
    public static List<reading> getReadings(String batch_uid, int startIndex, int pageSize) {
        waitForLock();
        List<reading> ret = new ArrayList<reading>();
        HashMap<Integer, Integer> indices = getIndicedForSeqNosInBatch(batch_uid, true);
        PreparedStatement stmt = null;
        try {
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
     * Returns every value row of one set, set 0 included, without index, sync or pic_sync. Empty
     * values are not handled separately here: getStrFloat turns them into 99999.9, which is then
     * formatted to significant decimals.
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
     * Lists every value row of the batch, all sets included, with only the numeric and status
     * fields. Empty values become 99999.9 through getStrFloat.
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
     * Lists every value row in seq_no, value_no order with value, units, set, timestamp and
     * ignored state. Pictures, notes and index are not loaded.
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


    /**
     * Lists all jobs, newest timestamp first, with id, name and timestamp only.
     */
    public static List<job> getJobs() {
        waitForLock();
        List<job> ret = new ArrayList<job>();
        Statement stmt = null;

        try {
            stmt = posisoftdbConnection.createStatement();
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

    /**
     * Returns one page of batches whose probe_type is OTL and substrate is R. Sort columns,
     * directions and page offset come from utilTable's static sort state, which must therefore
     * hold valid rb column names.
     */
    public static List<batch> getOvenRecorderReferenceBatches() {
        //get one page of OTL reference batches
        waitForLock();
        List<batch> ret = new ArrayList<batch>();
        Statement stmt = null;

        try {
            stmt = posisoftdbConnection.createStatement();
            String sql = "SELECT batch_uid,batch_name,gagesn,probe_sn,probe_type,timestamp,reading_count,sync,pic_sync ";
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

    /**
     * Pages batches in one of three modes chosen by job_id. With an empty job_id it lists every
     * batch not in batchesToHide. With -1 it lists batches linked to no job, where a link from
     * batchLinkJobId to a uid in ignoredBatchLinks does not count. With any other id it lists the
     * batches linked to that job, with the link's priority and ignored flag. Parameters are bound
     * in the order their placeholders appear. Sort and page come from utilTable.
     */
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
            // Because of the singleton empty string, the hide placeholder list always has at least
            // one ?.
            String hidePlaceholders = String.join(",", Collections.nCopies(hideValues.size(), "?"));
            if (job_id.equals("")) {
                sql = "SELECT batch_uid,batch_name,gagesn,probe_sn,probe_type,timestamp,reading_count,sync,pic_sync,'0' as ignored ";
                sql += "FROM rb WHERE batch_UID not IN (" + hidePlaceholders + ") ";
                params.addAll(hideValues);
                sql += "ORDER BY " + utilTable.batchTableSortField + " " + (utilTable.batchTableSortOrder ? "ASC" : "DESC");
                sql += "," + utilTable.batchTableSortFieldPrevious + " " + (utilTable.batchTableSortOrderPrevious ? "ASC" : "DESC");
                sql += " LIMIT " + utilTable.batchTableSortPage + "," + pageSize + ";";
            } else if (job_id.equals("-1")) {
                //If job_id=-1, then show only batches that have not been linked already
                String ignoreString = "";
                if (ignoredBatchLinks != null && ignoredBatchLinks.size() > 0) {
                    // The subquery keeps every link except those from batchLinkJobId to a listed
                    // uid. With ignoredBatchLinks [X], a batch linked only to batchLinkJobId as X
                    // therefore counts as unlinked and is listed.
                    ignoreString = " WHERE NOT (jl.job_id=? AND jl.batch_uid IN (" + String.join(",", Collections.nCopies(ignoredBatchLinks.size(), "?")) + "))";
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
                // Only the job mode selects priority and ignored, so a link is built only there.
                // Boolean.valueOf is true only for the text true, in any letter case.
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


/*
 * Class database - handle all database read and write functions.
 *
 */


	public static List<batch> getBatchUIDsAndProbeType(String job_id) {
		// Collects a job's batches in priority order, with definition, probe and vpr filled and
		// init run. Links marked ignored are read but dropped. The join condition sits in WHERE,
		// and jblink and jbLink name the same table because SQLite table names ignore case.
		waitForLock();
		List<batch> ret = new ArrayList<batch>();
		PreparedStatement stmt = null;
		try {
			String sql = "";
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
				b.jobLink = new batchJobLink(Boolean.valueOf(rs.getString("ignored")), 0, job_id);
				if (b.jobLink.ignored == false) {
					b.init();
					ret.add(b);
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

	/**
	 * Lists the uids in deleted. insertBatch and batchesImportSQL remove uids from this table, and
	 * the net imports skip any uid listed there.
	 */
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

	/**
	 * Lists a job's batch uids by link priority; batches with equal priority are ordered by their
	 * rb timestamp.
	 */
	public static List<String> getBatchUIDs(String job_id) {
		waitForLock();
		List<String> ret = new ArrayList<String>();
		PreparedStatement stmt = null;
		try {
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

		// Starts from a default link that is not ignored and has priority 0; an empty job returns
		// it before any lock or query. The flag is taken only when haveLock is false. If no link
		// row exists, the default is returned; if several exist, the last one read wins.
		batchJobLink ret = new batchJobLink(false, 0, job);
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

	/**
	 * Returns the value_no 0 value of every reading as Locale.US %f text with six decimals, so
	 * 12.5 becomes 12.500000. An empty value comes out as getStrFloat's 99999.9. The query has no
	 * ORDER BY, so row order is SQLite's.
	 */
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

	/**
	 * True when some value row's attr contains a slash and, once trimmed, does not start with one,
	 * so there is text before the slash. A/H counts; /H and AH do not. Only the first match in
	 * seq_no, value_no order is read. Any exception is swallowed and leaves false.
	 */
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

	/**
	 * Returns the part after the first slash of the first row's attr, up to any next slash. The -1
	 * limit keeps empty parts, so A/ gives an empty string. H remains when no row exists, the attr
	 * is null, or the attr has no slash, since the split then has no index 1.
	 */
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

	/**
	 * Returns the part before the first slash of the first row's attr; an attr with no slash comes
	 * back whole. H remains only when no row exists or the attr is null.
	 */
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

	/**
	 * Returns the batch_uid and seq_no of each value_no 0 row, one map per reading, in no
	 * guaranteed order.
	 */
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
				ret.add(reading);
			}
			rs.close();
			stmt.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		database.freeLock();
		return ret;

	}

	/**
	 * True when an rb row has this uid. haveLock true skips locking, as batchesImportSQL uses it.
	 */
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
			ret = true; // treat errors as existing
		}
		if (!haveLock)
			database.freeLock();
		return ret;
	}

	/**
	 * True when a j row has this id. insertJob calls it with haveLock true.
	 */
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
	 * Overload that takes no lock, for callers already holding the flag (insertReadings and
	 * batchesImportSQL). It matches any value row of the reading.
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

	/**
	 * Locked check for one specific value row of a reading.
	 */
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


	/**
	 * Writes a list of readings into b for the batch in batchDict, as one transaction. label gives
	 * the map keys that hold values, and units the matching units; their count is the values per
	 * reading. Each reading's fields are split into columns shared by all its value rows and
	 * columns only value_no 0 gets. A new reading then gets one row per label found in its map; an
	 * existing one has those rows updated. Any failure rolls back the whole list.
	 */
	public static void insertReadings(List<HashMap<String, String>> readingDict,
			HashMap<String, String> batchDict) {
		waitForLock();

		// Without label and units no value columns can be mapped, so nothing is written; the flag
		// is released on this early return.
		if ((batchDict.containsKey("label") == false)
				|| (batchDict.containsKey("units") == false)) {
			freeLock();
			return;
		}
		// split drops trailing empty strings, but units uses -1 to keep them. So label T1,T2 with
		// units um, gives VPR 2 and units [um, ""].
		List<String> labels = Arrays.asList(batchDict.get("label").split(","));
		List<String> units = Arrays
				.asList(batchDict.get("units").split(",", -1));
		int VPR = labels.size();
		String batchUID = batchDict.get("batch_uid");
		// Quote-escaped copy for use inside SQL string literals
		String batchUIDSql = batchUID == null ? null : batchUID.replace("'", "''");

		Statement stmt = null;
		try {
			// With autocommit off, the whole loop is one transaction ended by commit or rollback
			// below. Autocommit is switched back on afterwards in both cases.
			posisoftdbConnection.setAutoCommit(false);

			// Running counter that serves as seq_no for readings carrying index instead of seq_no.
			// The first reading in the list gets 1, the second 2, and so on.
			int seq_no = 0;
			for (int i = 0; i < readingDict.size(); i++) {
				HashMap<String, String> reading = readingDict.get(i);
				String key, value, fieldName;
				String commonFields = "", commonValues = "";
				String value0Fields = "", value0Values = "";
				++seq_no;
				// The seq_no the reading is matched and written under. It stays 0 for set 0
				// readings that carry seq_no, and for readings with neither seq_no nor index.
				int checkSeqNo = 0;
				for (Map.Entry<String, String> entry : reading.entrySet()) {
					key = entry.getKey();
					value = entry.getValue();
					// Doubling single quotes lets the value sit inside a quoted SQL literal, so
					// it's becomes it''s.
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
						// Every reading map must contain set_no, because it is dereferenced here
						// and again below.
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
						// A status of X, after spaces are removed, marks the reading ignored; any
						// other status adds no column.
						if (value.replace(" ", "").equals("X")) { // ignored
							commonFields += "ignored,";
							commonValues += "'true',";
						}
						break;
					case "ignored":
						// x, 1 and true are all stored as the text true. Any other value leaves
						// the ignored column out of the insert.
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

						// <br> markers in the incoming note become newline characters when stored.
						commonValues += "'" + value.replace("<br>", "\n")
								+ "',";
						break;
					}
				}

				// A reading is inserted only when its set is not 0 and no row matches it yet. A
				// matching reading of any set goes to the update branch, and an unmatched set 0
				// reading is skipped.
				if ((reading.get("set_no").equals("0") == false)
						&& (readingExists(batchUID, checkSeqNo) == false)) {
					for (Map.Entry<String, String> entry : reading.entrySet()) {
						key = entry.getKey();
						value = entry.getValue();
						String valueSql = value == null ? null : value.replace("'", "''");

						// Add value fields:
						for (int valueNo = 0; valueNo < VPR; valueNo++) {
							// Only map keys equal to a label produce rows, and the label's
							// position becomes value_no. With labels T1,T2, key T2 yields value_no
							// 1 with units[1].
							if (key.equals(labels.get(valueNo))) {
								stmt = posisoftdbConnection.createStatement();
								String sql;
								// The value_no 0 row also carries the reading-level extras attr,
								// rpic1 and rpic2; the other value rows get only the common
								// fields.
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
								// An update changes only value, units and significant of the
								// matching value row. Timestamp, note, ignored state and sync keep
								// their stored values.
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
			try {
				// Rolling back discards every insert and update of this call, so the list is
				// applied entirely or not at all.
				posisoftdbConnection.rollback();
			} catch (SQLException re) {
				re.printStackTrace();
			}
		}
		try {
			posisoftdbConnection.setAutoCommit(true);
		} catch (Exception e) {
			e.printStackTrace();
		}
		freeLock();
	}



	/*
	 * insertBatch - batchDict should have at least 'sync' set!
	 */
	public static void insertBatch(HashMap<String, String> batchDict,
			String insertJob) {
		// Creates the rb row for a batch, or refreshes sync and cal_adj of an existing one. The
		// uid is first removed from deleted, so inserting a deleted batch again revives it. Only
		// the listed keys are copied, renamed to their columns (probeType to probe_type,
		// values_per_reading to vpr, cal to cal_adj and so on); other keys are ignored. A non-null
		// insertJob links the batch through addToJob while the flag is still held.
		waitForLock();

		PreparedStatement stmt = null;
		try {
			String sql = "DELETE FROM deleted WHERE batch_uid=?;";
			stmt = posisoftdbConnection.prepareStatement(sql);
			stmt.setString(1, String.valueOf(batchDict.get("batch_uid")));
			stmt.executeUpdate();
			stmt.close();

			PreparedStatement stmtOuter = posisoftdbConnection
					.prepareStatement("SELECT batch_uid,bad FROM rb WHERE batch_uid = ?;");
			stmtOuter.setString(1, String.valueOf(batchDict.get("batch_uid")));
			ResultSet rs = stmtOuter.executeQuery();
			if (!rs.next()) {

				String fields = "";
				String values = "";
				List<String> params = new ArrayList<String>();
				for (Map.Entry<String, String> entry : batchDict.entrySet()) {
					String key = entry.getKey();
					String value = entry.getValue();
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
						// The sync key also fills pic_sync. It copies sync when a non-empty
						// picture is present and is 1 otherwise, so sync 2 without a picture gives
						// pic_sync 1.
						fields = fields + "sync,pic_sync,";
						values = values + "?,?,";
						params.add(String.valueOf(value));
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
				// Removes the trailing commas. At least one recognised key must be present,
				// otherwise substring(0,-1) throws and the catch below prints the error without
				// inserting.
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
				// An existing batch is touched only when its bad flag is 0 and the incoming sync
				// is 2; then only sync and cal_adj change.
				if (rs.getInt("bad") == 0) {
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
			// haveLock is true because this method still holds the flag; the two-argument addToJob
			// would wait for it forever.
			if (insertJob != null)
				addToJob(insertJob, batchDict.get("batch_uid"), true);
		} catch (Exception e) {
			e.printStackTrace();
		}
		freeLock();
	}// end insertBatch

	/*
	 * insertJob - batches must contain only the UIDs of the batches
	 */
	public static void insertJob(job j, List<String> batches,
			boolean dataChanged, boolean picChanged) {
		// Saves a job and makes its jbLink rows match batches, whose order gives priorities 1, 2
		// and so on. An existing job is updated; otherwise REPLACE writes it. Links to uids still
		// in batches get their new priority and are removed from the list, links to other uids are
		// deleted, and whatever remains gets a new link. The caller's batches list is changed by
		// those removals.
		waitForLock();
		// dataChanged forces sync 2, otherwise the job keeps its current sync; picChanged does the
		// same for pic_sync.
		String sync = dataChanged ? "2" : j.sync + "";
		String pic_sync = picChanged ? "2" : j.pic_sync + "";

		HashMap<String, Integer> batchOrdering = new HashMap<String, Integer>();
		for (int i = 0; i < batches.size(); i++) {
			// Priorities are 1-based list positions, so batches [X, Y] give X priority 1 and Y
			// priority 2.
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

			// jobExists is asked with haveLock true because this method holds the flag.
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

					// Removing the uid marks it as already linked, so the insert loop below sees
					// only new batches.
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
				// ignored is stored as the text false, the form Boolean.valueOf reads back
				// elsewhere.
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
	 * Links a batch to the end of a job's priority list unless the link already exists; a null or
	 * empty job id does nothing. The new priority is the job's link count plus 1, so three links
	 * give priority 4, and the job gets sync 2. Pass haveLock true when the flag is held, as
	 * insertBatch does.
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
				// On this early exit the statements are closed and the flag released here, since
				// the end of the method is not reached.
				if (rs.getInt("c") > 0) {
					rs.close();
					stmt.close();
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
		// Counts jbLink rows for the uid. The result is 0 if the query fails, because the error is
		// only printed.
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

	/**
	 * Saves a batch's editable text fields and reconciles its pictures with b.pictures.
	 * dataChanged and picChanged decide whether sync and pic_sync go through util.syncFlagUpdate
	 * or keep their values. Keys above 0 name existing pic rows to keep, and keys of 0 or below
	 * are new pictures to insert. Every stored pic row not kept is deleted.
	 */
	public static void updateBatch(batch b, boolean dataChanged,
			boolean picChanged) {
		waitForLock();

		PreparedStatement stmt = null;
		try {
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

			for (Map.Entry<Integer, String> entry : b.pictures.entrySet()) {
				if (entry.getKey() > 0) { // existing
					// entry.getKey() is an Integer, so List.remove(Object) drops that _id by value
					// rather than removing by position.
					existingIds.remove(entry.getKey());
				} else {
					// SQLite builds pic_uid as <next _id>_<unix seconds>, where next _id is
					// MAX(_id)+1, or 1 for an empty table. With max _id 41 at unix second 1000 it
					// is 42_1000.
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

	/**
	 * Same as updateBatch, with substrate written as well.
	 */
	public static void updateBatchOTL(batch b, boolean dataChanged,
			boolean picChanged) {
		waitForLock();

		PreparedStatement stmt = null;
		try {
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

	/**
	 * Recounts the batch's distinct seq_no values in b and stores the count in rb.reading_count,
	 * so a reading with several value rows counts once.
	 */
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

	/**
	 * Writes the link's ignored flag for the batch in its job and flags the job for sync. A batch
	 * with no jobLink returns before locking.
	 */
	public static void updateBatchIgnored(batch b) {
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

	/**
	 * Deletes one link, then renumbers the job's remaining priorities. reorderJob takes the flag
	 * itself, so it runs only after freeLock here.
	 */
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

		freeLock();
		reorderJob(job_id);
	}

	/**
	 * Sets one link's priority directly, without renumbering the other links, and flags the job
	 * for sync.
	 */
	public static void updateBatchPriority(String batch_uid, String job_id,
			int newValue) {
		waitForLock();

		PreparedStatement stmt = null;
		try {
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

	/**
	 * Writes ignored, note, picture and attr only on the reading's value_no 0 row. sync and
	 * pic_sync follow the same changed/unchanged rule as updateBatch.
	 */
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

	/**
	 * Deletes the job and its links, then records the id in deleted_jobs for deleteFromNet. INSERT
	 * OR IGNORE skips the row instead of failing on a constraint conflict.
	 */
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


	/**
	 * Schema statements that initExportSQL and exportBatchTemplates write into export files.
	 */
	static String bTableSQL;
	static String rbTableSQL;
	static String gTableSQL;
	static String pTableSQL;
	static String jTableSQL;
	static String jLinkTableSQL;
	/**
	 * Path of the temporary SQLite file that the import, export and template-copy methods open
	 * directly.
	 */
	public static String tempdbLocation;
	/**
	 * Removes the batch's rb row, value rows, links and pictures in four separate statements.
	 * Recording the uid in deleted is a separate call, addBatchToDeletedList.
	 */
	public static void deleteBatch(String batch_uid) {
		waitForLock();
		Statement stmt = null;
		try {		
			stmt = posisoftdbConnection.createStatement();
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
	/**
	 * Records the uid in deleted. deleteFromNet reports it, and the three net imports skip data
	 * for it.
	 */
	public static void addBatchToDeletedList(String batch_uid) {
		waitForLock();
		Statement stmt = null;
		try {			
			stmt = posisoftdbConnection.createStatement();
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
	/**
	 * Deletes every value row of one reading; rb.reading_count is recomputed only by
	 * updateBatchReadingCount.
	 */
	public static void deleteReading(String batch_uid,Integer seq_no) {
		waitForLock();
		Statement stmt = null;
		try {		
			stmt = posisoftdbConnection.createStatement();
			String sql = "DELETE FROM b WHERE batch_uid='"+esc(batch_uid)+"' AND seq_no='"+seq_no+"';";
			debug(sql);
			stmt.executeUpdate(sql);	
			stmt.close();	
		} catch (Exception e) {
			e.printStackTrace();
		}		
		freeLock();
	}
	/**
	 * Flips the ignored state of every value row of a reading. The current state is taken from the
	 * last row read, so a stored true writes false and anything else writes true. sync goes
	 * through util.syncFlagUpdate.
	 */
	public static void ignoreReading(String batch_uid,Integer seq_no) {
		waitForLock();
		Statement stmt = null;
		try {		
			stmt = posisoftdbConnection.createStatement();			
			ResultSet rs = stmt.executeQuery("SELECT ignored,sync FROM b WHERE batch_uid='"+esc(batch_uid)+"' AND seq_no='"+seq_no+"';");
			Boolean current = false;
			int syncFlag = 0;
			while ( rs.next() ) {
				current = Boolean.valueOf(rs.getString("ignored"));
				syncFlag = rs.getInt("sync");
			}
			rs.close();
			stmt.close();
			stmt = posisoftdbConnection.createStatement();
			String sql = "UPDATE b SET ignored='"+!current+"',sync="+util.syncFlagUpdate(syncFlag)+" WHERE batch_uid='"+esc(batch_uid)+"' AND seq_no='"+seq_no+"';";
			debug(sql);
			stmt.executeUpdate(sql);
			stmt.close();
		} catch (Exception e) {
			e.printStackTrace();
		}		
		freeLock();
	}
	/**
	 * Deletes a config by local _id and records its c_id in deleted_config, which deleteFromNet
	 * later reports.
	 */
	public static void deleteConfig(int id,String c_id) {
		waitForLock();
		Statement stmt = null;
		try {
			stmt = posisoftdbConnection.createStatement();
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
	/**
	 * Locking form of getBatchSetCount.
	 */
	public static int getBatchSetCount(String batch_uid) {
		return getBatchSetCount(batch_uid,false);
	}
	/**
	 * Returns set_count, the number of distinct set_no values, and max_set. For a batch with no
	 * rows the count is 0, and the NULL maximum reads as 0 through getInt. haveLock true skips
	 * locking.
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
	/**
	 * Counts the batch's distinct set_no values; haveLock true skips locking.
	 */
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
	/**
	 * Returns the highest set_no of the batch, or 0 when it has no rows.
	 */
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
	 * Appends the schema statements and two global rows (dbVer 11, dbType batches) to the caller's
	 * list and returns that same list, which must be mutable.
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
	 * Builds, but does not run, the SQL that merges the batch file at tempdbLocation into the
	 * local database. The file's dbVer (1 when absent) decides which columns exist. Batches
	 * unknown locally are copied whole; known ones receive only readings missing locally. Every
	 * batch also gets a reading_count refresh. For dbVer above 2, jobs are replaced and missing
	 * links added. The flag is held throughout, so the helpers used here are their non-locking
	 * forms.
	 */
	public static List<String> batchesImportSQL() {
		waitForLock();
		List<String> ret = new ArrayList<>();
		List<String> batches = new ArrayList<>();
		Connection c = null;
		try {
			Statement stmt = null;		
			c = DriverManager.getConnection("jdbc:sqlite:" + database.tempdbLocation);
			ResultSet rs;
			int version=1;
			stmt = c.createStatement();
			rs = stmt.executeQuery("SELECT VALUE FROM global WHERE KEY='dbVer';");
			while ( rs.next() ) {
				version=rs.getInt("VALUE");
			}
			debug("Database Version found:["+version+"]");
			// Files older than version 4 have their ATA attr values converted by
			// util.ataLayerConvert in the temporary file itself. The updates are collected during
			// the query and run after it.
			if (version<4) {
				//check ata layers - change if needed
				stmt = c.createStatement();
				rs = stmt.executeQuery("SELECT b._id,attr FROM b LEFT JOIN rb on b.batch_uid=rb.batch_uid WHERE probe_type=\"ATA\" AND value_no=0;");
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
					// Files before version 3 have no bad column. Instead, a batch whose lowest
					// seq_no is below 2, such as one starting at 1, is marked bad 1.
					if (version<3) {						
						Statement stmt2 = c.createStatement();
						ResultSet rs2 = stmt2.executeQuery("select min(seq_no) m from b where batch_uid='"+esc(batch_uid)+"';");
						while ( rs2.next() ) {
							if (rs2.getInt("m")<2) {
								bad=1;
							}
						}						
						rs2.close();
						stmt2.close();
					}
					String sql = "INSERT INTO rb (batch_uid,batch_defn,batch_name,custom_fields,cal_name,cal_adj,coating,gage_type,gagesn,note_text,picture,probe_sn,probe_type,substrate,timestamp,vpr,sync,pic_sync,bad,reading_count) VALUES ('";
					stmt = c.createStatement();
					rs = stmt.executeQuery( "SELECT * FROM rb WHERE batch_uid='"+esc(batch_uid)+"';" );
					while ( rs.next() ) {
						sql+=esc(batch_uid)+"',";
						sql+="'"+esc(rs.getString("batch_defn"))+"',";
						sql+="'"+esc(rs.getString("batch_name"))+"',";
						// custom_fields exists from version 5 and cal_adj from version 7; older
						// files get empty strings for them.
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
						// sync, pic_sync and bad are read from the file from version 3 on; older
						// files get 1, 1 and the bad computed above.
						sql+=(version>2 ? rs.getInt("sync")+","+rs.getInt("pic_sync")+","+rs.getInt("bad") : "1,1,"+bad) +","+ rs.getInt("reading_count");
					}
					sql+=");";
					ret.add(sql);
					// Importing a batch also clears it from the local deleted list, as insertBatch
					// does.
					ret.add("DELETE FROM deleted WHERE batch_uid='"+esc(batch_uid)+"';");
					rs.close();
					stmt.close();							
					stmt = c.createStatement();
					rs = stmt.executeQuery( "SELECT * FROM b WHERE batch_uid='"+esc(batch_uid)+"';" );
					while ( rs.next() ) {				
						sql="INSERT INTO b (batch_uid,seq_no,value,significant,units,timestamp,value_no,set_no,note_text,picture,rpic1,rpic2,location,attr,ignored,sync,pic_sync,cal_adjustment) VALUES ('";
						sql+=esc(batch_uid)+"',";
						sql+="'"+rs.getInt("seq_no")+"',";									
						// The value is re-parsed by getStrFloat and formatted to significant
						// decimals in the default locale before being stored as text.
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
					// Pictures are read from version 2 on. Version 2 pictures get a generated
					// pic_uid and sync 1; later versions keep their own.
					if (version>1) {
						stmt = c.createStatement();
						rs = stmt.executeQuery( "SELECT * FROM pic WHERE batch_uid='"+esc(batch_uid)+"';" );
						while ( rs.next() ) {
							sql="INSERT INTO pic (picture,batch_uid,pic_uid,sync) VALUES ('";
							sql+=esc(rs.getString("picture"))+"',";
							sql+="'"+esc(batch_uid)+"',";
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
					// A uid present on both sides imports its missing readings when both syncs are
					// 0 or both are above 0. Local 2 with remote 1 imports; local 0 with remote 1
					// does not. Files before version 3 count as remote 1.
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
						// Each reading is identified by its value_no 0 row. When the local side
						// lacks the reading, all its value rows are copied.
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
				// Added for every batch, new or merged, so reading_count matches the rows once the
				// statements run.
				ret.add("UPDATE rb SET reading_count = (SELECT COUNT(DISTINCT seq_no) FROM b WHERE batch_uid='"+esc(batch_uid)+"') WHERE batch_uid='"+esc(batch_uid)+"';");
			}//that's all batches
			if (version>2) {
				stmt = c.createStatement();
				rs = stmt.executeQuery("SELECT * FROM j;");
				while (rs.next()) {
					// parent_id exists from version 9, sync and pic_sync from version 6 (otherwise
					// 1 and 1), and custom_fields from version 5.
					if (version>8) {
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
					// Existing links are checked on the local connection, and only pairs missing
					// there become INSERT statements.
					Statement tmpStmt=posisoftdbConnection.createStatement();
					ResultSet tmpResultSet = tmpStmt.executeQuery("SELECT _id FROM jbLink WHERE job_id='"+esc(rs.getString("job_id"))+"' AND batch_uid='"+esc(rs.getString("batch_uid"))+"';");
					if (!tmpResultSet.next()) {
					ret.add("INSERT INTO jbLink (job_id,ignored,batch_uid,priority) VALUES ('"
							+esc(rs.getString("job_id"))+"','"
							+esc(rs.getString("ignored"))+"','"
							+esc(rs.getString("batch_uid"))+"',"+rs.getInt("priority")+");");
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
			if (c != null) {
				try { c.close(); } catch (SQLException ce) { ce.printStackTrace(); }
			}
		}
		freeLock();
		return ret;
	}
	/**
	 * Turns a value into a SQL literal. null becomes the bare word null; anything else becomes a
	 * single-quoted string with its quotes doubled, so it's becomes 'it''s'.
	 */
	public static String nullCheck(String string) {
		if (string==null) {
			return "null";
		}
		else {
			return "'"+esc(string)+"'";
		}	
	}
	/**
	 * Doubles single quotes for use inside a quoted literal. String.valueOf turns null into the
	 * text null, so a null column is written as 'null'.
	 */
	private static String esc(String value) {
		return String.valueOf(value).replace("'", "''");
	}


	/**
	 * Appends INSERT statements that copy one batch's rb row, value rows and pictures to input,
	 * and returns that list. An empty dbName reads the shared connection. Any other value reads
	 * the file at tempdbLocation and closes that connection afterwards. A failure ends the
	 * process.
	 */
	public static List<String> batchExportSQL(String batch_uid, List<String> input, String dbName){
		waitForLock();
		List<String> ret = input;
		try{
			String sql =  "INSERT INTO rb (batch_uid,batch_defn,batch_name,cal_name,coating,gage_type,gagesn,note_text," +
					"picture,probe_sn,probe_type,substrate,timestamp,vpr,sync,pic_sync,reading_count,custom_fields," +
					"cal_adj,bad) " +
					"VALUES ('";

			Connection c = null;
			Statement stmt = null;
			if(dbName.equals("")){
				c = posisoftdbConnection;
			}else{
				c = DriverManager.getConnection("jdbc:sqlite:"+tempdbLocation);
			}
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
				// The value is formatted in the default locale. Where that uses a decimal comma,
				// getStrFloat turns the comma back into a point on reading.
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
			e.printStackTrace();
			System.exit(0);
		}
		freeLock();
		return ret;
	}
	
	/**
	 * Same pattern for one job and its links. parent_id goes through nullCheck, so a missing
	 * parent stays SQL NULL rather than the text null.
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
	 * Lists the uids in the temporary file's rb table.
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
	 * Writes batches received from the net into rb. Each dict's keys are used as column names, so
	 * they must be rb columns. Uids in deleted are skipped, and so are known batches whose stored
	 * bad differs from the incoming one. A known batch has every given column overwritten and sync
	 * set to 1; a new one is inserted with sync and pic_sync 1.
	 */
	public static void importBatchFromNet(List<HashMap<String, String>> batchDicts){
		waitForLock();
		
		Statement stmt = null;
		String sql;
		ResultSet rs = null;
		
		try{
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
			
			HashMap<String, Integer> badBatches = new HashMap<String, Integer>();
			stmt = posisoftdbConnection.createStatement();
			sql = "SELECT batch_uid,bad FROM rb;";
			rs = stmt.executeQuery(sql);
			while(rs.next()){
				badBatches.put(rs.getString("batch_uid"), rs.getInt("bad"));
			}
			rs.close();
			stmt.close();
			
			// The commit check runs after each dict. With 2500 dicts, commits follow entries 0,
			// 1000 and 2000, and the final commit covers the rest.
			for(int i=0; i<batchDicts.size(); i++){
				HashMap<String, String> batchDict = batchDicts.get(i);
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
							// Values that are only whitespace are stored as empty strings; other
							// values keep their spaces.
							if(value.trim().equals("")){
								value = value.trim();
							}
							update += quoteIdentifier(key)+"='"+value+"',";
						}
						// Net data is stored with sync 1, so the sync=2 export queries do not send
						// it back.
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
				if(i % 1000 == 0){
					posisoftdbConnection.commit(); //commit in groups of 1000
				}
			}
			posisoftdbConnection.commit();
		}catch (Exception e){
			e.printStackTrace();
		}
		try{
			posisoftdbConnection.setAutoCommit(true);
		}catch (Exception e){
			e.printStackTrace();
		}
		freeLock();
	}
	
	/**
	 * Writes readings received from the net into b, matched on batch_uid, seq_no and value_no. The
	 * deleted and bad filters of importBatchFromNet apply, with an empty bad treated as 0.
	 * Existing rows get every given column and sync 1; new rows get sync and pic_sync 1. Commits
	 * happen every 100 dicts, and an exception ends the process.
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
				// Every reading dict must contain bad. The empty string is turned into 0 before
				// the comparison parses it.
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

	private static String escapeText(String value){
		return String.valueOf(value).replace("'", "''");
	}

	/**
	 * Wraps a name in double quotes with inner double quotes doubled, so a key a"b becomes "a""b"
	 * and cannot close the identifier early.
	 */
	private static String quoteIdentifier(String name){
		return "\"" + name.replace("\"", "\"\"") + "\"";
	}
	


  // store pictures received from the net in the b, rb and pic tables
  public static void importPicFromNet(List<HashMap<String, String>> picDicts) {
    // Stores pictures from the net according to source. B writes a column of the reading's
    // value_no 0 row, RB writes rb.picture, and P writes a pic row keyed by label as pic_uid. Rows
    // that do not exist yet are created with the sync flags set to 1. The deleted and bad filters
    // of the other imports apply, and source is removed from the dict first. An exception ends the
    // process.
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
          picDict.remove("source");
          // A source other than B, RB or P writes nothing.
          switch (source) {
          case "B":
            String s;
            // The hash-code switch only narrows the choice; each case checks the exact label with
            // equals. Label 2d writes rpic1 and 3d writes rpic2. Any other label falls through to
            // default, which writes picture.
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
                  sql = "INSERT INTO b (batch_uid,seq_no,value_no,rpic1,pic_sync,sync) VALUES (?,?,0,?,1,1);";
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
              // A new rb row created for a picture stores the incoming bad flag, so later imports
              // of that batch compare against it.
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
          case "P":
            stmt2 = posisoftdbConnection.prepareStatement("SELECT batch_uid FROM pic WHERE batch_uid = ? AND pic_uid=?;");
            stmt2.setString(1, picDict.get("batch_uid"));
            // For P pictures the label carries the pic_uid.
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
      System.exit(0);
    }
    freeLock();
  }

  // register a gage SN with its key, replacing any existing entry
  public static void insertGage(String sn, String key) {
    // Saves a gage serial with its key; REPLACE overwrites a row that conflicts on a unique
    // constraint.
    waitForLock();
    PreparedStatement stmt       = null;
    try {
      String sql = "REPLACE INTO gage (SN,KEY) VALUES (?,?);";
      stmt = posisoftdbConnection.prepareStatement(sql);
      stmt.setString(1, sn);
      stmt.setString(2, key);
      stmt.executeUpdate();

      stmt.close();
    } catch ( Exception e ) {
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
      // LIKE treats each _ as one arbitrary character, so the pattern matches uids made of B, any
      // seven characters, then the serial. For 722570 that includes B00001_0722570_3_12345.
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
      // CAST makes 9 sort before 10. getGageSNString and getGageKeyString order by the text
      // instead, where 10 comes before 9.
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
    // Runs the locking getGages, so it must not be called while the flag is held.
    return getGages().keySet().contains(sn);
  }

  // return gage SN-KEY pairs in a hash map without taking the lock
  private static HashMap<String, String> getGagesNonLocking() {
    // deleteFromNet calls this while holding the flag, where getGages would wait forever.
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
    // Builds the SNs list that getBatchUIDsToBeSynced and exportToNet paste into IN (…). Each
    // serial is single-quoted with its quotes doubled, e.g. '12','9'. With no gages the result is
    // an empty string.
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
    // Keys come in the same SN text order as getGageSNString, so the nth key belongs to the nth
    // serial.
    waitForLock();
    String ret = "";
    Statement stmt               = null;
    try {
      stmt = posisoftdbConnection.createStatement();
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
   * Returns a comma-separated list of double-quoted uids for the given gages whose rb row,
   * value_no 0 row or pic row carries a flag of 2. A HashSet removes duplicates, so a batch
   * matched by several queries appears once, in no fixed order. SNs is pasted verbatim into IN (…)
   * and must be a ready SQL list like getGageSNString returns.
   */
  public static String getBatchUIDsToBeSynced(String SNs) {
    waitForLock();
    Statement stmt = null;
    HashSet<String> ret = new HashSet<String>();
    try {
      // rb's to be synced
      stmt = posisoftdbConnection.createStatement();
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
    return String.join(",",ret);
  }

  /**
   * Returns comma-separated, double-quoted ids of jobs whose sync or pic_sync is 2, in query
   * order.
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
      stmt.close();
    } catch ( Exception e ) {
      e.printStackTrace();
    }
    freeLock();
    return String.join(",",ret);
  }

  /**
   * Serialises everything flagged 2 for the given gages as comma-separated text lines. The record
   * types are rb for batch data, b for value rows, and pic lines for rb, b and pic pictures. Text
   * fields pass through util.b64utf8; ids, numbers and timestamps are written as stored. An
   * exception ends the process.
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
        // set_no is sent one lower than stored, so set 1 goes out as 0. The value uses Locale.US
        // %f, so 12.5 is sent as 12.500000 whatever the system locale. ignored true is sent as
        // checked; anything else is sent as an empty field.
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

	/**
	 * Schema statements for the template tables, written into template export files.
	 */
	static String templateTableSQL;
	static String templatePointTableSQL;
	
	/**
	 * Lists pending deletions as delete lines: every deleted job and config, plus deleted batches
	 * that pass the gage check below. The gage set is read with getGagesNonLocking because the
	 * flag is already held here.
	 */
	public static String deleteFromNet()
	{
		waitForLock();
		Set<String> gages = getGagesNonLocking().keySet();
		StringBuffer ret = new StringBuffer();
		Statement stmt = null;
		try 
		{
			stmt = posisoftdbConnection.createStatement();
			
			//delete jobs
			ResultSet rs = stmt.executeQuery("SELECT job_id FROM deleted_jobs;");
			while(rs.next()) 
				ret.append("delete,j,"+rs.getString("job_id")+"\n");
			rs.close();
			
			//delete configs
			rs = stmt.executeQuery("SELECT c_id FROM deleted_config;");
			while(rs.next()) 
				ret.append("delete,config,"+rs.getString("c_id")+"\n");
			rs.close();

			//delete replay batches
			rs = stmt.executeQuery("SELECT batch_uid FROM deleted;");
			while(rs.next()) 
			{
				// For B00001_0722570_3_12345 the seventh character is _ and the second part is
				// 0722570. Integer.valueOf drops the leading zero, so 722570 is compared with the
				// gage serials. A part that is not a number throws, is printed, and that uid is
				// skipped.
				if(rs.getString("batch_uid").charAt(6) == '_')
				{
					String gage_sn = rs.getString("batch_uid").split("_")[1];//batch_uid format yyMMdd_sn_...
					try
					{
						int gage_sn_int = Integer.valueOf(gage_sn);
						
						debug("gage_sn_int:"+gage_sn_int);
						
						if(gages.contains(gage_sn_int+""))//only report deleting values if this is a rb and the SN is in the existing tree
							ret.append("delete,rb,"+rs.getString("batch_uid")+"\n");
					}
					catch(Exception e)
					{
						e.printStackTrace();
					}			
				}
			}
			rs.close();

			stmt.close();
		} 
		catch ( Exception e ) 
		{
			e.printStackTrace();
			System.exit(0);
		}	
		freeLock();
		return ret.toString();
	}
	
	/**
	 * Serialises jobs flagged for sync, their links, job pictures and configs as lines. Links go
	 * out for every job with sync 2, with ignored as 1 or 0. The config with _id 1 is never sent.
	 * Double quotes are stripped from job notes before encoding.
	 */
	public static String exportToNet()
	{
		waitForLock();
		StringBuffer ret = new StringBuffer();
		Statement stmt = null;
		try 
		{
			stmt = posisoftdbConnection.createStatement();
			
			//export jobs
			ResultSet rs = stmt.executeQuery("SELECT * FROM j where sync=2;");
			while(rs.next()) 
				ret.append("j,"+rs.getString("job_id")+","+util.b64utf8(rs.getString("job_name"))+","+rs.getString("timestamp")+","+util.b64utf8(rs.getString("note_text").replace("\"", ""))+","+util.b64utf8(rs.getString("custom_fields"))+","+rs.getString("parent_id")+"\n");
			rs.close();

			//export job batch links 
			rs = stmt.executeQuery("SELECT * FROM jbLink where job_id IN (SELECT job_id FROM j WHERE sync=2);");
			while(rs.next()) 
				ret.append("jbl,"+rs.getString("job_id")+","+rs.getString("batch_uid")+","+(rs.getString("ignored").equals("true")?"1":"0")+","+rs.getString("priority")+"\n");
			rs.close();

			//export job picture needing syncing 
			rs = stmt.executeQuery("SELECT job_id,picture FROM j where pic_sync=2;");
			while(rs.next()) 
				ret.append("pic,j,"+rs.getString("job_id")+","+rs.getString("picture")+"\n");
			rs.close();

			//export configs needing syncing 
			rs = stmt.executeQuery("SELECT * FROM config where sync=2 AND _id>1;");//only export configs not in the "default" _id=1
			while(rs.next()) 
				ret.append("config,"+rs.getString("c_id")+","+util.b64utf8(rs.getString("c_name"))+","+util.b64utf8(rs.getString("json"))+"\n");
			rs.close();

			stmt.close();
		} 
		catch ( Exception e ) 
		{
			e.printStackTrace();
			System.exit(0);
		}	
		freeLock();
		return ret.toString();
	}
	
	/**
	 * Counts value rows with sync 2 for the given gages. SNs is split on commas, and each trimmed,
	 * non-empty part becomes one bound parameter through setListValue. The getGageSNString form
	 * '12','9' therefore yields two placeholders.
	 */
	public static int exportToNetCount(String SNs)
	{
		waitForLock();
		int ret = 0;
		PreparedStatement stmt = null;
		try 
		{
			List<String> sns = new ArrayList<String>();
			if(SNs != null)
			{
				for(String s : SNs.split(","))
				{
					s = s.trim();
					if(s.length() > 0)
						sns.add(s);
				}
			}
			StringBuilder placeholders = new StringBuilder();
			for(int i = 0; i < sns.size(); i++)
				placeholders.append(i == 0 ? "?" : ",?");
			
			stmt = posisoftdbConnection.prepareStatement("SELECT count(*) c,(select gagesn from rb where rb.batch_uid=b.batch_uid) gagesn FROM b where sync=2  and gagesn in ("+placeholders+");");
			for(int i = 0; i < sns.size(); i++)
				setListValue(stmt, i+1, sns.get(i));
			
			//export b rows needing syncing 
			ResultSet rs = stmt.executeQuery();
			while(rs.next()) 
				ret = rs.getInt("c");
			rs.close();

			stmt.close();
		} 
		catch ( Exception e ) 
		{
			e.printStackTrace();
			System.exit(0);
		}	
		freeLock();
		return ret;
	}
	
	/**
	 * Binds one list item. A single-quoted item is unquoted and its doubled quotes collapsed, so
	 * 'it''s' binds it's. Otherwise a whole number binds as a long and anything else as the raw
	 * text, so '722570' binds a string while 722570 binds a number.
	 */
	private static void setListValue(PreparedStatement ps, int index, String value) throws SQLException
	{
		if(value.length() >= 2 && value.startsWith("'") && value.endsWith("'"))
		{
			ps.setString(index, value.substring(1, value.length()-1).replace("''", "'"));
			return;
		}
		try
		{
			ps.setLong(index, Long.parseLong(value));
		}
		catch(NumberFormatException e)
		{
			ps.setString(index, value);
		}
	}
		
	/**
	 * Lists templates with id and name only.
	 */
	public static List<template> getTemplates() 
	{
		waitForLock();
		List<template> ret = new ArrayList<template>();
		Statement stmt = null;
		try
	    {
			stmt = posisoftdbConnection.createStatement();
			ResultSet rs = stmt.executeQuery("SELECT * FROM template;");
		    while(rs.next()) 
		    {
		    	template t = new template();
		    	t.id = rs.getInt("_id");
		    	t.template_name = rs.getString("template_name");
		    	ret.add(t);
		    }
			rs.close();
			stmt.close();
	    }
	    catch ( Exception e ) 
	    {
			e.printStackTrace();
			System.exit(0);
		}
		freeLock();
		return ret;
	}

	/**
	 * Loads one template by _id; one that does not exist comes back with default fields.
	 */
	public static template getTemplate(int id) 
	{
		waitForLock();
		template ret = new template();
		Statement stmt = null;
		try
	    {
			stmt = posisoftdbConnection.createStatement();
			ResultSet rs = stmt.executeQuery("SELECT * FROM template WHERE _id="+id+";");
		    while(rs.next()) 
		    {
		    	ret.id = rs.getInt("_id");
		    	ret.template_name = rs.getString("template_name");
		    }
			rs.close();
			stmt.close();
	    }
	    catch ( Exception e ) 
	    {
			e.printStackTrace();
			System.exit(0);
		}
		freeLock();
		return ret;
	}
	
	/**
	 * Returns a template's points with the highest index_order first and _id breaking ties.
	 * updateTemplatePointsOrder and exportBatchTempate read points in the same order.
	 */
	public static List<templatePoint> getTemplatePoints(int template_id) 
	{
		waitForLock();
		List<templatePoint> ret = new ArrayList<templatePoint>();
		Statement stmt = null;
		try
	    {
			stmt = posisoftdbConnection.createStatement();
			ResultSet rs = stmt.executeQuery("SELECT * FROM template_point WHERE template_id="+template_id+" ORDER BY index_order DESC, _id;");
		    while(rs.next()) 
		    {
		    	templatePoint tp = new templatePoint();
		    	tp.id = rs.getInt("_id");
		    	tp.order = rs.getInt("index_order");
		    	tp.base_picture = rs.getString("base_picture");
		    	tp.picture = rs.getString("picture");
		    	tp.template_id = rs.getInt("template_id");
		    	tp.prompt_text = rs.getString("prompt_text");
		    	tp.note_text = rs.getString("note_text");
		    	tp.x = rs.getInt("x");
		    	tp.y = rs.getInt("y");
		    	tp.zoom = rs.getInt("zoom");
		    	ret.add(tp);
		    }
			rs.close();
			stmt.close();
	    }
	    catch ( Exception e ) 
	    {
			e.printStackTrace();
			System.exit(0);
		}
		freeLock();
		return ret;
	}
	
	public static templatePoint getTemplatePoint(int id) 
	{
		waitForLock();
		templatePoint ret = new templatePoint();
		Statement stmt = null;
		try
	    {
			stmt = posisoftdbConnection.createStatement();
			ResultSet rs = stmt.executeQuery("SELECT * FROM template_point WHERE _id="+id+";");
		    while(rs.next()) 
		    {
		    	ret.id = rs.getInt("_id");
		    	ret.order = rs.getInt("index_order");
		    	ret.picture = rs.getString("picture");
		    	ret.base_picture = rs.getString("base_picture");
		    	ret.template_id = rs.getInt("template_id");
		    	ret.prompt_text = rs.getString("prompt_text");
		    	ret.note_text = rs.getString("note_text");
		    	ret.x = rs.getInt("x");
		    	ret.y = rs.getInt("y");
		    	ret.zoom = rs.getInt("zoom");
		    }
			rs.close();
			stmt.close();
	    }
	    catch ( Exception e ) 
	    {
			e.printStackTrace();
			System.exit(0);
		}
		freeLock();
		return ret;
	}
	
	/**
	 * Rewrites every field of a point. Text fields are bound and numbers embedded in the SQL;
	 * String.valueOf stores a null text field as the text null.
	 */
	public static void updateTemplatePoint(templatePoint tp)
	{
		waitForLock();
		PreparedStatement stmt = null;
		try
		{
			String sql = "UPDATE template_point SET prompt_text=?, note_text=?, picture=?, base_picture=?, x="+tp.x+", y="+tp.y+", zoom="+tp.zoom+", template_id="+tp.template_id+", index_order="+tp.order+" WHERE _id='"+tp.id+"';";
			stmt = posisoftdbConnection.prepareStatement(sql);
			stmt.setString(1, String.valueOf(tp.prompt_text));
			stmt.setString(2, String.valueOf(tp.note_text));
			stmt.setString(3, String.valueOf(tp.picture));
			stmt.setString(4, String.valueOf(tp.base_picture));
		    stmt.executeUpdate();
			stmt.close();
	    }
	    catch ( Exception e ) 
	    {
			e.printStackTrace();
		}
		freeLock();
	}
	
	public static void updateTemplate(template t)
	{
		waitForLock();
		PreparedStatement stmt = null;
		try
		{
			String sql = "UPDATE template SET template_name=? WHERE _id='"+t.id+"';";
			stmt = posisoftdbConnection.prepareStatement(sql);
			stmt.setString(1, String.valueOf(t.template_name));
		    stmt.executeUpdate();
			stmt.close();
	    }
	    catch ( Exception e ) 
	    {
			e.printStackTrace();
		}
		freeLock();
	}
	
	/**
	 * Inserts a template without returning its id; getNewestTempateId reads MAX(_id) afterwards.
	 */
	public static void insertTemplate(template t)
	{
		waitForLock();
		PreparedStatement stmt = null;
		try
		{
			String sql = "INSERT INTO template (template_name) VALUES (?);";
			stmt = posisoftdbConnection.prepareStatement(sql);
			stmt.setString(1, String.valueOf(t.template_name));
		    stmt.executeUpdate();
			stmt.close();
	    }
	    catch ( Exception e ) 
	    {
			e.printStackTrace();
		}
		freeLock();
	}
	
	/**
	 * Deletes the template row only; its template_point rows are not removed here.
	 */
	public static void deleteTemplate(template t)
	{
		waitForLock();
		Statement stmt = null;
		try
		{
			stmt = posisoftdbConnection.createStatement();
			String sql = "DELETE FROM template WHERE _id='"+t.id+"';";
		    stmt.executeUpdate(sql);
			stmt.close();
	    }
	    catch ( Exception e ) 
	    {
			e.printStackTrace();
		}
		freeLock();
	}
		
	/**
	 * Inserts a point with its text fields bound and its numeric fields embedded in the SQL.
	 */
	public static void insertTemplatePoint(templatePoint tp)
	{
		waitForLock();
		PreparedStatement stmt = null;
		try
		{
			String sql = "INSERT INTO template_point (prompt_text,note_text,base_picture,picture,x,y,zoom,template_id,index_order) VALUES (?,?,?,?,"+tp.x+","+tp.y+","+tp.zoom+","+tp.template_id+","+tp.order+");";
			stmt = posisoftdbConnection.prepareStatement(sql);
			stmt.setString(1, String.valueOf(tp.prompt_text));
			stmt.setString(2, String.valueOf(tp.note_text));
			stmt.setString(3, String.valueOf(tp.base_picture));
			stmt.setString(4, String.valueOf(tp.picture));
		    stmt.executeUpdate();
			stmt.close();
	    }
	    catch ( Exception e ) 
	    {
			e.printStackTrace();
		}
		freeLock();
	}

	/**
	 * Returns MAX(_id) of template. An empty table gives a NULL maximum that getInt reads as 0, so
	 * -1 remains only if no row comes back at all.
	 */
	public static int getNewestTempateId() 
	{
		waitForLock();
		int ret = -1;
		Statement stmt = null;
		try
	    {
			stmt = posisoftdbConnection.createStatement();
			ResultSet rs = stmt.executeQuery("SELECT MAX(_id) AS m FROM template;");
		    while(rs.next()) 
		    {
		    	ret = rs.getInt("m");
		    }
			rs.close();
			stmt.close();
	    }
	    catch ( Exception e ) 
	    {
			e.printStackTrace();
			System.exit(0);
		}
		freeLock();
		return ret;
	}

	/**
	 * Returns the highest point _id of the template, or 0 when it has no points.
	 */
	public static int getNewestTempatePointId(int template_id) 
	{
		waitForLock();
		int ret = -1;
		Statement stmt = null;
		try
	    {
			stmt = posisoftdbConnection.createStatement();
			ResultSet rs = stmt.executeQuery("SELECT MAX(_id) AS m FROM template_point WHERE template_id="+template_id+";");
		    while(rs.next()) 
		    {
		    	ret = rs.getInt("m");
		    }
			rs.close();
			stmt.close();
	    }
	    catch ( Exception e ) 
	    {
			e.printStackTrace();
			System.exit(0);
		}
		freeLock();
		return ret;
	}
	
	public static void deleteTemplatePoint(templatePoint tp)
	{
		waitForLock();
		Statement stmt = null;
		try
		{
			stmt = posisoftdbConnection.createStatement();
			String sql = "DELETE FROM template_point WHERE _id="+tp.id+";";
		    stmt.executeUpdate(sql);
			stmt.close();
	    }
	    catch ( Exception e ) 
	    {
			e.printStackTrace();
		}
		freeLock();
	}
	
	/**
	 * Moves a point one place up (-1) or down (1) and renumbers all points of its template. Points
	 * are read in display order into position→id, the two positions swap ids, and each point gets
	 * index_order = count − position. With three points, the first shown gets 3 and the last 1,
	 * matching the DESC order. An unknown point, a move up from the top or a move down from the
	 * bottom changes nothing.
	 */
	public static void updateTemplatePointsOrder(templatePoint tp, int direction)//direction: -1 up, 1 down
	{
		waitForLock();
		HashMap<Integer,Integer> ordering = new HashMap<Integer,Integer>();//key: position in the current order, value: id
		int index = 0;
		int currentIndex = -1;
		Statement stmt = null;
		try 
		{
			stmt = posisoftdbConnection.createStatement();
			ResultSet rs = stmt.executeQuery("SELECT * FROM template_point WHERE template_id="+tp.template_id+" ORDER BY index_order DESC, _id;");
		    while(rs.next()) 
		    {
		    	int id = rs.getInt("_id");
		    	if(id == tp.id)
		    		currentIndex = index;
		    	ordering.put(index++,id);
		    }
			rs.close();
			stmt.close();
			
			// Each early return releases the flag itself, because the freeLock at the end is not
			// reached.
			if(currentIndex == -1)//if the tp can't be found in template points, leave now
			{
				freeLock();
				return;
			}
			
			if(currentIndex == 0 && direction == -1)
			{
				freeLock();
				return;
			}
			
			int newIndex = currentIndex+direction;
			if(newIndex >= ordering.size())
			{
				freeLock();
				return;
			}
						
			int idAtNewIndex = ordering.get(newIndex);
			ordering.put(currentIndex,idAtNewIndex);
			ordering.put(newIndex,tp.id);
			
			for(Map.Entry<Integer, Integer> entry : ordering.entrySet())//update the index_order for all points
			{
				stmt = posisoftdbConnection.createStatement();
				String sql = "UPDATE template_point SET index_order = "+(index-entry.getKey())+" WHERE _id="+entry.getValue()+";";
			    stmt.executeUpdate(sql);
				stmt.close();
			}
	    }
	    catch ( Exception e ) 
	    {
			e.printStackTrace();
			System.exit(0);
		}
		freeLock();
	}

	/**
	 * Builds the text form of one template: its name, a line holding 1, then three lines per point
	 * in display order. Those are the prompt and note passed through util.b64utf8, and the picture
	 * as stored.
	 */
	public static String exportBatchTempate(int id) 
	{
		waitForLock();
		StringBuilder sb = new StringBuilder();
		Statement stmt = null;
		try 
		{
			stmt = posisoftdbConnection.createStatement();
			ResultSet rs = stmt.executeQuery("SELECT template_name FROM template WHERE _id="+id+";");
			while(rs.next()) 
			{
				sb.append(rs.getString("template_name")+"\n");
				sb.append("1\n");
			}
			rs.close();
			stmt.close();
			
			stmt = posisoftdbConnection.createStatement();
			rs = stmt.executeQuery("SELECT * FROM template_point WHERE template_id="+id+" ORDER BY index_order DESC, _id;");
			while(rs.next()) 
			{
			    sb.append(util.b64utf8(rs.getString("prompt_text"))+"\n");
			    sb.append(util.b64utf8(rs.getString("note_text"))+"\n");
			    sb.append(rs.getString("picture")+"\n");
			}
			rs.close();
			stmt.close();
		} 
		catch ( Exception e ) 
		{
			e.printStackTrace();
			System.exit(0);
		}
		freeLock();
		return sb.toString(); 
	}
	
	/**
	 * Writes the selected templates to filename as a new SQLite file. The temporary file gets the
	 * global and template schemas, dbVer 5 and dbType batchtemplates, and is filled by
	 * moveBatchTemplates. It is then closed and copied out with main.copyFile. Returns false after
	 * printing any exception; the flag is released on both paths.
	 */
	public static boolean exportBatchTemplates(String filename, ArrayList<Integer> ids)
	{
		waitForLock();
		Connection tempdbConnection = null;
		try
		{
			// Deleting the old file first means the schema statements run against an empty
			// database.
			File file = new File(tempdbLocation);
			if(file.exists())
				file.delete();
			
			tempdbConnection = DriverManager.getConnection("jdbc:sqlite:"+tempdbLocation);
		    for(String s : new String[]{gTableSQL,templateTableSQL,templatePointTableSQL,"INSERT INTO global VALUES ('dbVer','5');","INSERT INTO global VALUES ('dbType','batchtemplates');"})
		    {
			    Statement stmt = tempdbConnection.createStatement();
		    	stmt.executeUpdate(s);
			    stmt.close();
		    }
		    
		    moveBatchTemplates(tempdbConnection,posisoftdbConnection,ids);
		    tempdbConnection.close();

		    main.copyFile(new File(tempdbLocation),new File(filename));
		    
		    freeLock();
		    return true;
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
			if (tempdbConnection != null) {
				try { tempdbConnection.close(); } catch (SQLException ce) { ce.printStackTrace(); }
			}
			freeLock();
			return false;
		}
	}
	
	/**
	 * Copies filename over the temporary file, then copies every template in it into the local
	 * database with new ids. Importing the same file twice therefore adds the templates twice.
	 */
	public static boolean importBatchTemplates(String filename)
	{
		waitForLock();
		Connection tempdbConnection = null;
		try
		{
			// REPLACE_EXISTING overwrites the previous temporary file.
			Files.copy(new File(filename).toPath(), new File(tempdbLocation).toPath(), StandardCopyOption.REPLACE_EXISTING);
			
			//do the imports here
			tempdbConnection = DriverManager.getConnection("jdbc:sqlite:"+tempdbLocation);
			ArrayList<Integer> ids = new ArrayList<Integer>();
		    Statement stmt = tempdbConnection.createStatement();
		    ResultSet rs = stmt.executeQuery("SELECT _id FROM template;");
		    while(rs.next()) 
		    {
		    	ids.add(rs.getInt("_id"));
		    }
			rs.close();
		    stmt.close();
		    
		    moveBatchTemplates(posisoftdbConnection,tempdbConnection,ids);
		    tempdbConnection.close();

		    freeLock();
		    return true;
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
			if (tempdbConnection != null) {
				try { tempdbConnection.close(); } catch (SQLException ce) { ce.printStackTrace(); }
			}
			freeLock();
			return false;
		}
	}
	
	/**
	 * Copies each listed template from from into to; the target connection is the first argument.
	 * The new id is read back as MAX(_id) on to, and the points are inserted under it in _id order
	 * with their fields bound as text. An id missing from from still creates a template with an
	 * empty name.
	 */
	private static void moveBatchTemplates(Connection to, Connection from, ArrayList<Integer> ids) throws SQLException
	{
	    for(int id : ids)
	    {
	    	int insertId = 0;
		    String templateName = "";
		    Statement fromStatment = from.createStatement();
			ResultSet rs = fromStatment.executeQuery("SELECT * FROM template WHERE _id='"+id+"';");
		    while(rs.next()) 
		    {
		    	templateName += rs.getString("template_name");
		    }
			rs.close();
			fromStatment.close();
			
		    PreparedStatement insertStatement = to.prepareStatement("INSERT INTO template (template_name) VALUES (?);");
		    insertStatement.setString(1, templateName);
			insertStatement.executeUpdate();
		    insertStatement.close();
		    
		    Statement toStatement = to.createStatement();
			rs = toStatement.executeQuery("SELECT MAX(_id) AS m FROM template;");	    
		    while(rs.next()) 
		    	insertId = rs.getInt("m");
			rs.close();
		    toStatement.close();
		    
			fromStatment = from.createStatement();
			rs = fromStatment.executeQuery("SELECT * FROM template_point WHERE template_id='"+id+"' ORDER BY _id;");
		    while(rs.next()) 
		    {
		    	String sql = "INSERT INTO template_point (template_id,prompt_text,note_text,base_picture,picture,x,y,zoom,index_order) VALUES ("+insertId+",?,?,?,?,?,?,?,?);";
			    insertStatement = to.prepareStatement(sql);
			    insertStatement.setString(1, String.valueOf(rs.getString("prompt_text")));
			    insertStatement.setString(2, String.valueOf(rs.getString("note_text")));
			    insertStatement.setString(3, String.valueOf(rs.getString("base_picture")));
			    insertStatement.setString(4, String.valueOf(rs.getString("picture")));
			    insertStatement.setString(5, rs.getString("x"));
			    insertStatement.setString(6, rs.getString("y"));
			    insertStatement.setString(7, rs.getString("zoom"));
			    insertStatement.setString(8, rs.getString("index_order"));
				insertStatement.executeUpdate();
			    insertStatement.close();
		    }
			rs.close();
		    fromStatment.close();
	    }
	}
	
	/**
	 * Sets 2 on the batch's rb row, its value_no 0 rows and its pictures, so the next export sends
	 * all of them.
	 */
	public static void flagBatchForSyncing(String batch_uid)
	{
		waitForLock();
		PreparedStatement stmt = null;
		try 
		{
			stmt = posisoftdbConnection.prepareStatement("UPDATE rb SET sync=2,pic_sync=2 WHERE batch_uid=?;");
			stmt.setString(1, batch_uid);
			stmt.executeUpdate();
			stmt.close();
			stmt = posisoftdbConnection.prepareStatement("UPDATE b SET sync=2,pic_sync=2 WHERE batch_uid=? and value_no=0;");
			stmt.setString(1, batch_uid);
			stmt.executeUpdate();
			stmt.close();
			stmt = posisoftdbConnection.prepareStatement("UPDATE pic SET sync=2 WHERE batch_uid=?;");
			stmt.setString(1, batch_uid);
			stmt.executeUpdate();
			stmt.close();
		} 
		catch ( Exception e ) 
		{
			e.printStackTrace();
		}
		freeLock();
	}

	/**
	 * Flags a job's data and picture with 2 for the next export.
	 */
	public static void flagJobForSyncing(String job_id) 
	{
		waitForLock();
		PreparedStatement stmt = null;
		try 
		{
			stmt = posisoftdbConnection.prepareStatement("UPDATE j SET sync=2,pic_sync=2 WHERE job_id=?;");
			stmt.setString(1, job_id);
			stmt.executeUpdate();
			stmt.close();
		} 
		catch ( Exception e ) 
		{
			e.printStackTrace();
		}
		freeLock();
	}

	
	//import net db batches, jobs, cure_schedules, etc
	public static void importFromNet(String tablename,String primaryKey,List<LinkedHashMap<String,String>> dicts) {
		// Upserts rows of any table from the net. Keys and values are pasted into the SQL
		// unchanged, so values must already be SQL literals, quoted where needed. The primaryKey
		// entry decides between UPDATE and INSERT. Each dict runs in its own try, so a failure is
		// printed and the remaining dicts continue.
		waitForLock();
		Statement stmt=null;
		for (LinkedHashMap<String,String> dict : dicts) {
			try {
			stmt = posisoftdbConnection.createStatement();
			String q;
			//does this already exist?
			q = "SELECT "+primaryKey+" FROM "+tablename+" WHERE "+primaryKey+"="+dict.get(primaryKey)+";";
			debug(q);
			ResultSet rs=stmt.executeQuery(q);
			if (rs.next()) {
					//update
					String columns="";
					for (String key : dict.keySet()) {
						if (columns.length()>0) columns+=",";
						columns+=key+"="+dict.get(key);
					}
					q = "UPDATE "+tablename+" SET " +columns+" WHERE "+ primaryKey+"="+dict.get(primaryKey)+";" ;
			} else {
				//insert
				 q = "INSERT INTO "+tablename+" ("
						+String.join(",",dict.keySet())+") VALUES ("
						+String.join(",",dict.values())+")";	
			}
			
			debug(q);
			stmt.executeUpdate(q);
			stmt.close();
			}catch (Exception e) {
				e.printStackTrace();
			}
		}
		freeLock();
	}
	/**
	 * Replaces the links of every job named in jblDicts. All existing links of those jobs are
	 * deleted first, then each dict is inserted. The job ids are joined unquoted into IN (…) and
	 * the dict values into VALUES, so they must arrive as SQL literals.
	 */
	public static void importJobLinksFromNet(String tablename,List<LinkedHashMap<String,String>> jblDicts) {
		waitForLock();
		ArrayList<String> jobIds=new ArrayList<String>();
		for (LinkedHashMap<String,String> jblDict : jblDicts) {
			jobIds.add(jblDict.get("job_id"));
		}
		Statement stmt = null;
		try {
			stmt = posisoftdbConnection.createStatement();
			String q ="DELETE FROM jbLink WHERE job_id IN (" 
			+String.join(",",jobIds)+");";
			debug(q);
			stmt.executeUpdate(q);
			for (LinkedHashMap<String,String> jblDict : jblDicts) {
				q = "INSERT INTO jbLink ("
				+String.join(",",jblDict.keySet())+") VALUES ("
				+String.join(",",jblDict.values())+")";
				stmt.executeUpdate(q);
				debug(q);
			}
		stmt.close();
		}catch (Exception e) {
			e.printStackTrace();
		}
		freeLock();
	}
	/**
	 * Removes the given uids, job ids and config ids from the three deletion lists that
	 * deleteFromNet reports. Each list is joined into a double-quoted IN list, so an empty list
	 * becomes IN ("").
	 */
	public static void removedDeletedBatchesAndJobsAndConfigs(ArrayList<String> batches,ArrayList<String> jobs,ArrayList<String> configs) {
		waitForLock();
		Statement stmt = null;
		try {
			stmt = posisoftdbConnection.createStatement();
			String q;
			q="DELETE FROM deleted WHERE batch_uid in (\""+String.join("\",\"",batches)+"\");";
			debug(q);
			stmt.executeUpdate(q);
			q="DELETE FROM deleted_jobs WHERE job_id in (\""+String.join("\",\"",jobs)+"\");";
			debug(q);
			stmt.executeUpdate(q);
			q="DELETE FROM deleted_config WHERE c_id in (\""+String.join("\",\"",configs)+"\");";
			debug(q);
			stmt.executeUpdate(q);
			stmt.close();
		}catch (Exception e) {
			e.printStackTrace();
		}
		freeLock();
		}
	private static void debug(String string) {
	}
	/**
	 * Builds the cure schedule chooser. Position 0 is None with a null id, followed by every
	 * schedule sorted by name.
	 */
	static util.comboStrings getCureSchedules() {
		ArrayList<String> ids=new ArrayList<String>();
		ArrayList<String> name=new ArrayList<String>();
		ids.add(null);name.add("None");
		waitForLock();
		Statement stmt = null;
		try {
			stmt = posisoftdbConnection.createStatement();
			ResultSet rs = stmt.executeQuery( "SELECT schedule_id, name FROM cure_schedule ORDER BY name;" );
			while ( rs.next() ) {
				ids.add(rs.getString("schedule_id"));
				name.add(rs.getString("name"));
			}
			rs.close();
			stmt.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		freeLock();
		util.comboStrings ret = new util.comboStrings(ids.size());
		ret.ids = ids.toArray(ret.ids);
		ret.labels = name.toArray(ret.labels);
		return ret;
	}
	/**
	 * Saves a cure schedule and replaces all its points in one transaction. The name has double
	 * quotes doubled because it sits in a double-quoted literal. activation and exponential are
	 * embedded as given.
	 */
	public static void updateOTLCureSchedule(String id, String name, String activation, ArrayList<viewOTLCureScheduleConfig.schedulePoint> points,int exponential) {
		waitForLock();
		Statement stmt = null;
		try {
			stmt = posisoftdbConnection.createStatement();
			posisoftdbConnection.setAutoCommit(false);
			
			// A blank activation is written as the SQL keyword NULL.
			if (activation.trim().length()<1)
				activation="NULL";
			String q = "REPLACE INTO cure_schedule (schedule_id,name,activation_temp,exponential) VALUES (\""
			+id+"\",\""+name.replace("\"", "\"\"")+"\","+activation+","+exponential+");";
			debug(q);
			stmt.executeUpdate(q);
			q = "DELETE FROM cure_schedule_point WHERE schedule_id=\""+id+"\";";
			debug(q);
			stmt.executeUpdate(q);
			for (viewOTLCureScheduleConfig.schedulePoint p : points) {
				q = "INSERT INTO cure_schedule_point (schedule_id, temp_f, temp_c, time_str) VALUES (\""
					+id+"\","+p.degreesF+","+p.degreesC+",'"+p.time+"');";
				debug(q);
				stmt.executeUpdate(q);			
			}
			posisoftdbConnection.commit();
			stmt.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {posisoftdbConnection.setAutoCommit(true);}catch (Exception e) {e.printStackTrace();}
		freeLock();
	}
	/**
	 * Reads a column as a float, accepting a comma as the decimal separator, so 1,5 gives 1.5. An
	 * empty string returns 99999.9; text that is not a number throws NumberFormatException.
	 */
	static Float getStrFloat(ResultSet rs, String string) throws NumberFormatException, SQLException {
		if (rs.getString(string).replace(",", ".").length()==0)
			return 99999.9f;
		return Float.valueOf(rs.getString(string).replace(",", "."));
	}
	/**
	 * Loads a schedule and its points. A null activation_temp becomes empty, and exponential 1
	 * sets exponentialFit. A schedule that does not exist keeps its defaults and gets no points.
	 */
	static viewOTLCureScheduleConfig.schedule getCureSchedule(String scheduleId) {
		viewOTLCureScheduleConfig.schedule ret = new viewOTLCureScheduleConfig.schedule();
		waitForLock();
		Statement stmt = null;
		try {
			stmt = posisoftdbConnection.createStatement();
			String sql = "SELECT * FROM cure_schedule WHERE schedule_id=\""+scheduleId+"\";";
			debug(sql);
			ResultSet rs = stmt.executeQuery( sql );
			while ( rs.next() ) {
				ret.name = rs.getString("name");
				ret.id = rs.getString("schedule_id");
				ret.activationTemp = rs.getString("activation_temp");
				ret.exponentialFit = rs.getInt("exponential") ==1;
				if (ret.activationTemp ==null)
					ret.activationTemp="";
			}
			sql = "SELECT * FROM cure_schedule_point WHERE schedule_id=\""+scheduleId+"\";";
			debug(sql);
			rs = stmt.executeQuery( sql );
			while ( rs.next() ) {
				viewOTLCureScheduleConfig.schedulePoint sp = new viewOTLCureScheduleConfig.schedulePoint();
				sp.degreesF=rs.getInt("temp_f");
				sp.degreesC=rs.getInt("temp_c");
				sp.time=rs.getString("time_str");
				ret.points.add(sp);
			}
			stmt.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		freeLock();
		return ret;
	}
	/**
	 * Deletes the schedule row and its points in two statements.
	 */
	public static void deleteCureSchedule(String scheduleId) {
		waitForLock();
		Statement stmt = null;
		try {
			stmt = posisoftdbConnection.createStatement();
			String sql = "DELETE FROM cure_schedule WHERE schedule_id=\""+scheduleId+"\";";
			debug(sql);
			stmt.executeUpdate(sql);
			stmt.close();
			stmt = posisoftdbConnection.createStatement();
			sql = "DELETE FROM cure_schedule_point WHERE schedule_id=\""+scheduleId+"\";";
			debug(sql);
			stmt.executeUpdate(sql);
			stmt.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		freeLock();
	}
	/**
	 * Walks up the parent chain through the jobs already in the list and returns false on reaching
	 * a job whose parent is child_id. With A (parent B) and B (parent C) listed, a new C with
	 * parent A checks A, then B, whose parent is C, so the link is rejected. A parent not in the
	 * list ends the walk as top level.
	 */
	private static boolean validParentJob(ArrayList<job> jobs,String parent_id,String child_id) {
		if (parent_id==null || parent_id.length()<1)
			return true;
		for (job j : jobs) {
			if (j.job_id.equals(parent_id)) //found the parent if we didn't dead end, success
			{
				if (j.parent_id.equals(child_id)) //immediate child
					return false;	//loop detected
				return validParentJob(jobs,j.parent_id,child_id);
			}
		}
		//top level job, no loop
		return true;
	}		
	//all jobs except the REPORT job, for the job tree
	public static ArrayList<job> getAllJobs(String sortOn) {
		ArrayList<job> ret = new ArrayList<job>();
		String order=null;
		// batch_name sorts by job_name and rbts by timestamp, both in
		// utilTable.jobBatchTreeSortOrder direction; anything else sorts newest first. The loop
		// check sees only jobs read earlier, so this order decides which link of a loop is cut.
		if (sortOn != null) {
			if (sortOn.equals("batch_name"))
				order="job_name "+(utilTable.jobBatchTreeSortOrder ? "ASC" : "DESC");
			else if (sortOn.equals("rbts"))
				order="timestamp "+(utilTable.jobBatchTreeSortOrder ? "ASC" : "DESC");
		}
		if (order==null)
			order = "timestamp DESC";
		waitForLock();
		try {
				Statement stmt = posisoftdbConnection.createStatement();
				String sql = "SELECT * FROM j WHERE job_id != \"REPORT\" ORDER BY "+order; 
				debug(sql);
				ResultSet rs = stmt.executeQuery( sql );
				while ( rs.next() ) {
					job j = new job();
					j.job_id=rs.getString("job_id");
					j.job_name = rs.getString("job_name");
					j.timestamp = rs.getString("timestamp");
					j.parent_id=rs.getString("parent_id");
					//guarantee that no loops exist
					if (!validParentJob(ret,j.parent_id,j.job_id))
						j.parent_id="";
					if (j.parent_id == null)
						j.parent_id="";
					ret.add(j);
				}
				rs.close();
				stmt.close();
		}catch (Exception e) {
			e.printStackTrace();
		}
		freeLock();
		return ret;
	}
	//if the needle exists, builds a list of all batches matching the needle, otherwise returns all batches
	public static ArrayList<batch> getBatches(String needle) {
		ArrayList<batch> ret = new ArrayList<batch>();
		String filter="";
		waitForLock();
		try {
			// A needle is matched against reading notes, batch names, insert_dt as a prefix, batch
			// notes except for SDF and PDF probes, and probe_type in upper case. The matching uids
			// become an IN filter, so no match gives IN ("") and an empty result.
			if (needle != null && needle.length()>0) {
				String sql = "SELECT batch_uid FROM b WHERE note_text LIKE ?;";
				debug(sql);
				PreparedStatement ps = posisoftdbConnection.prepareStatement(sql);
				ps.setString(1, "%"+needle+"%");
				ResultSet rs = ps.executeQuery();
				Set<String> batches= new HashSet<String>();
				while ( rs.next() ) {
					batches.add(rs.getString("batch_uid"));
				}
				sql = "SELECT batch_uid FROM rb WHERE " +
						"rb.batch_name LIKE ? OR "+
						"insert_dt LIKE ? OR "+
						"(rb.probe_type NOT IN ('SDF','PDF') AND rb.note_text LIKE ?) OR "+
						"probe_type=?";	
				debug(sql);
				ps = posisoftdbConnection.prepareStatement(sql);
				ps.setString(1, "%"+needle+"%");
				ps.setString(2, needle+"%");
				ps.setString(3, "%"+needle+"%");
				ps.setString(4, needle.toUpperCase());
				rs= ps.executeQuery();
				while (rs.next()) {	
					batches.add(rs.getString("batch_uid"));
				}
				if (needle != null)
					filter =" rb.batch_uid IN (\""+String.join("\",\"",batches)+"\") AND";
		
			}
			Statement stmt = posisoftdbConnection.createStatement();
			// Without a needle the filter is empty and the condition batch_uid IS NOT NULL selects
			// every batch.
			String sql = "SELECT * FROM rb WHERE"+filter + " batch_uid IS NOT NULL"; 
			debug(sql);
			ResultSet rs = stmt.executeQuery( sql );
			while ( rs.next() ) {
				batch b = new batch();
				b.batch_uid=rs.getString("batch_uid");
			
				b.batch_name = rs.getString("batch_name");
			
				b.gage_type = rs.getString("gage_type");
				b.gagesn = rs.getInt("gagesn");
				b.probe_sn = rs.getInt("probe_sn");
				b.probe_type = rs.getString("probe_type");
				b.timestamp = rs.getString("timestamp");
				b.reading_count = rs.getInt("reading_count");
				b.batch_defn = rs.getString("batch_defn");
				b.vpr = rs.getInt("vpr");
				b.insertedDate = rs.getString("insert_dt");
				ret.add(b);
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
		freeLock();
		return ret;
	}
	//for a list of batch/job pairs, deletes the associated jbLink entries
	public static void removeBatchesFromJobs(ArrayList<String> selectedBatchJobs) {
		waitForLock();
		HashSet<String> jobs=new HashSet<String>();
		for (String batchJob : selectedBatchJobs) {
			String job_id=util.batchJobToJob(batchJob);	
			if (job_id==null)
				continue;
			Statement stmt;
			try {
				stmt = posisoftdbConnection.createStatement();
				System.out.println("delete["+batchJob+"]["+job_id+"]["+util.batchJobToBatch(batchJob)+"]");
				String sql = "DELETE FROM jbLink WHERE job_id=\""+job_id+"\" AND batch_uid=\""+util.batchJobToBatch(batchJob)+"\";";	
				debug(sql);
				jobs.add(job_id);
				stmt.executeUpdate(sql);
				stmt.close();
			}catch (Exception e) {
				e.printStackTrace();
			}
		}
		freeLock();
		for (String job : jobs)
			reorderJob(job);
	}
	/**
	 * Renumbers a job's link priorities to 1..n in their current order, so 1, 3, 7 become 1, 2, 3,
	 * and flags the job for sync, all in one transaction. On failure an open transaction is rolled
	 * back and autocommit is restored.
	 */
	public static void reorderJob(String job_id){
		waitForLock();
		try {
			ArrayList<String> batches = new ArrayList<String>();
			Statement stmt = posisoftdbConnection.createStatement();
			String sql="SELECT batch_uid FROM jbLink WHERE job_id=\""+job_id+"\" ORDER BY priority";	
			debug(sql);
			ResultSet rs = stmt.executeQuery(sql);
			while (rs.next()) {
				batches.add(rs.getString("batch_uid"));
			}
			stmt.close();
			posisoftdbConnection.setAutoCommit(false);
			int i=1;
			stmt=posisoftdbConnection.createStatement();
			for ( String batch_uid: batches) {
				stmt.executeUpdate("UPDATE jbLink SET priority="+i+" WHERE batch_uid=\""+batch_uid+"\" AND job_id=\""+job_id+"\";");
				i++;
			}
			sql ="UPDATE j SET sync=2 WHERE job_id='"+job_id+"';";
			debug(sql);
			stmt.executeUpdate(sql);
			stmt.close();
			posisoftdbConnection.commit();
			posisoftdbConnection.setAutoCommit(true);
		}catch (Exception e) {
			e.printStackTrace();
			try {
				if (!posisoftdbConnection.getAutoCommit())
					posisoftdbConnection.rollback();
			} catch (SQLException se) {
				se.printStackTrace();
			}
			try {posisoftdbConnection.setAutoCommit(true);}catch (Exception se) {se.printStackTrace();}
		}
		freeLock();
	}
	/**
	 * Sets a job's parent and flags it for sync. A job cannot be its own parent, nor have one of
	 * its descendants as parent; the descendant check runs with haveLock true inside the held
	 * flag. A null parent clears the link with SQL NULL and leaves sync unchanged.
	 */
	public static void updateJobParent(String job_id, String parent_id) {
		if (parent_id != null && parent_id.equals(job_id))
			return;
		waitForLock();
		//cannot be a child of its own descendants that would be loopy
		if (getJobDescendants(job_id,true).contains(parent_id)) {
			freeLock();
			return;
		}
		try {
			Statement stmt =  posisoftdbConnection.createStatement();
			String sql = "UPDATE j SET parent_id=\""+parent_id+"\",sync=2 WHERE job_id=\""+job_id+"\";";
			if (parent_id==null)
				sql="UPDATE j SET parent_id = NULL WHERE job_id=\""+job_id+"\";";
			debug(sql);
			stmt.executeUpdate(sql);
			stmt.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		freeLock();
	}
	/**
	 * Returns every job below job_id, depth first, with each child followed directly by its own
	 * descendants.
	 */
	public static ArrayList<String> getJobDescendants(String job_id,boolean haveLock) {
		ArrayList<String> ret = new ArrayList<String>();
		if (!haveLock)
			waitForLock();
		try {
			Statement stmt =  posisoftdbConnection.createStatement();
			String sql = "SELECT job_id from j WHERE parent_id=\""+job_id+"\";";
			debug(sql);
			ResultSet rs = stmt.executeQuery( sql );
			while ( rs.next() ) {
				ret.add(rs.getString("job_id") );
				ret.addAll(getJobDescendants(rs.getString("job_id"),true));
			}
			stmt.close();
		}catch (Exception e) {
			e.printStackTrace();
		}
		if (!haveLock)
			freeLock();
		return ret;
	}
	
	//can be sorted on columns from either the jbLink or batch table
	public static ArrayList<jobBatchLink> getLinks(HashSet<String> expanded, String sortOn) {
		System.out.println("sortOn ["+sortOn+"] expanded ["+expanded+"]");
		ArrayList<jobBatchLink> ret = new ArrayList<jobBatchLink>();
		// The empty id is removed from the caller's set itself, so the set is changed. A set
		// holding only * skips the linked query; any other set lists the links of those job ids.
		if (expanded.contains(""))
			expanded.remove("");
		String order=null;
		// Only the listed column names can reach ORDER BY, and rbts maps to timestamp.
		if (sortOn ==null)
			order = "timestamp DESC";
		else
			switch (sortOn) {
			case "gagesn":
			case "priority":
			case "probe_sn":
			case "probe_type":
			case "batch_name":
			case "timestamp":
			case "ignored":
			case "reading_count":
				order = sortOn+" "+(utilTable.jobBatchTreeSortOrder ? "ASC" : "DESC");
				break;
			case "rbts" :
				order="timestamp "+(utilTable.jobBatchTreeSortOrder ? "ASC" : "DESC");
				break;
			}
		
		waitForLock();
		//show the jbLinks of the expanded jobs
		if (expanded.size() >1 || !expanded.contains("*")) {
			try {
				Statement stmt = posisoftdbConnection.createStatement();
				String sql = "SELECT priority,ignored,jbLink.batch_uid,job_id FROM jbLink left join rb ON jbLink.batch_uid=rb.batch_uid WHERE job_id IN (\""+String.join("\",\"",expanded)+"\") ORDER BY "+order;
				debug(sql);
				ResultSet rs = stmt.executeQuery( sql );
				while ( rs.next() ) {
					ret.add(new jobBatchLink(rs.getInt("priority"), Boolean.valueOf(rs.getString("ignored")), rs.getString("batch_uid"),rs.getString("job_id")));
				}
			}catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		// priority and ignored are jbLink columns, so the unlinked query, which reads only rb,
		// falls back to newest first.
		if (sortOn ==null || sortOn.equals("priority") || sortOn.equals("ignored"))
		order = "timestamp DESC";
		try {
			//always show batches not linked to any job
			Statement stmt = posisoftdbConnection.createStatement();
			// Unlinked means not linked to any existing job other than REPORT, so batches linked
			// only to REPORT or to missing jobs also appear.
			String sql = "SELECT batch_uid FROM rb WHERE rb.batch_uid NOT IN" 
			+" (SELECT batch_uid FROM jbLink jl WHERE job_id !=\"REPORT\" AND jl.job_id IN (SELECT job_id FROM j)) ORDER BY "+order;
			debug(sql);
			ResultSet rs = stmt.executeQuery( sql );
			while ( rs.next() ) {
				ret.add(new jobBatchLink(0,false,rs.getString("batch_uid"),""));
			}

		}catch (Exception e) {
			e.printStackTrace();
		}
		freeLock();
		return ret;
	}
	
	/**
	 * Returns the ids of all jobs that have at least one link.
	 */
	public static HashSet<String> getAllParentJobs() {
		HashSet<String> ret =new HashSet<String>(); 
		waitForLock();
		try {
			Statement stmt =  posisoftdbConnection.createStatement();
			String sql = "SELECT DISTINCT job_id FROM jbLink;";
			debug(sql);
			ResultSet rs = stmt.executeQuery( sql );
			while ( rs.next() ) {
				ret.add(rs.getString("job_id"));
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
		
		freeLock();
		return ret;
	}
	
}
