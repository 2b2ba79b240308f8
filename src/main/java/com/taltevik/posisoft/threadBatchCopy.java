/*
 * Runs a list of SQL statements in one transaction on a background thread. With an empty dbName it
 * uses the main application connection; otherwise it uses a fresh SQLite file at the temp location
 * and afterwards copies dbName to fileName. Progress is posted to the UI thread every tenth
 * statement and on the last. A disposed progress dialog cancels the run, rolling back the main
 * connection or closing the temp one. The database lock is held from before the first statement
 * until commit or cancel.
 */
package com.taltevik.posisoft;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.List;

import org.eclipse.swt.widgets.Display;

public class threadBatchCopy extends Thread {
	private Display display;
	private List<String> input;
	private String dbName;
	private volatile Boolean canceled;
	private String fileName;
	public threadBatchCopy(Display display, List<String> input, String dbName, String fileName) {
	    this.display = display;
	    this.dbName = dbName;
	    this.input = input;
	    this.fileName = fileName;
	}
	@Override
	public void run() {
		// Deletes any old temp file so the export starts from an empty database.
		if(dbName.equals(database.tempdbLocation)){
			File file = new File(database.tempdbLocation);
			if(file.exists()){
				if(!file.delete()){
					System.out.println("delete failed");
				}
			}
		}
	    canceled = false;
	    System.out.println("building export database");

	    Connection c = null;
	    Statement stmt = null;
	    try {
	    	if(dbName.equals("")){
	    		c = database.posisoftdbConnection;
	    	}else{
	    		c = DriverManager.getConnection("jdbc:sqlite:" + database.tempdbLocation);
	    	}
	    	// With autocommit off, all statements commit together after the loop.
	    	c.setAutoCommit(false);
	    } catch ( Exception e ) {
	    	e.printStackTrace();
	    	// A connection failure returns before the lock is taken, so there is nothing to free.
	    	return;
	    }
		database.waitForLock();
	    for(int i = 0; i < input.size();++i){
	    	try {
	    		final int index = i;
	    		stmt = c.createStatement();
	    		String sql = input.get(i);
	    		System.out.println(sql);
	    		stmt.executeUpdate(sql);
	    		stmt.close();
	    		// With 25 statements, progress is posted after indexes 0, 10, 20 and 24.
	    		if(i%10 == 0 || i == input.size() -1){
	    			this.display.asyncExec(new Runnable() {
				        @Override
				        public void run() {
				        if(dialogProgress.progress.isDisposed()){
							// The flag is volatile so the worker sees it, but asyncExec runs
							// later, so the check below may catch it only on a later statement.
							canceled = true;
							if(dbName.equals("")){
			            		main.viewMain.updateJobBatchTree();
			            		main.viewMain.updateReadingTable();		            	
							}
							return;
				        }
				      	dialogProgress.setProgress(index);
				        }
				      });
	    		}
	    		if(canceled){
	    			try {
		    	    	if(!dbName.equals("")){
		    	    		c.close();
		    	    	}else{
		    	    		c.rollback();
		    	    		c.setAutoCommit(true);
		    	    	}
	    			}catch(Exception e){
	    				e.printStackTrace();
	    			}
	    			database.freeLock();
	    			return;
	    		}	    		
	    	} catch ( Exception e ) {
	    		e.printStackTrace();
	    		try {
	    			if(stmt != null){
	    				stmt.close();
	    			}
	    		}catch(Exception e2){
	    			e2.printStackTrace();
	    		}
	    	}
	    }
	    try {
	    	c.commit();
	    	c.setAutoCommit(true);
	    	if(!dbName.equals("")){
	    		c.close();
	    	}
	    }catch(Exception e){
	    	e.printStackTrace();
	    }
		database.freeLock();
		if(!dbName.equals("")){
	    	System.out.println("Save to: " + fileName);
	    	// The copy runs only after commit, close and freeing the lock, so the file is
	    	// complete.
	    	main.copyFile(new File(dbName), new File(fileName));
		}
	    
	}

}
