/*
 * Turns taps on a short video into callbacks through one GestureDetector. A confirmed single tap
 * calls the play/pause listener. A double tap adds a short-lived heart image where the finger was,
 * then calls the like listener. Both listeners are optional: with none set, a double tap still
 * shows the heart.
 */
package com.valretro.app.ui.view.s_video

import android.content.Context
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.widget.FrameLayout
import android.widget.ImageView
import com.valretro.app.R

/**
 * The touch layer over a short video: a single tap reports play/pause, a double tap reports a like
 * and pops a heart where the finger was.
 */
class LikeView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    fun interface OnLikeListener {
        fun onLikeListener()
    }

    fun interface OnPlayPauseListener {
        fun onPlayOrPause()
    }

    private var likeListener: OnLikeListener? = null
    private var playPauseListener: OnPlayPauseListener? = null
    /**
     * Heart side is 80 dp in pixels. For example, density 3 gives 240 px.
     */
    private val heartSize = (80 * context.resources.displayMetrics.density).toInt()

    private val detector = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        // Returning true on down makes onTouchEvent claim the gesture, so the later events reach
        // the detector; otherwise no tap would be recognised.
        override fun onDown(e: MotionEvent): Boolean = true

        // Fires only once the double-tap timeout has passed, so the first tap of a double tap
        // never toggles playback.
        override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
            playPauseListener?.onPlayOrPause()
            return true
        }

        override fun onDoubleTap(e: MotionEvent): Boolean {
            showHeart(e.x, e.y)
            likeListener?.onLikeListener()
            return true
        }
    })

    fun setOnLikeListener(listener: OnLikeListener) {
        likeListener = listener
    }

    fun setOnPlayPauseListener(listener: OnPlayPauseListener) {
        playPauseListener = listener
    }

    override fun onTouchEvent(event: MotionEvent): Boolean = detector.onTouchEvent(event)

    private fun showHeart(x: Float, y: Float) {
        val heart = ImageView(context)
        heart.setImageResource(R.mipmap.icon_comment_like1)
        val params = LayoutParams(heartSize, heartSize)
        // Centres the heart horizontally on the finger, with its bottom at the finger. For
        // example, x 300 and y 500 with size 240 give left 180 and top 260.
        params.leftMargin = (x - heartSize / 2).toInt()
        params.topMargin = (y - heartSize).toInt()
        addView(heart, params)
        heart.scaleX = 0.6f
        heart.scaleY = 0.6f
        // Grows, fades and rises by half its size over 700 ms. The end action removes the view, so
        // repeated likes do not pile up children.
        heart.animate().scaleX(1.3f).scaleY(1.3f).alpha(0f).translationY(-heartSize / 2f).setDuration(700)
            .withEndAction { removeView(heart) }.start()
    }
}
