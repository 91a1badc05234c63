// Stand-in for GSYVideoPlayer (not served by the registry): the player view's state machine and clock.
package com.shuyu.gsyvideoplayer.video.base;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.shuyu.gsyvideoplayer.GSYVideoManager;
import com.shuyu.gsyvideoplayer.listener.GSYMediaPlayerListener;
import com.shuyu.gsyvideoplayer.listener.GSYVideoProgressListener;
import com.shuyu.gsyvideoplayer.listener.LockClickListener;
import com.shuyu.gsyvideoplayer.listener.VideoAllCallBack;

/**
 * Simulates a player view that decodes nothing: startPlayLogic goes from NORMAL to PREPAREING and,
 * on the next main-looper turn, to PLAYING or PAUSE, and a one-second tick then moves the position
 * on by the speed until the duration, where it loops or completes. Unlike the library, which takes
 * its duration from the media, this stub counts against a duration that is 60 s unless setDuration
 * changes it. Fullscreen adds a copy to the activity's content view and moves the clock to it;
 * onBackFullscreen copies the copy's state back and restarts the small player's clock.
 */
public class GSYBaseVideoPlayer extends FrameLayout implements GSYMediaPlayerListener {
    public static final int CURRENT_STATE_NORMAL = 0;
    public static final int CURRENT_STATE_PREPAREING = 1;
    public static final int CURRENT_STATE_PLAYING = 2;
    public static final int CURRENT_STATE_PLAYING_BUFFERING_START = 3;
    public static final int CURRENT_STATE_PAUSE = 5;
    public static final int CURRENT_STATE_AUTO_COMPLETE = 6;
    public static final int CURRENT_STATE_ERROR = 7;
    private static final long TICK = 1000; // the library reports progress once a second

