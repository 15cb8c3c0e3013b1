package com.skplanet.tad.content;

/**
 * MRAID 전면광고를 처리하는 클래스를 정의한다.
 */
public class MraidContent extends AdContent {

    /**
     * 웹페이지 주소
     */
    public String clickUrl;

    /**
     * 전면광고창의 너비
     */
    public int width;

    /**
     * 전면광고창의 높이
     */
    public int height;

    /**
     * HTML 마크업
     */
    public String markup;

    /**
     * 배너의 배경색
     */
    public String backFillColor;

    /**
     * clickUrl is not set here and stays null unless assigned later.
     */
    public MraidContent(String contentId, String title, String description,
                 int width, int height, String markup) {
        super(contentId, title, description);
        this.width = width;
        this.height = height;
        this.markup = markup;
    }

    @Override
    public ContentType getType() {
        return ContentType.MRAID;
    }
}
