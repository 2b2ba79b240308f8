/*
 * Tracks the user's selection as three thread-safe string lists: batch uids, job ids, and
 * batch-job entries where the batch uid comes before ':' and an entry without ':' is a batch with
 * no job. The add methods skip duplicates, and the query methods count or scan the lists to decide
 * which job a report or import should target. The list getters copy contents into fresh
 * ArrayLists, so callers never iterate the shared lists.
 */
package com.taltevik.posisoft;

import java.util.ArrayList;

public class selection {
	private threadSafeStringList selectedBatches = new threadSafeStringList();
	private threadSafeStringList selectedJobs = new threadSafeStringList();
	private threadSafeStringList selectedBatchJobs = new threadSafeStringList();
	
	selection(){
		
	}
	boolean nothingSelected(){
		// Checks selectedBatches rather than selectedBatchJobs; the add and clear methods change
		// the two together.
		if(selectedBatches.size() == 0 && selectedJobs.size() == 0){
			return true;
		}
		return false;
	}
	void addBatch(jobBatchLink jbl){
		if(!selectedBatches.contains(jbl.batch_uid)){
			selectedBatches.add(jbl.batch_uid);
		}
		if(!selectedBatchJobs.contains(jbl.batchUIDWithLinkedJob())){
			selectedBatchJobs.add(jbl.batchUIDWithLinkedJob());
		}
	}
	void addJob(String job){
		if(job.length() > 0 && !selectedJobs.contains(job)){
			selectedJobs.add(job);
		}

	}
	void clearAll(){
		selectedBatches.clear();
		selectedJobs.clear();
		selectedBatchJobs.clear();
	}
	boolean noBatches(){
		if(selectedBatchJobs.size() == 0){return true;}
		return false;
	}
	boolean noJobs(){
		if(selectedJobs.size() == 0){return true;}
		return false;
	}
	boolean onlyOneBatchSelected(){
		if(selectedBatchJobs.size() == 1){return true;}
		return false;
	}
	boolean onlyOneJobSelected(){
		if(selectedJobs.size() == 1){return true;}
		return false;
	}
	void clearSelectedBatches(){
		selectedBatches.clear();
		selectedBatchJobs.clear();
	}
	public void clearSelectedJobs() {
		selectedJobs.clear();
	}
	String firstBatch(){
		return selectedBatches.get(0);
	}
	String firstBatchJob(){
		String ret = selectedBatchJobs.get(0);
		// An entry without ':' is a batch with no job, so the first job is "".
		if(ret.contains(":")){
			return util.batchJobToJob(ret);	
		}else{
			return "";
		}
	}
	boolean containsBatch(batch b) {
		return selectedBatchJobs.contains(b.toStringWithLinkedJob());
	}
	boolean containsJob(String job_id){
		return selectedJobs.contains(job_id);
	}
	boolean containsBatches(){
		if(selectedBatchJobs.size() > 0){return true;}
		return false;
	}
	boolean containsJobs(){
		if(selectedJobs.size() > 0){return true;}
		return false;
	}
	boolean allSelectionInOneJob(){
		String fj = firstJob();
		if(fj == null){return false;}
		// True only when exactly one job is selected and every batch-job maps to it. With no
		// batches selected the loop is skipped, so it returns true.
		if(onlyOneJobSelected()){
			for(String bj : selectedBatchJobs()){
				String j = util.batchJobToJob(bj);
				if(j == null){
					return false;
				}else if(!j.equals(fj)){
					return false;
				}
			}
			return true;
		}else{
			return false;
		}
	}

	public ArrayList<String> selectedJobs() {
		ArrayList<String> ret = new ArrayList<String>();
		for(String j : selectedJobs.getContents()){
			ret.add(j);
		}
		return ret;
	}
	public ArrayList<String> selectedBatches() {
		ArrayList<String> ret = new ArrayList<String>();
		for(String j : selectedBatches.getContents()){
			ret.add(j);
		}
		return ret;
	}
	public ArrayList<String> selectedBatchJobs() {
		ArrayList<String> ret = new ArrayList<String>();
		for(String j : selectedBatchJobs.getContents()){
			ret.add(j);
		}
		return ret;
	}
	public void removeJob(String jid) {
		selectedJobs.remove(jid);
	}
	/**
	 * One job and no batches gives that job; one job plus batches, or more than one batch, gives
	 * "REPORT". For example, jobs {} with batches {b1} gives "", while jobs {j1,j2} with no
	 * batches also gives "".
	 */
	public String reportJob(){
		if(selectedJobs.size() == 1){
			if(this.noBatches()){
				return selectedJobs.get(0);
			}
			return "REPORT";
		}
		if(selectedBatches.size() > 0){
			if(selectedBatches.size() == 1){
				return "";
			}else{
				return "REPORT";
			}
		}
		return "";
	}
	/**
	 * With no jobs selected, returns the job shared by every batch-job. For example,
	 * "b1:j1","b2:j1" gives "j1", but "b1:j1","b2" gives "" because the orphan's job "" differs
	 * from "j1". Two or more selected jobs give "".
	 */
	public String importJob(){
		String job = "";
		if(selectedJobs.size() == 1){
			return selectedJobs.get(0);
		}else if(selectedJobs.size() == 0){
			String ret = null;	
			for(String bj : selectedBatchJobs.getContents()){
				job = "";
				if(bj.contains(":")){
					job = util.batchJobToJob(bj);
				}
				if(ret == null){
					ret = job;
				}
				if(ret.equals(job)){
					continue;
				}else{
					return "";
				}
			}
			if(ret != null){
				return ret;
			}else{
				return "";
			}
		}else{
			return "";
		}
	}
	boolean containsAnOrphan() {
		boolean ret = false;
		for(String s: selectedBatchJobs.getContents()){
			if(!s.contains(":")){
				ret = true;
			}
		}
		return ret;
	}
	String jobsAsCSV(){
		return selectedJobs.asCSV();	
	}
	String batchJobsAsCSV(){
		return selectedBatchJobs.asCSV();
	}
	public String firstJob() {
		return selectedJobs.get(0);
	}
	public void addBatchJob(String buid) {
		// Stores the part before ':' as the batch uid and the full string as the batch-job entry,
		// then prints all three lists.
		selectedBatches.add(buid.split(":")[0]);
		selectedBatchJobs.add(buid);
		echo();
	}
	public String toDragText() {
		String ret = "";
		// Jobs j1 and j2 become ":j1,:j2,", so each job is written like a batch-job with an empty
		// batch, and the batch-job CSV follows.
		ret = String.join(",:", selectedJobs.getContents());
		if(ret.length() > 0){ret = ":" + ret + ",";}
		ret += selectedBatchJobs.asCSV();
		return ret;
	}
	public void echo() {
		System.out.println("\tselectedBatches:["+selectedBatches.asCSV()+"]");
		System.out.println("\tselectedJobs:["+selectedJobs.asCSV()+"]");
		System.out.println("\tselectedBatchJobs:["+selectedBatchJobs.asCSV()+"]");
	}
}
