/*
 * A video ad whose URL is kept in Content's ad URL field.
 */
package com.skplanet.tad.content;

public class VideoContent extends Content{

  public VideoContent(String videoUrl) {
    super.setAdUrl(videoUrl);
  }

  @Override
  public AD_TYPE getAdType() {
    return AD_TYPE.VIDEO;
  }
}
