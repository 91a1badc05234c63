// Stand-in for GSYVideoPlayer (not served by the registry): collects a player's options and applies them.
package com.shuyu.gsyvideoplayer.builder;

import android.graphics.drawable.Drawable;

import com.shuyu.gsyvideoplayer.listener.GSYVideoProgressListener;
import com.shuyu.gsyvideoplayer.listener.LockClickListener;
import com.shuyu.gsyvideoplayer.listener.VideoAllCallBack;
import com.shuyu.gsyvideoplayer.video.StandardGSYVideoPlayer;
import com.shuyu.gsyvideoplayer.video.base.GSYBaseVideoPlayer;

public class GSYVideoOptionBuilder {
    protected String url = "";
    protected String videoTitle = "";
    protected String playTag = "";
    protected int playPosition = -1;
    protected int shrinkImageRes;
    protected int enlargeImageRes;
    protected boolean cacheWithPlay;
    protected boolean looping;
    protected boolean startAfterPrepared = true;
    /**
     * Stored but never applied by build in this stub, like showFullAnimation, needLockFull,
     * lockLand and showDragProgressTextOnSeekBar, whereas GSYVideoPlayer's build passes each of
     * these to the player.
     */
    protected boolean isTouchWiget = true;
    protected boolean showFullAnimation;
    protected boolean needLockFull;
    protected boolean lockLand;
    protected boolean showDragProgressTextOnSeekBar;
    protected Drawable bottomProgressDrawable;
    protected Drawable bottomShowProgressDrawable;
    protected Drawable bottomShowProgressThumbDrawable;
    protected VideoAllCallBack videoAllCallBack;
    protected LockClickListener lockClickListener;
    protected GSYVideoProgressListener progressListener;

    public GSYVideoOptionBuilder setUrl(String url) { this.url = url; return this; }
    public GSYVideoOptionBuilder setVideoTitle(String title) { this.videoTitle = title; return this; }
    public GSYVideoOptionBuilder setPlayTag(String tag) { this.playTag = tag; return this; }
    public GSYVideoOptionBuilder setPlayPosition(int position) { this.playPosition = position; return this; }
    public GSYVideoOptionBuilder setShrinkImageRes(int res) { this.shrinkImageRes = res; return this; }
    public GSYVideoOptionBuilder setEnlargeImageRes(int res) { this.enlargeImageRes = res; return this; }
    public GSYVideoOptionBuilder setCacheWithPlay(boolean cache) { this.cacheWithPlay = cache; return this; }
    public GSYVideoOptionBuilder setLooping(boolean looping) { this.looping = looping; return this; }
    public GSYVideoOptionBuilder setStartAfterPrepared(boolean start) { this.startAfterPrepared = start; return this; }
    public GSYVideoOptionBuilder setIsTouchWiget(boolean touch) { this.isTouchWiget = touch; return this; }
    public GSYVideoOptionBuilder setShowFullAnimation(boolean show) { this.showFullAnimation = show; return this; }
    public GSYVideoOptionBuilder setNeedLockFull(boolean lock) { this.needLockFull = lock; return this; }
    public GSYVideoOptionBuilder setLockLand(boolean lockLand) { this.lockLand = lockLand; return this; }
    public GSYVideoOptionBuilder setShowDragProgressTextOnSeekBar(boolean show) { this.showDragProgressTextOnSeekBar = show; return this; }
    public GSYVideoOptionBuilder setBottomProgressBarDrawable(Drawable drawable) { this.bottomProgressDrawable = drawable; return this; }
    public GSYVideoOptionBuilder setBottomShowProgressBarDrawable(Drawable drawable, Drawable thumb) {
        this.bottomShowProgressDrawable = drawable;
        this.bottomShowProgressThumbDrawable = thumb;
        return this;
    }
    public GSYVideoOptionBuilder setVideoAllCallBack(VideoAllCallBack callBack) { this.videoAllCallBack = callBack; return this; }
    public GSYVideoOptionBuilder setLockClickListener(LockClickListener listener) { this.lockClickListener = listener; return this; }
    public GSYVideoOptionBuilder setGSYVideoProgressListener(GSYVideoProgressListener listener) { this.progressListener = listener; return this; }

    public void build(StandardGSYVideoPlayer player) {
        build((GSYBaseVideoPlayer) player);
    }

    public void build(GSYBaseVideoPlayer player) {
        player.setPlayTag(playTag);
        player.setPlayPosition(playPosition);
        player.setLooping(looping);
        player.setStartAfterPrepared(startAfterPrepared);
        player.setShrinkImageRes(shrinkImageRes);
        player.setEnlargeImageRes(enlargeImageRes);
        player.setBottomProgressBarDrawable(bottomProgressDrawable);
        player.setBottomShowProgressBarDrawable(bottomShowProgressDrawable, bottomShowProgressThumbDrawable);
        player.setVideoAllCallBack(videoAllCallBack);
        player.setLockClickListener(lockClickListener);
        player.setGSYVideoProgressListener(progressListener);
        // This stub passes only the url, cache flag and title to setUp, with no cache path or
        // request headers as GSYVideoPlayer's build gives.
        player.setUp(url, cacheWithPlay, videoTitle);
    }
}
