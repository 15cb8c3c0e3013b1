/*
 * Callbacks from MraidPlayer when its video is prepared, completes or fails.
 */
package com.skplanet.tad.mraid.controller.util;

public interface MraidPlayerListener {
    void onPrepared();
    void onComplete();
    void onError();
}
