/*
 * Describes an MRAID ad with a fixed width and height. Its source URL lives in the ad URL field
 * inherited from Content, and it has an optional back-fill color.
 */
package com.skplanet.tad.content;

public class MraidContent extends Content {


  private int width;
  private int height;
  private String backFillColor;

  public MraidContent(int width, int height, String sourceUrl) {
    this.width = width;
    this.height = height;
    super.setAdUrl(sourceUrl);
  }

  @Override
  public AD_TYPE getAdType() {
    return AD_TYPE.MRAID;
  }

  /**
   * Reads the same field that setAdUrl writes, so a later setAdUrl call also changes the source
   * URL.
   */
  public String getSourceUrl() {
    return super.getAdUrl();
  }

  public int getWidth() {
    return width;
  }

  public int getHeight() {
    return height;
  }

  /**
   * Null until setBackFillColor is called; the constructor never sets it.
   */
  public String getBackFillColor() {
    return backFillColor;
  }

  public void setBackFillColor(String backFillColor) {
    this.backFillColor = backFillColor;
  }
}
