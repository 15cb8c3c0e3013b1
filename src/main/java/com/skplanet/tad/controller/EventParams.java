/*
 * Holds the values for an ad event report. create fills every field and stores the slot number as
 * a decimal string. PostEventSender reads requestId and products from it.
 */
package com.skplanet.tad.controller;

public class EventParams implements Cloneable {
	public String requestId;
	public String clientId;
	public String slotNo;
	public String products;
	public String[] preferredBrowsers;
	public boolean useDevServer;

	public static EventParams create(String clientId, int slotNo, String products, String[] preferredBrowsers, String requestId, boolean useDevServer){
		EventParams eventParams = new EventParams();
		eventParams.clientId = clientId;
		eventParams.slotNo = "" + slotNo;
		eventParams.products = products;
		eventParams.useDevServer = useDevServer;
		eventParams.preferredBrowsers = preferredBrowsers;
		eventParams.requestId = requestId;
		return eventParams;
	}

	/**
	 * Object.clone makes a shallow copy, so the copy and the original share one preferredBrowsers
	 * array.
	 */
	public EventParams copy() throws CloneNotSupportedException {
		return (EventParams) super.clone();
	}

	/**
	 * Delegates to copy, which calls Object.clone directly, so the two methods do not recurse.
	 */
	@Override
	public Object clone() throws CloneNotSupportedException {
		return copy();
	}
}
