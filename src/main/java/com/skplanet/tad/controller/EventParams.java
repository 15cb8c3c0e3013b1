package com.skplanet.tad.controller;

public class EventParams implements Cloneable {
	public String requestId;
	public String slotId;
	public String eventType;
	public String products;
	public String[] items;
	public boolean useDevServer;

	public static EventParams create(String slot, int eventType, String products, String[] items, String requestId, boolean useDevServer){
		EventParams eventParams = new EventParams();
		eventParams.slotId = slot;
		eventParams.eventType = "" + eventType;
		eventParams.products = products;
		eventParams.useDevServer = useDevServer;
		eventParams.items = items;
		eventParams.requestId = requestId;
		return eventParams;
	}

	public EventParams copy() throws CloneNotSupportedException {
		return (EventParams) super.clone();
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		return copy();
	}
}
