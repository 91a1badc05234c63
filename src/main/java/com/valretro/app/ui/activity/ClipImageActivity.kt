/*
 * Decodes the picture named by the intent's data Uri at a reduced size, crops it once in onCreate
 * and keeps the result in clipped, which the confirm click later reads and writes to the cache
 * directory. A failed read finishes the screen with RESULT_CANCELED before any picture is shown,
 * so the click handler only ever sees a decoded bitmap or null.
 */
package com.valretro.app.ui.activity

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.valretro.app.R
import com.valretro.app.ui.base.BaseActivity
import com.valretro.app.utils.ToastUtils
import java.io.File
import java.io.FileOutputStream

/**
 * Crops the picture of the intent's data Uri: `"type"` 1 (the avatar) takes its centre square, scaled to
 * at most 800 px; other types keep the whole picture. "确定" saves it as a PNG file and returns RESULT_OK
 * with that file's Uri as the data; "取消" returns RESULT_CANCELED.
 */
class ClipImageActivity : BaseActivity() {
    /**
     * Null until onCreate has decoded the picture; confirm returns without setting a result while
     * it is null.
     */
    private var clipped: Bitmap? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_clip_image)
        findViewById<TextView>(R.id.tv_cancel).setOnClickListener(MyClick())
        findViewById<TextView>(R.id.tv_confirm).setOnClickListener(MyClick())
        // A missing data Uri gives null just as a failed decode does, so both take the same cancel
        // path.
        val picture = intent.data?.let { decode(it) }
        if (picture == null) {
            ToastUtils.showMessage(mActivity, "图片读取失败")
            setResult(Activity.RESULT_CANCELED)
            finish()
            return
        }
        // The type defaults to 1, so an intent without it still gets the square crop.
        clipped = if (intent.getIntExtra("type", 1) == 1) square(picture) else picture
        findViewById<ImageView>(R.id.iv_clip).setImageBitmap(clipped)
    }

    /** Reads [uri] at a size whose longer side is at most 1600 px. */
    private fun decode(uri: Uri): Bitmap? = try {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
        var sample = 1
        // Doubles the sample until the longer side divided by it is at most 1600. For a 5000x3000
        // picture, 5000/2=2500 is still too large and 5000/4=1250 is not, so the sample is 4. When
        // the bounds pass leaves the sizes unset (negative), the loop never runs and the sample
        // stays 1.
        while (maxOf(bounds.outWidth, bounds.outHeight) / sample > 1600) sample *= 2
        // The stream is opened a second time because the bounds pass has already consumed the
        // first one.
        contentResolver.openInputStream(uri)?.use {
            BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = sample })
        }
    } catch (e: Exception) {
        null
    }

    private fun square(picture: Bitmap): Bitmap {
        val side = minOf(picture.width, picture.height)
        // The offsets centre the square. For 1200x900 the side is 900, the x offset 150 and the y
        // offset 0.
        val cropped = Bitmap.createBitmap(picture, (picture.width - side) / 2, (picture.height - side) / 2, side, side)
        // Only sides above 800 are scaled down; smaller squares keep their size.
        return if (side > 800) Bitmap.createScaledBitmap(cropped, 800, 800, true) else cropped
    }

    override fun click(v: View?, arg: Int) {
        when (v?.id) {
            R.id.tv_cancel -> {
                setResult(Activity.RESULT_CANCELED)
                finish()
            }
            R.id.tv_confirm -> {
                val picture = clipped ?: return
                try {
                    // The timestamp in the name gives each save its own file in the cache
                    // directory.
                    val file = File(cacheDir, "clip_${System.currentTimeMillis()}.png")
                    FileOutputStream(file).use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
                    setResult(Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
                } catch (e: Exception) {
                    ToastUtils.showMessage(mActivity, "图片保存失败")
                    setResult(Activity.RESULT_CANCELED)
                }
                finish()
            }
        }
    }

    override fun getStateView(): View? = findViewById(R.id.top_view_state)
}
