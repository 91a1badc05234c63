/*
 * Adds a skip text, hidden until setSkip(true), to the top-end corner of the ad player, and turns
 * clicks into EventBus posts of MessageEventBase. The skip text posts 5037, and a click elsewhere
 * on the player posts 5009.
 */
package com.valretro.app.ui.view.video

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.TextView
import com.shuyu.gsyvideoplayer.video.StandardGSYVideoPlayer
import com.valretro.app.eventbus.MessageEventBase
import org.greenrobot.eventbus.EventBus

/** The ad player: its "跳过" button (when skipping is allowed) ends the ad (EventBus 5037); a tap on the ad opens it (5009). */
class GSYADVideoPlayer @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    StandardGSYVideoPlayer(context, attrs) {
    private val skip = TextView(context).apply {
        text = "跳过"
        setTextColor(0xFFFFFFFF.toInt())
        visibility = GONE
        // The skip text's own listener takes the click, so skipping does not also post 5009.
        setOnClickListener { EventBus.getDefault().post(MessageEventBase(5037, "")) }
    }

    init {
        addView(skip, FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP or Gravity.END))
        setOnClickListener { EventBus.getDefault().post(MessageEventBase(5009, "")) }
    }

    fun setSkip(skip: Boolean) {
        this.skip.visibility = if (skip) VISIBLE else GONE
    }

    /**
     * Returns the current player as this type, or this when it is of another type.
     */
    override fun getCurrentPlayer(): GSYADVideoPlayer = (super.getCurrentPlayer() as? GSYADVideoPlayer) ?: this
}
