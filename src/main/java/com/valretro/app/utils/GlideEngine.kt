/*
 * Hands the picture selector one shared ImageEngine whose methods load through Glide. Each call is
 * skipped when its context is an activity that is finishing or destroyed. Album covers are cropped
 * to 180 px squares and grid thumbnails to 200 px squares, while the sized loadImage uses the
 * bounds the selector passes.
 */
package com.valretro.app.utils

import android.content.Context
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.luck.picture.lib.engine.ImageEngine

/** The picture selector's image engine, loading through Glide. */
object GlideEngine {
    private val engine = object : ImageEngine {
        override fun loadImage(context: Context, url: String, imageView: ImageView) {
            if (usable(context)) Glide.with(context).load(url).into(imageView)
        }

        override fun loadImage(context: Context, imageView: ImageView, url: String, maxWidth: Int, maxHeight: Int) {
            if (usable(context)) Glide.with(context).load(url).override(maxWidth, maxHeight).into(imageView)
        }

        override fun loadAlbumCover(context: Context, url: String, imageView: ImageView) {
            if (usable(context)) Glide.with(context).asBitmap().load(url).override(180, 180).centerCrop().into(imageView)
        }

        override fun loadGridImage(context: Context, url: String, imageView: ImageView) {
            if (usable(context)) Glide.with(context).load(url).override(200, 200).centerCrop().into(imageView)
        }

        override fun pauseRequests(context: Context) {
            if (usable(context)) Glide.with(context).pauseRequests()
        }

        override fun resumeRequests(context: Context) {
            if (usable(context)) Glide.with(context).resumeRequests()
        }
    }

    /**
     * Returns the same engine instance on every call.
     */
    @JvmStatic
    fun createGlideEngine(): ImageEngine = engine

    /** Glide refuses destroyed activities. */
    private fun usable(context: Context): Boolean {
        // Contexts that are not activities, such as the application, are always usable.
        val activity = context as? android.app.Activity ?: return true
        return !activity.isFinishing && !activity.isDestroyed
    }
}
