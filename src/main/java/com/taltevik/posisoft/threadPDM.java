/*
 * Runs the pdm example once on its own thread. It creates new running and killSwitch flags at
 * start and sets running to false when the example returns.
 */
package com.taltevik.posisoft;

import com.taltevik.pdm.pdm;

import java.util.concurrent.atomic.AtomicBoolean;

public class threadPDM extends Thread{
	
	static AtomicBoolean running;
	public static AtomicBoolean killSwitch;
	
	public void run(){
		running = new AtomicBoolean(true);
		killSwitch = new AtomicBoolean(false);
		
		pdm example = new pdm();
		example.executeExample();
		example = null;
		running.set(false);
		System.out.println("PDM Thread done");
	}
	
}
