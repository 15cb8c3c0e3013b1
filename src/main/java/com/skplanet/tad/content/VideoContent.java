/*
 * Video-type ad content that adds only a video URL to the common fields and always reports
 * ContentType.VIDEO.
 */
package com.skplanet.tad.content;

/**
 * 동영상 전면광고를 처리하는 클래스를 정의한다.
 */
public class VideoContent extends AdContent {

    /**
     * 동영상 URL 주소.
     */
    public String videoUrl;

    public VideoContent(String contentId, String title, String description, String videoUrl) {
        super(contentId, title, description);
        this.videoUrl = videoUrl;
    }

    @Override
    public ContentType getType() {
        return ContentType.VIDEO;
    }
}
