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

import org.apache.commons.codec.binary.Base64;
import org.json.JSONObject;

/**
 * All access to the shared connection goes through static methods that bracket their work with
 * waitForLock() and freeLock().
 */
public class database {
	static Connection posisoftdbConnection;
	static AtomicBoolean databaseLock;

	/**
	 * Closes the shared connection; every other method here then fails and reports it through its
	 * own catch.
	 */
	public static void stop(){
		try {
			posisoftdbConnection.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Fills the database with bCount generated batches of rCount readings each.
	 */
	public static void filldatabase(int bCount,int rCount){
		
		
		for(int i=0;i<bCount;i++){
			
			HashMap<String, String> b = new HashMap<String, String>();
			
			b.put("batch_uid","B00001_0722570_"+i+"_"+(int)(Math.random()*99999));
			b.put("batch_name","Big"+i+"_"+(int)(Math.random()*999));
			// Time parts are not zero-padded, e.g. "2017-02-22 7:5:30"; hour is 0-23, minute and
			// second 0-58.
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
			b.put("sync","2");
			
			// The batch row is written first, and its batch_uid is then reused for every reading
			// below.
			database.insertBatch(b,null);
			

			Statement stmt = null;
			
			try {
				for(int j=0;j<rCount;j++){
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
	 * Spins until this caller is the one that flips the flag from false to true, polling every 2
	 * seconds. The lock is not reentrant, so a method that already holds it must not call another
	 * method here that waits for it again.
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
	 * Clears the flag unconditionally. It must be called exactly once per waitForLock(), including
	 * after a caught exception.
	 */
	public static void freeLock(){
		databaseLock.set(false);
	}
	
	/**
	 * Job ids run JA0..JA(jCount-1); the month part comes out as 0-11 and the hour as 0-22.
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
	 * Stores a new report config under a name made unique among existing configs and returns the
	 * highest _id afterwards, or 0 if anything failed. The lock is held across the insert and the
	 * max(_id) read, so no other write from this class can land in between.
	 */
	public static int insertPDFConfig(String reportName,String json){
		waitForLock();
		int id = 0;
		Statement stmt = null;
		try {
			// Runs while the lock is held, which is why the count inside passes haveLock=true. -1
			// is used because the new row doesn't exist yet.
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
	 * Keeps only letters, digits, whitespace and parentheses, then bumps a trailing "(n)" until no
	 * other config row (other than id) has the name. "Report" becomes "Report(2)", "Report(3)"
	 * becomes "Report(4)", and "Report(x)" fails to parse and becomes "Report(x)(2)".
	 */
	private static String reportNameCleanup(String reportName,int id){
		reportName = reportName.replaceAll("[^a-zA-Z0-9\\s()]", "");
		while(getConfigCount(reportName,id,true) > 0){
			if (reportName.endsWith(")") && reportName.contains("(")){
				try{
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
	 * Counts configs named name whose _id differs from id. haveLock=true means the caller already
	 * holds the lock; passing false there would wait forever. Any SQL error ends the process.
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
	
	public static void insertCustomFields(String id, String name, String data){
		waitForLock();
		PreparedStatement stmt = null;
		
		try {
			// The fixed-width yyyyMMddHHmmssSSS form sorts as text in time order, which the ORDER
			// BY timestamp DESC in getCustomFields depends on.
			String timestamp = new SimpleDateFormat("yyyyMMddHHmmssSSS").format(Calendar.getInstance().getTime());
			String sql = "REPLACE INTO cf (cf_id,cf_name,timestamp,data) VALUES (?,?,?,?);";
			stmt = posisoftdbConnection.prepareStatement(sql);
			stmt.setString(1, id);
			stmt.setString(2, name);
			stmt.setString(3, timestamp);
			stmt.setString(4, data);
			String logged = sql+" "+id+","+name+","+timestamp+","+data;
			// Only the first 120 characters are logged, because data can be long.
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
	
	public static void updatePDFConfig(int id,String name,String json){
		waitForLock();
		PreparedStatement stmt = null;
		try {
			// Passing this row's own id means keeping its current name doesn't count as a clash.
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
	
	public static HashMap<String,String> getConfigAsHashMap(){
		return getConfigAsHashMap(Integer.valueOf(main.globalConfig.get("reportConfig")));
	}
	
	/**
	 * Stored JSON keys override the defaults put in first.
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
	 * Returns two parallel arrays, names then ids. Index 0 is always "Blank" with id "", followed
	 * by saved entries, newest first.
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
		
		ret.add((String[]) cf_names.toArray(new String[cf_names.size()]));
		ret.add((String[]) cf_ids.toArray(new String[cf_ids.size()]));
		
		freeLock();
		return ret;
	}
	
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
	 * Reads from its own connection to dbName, opened and closed here, not from the shared one.
	 * The lock is still taken.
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
	
	public static HashMap<Integer,String> getProbeNames(String sn){
		waitForLock();
		Statement stmt = null;
		HashMap<Integer,String> ret = new HashMap<Integer,String>();
		
		try {
			stmt = posisoftdbConnection.createStatement();
	        ResultSet rs = stmt.executeQuery( "SELECT * FROM probe_name;" );
            while ( rs.next() ) {
            	// The sn column is read as an int key.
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
	
	public static batch getBatch(String batch_uid){
		return getBatch(batch_uid,"");
	}
	
	/**
	 * Exits the process if no rb row matches batch_uid. Pictures from the pic table are added
	 * keyed by their _id.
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
                ret.note_text = rs.getString("note_text").replace("\r", "");
                ret.picture = rs.getString("picture");
                ret.probe_sn = rs.getInt("probe_sn");
                ret.probe_type = rs.getString("probe_type");
                ret.substrate = rs.getString("substrate");
                ret.timestamp = rs.getString("timestamp");
                ret.vpr = rs.getInt("vpr");
                // Runs inside the held lock, hence the true argument.
                ret.jobLink = getBatchIgnoredFlag(batch_uid,job_id,true);
                ret.reading_count = rs.getInt("reading_count");
                ret.sync = rs.getInt("sync");
                ret.pic_sync = rs.getInt("pic_sync");
                // Hack to fix up batch definitions: Get rid of the "Layer Names"
                if (ret.probe_type.contains("200") ) {
                	String batchDefn = ret.batch_defn;
                	// An empty definition is replaced by a one-layer default before the rewrite
                	// below.
                	if (batchDefn.equals("")) {
                		batchDefn = "<LayerColours><Layer1Colour>red</Layer1Colour></LayerColours><LayerNames><Layer1Name>Thickness</Layer1Name></LayerNames>";
                	}
                	// Merges the names block into the colours block, e.g.
                	// "<LayerColours>A</LayerColours><LayerNames>B</LayerNames>" becomes
                	// "<LayerColours>AB</LayerColours>".
                	batchDefn = batchDefn.replace("</LayerColours><LayerNames>", "");
                	batchDefn = batchDefn.replace("</LayerNames>", "</LayerColours>");
                	ret.batch_defn = batchDefn;
                }
                ret.init();
            }
            
            if(ret.batch_uid == null){
            	new Exception().printStackTrace();
            	System.out.println("can't find:"+batch_uid);
            	System.exit(0);
            }
            
            rs.close();
            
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
	 * Returns 0 when no row matches. Any SQL error ends the process.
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

		// Released before decoding, since decoding doesn't touch the connection.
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
	 * Resolves only HashMap and String while deserializing. Any other class in the stream throws
	 * InvalidClassException before it is loaded, so adding a new value type to custom fields means
	 * adding it here too.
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
	 * Takes no lock, so callers must already hold it. Returns 0 if no row matches; any SQL error
	 * ends the process.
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
}
