package com.valretro.app.ui.view.video

import android.content.Context
import android.util.AttributeSet
import android.view.View

/** The live tab's player: the video player without chapters, sources and barrage input. */
class GSYLiveVideoPlayer @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    GSYVideoPlayer(context, attrs) {
    init {
        for (v in listOf(mChapter, mNextChapter, mChangeSource, mSendBar, mChargeLayout)) v.visibility = View.GONE
    }
}
