/*
 * Links a batch uid to a job id, with an order and an ignored flag; an entry without a batch uid
 * stands for the job itself.
 */
package com.taltevik.posisoft;

public class jobBatchLink
{
	String batch_uid;
	String job_id;
	int order;
	boolean ignored;
	
	public jobBatchLink(String _batch_uid, String _job_id)
	{
		batch_uid = _batch_uid;
		job_id  = _job_id;
	}
	
	public jobBatchLink(int _order, boolean _ignored, String _batch_uid, String _job_id)
	{
		order  = _order;
		ignored  = _ignored;
		batch_uid = _batch_uid;
		job_id  = _job_id;
	}
	
	boolean isJob()
	{
		if (batch_uid == null)
			return true;
		
		return false;
	}
	
	//returns joined job id if it exists of main uid
	String batchUIDWithLinkedJob()
	{
		if (job_id == null)
			return  batch_uid;
		
		// For batch "B1" in job "J7" this gives "B1:J7"; without a job it gives just the uid.
		return batch_uid+":"+job_id;
	}
	
	public String expandedId()
	{
		// Returns null for batch entries; only job entries return their job_id.
		if (!isJob())
			return null;
		
		return job_id;
	}
	
}
