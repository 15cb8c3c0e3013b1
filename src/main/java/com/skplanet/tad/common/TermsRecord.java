package com.skplanet.tad.common;

/**
 * The stored terms agreement: the AdAgreement flags as a decimal string.
 */
public class TermsRecord {

	private final String termsFlag;

	/**
	 * The flag is kept exactly as given.
	 */
	public TermsRecord(String termsFlag) {
		this.termsFlag = termsFlag;
	}

	public String getTermsFlag() {
		return termsFlag;
	}
}
