package com.taltevik.posisoft;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

public class database {
	static Connection posisoftdbConnection = null;
	
	//import net db batches, jobs, cure_schedules, etc
	public static void importFromNet(String tablename,String primaryKey,List<LinkedHashMap<String,String>> dicts) {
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
			}catch (Exception e) {
				e.printStackTrace();
			}
		}
		freeLock();
	}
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
	public static void updateOTLCureSchedule(String id, String name, String activation, ArrayList<viewOTLCureScheduleConfig.schedulePoint> points,int exponential) {
		waitForLock();
		Statement stmt = null;
		try {
			stmt = posisoftdbConnection.createStatement();
			posisoftdbConnection.setAutoCommit(false);
			
			if (activation.trim().length()<1)
				activation="NULL";
			String q = "REPLACE INTO cure_schedule (schedule_id,name,activation_temp,exponential) VALUES (\""
			+id+"\",\""+name+"\","+activation+","+exponential+");";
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
	static Float getStrFloat(ResultSet rs, String string) throws NumberFormatException, SQLException {
		if (rs.getString(string).replace(",", ".").length()==0)
			return 99999.9f;
		return Float.valueOf(rs.getString(string).replace(",", "."));
	}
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
		}
		freeLock();
	}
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
		if (expanded.contains(""))
			expanded.remove("");
		String order=null;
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
					ret.add(new jobBatchLink(rs.getInt("priority"), rs.getBoolean("ignored"), rs.getString("batch_uid"),rs.getString("job_id")));
				}
			}catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		if (sortOn ==null || sortOn.equals("priority") || sortOn.equals("ignored"))
		order = "timestamp DESC";
		try {
			//always show batches not linked to any job
			Statement stmt = posisoftdbConnection.createStatement();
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
