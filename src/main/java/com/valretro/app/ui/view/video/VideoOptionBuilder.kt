package com.valretro.app.ui.view.video

import android.graphics.drawable.Drawable
import com.shuyu.gsyvideoplayer.builder.GSYVideoOptionBuilder
import com.shuyu.gsyvideoplayer.listener.GSYVideoProgressListener
import com.shuyu.gsyvideoplayer.listener.LockClickListener
import com.shuyu.gsyvideoplayer.listener.VideoAllCallBack
import com.shuyu.gsyvideoplayer.video.StandardGSYVideoPlayer
import com.shuyu.gsyvideoplayer.video.base.GSYBaseVideoPlayer

/** The app's player options: the library builder plus the short names the player screens use. */
class VideoOptionBuilder : GSYVideoOptionBuilder() {
    fun v(touch: Boolean) = setIsTouchWiget(touch) as VideoOptionBuilder
    fun P(show: Boolean) = setShowFullAnimation(show) as VideoOptionBuilder
    fun B(lock: Boolean) = setNeedLockFull(lock) as VideoOptionBuilder
    fun X(url: String?) = setUrl(url) as VideoOptionBuilder
    fun H(tag: String?) = setPlayTag(tag) as VideoOptionBuilder
    fun G(position: Int) = setPlayPosition(position) as VideoOptionBuilder
    fun O(show: Boolean) = setShowDragProgressTextOnSeekBar(show) as VideoOptionBuilder
    fun U(start: Boolean) = setStartAfterPrepared(start) as VideoOptionBuilder
    fun e(drawable: Drawable?) = setBottomProgressBarDrawable(drawable) as VideoOptionBuilder
    fun f(drawable: Drawable?, thumb: Drawable?) = setBottomShowProgressBarDrawable(drawable, thumb) as VideoOptionBuilder
    fun R(res: Int) = setShrinkImageRes(res) as VideoOptionBuilder
    fun p(res: Int) = setEnlargeImageRes(res) as VideoOptionBuilder
    fun Z(title: String?) = setVideoTitle(title) as VideoOptionBuilder
    fun Y(callBack: VideoAllCallBack?) = setVideoAllCallBack(callBack) as VideoOptionBuilder
    fun x(listener: LockClickListener?) = setLockClickListener(listener) as VideoOptionBuilder
    fun t(listener: GSYVideoProgressListener?) = setGSYVideoProgressListener(listener) as VideoOptionBuilder
    fun h(cache: Boolean) = setCacheWithPlay(cache) as VideoOptionBuilder
    fun z(looping: Boolean) = setLooping(looping) as VideoOptionBuilder
    fun a(player: StandardGSYVideoPlayer) = build(player)
    fun b(player: GSYBaseVideoPlayer) = build(player)
}
