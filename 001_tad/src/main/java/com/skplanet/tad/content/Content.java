/*
 * Holds the fields every ad payload shares (title, landing URL, exposure time and ad URL), while
 * each concrete subclass reports which AD_TYPE it is through getAdType.
 */
package com.skplanet.tad.content;

public abstract class Content {
  public enum AD_TYPE {
    MRAID,VIDEO,
    MEDIATION
  }

  private String title;
  private String landingUrl;
  private int exposureTime;
  private String adUrl;
  /**
   * Subclasses return a fixed constant: MraidContent gives MRAID and VideoContent gives VIDEO.
   */
  public abstract AD_TYPE getAdType();

  public String getTitle() {
    return title;
  }

  public void setTitle(String title) {
    this.title = title;
  }

  public String getLandingUrl() {
    return landingUrl;
  }

  public void setLandingUrl(String landingUrl) {
    this.landingUrl = landingUrl;
  }

  public void setExposureTime(int exposureTime) {
    this.exposureTime = exposureTime;
  }

  public String getAdUrl() {
    return adUrl;
  }

  public void setAdUrl(String adUrl) {
    this.adUrl = adUrl;
  }
}
