package com.valretro.app.utils

import android.app.Activity
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.lzy.imagepicker.loader.ImageLoader
import com.valretro.app.ui.base.MyApplication
import java.io.File

/** The image picker's thumbnail and preview loader, through Glide. */
class GlideImageLoader : ImageLoader {
    override fun displayImage(activity: Activity, path: String, imageView: ImageView, width: Int, height: Int) {
        Glide.with(imageView).load(model(path)).centerCrop().into(imageView)
    }

    override fun displayImagePreview(activity: Activity, path: String, imageView: ImageView, width: Int, height: Int) {
        Glide.with(imageView).load(model(path)).into(imageView)
    }

    override fun clearMemoryCache() {
        Glide.get(MyApplication.getInstance()).clearMemory()
    }

    /** A local file when [path] names one, else the path as given (a URL or content URI). */
    private fun model(path: String): Any = File(path).takeIf { it.exists() } ?: path
}
