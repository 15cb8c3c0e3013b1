package com.skplanet.tad.protocol;

import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

/**
 * The c_data_native block of a native ad. The drawable_ fields are not in the JSON: NativeAdDownloader
 * fills them with the images it loads from the URLs.
 */
public class AdResponseNative {
	public String headline;
	public String body;
	public String[] images;
	public String logo;
	public String icon;
	public String click_through_url;
	public String call_to_action;
	public String advertiser;
	public String store;
	public String price;
	public String sale_price;
	public String star_rating;
	/**
	 * Starts as an empty list, never null. The two single drawables start null.
	 */
	public List<Drawable> drawable_images = new ArrayList<Drawable>();
	public Drawable drawable_logo;
	public Drawable drawable_icon;
}
