package com.taltevik.posisoft;

import com.taltevik.posisoft.templates.template;
import com.taltevik.posisoft.templates.templatePoint;
import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * All methods share one static connection and bracket their work with waitForLock and freeLock.
 * Query methods exit the process on any exception, while update methods only print it.
 */
public class database
{
	static String gTableSQL;
	static String templateTableSQL;
	static String templatePointTableSQL;
	public static String tempdbLocation;
	static Connection posisoftdbConnection;
	
	/**
	 * Lists pending deletions as "delete,<kind>,<id>" lines. Replay batches are listed only when
	 * their gage serial is in the current gage map.
	 */
	public static String deleteFromNet()
	{
		waitForLock();
		// The lock is already held here, so the gage lookup uses the non-locking variant.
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
				// batch_uid starts with yyMMdd, so a '_' at index 6 marks the serial-bearing form.
				// A uid shorter than 7 characters throws here and ends the process through the
				// outer catch.
				if(rs.getString("batch_uid").charAt(6) == '_')
				{
					String gage_sn = rs.getString("batch_uid").split("_")[1];//batch_uid format yyMMdd_sn_...
					try
					{
						// Parsing and reprinting drops leading zeros, so "0042" is looked up as
						// "42". A non-numeric serial throws and that row is skipped.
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
	 * Emits one comma-separated line per pending item, where pending means sync=2 or pic_sync=2.
	 * Free-text fields go through util.b64utf8, while ids, timestamps and pictures are written as
	 * stored.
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
	 * SNs is a comma-separated list. Items are trimmed and blank items dropped, so " 12, ,'x'"
	 * gives two placeholders. A null SNs gives an empty IN list.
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
	 * Binds one serial from the comma list. A quoted item like 'a''b' is bound as the text a'b.
	 * Anything Long.parseLong accepts is bound as a number, and everything else as the raw text.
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
	 * When no row matches, the new template is returned with its fields unset. getTemplatePoint
	 * behaves the same way.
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
	
	public static void updateTemplatePoint(templatePoint tp)
	{
		waitForLock();
		PreparedStatement stmt = null;
		try
		{
			String sql = "UPDATE template_point SET prompt_text=?, note_text=?, picture=?, base_picture=?, x="+tp.x+", y="+tp.y+", zoom="+tp.zoom+", template_id="+tp.template_id+", index_order="+tp.order+" WHERE _id='"+tp.id+"';";
			stmt = posisoftdbConnection.prepareStatement(sql);
			// String.valueOf turns a null field into the four-letter text "null", which is what
			// gets stored. The same holds for the other text columns written this way in this
			// class.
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

	public static int getNewestTempateId() 
	{
		waitForLock();
		int ret = -1;
		Statement stmt = null;
		try
	    {
			stmt = posisoftdbConnection.createStatement();
			// MAX over no rows returns one row holding NULL, which getInt reads as 0. So an empty
			// table yields 0, not -1.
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
	 * Swaps one template point with its neighbour in the list order (index_order descending, then
	 * _id) and renumbers the whole template. The early returns free the lock themselves because
	 * they skip the final freeLock.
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
			
			if(currentIndex == -1)//if the tp can't be found in template points, leave now
			{
				freeLock();
				return;
			}
			
			// Moving the first point up is a no-op. Moving the last point down is caught by the
			// size check below.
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
				// Positions are rewritten as the row count minus the position, so the top point
				// gets the highest index_order. With three points A,B,C and B moved up, the order
				// becomes B,A,C and they get 3,2,1. Every point is rewritten, so ties and gaps
				// become a run from n down to 1.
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
	 * Text layout is: the name line, a line "1", then three lines per point (prompt, note,
	 * picture). Points come in the same order as getTemplatePoints.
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
	 * Builds a fresh SQLite file at tempdbLocation holding only the chosen templates, then copies
	 * it to filename. Returns false on any failure and still releases the lock.
	 */
	public static boolean exportBatchTemplates(String filename, ArrayList<Integer> ids)
	{
		waitForLock();
		try
		{
			File file = new File(tempdbLocation);
			// Removing the old file first lets the CREATE statements below run against an empty
			// database.
			if(file.exists())
				file.delete();
			
			Connection tempdbConnection = DriverManager.getConnection("jdbc:sqlite:"+tempdbLocation);
		    // The global rows tag the file as a version 5 batchtemplates database.
		    for(String s : new String[]{gTableSQL,templateTableSQL,templatePointTableSQL,"INSERT INTO global VALUES ('dbVer','5');","INSERT INTO global VALUES ('dbType','batchtemplates');"})
		    {
			    Statement stmt = tempdbConnection.createStatement();
		    	stmt.executeUpdate(s);
			    stmt.close();
		    }
		    
		    moveBatchTemplates(tempdbConnection,posisoftdbConnection,ids);

		    main.copyFile(new File(tempdbLocation),new File(filename));
		    
		    freeLock();
		    return true;
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
			freeLock();
			return false;
		}
	}
	
	/**
	 * Copies filename over the temp database and appends all of its templates to the main database
	 * under new _ids. Existing templates are never replaced.
	 */
	public static boolean importBatchTemplates(String filename)
	{
		waitForLock();
		try
		{
			main.copyFile(new File(filename),new File(tempdbLocation));
			
			//do the imports here
			Connection tempdbConnection = DriverManager.getConnection("jdbc:sqlite:"+tempdbLocation);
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

		    freeLock();
		    return true;
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
			freeLock();
			return false;
		}
	}
	
	/**
	 * Argument order is (to, from). Each template gets a fresh _id in the destination, and its
	 * points are re-pointed to it with their index_order kept. A missing source id still inserts a
	 * template with an empty name.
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
			// The new _id is read back as MAX(_id). This relies on no other insert into template
			// happening in between, which the callers' held lock covers for the main database.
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
			    // Numeric columns are copied as text and left to SQLite's column affinity.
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
			// Only the value_no=0 row of each batch in b is flagged. Setting 2 marks rows for the
			// sync=2 export queries.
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
}
