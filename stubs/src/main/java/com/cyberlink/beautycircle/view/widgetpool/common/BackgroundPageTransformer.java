// Replaces the BeautyCircle widget: a ViewPager transformer that moves a page's background view slower than the page.
package com.cyberlink.beautycircle.view.widgetpool.common;

import android.support.v4.view.ViewPager;
import android.view.View;

public class BackgroundPageTransformer implements ViewPager.PageTransformer {
    private final int backgroundViewId;
    private float scaleFactor = 1f;

    public BackgroundPageTransformer(int backgroundViewId) {
        this.backgroundViewId = backgroundViewId;
    }

    /** Share of the page movement the background follows. */
    public void setScaleFactor(float scaleFactor) {
        this.scaleFactor = scaleFactor;
    }

    @Override
    public void transformPage(View page, float position) {
        View background = page.findViewById(backgroundViewId);
        if (background == null) {
            return;
        }
        if (position <= -1f || position >= 1f) {
            background.setTranslationX(0f);
        } else {
            background.setTranslationX(-position * page.getWidth() * scaleFactor);
        }
    }
}
