package com.skplanet.tad.content;

import com.skplanet.tad.NativeAd;

import java.util.ArrayList;
import java.util.List;

/**
 * Native 광고를 처리하는 클래스를 정의한다.
 */
public class NativeContent extends AdContent {

    /**
     * 콘텐츠의 Style을 정의
     */
    public int type;

    /**
     * 타이틀.
     */
    public CharSequence headline;

    /**
     * 광고에 대한 설명.
     */
    public CharSequence body;

    /**
     * 이미지 목록.
     */
    public List<NativeAd.Image> images = new ArrayList<NativeAd.Image>();

    /**
     * 광고 클릭 시 연결할 링크 주소.
     */
    public String clickThroughUrl;

    /**
     * 행동 유도 문구.
     */
    public CharSequence callToAction;

    /**
     * 스폰서 텍스트
     */
    public CharSequence advertiser;

    /**
     * 소셜 컨텍스트.
     */
    public CharSequence socialContext;

    /**
     * 가격.
     */
    public CharSequence price;

    /**
     * 스토어
     */
    public CharSequence store;

    /**
     * App Star Rating
     */
    public Double starRating;

    /**
     * App 아이콘
     */
    public NativeAd.Image icon;

    /**
     * App 이미지
     */
    public NativeAd.Image coverImage;

    /**
     * Advertiser logo, product sale price and the event URLs. The preferred browsers for the landing
     * page are AdContent's.
     */
    public NativeAd.Image logo;
    public CharSequence salePrice;
    public String clickEventUrl;
    public String impressionEventUrl;

    /**
     * All native fields except images start null; images starts as an empty list, never null.
     */
    public NativeContent(String contentId, String title, String description) {
        super(contentId, title, description);
    }

    @Override
    public ContentType getType() {
        return ContentType.NATIVE;
    }
}
