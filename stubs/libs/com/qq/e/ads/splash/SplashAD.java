// Stand-in for Tencent GDT ads (not served by the registry): a splash ad request that keeps its settings; no ad service exists here.
package com.qq.e.ads.splash;

import android.app.Activity;
import android.view.View;

import com.qq.e.comm.constants.LoadAdParams;

import java.util.Map;

public class SplashAD {
    private final Activity activity;
    private final String posId;
    private final SplashADListener listener;
    private final int fetchDelay;
    private final String token;
    private int developerLogo;
    private LoadAdParams loadAdParams;

    public SplashAD(Activity activity, String posId, SplashADListener listener, int fetchDelay) {
        this(activity, posId, listener, fetchDelay, null, null, null);
    }

    /**
     * The requestInfo and skipContainer arguments are dropped here, and this stub has no methods
     * to fetch or show the ad, unlike the GDT SplashAD.
     */
    public SplashAD(Activity activity, String posId, SplashADListener listener, int fetchDelay,
                    Map<String, String> requestInfo, View skipContainer, String token) {
        this.activity = activity;
        this.posId = posId;
        this.listener = listener;
        this.fetchDelay = fetchDelay;
        this.token = token;
    }

    public int getDeveloperLogo() {
        return developerLogo;
    }

    public void setDeveloperLogo(int developerLogo) {
        this.developerLogo = developerLogo;
    }

    public LoadAdParams getLoadAdParams() {
        return loadAdParams;
    }

    public void setLoadAdParams(LoadAdParams loadAdParams) {
        this.loadAdParams = loadAdParams;
    }
}
