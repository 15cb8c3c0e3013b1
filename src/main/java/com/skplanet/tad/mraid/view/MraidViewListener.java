/*
 * Callbacks through which an MraidView reports its load, expand, resize, the close of each, its
 * own close and a touch.
 */
package com.skplanet.tad.mraid.view;

public interface MraidViewListener {
    void onLoaded(MraidView view);
    void onExpanded(MraidView view);
    void onExpandClosed(MraidView view);
    void onResized(MraidView view);
    void onResizeClosed(MraidView view);
    void onClosed(MraidView view);
    void onTouched(MraidView view);
}
