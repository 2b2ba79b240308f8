/*
 * Runs network sync work on a background thread by draining a FIFO queue of syncEvent jobs one at
 * a time. Callers append jobs under a spin lock, and run() reads the head, performs it, and
 * removes it only afterwards, so index 0 is always the job in progress. Sign-in and gage
 * registration first check with the server, then queue a full sync and a finalize job that saves
 * credentials or the gage locally. Any failure goes through setError, which stores a negative
 * code, empties the queue and shows an alert if a finalize job was pending. status holds the
 * running job's type, a negative error code, or 0 once idle work has been followed by a UI
 * refresh.
 */
package com.taltevik.posisoft;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class threadNetSync extends Thread {
	
	/*
	 * !!!!!!!!!!!!!!!!NOTE!!!!!!!!!!!!!!!
	 * queue functions need to be synchronized with AtomicBoolean queueLock
	 * 
	 */
	
		public static class syncEvent{
			/**
			 * One of the syncEvent* constants; it selects the branch in run() and is copied into
			 * status while the job runs.
			 */
			int type;
			
			int deviceID;
			/**
			 * For sign-in jobs, sn carries the username and key carries the password.
			 */
			String sn;
			String key;
			String gageType;
			String protocol;
			
			public syncEvent(int i){
				type = i;
			}
			
			/**
			 * Used to build finalize jobs, which carry sn and key forward from the job that queued
			 * them.
			 */
			public syncEvent(int t, String s, String k){
				type = t;
				sn = s;
				key = k;
			}
			
			private String typeString(){
				switch(type){
					case syncEventSync:
						return "Sync";
					case syncEventRegisterGage:
						return "Gage Registration";
					case syncEventRemoveGage:
						return "Gage Removal";
					case syncEventSignIn:
						return "Sign In";
					case syncEventFinalizeLogin:
						return "Finalize Sign In";
					case syncEventFinalizeGageAdd:
						return "Finalize Gage Add";
					default:
						return "---";
				}
			}
			
			public String toString(){
				// key may hold a password or gage key, so it is masked
				return "type["+typeString()+"] deviceID["+deviceID+"] sn["+sn+"] key["+(key == null ? null : "***")+"] gageType["+gageType+"] protocol["+protocol+"]";
			}
			
		}
		
	/**
	 * While a job runs this holds its type (1 to 6), so idle() is false. setError stores codes
	 * such as -2, -3, -4 and -10.
	 */
	AtomicInteger status = new AtomicInteger(0); //0 = idle, negative = error, positive = working
	
	
	AtomicBoolean error = new AtomicBoolean(false);
	
	AtomicBoolean queueLock = new AtomicBoolean(false); // threadsafe-like handling of the queue arraylist
	AtomicBoolean gageListLock = new AtomicBoolean(false); // grab this lock when iterating through the keylist or adding to it
	
	AtomicBoolean exit = new AtomicBoolean(false);
	/**
	 * Index 0 stays in the list while it is being processed and is removed by run() after its
	 * switch finishes.
	 */
	ArrayList<syncEvent> queue = new ArrayList<syncEvent>();
	
	main viewMain;
	
	HashMap<String, String> gageList;
	
	final static int
		syncEventSync = 1,
		syncEventRegisterGage = 2,
		syncEventRemoveGage	= 3,
		syncEventSignIn = 4,
		syncEventFinalizeLogin = 5,
		syncEventFinalizeGageAdd = 6;
	
	threadNetSync(main view){
		this.viewMain = view;
	}
	
	/**
	 * Spin lock that is not reentrant: getAndSet returns the previous value, so the loop exits
	 * only when it sees false. Calling it again while holding the lock, for example through
	 * addSyncEvent, would spin forever.
	 */
	void getQueueLock(){
		while ( queueLock.getAndSet(true) ){
			try{
				Thread.sleep(10);
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}
	
	void freeQueueLock(){
		queueLock.set(false);
	}
	
	void getGageListLock(){
		while ( gageListLock.getAndSet(true) ){
			try{
				Thread.sleep(10);
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}
	
	void freeGageListLock(){
		gageListLock.set(false);
	}
	
	void addSync(){
		addSyncEvent(new syncEvent(syncEventSync));
	}
	
	/**
	 * Scanning starts at index 1 because index 0 is the job currently running. A sync that is
	 * already executing therefore does not stop a fresh one from being queued.
	 */
	void addSyncIfNotSyncing(){ //a safer addSync that won't add more than one to the queue
		boolean add = true;
		getQueueLock();
		for (int i=1; i<queue.size(); i++){
			if (queue.get(i).type == syncEventSync){
				add = false;
				break;
			}
		}
		
		if (add){
			queue.add(new syncEvent(syncEventSync));
		}
		freeQueueLock();
	}
	
	void addGage(String sn, String key){
		syncEvent se = new syncEvent(syncEventRegisterGage);
		se.sn = sn;
		se.key = key;
		addSyncEvent(se);
	}
	
	void removeGage(String sn){
		syncEvent se = new syncEvent(syncEventRemoveGage);
		se.sn = sn;
		addSyncEvent(se);
	}
	
	public void signIn(String username, String password){ 
		syncEvent se = new syncEvent(syncEventSignIn);
		se.sn = username;
		se.key = password;
		addSyncEvent(se);
	}
	
	void addSyncEvent(syncEvent se){
		getQueueLock();
		queue.add(se);
		freeQueueLock();
	}
	
	public void run(){
		
		while (!exit.get()){
			syncEvent se = null;
			getQueueLock();
			// The head is only read here, not removed, so producers can keep appending while the
			// job runs without the lock held.
			if (queue.size()>0){
				se = queue.get(0);
			}
			
			freeQueueLock();
			
			if (se != null){
				displayQueue();
				status.set(se.type);
				main.viewMain.updateSyncIcon();
				switch (se.type){
					case syncEventSync:
						String username = main.globalConfig.get("netUser");
						String password = main.globalConfig.get("netPass");
						
						// Blank or missing stored credentials are passed as null.
						if (username == null || password == null
								|| username.length() < 1 || password.length() < 1){
									username = null;
									password = null;
							}
						
						String sn = database.getGageSNString();
						String keys = database.getGageKeyString();
						String lastSync = "";
						lastSync = getLastSync();
						if (!netImport.syncNow(username, password, sn, keys, lastSync)){
							setError(-2);
						}
						break;
					case syncEventRegisterGage:
						// Only this gage is sent, with its serial quoted, and with the same fixed
						// date that getLastSync returns when nothing is stored.
						boolean insertedToServer = netImport.syncNow(null, null, "'"+se.sn+"'", se.key, "1902-01-01 01:00:00");
						
						if (insertedToServer){
							// Both jobs go behind the current head, so the full sync runs before
							// the gage is inserted locally. If that sync fails, setError finds the
							// pending finalize job, shows the gage-add alert and drops the
							// finalize job with the rest of the queue.
							addSync();
							addSyncEvent(new syncEvent(syncEventFinalizeGageAdd, se.sn, se.key));
						}else{
							setError(-4);
						}
						break;
					case syncEventRemoveGage:
						// When no user is stored, the server step is skipped and the gage is
						// removed only from the local database.
						boolean loggedin = ((main.globalConfig.get("netUser") != null) && (main.globalConfig.get("netUser").length() != 0));
						boolean removedFromServer = true;
						if (loggedin){
							removedFromServer = netImport.unregisterGageForNet(se.sn);
						}
				
						if (removedFromServer){
							database.removeGage(se.sn);
						}else{
							setError(-10);
						}
						
						break;
					case syncEventSignIn:
						username = se.sn;
						password = se.key;
						if (username == null || password == null
								|| username.length() < 1 || password.length() < 1){
									username = null;
									password = null;
						}
						
						// Empty serial and key strings mean this call checks only the credentials.
						if (netImport.syncNow(username, password, "", "", getLastSync())){
							addSync();
							addSyncEvent(new syncEvent(syncEventFinalizeLogin, se.sn, se.key));
						}else{
							setError(-3);
						}
						
						break;
					case syncEventFinalizeLogin:
						// The credentials are stored only after the follow-up sync queued at
						// sign-in has succeeded. Otherwise setError clears this job before it
						// runs.
						util.updateGlobalConfigValue("netUser", se.sn);
						util.updateGlobalConfigValue("netPass", se.key);
						break;
					case syncEventFinalizeGageAdd:
						database.insertGage(se.sn, se.key);
						break;
				}
	
				getQueueLock();
				// setError may already have cleared the queue while this job ran, and another
				// thread may then have added new work. The identity check stops that new head from
				// being removed by mistake.
				if (queue.size()>0 && queue.get(0) == se)
					queue.remove(0);
				freeQueueLock();
				
			}else{
				if (exit.get()){
					return;
				}
				
				// After an error the status stays negative, so no refresh happens and the error
				// remains visible until the next job overwrites it.
				if (status.get() > 0){ // work was done since the queue last ran empty
					updateUI();
					status.set(0);
					main.viewMain.updateSyncIcon();
				}
				
				try{
					Thread.sleep(100);
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		}
	
	}
	
	/**
	 * Falls back to "1902-01-01 01:00:00" when no lastSync value is stored.
	 */
	private String getLastSync(){
		String ret = main.globalConfig.get("lastSync");
		if (ret == null){
			ret = "1902-01-01 01:00:00";
		}
		return ret;
	}
	
	/**
	 * Discards all pending jobs, including any finalize step. A pending sign-in finalize takes
	 * priority over a gage-add finalize when choosing the alert text, and the code i is appended
	 * in brackets.
	 */
	public void setError(int i){
		main.viewMain.updateSyncIcon();
		status.set(i);
		
		getQueueLock();
		String alertText = null;
		for (syncEvent se : queue){
			if (se.type == syncEventFinalizeLogin){
				alertText = String.valueOf(main.lang.getProperty("There was an error signing in."))+" ["+String.valueOf(i)+"]";
				break;
			}
		}
		
		if (alertText == null){
			for (syncEvent se : queue){
				if (se.type == syncEventFinalizeGageAdd){
					alertText = String.valueOf(main.lang.getProperty("There was an error adding the gage."))+" ["+String.valueOf(i)+"]";
					break;
				}
			}
		}
		
		queue.clear();
		freeQueueLock();
		
		if (alertText != null){
			final String finalAlertText = alertText;
			// setError runs on the worker thread, so the dialog is posted to the display thread
			// and skipped if the shell has been disposed.
			main.display.asyncExec(new Runnable(){public void run(){
				if (!main.shell.isDisposed()){
					util.infoDialog(main.shell, main.lang.getProperty("Error"),finalAlertText);
					}
				}
			});
		}
	}
	
	public boolean error(){
		if (status.get() < 0){
			return true;
		}else{
			return false;
		}
	}
	
	/**
	 * An error (negative) counts as idle as well as 0.
	 */
	public boolean idle(){
		if (status.get() < 1){
			return true;
		}else{
			return false;
		}
	}
	
	/**
	 * Prints each queued job through toString, which masks key.
	 */
	public void displayQueue(){
		System.out.println("PosiSoft.net Queue +++");
		getQueueLock();
		for (syncEvent se : queue){
			System.out.println("\t"+se);
		}
		freeQueueLock();
		System.out.println("PosiSoft.net Queue ---");
	}
	
	/**
	 * Posts the refresh to the display thread. populateGages runs even if the shell has been
	 * disposed.
	 */
	public void updateUI(){
		
		main.display.asyncExec(new Runnable(){public void run(){
			if (!main.shell.isDisposed()){
				viewMain.updateJobBatchTree();
				viewMain.updateReadingTable();
				viewMain.updateReportConfigDropDown();
				viewMain.autoRefreshPDF();
				viewMain.updateSyncIcon();
			}
			viewGages.populateGages();
		}});
	}

}
