package com.valretro.app.ui.view.video

import android.app.Activity
import com.shuyu.gsyvideoplayer.video.base.GSYBaseVideoPlayer

/** The app's screen-turning helper for the video screens: the library one. */
class OrientationUtils(activity: Activity?, player: GSYBaseVideoPlayer?) :
    com.shuyu.gsyvideoplayer.utils.OrientationUtils(activity, player)
