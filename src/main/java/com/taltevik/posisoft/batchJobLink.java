package com.taltevik.posisoft;

class batchJobLink {
	boolean ignored;
	int index;
	String job_id;
	
	public batchJobLink(boolean mark, int index, String job_id){
		// marked for ignore on import
		this.ignored = mark;
		// the batch index it belongs to
		this.index = index;
		this.job_id = job_id;
	}
	
	// check mark when ignored, blank otherwise
	public String ignoredAsString(){
		if(ignored){
			return "\u2713";
		}else{
			return " ";
		}
	}
}
