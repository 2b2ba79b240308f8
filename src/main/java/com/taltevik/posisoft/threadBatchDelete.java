/*
 * Unlinks the given batch-job entries from their jobs in one call. It then deletes each batch that
 * has no remaining job link and records it as deleted, posting progress per entry to a dialog.
 */
package com.taltevik.posisoft;

import java.util.ArrayList;

import org.eclipse.swt.widgets.Display;

public class threadBatchDelete extends Thread {
	private Display display;
	private ArrayList<String> input;
	private volatile Boolean canceled;
	public threadBatchDelete(Display display, ArrayList<String> input) {
	    this.display = display;
	    this.input = input;
	    this.canceled = false;
	}
	@Override
	public void run() {
	    database.removeBatchesFromJobs(input);
	    for(int i = 0; i < input.size();++i){
	    	final int index = i;
	    	String batch_uid = util.batchJobToBatch(input.get(i));
	    	// A batch still linked to another job is kept.
	    	if(database.getBatchJobCount(batch_uid) == 0){
	    		database.deleteBatch(batch_uid);
	    		database.addBatchToDeletedList(batch_uid);
	    	}
	    	this.display.asyncExec(new Runnable() {
		        @Override
		        public void run() {
				        if(dialogProgressDelete.progress.isDisposed()){
							canceled = true;
							main.viewMain.updateJobBatchTree();
		            		main.viewMain.updateReadingTable();		            	
							return;
				        }
				      	dialogProgressDelete.setProgress(index);
		        }
		      });
			// Cancel stops only the remaining deletions; the unlinking above has already run for
			// all inputs.
			if(canceled){
				return;
			}
	    }
	}
}
