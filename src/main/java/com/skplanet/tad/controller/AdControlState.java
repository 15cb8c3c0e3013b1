/*
 * Pairs a policy snapshot with an ad history as two final references fixed at construction.
 */
package com.skplanet.tad.controller;

public class AdControlState {
    public final PolicySnapshot snapshot;
	public final AdHistory      history;
    
	public AdControlState(PolicySnapshot snap, AdHistory hist) {
		snapshot = snap;
		history  = hist;
	}
}
