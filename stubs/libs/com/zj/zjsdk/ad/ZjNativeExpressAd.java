// Stand-in for ZJ ads (not served by the registry): no ad service exists here, so loadAd reports an error and the container stays empty.
package com.zj.zjsdk.ad;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;

public class ZjNativeExpressAd {
    public static final int NO_AD = 404;

    private final String posId;
    private final ZjNativeExpressAdListener listener;
    private final ViewGroup container;

    public ZjNativeExpressAd(Activity activity, String posId, ZjNativeExpressAdListener listener, ViewGroup container) {
        this.posId = posId;
        this.listener = listener;
        this.container = container;
    }

    public void loadAd() {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener != null) listener.onZjAdError(new ZjAdError(NO_AD, "no ad for position " + posId));
        });
    }
}
