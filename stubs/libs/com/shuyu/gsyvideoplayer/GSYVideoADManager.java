// Stand-in for GSYVideoPlayer (not served by the registry): the ad player's manager.
package com.shuyu.gsyvideoplayer;

import android.content.Context;

public class GSYVideoADManager {
    public static boolean backFromWindowFull(Context context) {
        return GSYVideoManager.backFromWindowFull(context);
    }
}
