/*
 * Holds one job's fields, which callers read and write directly. printJob dumps selected fields to
 * standard output and toString gives a one-line form.
 */
package com.taltevik.posisoft;

public class job
{
	public String job_id;
	public String job_name;
	public String timestamp;
	public String note_text;
	public String picture;
	public int sync, pic_sync;
	public String parent_id;
	
	public void printJob()
	{
		System.out.println("---");
		System.out.println("JOB_ID:"+job_id);
		System.out.println("JOB_NAME:"+job_name);
		System.out.println("TIMESTAMP:"+timestamp);
		System.out.println("NOTE_TEXT:"+note_text);
		System.out.println("PICTURE:"+picture);
		System.out.println("---");
	}
	
	public job(String _job_id)
	{
		job_id = _job_id;
	}
	
	public job()
	{
		
	}

	/**
	 * Leaves picture and the sync flags out of this text.
	 */
	@Override
	public String toString()
	{
		return "job [job_name=" + job_name + ", job_id=" + job_id + ", timestamp=" + timestamp + "," +
				" note_text=" + note_text + ", parent_id=" + parent_id
				+ "]";
	}
	
}
