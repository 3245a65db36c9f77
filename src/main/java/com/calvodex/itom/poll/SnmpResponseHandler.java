package com.calvodex.itom.poll;

import com.adventnet.snmp.beans.ResultEvent;

/**
 * Handles the response of an asynchronous SNMP request sent through OpmSnmpRequestServer.
 * The pool registers it under the request id and hands it the result event.
 */
public abstract class SnmpResponseHandler {

	private long insertTime;

	public void setInsertTime(long insertTime) {
		this.insertTime = insertTime;
	}

	public long getInsertTime() {
		return insertTime;
	}

	/**
	 * Called with the result event of the request this handler is registered under.
	 */
	public abstract void processResponse(ResultEvent evt);

	/** Releases what the handler holds when its request got no response in time. */
	public abstract void pdVectorCleanUp();
}
