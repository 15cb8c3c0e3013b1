package com.skplanet.tad.protocol;

/**
 * The ad server's answer. AdDownloader fills each field from the JSON key of the same name.
 */
public class AdResponse {
	public String ret_code;
	public String m_policy;
	public String x_rid;
	public String x_bypass;
	public String x_products;
	public String c_type;
	public String c_url;
	public String c_exposure_time;
	public AdResponseRich c_data;
	public AdResponseNative c_data_native;
	public String[] k_preferred_browsers;
	public String k_event_click_url;
	public String k_event_impression_url;

	public AdResponse() {
	}

	/**
	 * Sets only the return code. Every other field stays null.
	 */
	public AdResponse(String ret_code) {
		this.ret_code = ret_code;
	}
}