    protected final Handler handler = new Handler(Looper.getMainLooper());
    protected int currentState = CURRENT_STATE_NORMAL;
    protected String url = "";
    protected String title = "";
    protected String playTag = "";
    protected int playPosition = -1;
    protected boolean looping;
    protected boolean startAfterPrepared = true;
    protected boolean ifCurrentIsFullscreen;
    protected boolean rotateWithSystem = true;
    protected long position;
    protected long seekOnStart;
    protected long duration = 60_000;
    protected float speed = 1f;
    protected int saveBeforeFullSystemUiVisibility;
    protected VideoAllCallBack callBack;
    protected GSYVideoProgressListener progressListener;
    protected LockClickListener lockClickListener;
    protected GSYBaseVideoPlayer fullPlayer;
    protected GSYBaseVideoPlayer smallPlayer;
    protected final ImageView fullscreenButton;
    protected final ImageView backButton;
    protected final TextView titleTextView;
    private boolean clockRunning;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (currentState != CURRENT_STATE_PLAYING) {
                clockRunning = false;
                return;
            }
            // At speed 1.5 each tick adds 1500 ms, and the minimum keeps the position at the
            // duration rather than past it.
            position = Math.min(duration, position + (long) (TICK * speed));
            if (progressListener != null)
                progressListener.onProgress(position * 100 / Math.max(duration, 1), 100, position, duration);
            if (position >= duration) {
                clockRunning = false;
                if (looping) {
                    position = 0;
                    startClock();
                } else {
                    onAutoCompletion();
                }
                return;
            }
            handler.postDelayed(this, TICK);
        }
    };

    public GSYBaseVideoPlayer(Context context) {
        this(context, null);
    }

    public GSYBaseVideoPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(0xFF000000);
        titleTextView = new TextView(context);
        titleTextView.setTextColor(0xFFFFFFFF);
        addView(titleTextView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        backButton = new ImageView(context);
        fullscreenButton = new ImageView(context);
        LayoutParams full = new LayoutParams(48, 48);
        full.gravity = android.view.Gravity.BOTTOM | android.view.Gravity.END;
        addView(fullscreenButton, full);
    }

    protected void copyFrom(GSYBaseVideoPlayer other) {
        url = other.url;
        title = other.title;
        position = other.position;
        duration = other.duration;
        speed = other.speed;
        currentState = other.currentState;
        callBack = other.callBack;
        progressListener = other.progressListener;
        looping = other.looping;
        titleTextView.setText(title);
    }

    // ---- set-up, as GSYVideoOptionBuilder hands it over ----
    public boolean setUp(String url, boolean cacheWithPlay, String title) {
        this.url = url == null ? "" : url;
        this.title = title == null ? "" : title;
        titleTextView.setText(this.title);
        currentState = CURRENT_STATE_NORMAL;
        position = 0;
        return true;
    }

    public void setVideoAllCallBack(VideoAllCallBack callBack) { this.callBack = callBack; }
    public void setGSYVideoProgressListener(GSYVideoProgressListener listener) { this.progressListener = listener; }
    public void setLockClickListener(LockClickListener listener) { this.lockClickListener = listener; }
    public void setLooping(boolean looping) { this.looping = looping; }
    public void setPlayTag(String tag) { this.playTag = tag; }
    public String getPlayTag() { return playTag; }
    public void setPlayPosition(int playPosition) { this.playPosition = playPosition; }
    public int getPlayPosition() { return playPosition; }
    public void setStartAfterPrepared(boolean start) { this.startAfterPrepared = start; }
    public void setSeekOnStart(long seekOnStart) { this.seekOnStart = seekOnStart; }
    public void setSpeed(float speed) { this.speed = speed; }
    public float getSpeed() { return speed; }
    public void setDuration(long duration) { this.duration = duration; }
    public long getDuration() { return duration; }
    /**
     * This method and the two after it do nothing in this stub, unlike the library, which applies
     * the drawables to the bottom progress bar and uses the shrink icon in fullscreen.
     */
    public void setBottomProgressBarDrawable(Drawable drawable) {}
    public void setBottomShowProgressBarDrawable(Drawable drawable, Drawable thumb) {}
    public void setShrinkImageRes(int res) {}
    public void setEnlargeImageRes(int res) { if (res != 0) fullscreenButton.setImageResource(res); }
    public void setRotateWithSystem(boolean rotate) { this.rotateWithSystem = rotate; }
    public boolean isRotateWithSystem() { return rotateWithSystem; }

    // ---- state ----
    public int getCurrentState() { return currentState; }
    public boolean isInPlayingState() { return currentState == CURRENT_STATE_PLAYING || currentState == CURRENT_STATE_PAUSE; }
    public boolean isIfCurrentIsFullscreen() { return ifCurrentIsFullscreen; }
    public long getCurrentPositionWhenPlaying() { return position; }
    public String getUrl() { return url; }
    public String getTitle() { return title; }
    public ImageView getFullscreenButton() { return fullscreenButton; }
    public ImageView getBackButton() { return backButton; }
    public TextView getTitleTextView() { return titleTextView; }
    public int getSaveBeforeFullSystemUiVisibility() { return saveBeforeFullSystemUiVisibility; }
    public void setSaveBeforeFullSystemUiVisibility(int v) { saveBeforeFullSystemUiVisibility = v; }
    public GSYVideoManager getGSYVideoManager() { return GSYVideoManager.instance(); }

    /** The player that shows now: the fullscreen copy while there is one. */
    public GSYBaseVideoPlayer getCurrentPlayer() { return fullPlayer != null ? fullPlayer : this; }
    public GSYBaseVideoPlayer getFullWindowPlayer() { return fullPlayer; }
    public GSYBaseVideoPlayer getSmallPlayer() { return smallPlayer; }

    // ---- playing ----
    public void startPlayLogic() {
        if (url.isEmpty()) {
            currentState = CURRENT_STATE_ERROR;
            if (callBack != null) callBack.onClickStartError(url, title, this);
            return;
        }
        currentState = CURRENT_STATE_PREPAREING;
        GSYVideoManager.instance().setListener(this);
        if (callBack != null) callBack.onStartPrepared(url, title, this);
        // Preparing finishes on the next main-loop turn and not when a decoder reports; the state
        // check drops the step if a pause, reset or release came first.
        handler.post(() -> {
            if (currentState != CURRENT_STATE_PREPAREING) return;
            position = Math.min(seekOnStart, duration);
            seekOnStart = 0;
            if (callBack != null) callBack.onPrepared(url, title, this);
            if (startAfterPrepared) {
                currentState = CURRENT_STATE_PLAYING;
                startClock();
            } else {
                currentState = CURRENT_STATE_PAUSE;
            }
        });
    }

    public void startAfterPrepared() {
        if (currentState == CURRENT_STATE_NORMAL) {
            startPlayLogic();
        } else {
            currentState = CURRENT_STATE_PLAYING;
            startClock();
        }
    }

    public void seekTo(long position) { this.position = Math.max(0, Math.min(position, duration)); }

    protected void startClock() {
        if (clockRunning) return;
        clockRunning = true;
        handler.postDelayed(tick, TICK);
    }

    protected void pauseClock() {
        handler.removeCallbacks(tick);
        clockRunning = false;
    }

    public void onVideoPause() {
        if (fullPlayer != null) fullPlayer.onVideoPause();
        if (currentState == CURRENT_STATE_PLAYING || currentState == CURRENT_STATE_PREPAREING) currentState = CURRENT_STATE_PAUSE;
        pauseClock();
    }

    public void onVideoResume() { onVideoResume(true); }

    public void onVideoResume(boolean seek) {
        if (fullPlayer != null) {
            fullPlayer.onVideoResume(seek);
            return;
        }
        if (currentState == CURRENT_STATE_PAUSE) {
            currentState = CURRENT_STATE_PLAYING;
            startClock();
        }
    }

    public void onVideoReset() {
        pauseClock();
        currentState = CURRENT_STATE_NORMAL;
        position = 0;
    }

    @Override
    public void onAutoCompletion() {
        pauseClock();
        currentState = CURRENT_STATE_AUTO_COMPLETE;
        if (callBack != null) callBack.onAutoComplete(url, title, this);
    }

    public void release() {
        pauseClock();
        currentState = CURRENT_STATE_NORMAL;
        if (fullPlayer != null) fullPlayer.release();
    }

    // ---- fullscreen ----
    /** A copy of this player shown over the whole activity; the copy plays on from the same position. */
    public GSYBaseVideoPlayer startWindowFullscreen(Context context, boolean actionBar, boolean statusBar) {
        // The context has to be an Activity, or this cast throws.
        Activity activity = (Activity) context;
        ViewGroup content = activity.findViewById(android.R.id.content);
        GSYBaseVideoPlayer full;
        try {
            // The copy is built through the subclass's one-argument constructor so that it keeps
            // the subclass type; if that fails, a plain base player is used.
            full = getClass().getConstructor(Context.class).newInstance(context);
        } catch (Exception e) {
            full = new GSYBaseVideoPlayer(context);
        }
        full.copyFrom(this);
        full.ifCurrentIsFullscreen = true;
        full.smallPlayer = this;
        content.addView(full, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        fullPlayer = full;
        // Only the copy's clock runs from here on, so the position is not advanced twice.
        pauseClock();
        if (full.currentState == CURRENT_STATE_PLAYING) full.startClock();
        if (callBack != null) callBack.onEnterFullscreen(url, title, full);
        return full;
    }

    /** Leaves the fullscreen copy: the small player takes over its state. */
    public void onBackFullscreen() {
        GSYBaseVideoPlayer full = fullPlayer;
        if (full == null) return;
        copyFrom(full);
        full.pauseClock();
        ViewGroup parent = (ViewGroup) full.getParent();
        if (parent != null) parent.removeView(full);
        fullPlayer = null;
        if (currentState == CURRENT_STATE_PLAYING) startClock();
        if (callBack != null) callBack.onQuitFullscreen(url, title, this);
    }

    public void removeFullWindowViewOnly() {
        if (fullPlayer == null) return;
        ViewGroup parent = (ViewGroup) fullPlayer.getParent();
        if (parent != null) parent.removeView(fullPlayer);
        fullPlayer = null;
    }

    /** The fullscreen copy shown in [activity], if any. */
    public static GSYBaseVideoPlayer findFullPlayer(Activity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        for (int i = content.getChildCount() - 1; i >= 0; i--) {
            View child = content.getChildAt(i);
            if (child instanceof GSYBaseVideoPlayer && ((GSYBaseVideoPlayer) child).ifCurrentIsFullscreen) return (GSYBaseVideoPlayer) child;
        }
        return null;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        pauseClock();
    }
}
