package com.taltevik.posisoft;

import java.util.concurrent.atomic.AtomicBoolean;

public class threadPDFloading extends Thread {

	pdfViewer browser; //which browser object are we updating when we are done
	selection currentSelection;
	
	public AtomicBoolean updateRequested = new AtomicBoolean(false);
	
	public AtomicBoolean busy = new AtomicBoolean(false);
	
	public AtomicBoolean rememberLocation = new AtomicBoolean(true);
	
	threadPDFloading(pdfViewer b, selection s){
		browser = b;
		currentSelection = s;
	}
	
	public void run(){
		
		while (! main.shell.isDisposed() && ! main.display.isDisposed()){
			if (updateRequested.getAndSet(false)){
				pdfGenerator pg = new pdfGenerator();
				
				main.currentLocationPDF = pg.generatePDF(currentSelection);
				
				if (!updateRequested.get()){ // if a new refresh was not requested since generation finished
					//if the thread is throwing a disposed object error, that means that we're exiting the app
					browser.display.syncExec(new Runnable(){public void run(){
						browser.open(main.currentLocationPDF, pg.elements, rememberLocation.get());
						browser.stopLoading();
						rememberLocation.set(true);
					}});
				}
				synchronized(this){
					if (!updateRequested.get()){ // keep busy while a newer update is still pending
						busy.set(false);
					}
				}
			}else{
				try{
					Thread.sleep(10);
				}catch(InterruptedException e){
					e.printStackTrace();
				}
			}
		}
	}
	
	public void reload(){ //to call anytime a change is made and we need a preview based on new configuration
		synchronized(this){
			busy.set(true);
			pdfGenerator.cancel.set(true);
			updateRequested.set(true);
		}
	}
	
	public boolean busy(){
		return busy.get();
	}

	
}
