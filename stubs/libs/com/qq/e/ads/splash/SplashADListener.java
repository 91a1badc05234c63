// Stand-in for Tencent GDT ads (not served by the registry): splash ad callbacks (the app only passes this type along).
package com.qq.e.ads.splash;

public interface SplashADListener {
}
