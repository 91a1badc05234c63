// Stand-in for GSYVideoPlayer (not served by the registry): turning the screen for fullscreen playing.
package com.shuyu.gsyvideoplayer.utils;

import android.app.Activity;
import android.content.pm.ActivityInfo;

import com.shuyu.gsyvideoplayer.video.base.GSYBaseVideoPlayer;

public class OrientationUtils {
    protected final Activity activity;
    protected final GSYBaseVideoPlayer player;
    protected boolean enable = true;
    protected int screenType;
    protected int isLand;

    public OrientationUtils(Activity activity, GSYBaseVideoPlayer player) {
        this.activity = activity;
        this.player = player;
    }

    public void setEnable(boolean enable) { this.enable = enable; }
    public boolean isEnable() { return enable; }
    public int getScreenType() { return screenType; }
    public void setScreenType(int screenType) { this.screenType = screenType; }
    public int getIsLand() { return isLand; }

    /** Turns to landscape, or back to portrait when already turned. */
    public void resolveByClick() {
        if (isLand == 0) {
            isLand = 1;
            screenType = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        } else {
            isLand = 0;
            screenType = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        }
        if (activity != null) activity.setRequestedOrientation(screenType);
    }

    /** Back to portrait; 500 ms, as the player animates it. */
    public int backToProtVideo() {
        if (isLand > 0) {
            isLand = 0;
            screenType = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            if (activity != null) activity.setRequestedOrientation(screenType);
            return 500;
        }
        return 0;
    }

    public void releaseListener() {}
}
