package com.skplanet.tad.content;

/**
 * 광고콘텐츠 Type을 정의하는 추상클래스
 */
public abstract class AdContent {

    /**
     * 콘텐츠의 타입을 정의
     */
    public enum ContentType {
        /**
         * Rich-media (MRAID) interstitial content.
         */
        MRAID,
        VIDEO,
        NATIVE
    }

    /**
     * 콘텐츠의 타입을 리턴
     *
     * @return 콘텐츠의 타입을 리턴한다.
     */
    public abstract ContentType getType();

    /**
     * 광고 아이디
     */
    public String contentId;

    /**
     * 광고에 대한 제목.
     */
    public String title;

    /**
     * 광고에 대한 설명.
     */
    public String description;

    /**
     * 광고에 대한 아이콘 이미지의 주소
     */
    public String iconUrl;

    /**
     * 광고를 눌렀을 때 이동할 주소
     */
    public String landingUrl;

    /**
     * 매칭된 광고에 대한 키워드 정보
     */
    public String[] keywords;

    /**
     * The browsers to open the landing with, in order of preference (the response's k_preferred_browsers).
     */
    public String[] preferredBrowsers;

    /**
     * Sets only the shared text fields; iconUrl, landingUrl and keywords stay null until assigned.
     */
    public AdContent(String contentId, String title, String description) {
        this.contentId = contentId;
        this.title = title;
        this.description = description;
    }
}
