package com.skplanet.tad.common;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the terms agreement in the application's private preferences, so a record written once
 * is read back in later processes too.
 */
public class TermsManager {

	private final SharedPreferences preferences;

	private TermsManager(Context context) {
		preferences = context.getSharedPreferences("com.skplanet.tad.terms", Context.MODE_PRIVATE);
	}

	/**
	 * Each call makes a new instance. All instances read the same preferences file and hold no
	 * state of their own.
	 */
	public static TermsManager getInstance(Context context) {
		return new TermsManager(context);
	}

	/**
	 * Null when nothing has been stored yet.
	 */
	public TermsRecord getTermsRecord() {
		String flag = preferences.getString("com.skplanet.tad.terms.flag", null);
		return (flag == null) ? null : new TermsRecord(flag);
	}

	/**
	 * record must not be null.
	 */
	public void setTermsRecord(TermsRecord record) {
		// Synchronous write, so the record is on disk when this returns.
		preferences.edit().putString("com.skplanet.tad.terms.flag", record.getTermsFlag()).commit();
	}
}
