/*
 * Inflates the control layout into the player and keeps its views in public fields for the video
 * screens to show, hide and fill. Button clicks become empty messages to the handler registered as
 * "video_details", and the screen decides what each number does. Nothing happens when no such
 * handler is registered. getCurrentPlayer is narrowed to this type, so callers reach these fields
 * on whichever instance is current.
 */
package com.valretro.app.ui.view.video

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.opendanmaku.DanmakuView
import com.valretro.app.R
import com.valretro.app.utils.QUtils

/**
 * The video screen's player: barrage, the barrage input bar, source/chapter/next buttons, the trial
 * and pay panel, the pause ad and favourite. Its buttons ask the video screen (handler
 * "video_details") to act: 5000 chapters, 5001 speed, 5002 send barrage, 5004 casting,
 * 5005 share, 5006 next chapter, 5007 change source, 5010 close the pause ad.
 */
open class GSYVideoPlayer @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    GSYVideoControlView(context, attrs) {
    @JvmField val mTank: DanmakuView
    @JvmField val mBarText: EditText
    @JvmField val mSendBar: View
    @JvmField val mChangeSource: View
    @JvmField val mChapter: View
    @JvmField val mNextChapter: View
    @JvmField val mVad: View
    @JvmField val mVadImage: ImageView
    @JvmField val mIvAd: ImageView
    @JvmField val mVideoAdLayout: View
    @JvmField val mChargeLayout: View
    @JvmField val mCharge_2: TextView
    @JvmField val mCharge_3: TextView
    @JvmField val mTrySeek: TextView
    @JvmField val mTvTime: TextView
    @JvmField val mCollect: ImageView
    /**
     * The same view as mCollect, typed as a plain View.
     */
    @JvmField val collect: View
    @JvmField val mSpeed: View

    init {
        // Attached to this player, so the inflated views become its children and the returned root
        // is the player itself.
        val root = LayoutInflater.from(context).inflate(R.layout.video_layout_standard, this, true)
        mTank = root.findViewById(R.id.v_tank)
        mBarText = root.findViewById(R.id.v_bar_text)
        mSendBar = root.findViewById(R.id.v_send_bar)
        mChangeSource = root.findViewById(R.id.v_change_source)
        mChapter = root.findViewById(R.id.v_chapter)
        mNextChapter = root.findViewById(R.id.v_next_chapter)
        mVad = root.findViewById(R.id.v_vad)
        mVadImage = root.findViewById(R.id.v_vad_image)
        mIvAd = root.findViewById(R.id.v_iv_ad)
        mVideoAdLayout = root.findViewById(R.id.v_video_ad_layout)
        mChargeLayout = root.findViewById(R.id.v_charge_layout)
        mCharge_2 = root.findViewById(R.id.v_charge_2)
        mCharge_3 = root.findViewById(R.id.v_charge_3)
        mTrySeek = root.findViewById(R.id.v_try_seek)
        mTvTime = root.findViewById(R.id.v_tv_time)
        mCollect = root.findViewById(R.id.v_collect)
        collect = mCollect
        mSpeed = root.findViewById(R.id.v_speed)
        // Keeps the library's fullscreen button above the views added by the inflated layout.
        fullscreenButton.bringToFront()
        mChapter.setOnClickListener { send(5000) }
        mSpeed.setOnClickListener { send(5001) }
        root.findViewById<View>(R.id.v_send).setOnClickListener { send(5002) }
        root.findViewById<View>(R.id.v_cast).setOnClickListener { send(5004) }
        root.findViewById<View>(R.id.v_share).setOnClickListener { send(5005) }
        mNextChapter.setOnClickListener { send(5006) }
        mChangeSource.setOnClickListener { send(5007) }
        // The close button lives inside the pause-ad container mVad.
        mVad.findViewById<View>(R.id.v_vad_close).setOnClickListener { send(5010) }
    }

    private fun send(what: Int) {
        QUtils.handlers["video_details"]?.sendEmptyMessage(what)
    }

    /**
     * Returns the current player as this type, falling back to this when it is of another type.
     */
    override fun getCurrentPlayer(): GSYVideoPlayer = (super.getCurrentPlayer() as? GSYVideoPlayer) ?: this
}
