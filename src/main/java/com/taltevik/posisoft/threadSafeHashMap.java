/*
 * Wraps a String-to-String HashMap so each containsKey, get and put runs while holding a single
 * AtomicBoolean spin lock. Each method takes and releases the lock around one map call.
 */
package com.taltevik.posisoft;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

public class threadSafeHashMap {
	
	
	AtomicBoolean lock = new AtomicBoolean();
	HashMap<String, String> contents;
	
	threadSafeHashMap(){
		contents = new HashMap<String, String>();
	}
	
	/**
	 * Polls every 1 ms until getAndSet reports the lock was free. The lock is not reentrant.
	 */
	void getLock() {
		while ( lock.getAndSet(true) ){
			try{
				Thread.sleep(1);
			}catch(Exception e){ e.printStackTrace(); }
		}
	}
	
	void freeLock(){
		lock.set(false);
	}
	
	public boolean containsKey(String k){
		boolean ret = false;
		
		getLock();
		ret = contents.containsKey(k);
		freeLock();
		
		return ret;
	}
	
	public String get(String k){
		String ret = null;
		
		getLock();
		
		ret = contents.get(k);
		
		freeLock();
		
		return ret;
	}
	
	public String put(String s, String v){
		String ret = null;
		
		getLock();
		ret = contents.put(s, v);
		freeLock();
		
		return ret;
	}

}
