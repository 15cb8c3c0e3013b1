/*
 * Bundles the settings of one ad request as public fields. create fills them, turning the slot
 * number into its decimal string, and copy or clone return a shallow field-by-field copy made by
 * Object.clone.
 */
package com.skplanet.tad.controller;

public class AdRequestParams implements Cloneable {
  public boolean testMode;
  public String clientId;
  public String slotNo;
  public String locale;
  public String uid;

  public static AdRequestParams create(String clientId, int slotNo, String locale, String uid, boolean testMode) {
    AdRequestParams params = new AdRequestParams();
    params.clientId = clientId;
    params.slotNo = "" + slotNo;
    params.locale = locale;
    params.uid = uid;
    params.testMode = testMode;
    return params;
  }

  public AdRequestParams copy() throws CloneNotSupportedException {
    return (AdRequestParams) super.clone();
  }


  /**
   * Delegates to copy, which calls super.clone, so the two methods never call each other in a
   * loop.
   */
  @Override
  public Object clone() throws CloneNotSupportedException {
    return copy();
  }
}
