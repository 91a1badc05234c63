/*
 * Centre-crops a picture to the target size, then paints it through a rounded-rectangle path whose
 * corners follow cornerType. The radius is converted from dp to px by screen density. equals,
 * hashCode and the disk cache key all depend on radiusPx and cornerType, so Glide reuses a cached
 * result only when both settings match.
 */
package com.valretro.app.other

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Shader
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation
import com.bumptech.glide.load.resource.bitmap.TransformationUtils
import java.nio.ByteBuffer
import java.security.MessageDigest

/** A Glide transformation that centre-crops the picture and rounds the chosen corners by [radius] dp. */
class GlideRoundedCornersTransform(context: Context?, radius: Float, private val cornerType: CornerType) :
    BitmapTransformation() {

    enum class CornerType { ALL, TOP_LEFT, TOP_RIGHT, BOTTOM_LEFT, BOTTOM_RIGHT, TOP, BOTTOM, LEFT, RIGHT }

    /**
     * Without a context the density is taken as 1, so the radius is used as px. For example, 8 dp
     * at density 2.5 gives 20 px.
     */
    private val radiusPx: Float = radius * (context?.resources?.displayMetrics?.density ?: 1f)

    override fun transform(pool: BitmapPool, toTransform: Bitmap, outWidth: Int, outHeight: Int): Bitmap {
        val cropped = TransformationUtils.centerCrop(pool, toTransform, outWidth, outHeight)
        val result = pool.get(cropped.width, cropped.height, Bitmap.Config.ARGB_8888)
        // Alpha is needed so that pixels outside the rounded path stay transparent.
        result.setHasAlpha(true)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        // The shader maps the cropped picture at its own pixel positions, and the path decides
        // which of them get drawn.
        paint.shader = BitmapShader(cropped, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
        val path = Path()
        path.addRoundRect(RectF(0f, 0f, cropped.width.toFloat(), cropped.height.toFloat()), radii(), Path.Direction.CW)
        Canvas(result).drawPath(path, paint)
        return result
    }

    /** Corner radii in Path order: top-left, top-right, bottom-right, bottom-left (x and y each). */
    private fun radii(): FloatArray {
        val r = radiusPx
        // Each corner is either r or 0. For example, TOP rounds top-left and top-right and leaves
        // the bottom corners square.
        val (tl, tr, br, bl) = when (cornerType) {
            CornerType.ALL -> listOf(r, r, r, r)
            CornerType.TOP_LEFT -> listOf(r, 0f, 0f, 0f)
            CornerType.TOP_RIGHT -> listOf(0f, r, 0f, 0f)
            CornerType.BOTTOM_RIGHT -> listOf(0f, 0f, r, 0f)
            CornerType.BOTTOM_LEFT -> listOf(0f, 0f, 0f, r)
            CornerType.TOP -> listOf(r, r, 0f, 0f)
            CornerType.BOTTOM -> listOf(0f, 0f, r, r)
            CornerType.LEFT -> listOf(r, 0f, 0f, r)
            CornerType.RIGHT -> listOf(0f, r, r, 0f)
        }
        // addRoundRect expects 8 values, an x and a y radius per corner, so each corner's value
        // appears twice.
        return floatArrayOf(tl, tl, tr, tr, br, br, bl, bl)
    }

    override fun equals(other: Any?): Boolean =
        other is GlideRoundedCornersTransform && other.radiusPx == radiusPx && other.cornerType == cornerType

    override fun hashCode(): Int = (ID.hashCode() * 31 + radiusPx.hashCode()) * 31 + cornerType.hashCode()

    override fun updateDiskCacheKey(messageDigest: MessageDigest) {
        messageDigest.update(ID.toByteArray(Charsets.UTF_8))
        // The buffer holds 8 bytes: 4 for the radius and 4 for the ordinal. Reordering CornerType
        // changes ordinals, so it changes the keys of results already stored.
        messageDigest.update(ByteBuffer.allocate(8).putFloat(radiusPx).putInt(cornerType.ordinal).array())
    }

    private companion object {
        const val ID = "com.valretro.app.other.GlideRoundedCornersTransform"
    }
}
