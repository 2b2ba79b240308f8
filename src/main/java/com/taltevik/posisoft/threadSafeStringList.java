/*
 * Keeps a private list of strings and guards every operation with one AtomicBoolean spin lock.
 * Each public method takes the lock, makes one list call and frees it. Readers get single values,
 * a CSV join or a copied list rather than the live list.
 */
package com.taltevik.posisoft;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public class threadSafeStringList {
	
	AtomicBoolean lock = new AtomicBoolean();
	private ArrayList<String> contents;
	
	threadSafeStringList(){
		contents = new ArrayList<String>();
	}
	
	private void getLock() {
		while ( lock.getAndSet(true) ){
			try{
				Thread.sleep(1);
			}catch(Exception e){ e.printStackTrace(); }
		}
	}
	
	private void freeLock(){
		lock.set(false);
	}
	
	void remove(String r){
		getLock();
		contents.remove(r);
		freeLock();
	}
	
	void add(String s){
		getLock();
		contents.add(s);
		freeLock();
	}
	
	void addAll(ArrayList<String> s){
		getLock();
		contents.addAll(s);
		freeLock();
	}
	
	int size(){
		int ret = 0;
		
		getLock();
		ret = contents.size();
		freeLock();
		
		return ret;
	}
	
	void clear(){
		getLock();
		contents.clear();
		freeLock();
	}
	
	/**
	 * An index at or beyond the current size returns null instead of throwing.
	 */
	String get(int i){
		String ret = null;
		
		getLock();
		if (contents.size() > i){
			ret = contents.get(i);
		}
		freeLock();
		
		return ret;
	}
	
	boolean contains(String s){
		boolean ret = false;
		getLock();
		ret = contents.contains(s);
		freeLock();
		return ret;
	}
	
	String asCSV(){
		String ret = null;
		
		getLock();
		// Joins with plain commas and no quoting. An empty list gives an empty string.
		ret = String.join(",", contents);
		freeLock();
		
		return ret;
	}
	
	/**
	 * Returns a new list copied while the lock is held, so callers can iterate it without holding
	 * the lock.
	 */
	ArrayList<String> getContents(){
		ArrayList<String> ret = new ArrayList<String>();
		getLock();
		ret.addAll(contents);
		freeLock();
		return ret;
	}

}
