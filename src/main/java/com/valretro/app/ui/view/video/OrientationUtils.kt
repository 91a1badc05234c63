package com.valretro.app.ui.view.video

import android.app.Activity
import com.shuyu.gsyvideoplayer.video.base.GSYBaseVideoPlayer

/** The app's screen-turning helper: the library one plus the short names the video screen uses. */
class OrientationUtils(activity: Activity?, player: GSYBaseVideoPlayer?) :
    com.shuyu.gsyvideoplayer.utils.OrientationUtils(activity, player) {
    fun H(enable: Boolean) = setEnable(enable)
    fun p() = backToProtVideo()
    fun D() = resolveByClick()
    fun q() = isLand
}
