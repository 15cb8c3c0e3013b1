package com.skplanet.tad.content;

/**
 * SAID를 처리하기 위한 Bundle 객체
 */
public class SaidBundle {

    /**
     * SAID를 저장한다.
     */
    public String said = null;

    /**
     * SAID가 생성된 시간을 저장한다.
     */
    public long timestamp = Long.MAX_VALUE;
}
