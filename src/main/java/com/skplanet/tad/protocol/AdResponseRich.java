package com.skplanet.tad.protocol;

/**
 * The c_data block of a rich media (MRAID) ad.
 */
public class AdResponseRich {
	public String resolution;
	public String backfill_color;
}
