// Stand-in for ZJ ads (not served by the registry): banner ad type (the app only declares a field of it).
package com.zj.zjsdk.ad;

public class ZjBannerAd {
}
