/*
 * Stand-in for the Tencent ad SDK (com.qq.e.ads), which no package registry serves. Only the
 * members the app calls; it shows no ad.
 */
package com.qq.e.ads.banner;

import android.app.Activity;
import android.widget.FrameLayout;

/**
 * A banner ad view; stays empty.
 */
public class BannerView extends FrameLayout {

    public BannerView(Activity activity, ADSize size, String appId, String posId) {
        super(activity);
    }

    /** Loads nothing. */
    public void loadAD() {
    }
}
