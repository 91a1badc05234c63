package com.valretro.app.ui.view.video;

import android.content.Context;
import android.util.AttributeSet;

import com.shuyu.gsyvideoplayer.video.StandardGSYVideoPlayer;

/** The app's player with its own controls (base of {@link GSYVideoPlayer}); its fullscreen copy is one of the app's players. */
public class GSYVideoControlView extends StandardGSYVideoPlayer {
    public GSYVideoControlView(Context context) {
        super(context);
    }

    public GSYVideoControlView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public GSYVideoPlayer getFullWindowPlayer() {
        return (GSYVideoPlayer) super.getFullWindowPlayer();
    }
}
