/*
 * Holds process-wide static atomic flags and an upload text buffer; nothing here reads or sets
 * them.
 */
package com.taltevik.pdm;

import java.util.concurrent.atomic.AtomicBoolean;

public class template {
	public static AtomicBoolean UploadRequested=new AtomicBoolean(false);
	public static AtomicBoolean Busy=new AtomicBoolean(false);
	public static String UploadBuffer;
	public static AtomicBoolean WaitingForAck=new AtomicBoolean(false);

}
