/*
 * Holds a serializable record of ad activity: a timestamp, daily counters for rejects, requests
 * and impressions, and three queues of event times read as epoch milliseconds. Every field is
 * public and nothing here changes them; toString only reads them to build a readable dump.
 */
package com.skplanet.tad.controller;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Queue;

public class AdHistory implements Serializable {
	public long timestamp        		= 0;
	public int  dailyRejectCount        = 0;
	public int  dailyRequestCount       = 0;
	public int  dailyImpressionCount    = 0;
	
	/**
	 * The queue references are final but their contents can change; LinkedList keeps insertion
	 * order, so toString lists entries in the order they were added.
	 */
	public final Queue<Long> rejectTimes     		= new LinkedList<Long>();
	public final Queue<Long> requestTimes    		= new LinkedList<Long>();
	public final Queue<Long> impressionTimes 		= new LinkedList<Long>();
	
	@Override
	public String toString() {
		// Times are formatted with the Korean locale and the default time zone, since no zone is
		// set on the format.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.KOREA);

		StringBuilder sb = new StringBuilder();
		sb.append("================= history =================\n");
		// The long timestamp is boxed and formatted as epoch milliseconds, so the default of 0
		// prints the epoch instant.
		sb.append("timestamp : ").append(format.format(this.timestamp)).append("\n");
		sb.append("dailyRejCount : ").append(this.dailyRejectCount).append("").append("\n");
		sb.append("dailyReqCount : ").append(this.dailyRequestCount).append("").append("\n");
		sb.append("dailyImpCount : ").append(this.dailyImpressionCount).append("").append("\n");

		Object[] rejects = this.rejectTimes.toArray();
		sb.append("rej queue length : ").append(rejects.length).append("\n");
		// The full queue length is always printed but at most the first 100 entries, so a queue of
		// 250 times shows length 250 and entries 0 through 99.
		for ( int i = 0; i < rejects.length && i < 100; i++ ) {
			sb.append("rej[").append(i).append("]").append(" : ").append(format.format( new Date((Long)rejects[i]))).append("\n");
		}
		
		Object[] requests = this.requestTimes.toArray();
		sb.append("req queue length : ").append(requests.length).append("\n");
		for ( int i = 0; i < requests.length && i < 100; i++ ) {
			sb.append("req[").append(i).append("]").append(" : ").append(format.format( new Date((Long)requests[i]))).append("\n");
		}
		
		Object[] impressions = this.impressionTimes.toArray();
		sb.append("imp queue length : ").append(impressions.length).append("\n");
		for ( int i = 0; i < impressions.length && i < 100; i++ ) {
			sb.append("imp[").append(i).append("]").append(" : ").append(format.format( new Date((Long)impressions[i]))).append("\n");
		}
		
		return sb.toString();
	}
}
