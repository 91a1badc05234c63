// Stand-in for ZJ ads (not served by the registry): callbacks of a banner ad.
package com.zj.zjsdk.ad;

public interface ZjBannerAdListener {
    void onZjAdReady();

    void onZjAdShow();

    void onZjAdClicked();

    void onZjAdClosed();

    void onZjAdError(ZjAdError error);
}
