// Stand-in for GSYVideoPlayer (not served by the registry): the one playing media and its listener.
package com.shuyu.gsyvideoplayer;

import android.app.Activity;
import android.content.Context;

import com.shuyu.gsyvideoplayer.listener.GSYMediaPlayerListener;
import com.shuyu.gsyvideoplayer.player.IPlayerManager;
import com.shuyu.gsyvideoplayer.player.PlayerFactory;
import com.shuyu.gsyvideoplayer.video.base.GSYBaseVideoPlayer;

public class GSYVideoManager {
    private static final GSYVideoManager INSTANCE = new GSYVideoManager();
    private GSYMediaPlayerListener listener;
    private IPlayerManager player;

    public static GSYVideoManager instance() {
        return INSTANCE;
    }

    public GSYMediaPlayerListener listener() {
        return listener;
    }

    /**
     * Setting the listener also takes a fresh play manager from PlayerFactory here, which
     * GSYVideoPlayer's setListener does not do.
     */
    public void setListener(GSYMediaPlayerListener listener) {
        this.listener = listener;
        player = PlayerFactory.getPlayManager();
    }

    public IPlayerManager getPlayer() {
        return player;
    }

    /** Leaves a window fullscreen shown in [context]; true when there was one. */
    public static boolean backFromWindowFull(Context context) {
        // Any context that is not itself an Activity gives false in this stub, whereas
        // GSYVideoPlayer unwraps context wrappers to find the activity.
        if (!(context instanceof Activity)) return false;
        GSYBaseVideoPlayer full = GSYBaseVideoPlayer.findFullPlayer((Activity) context);
        if (full == null || full.getParent() == null) return false;
        GSYBaseVideoPlayer small = full.getSmallPlayer();
        if (small != null) small.onBackFullscreen();
        else ((android.view.ViewGroup) full.getParent()).removeView(full);
        return true;
    }
}
