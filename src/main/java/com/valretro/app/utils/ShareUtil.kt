/*
 * Opens the system chooser to send plain text; a null context does nothing.
 */
package com.valretro.app.utils

import android.content.Context
import android.content.Intent

object ShareUtil {
    /** Offers [text] and [url] to the system's share sheet. */
    @JvmStatic
    fun shareText(context: Context?, text: String?, url: String?) {
        if (context == null) return
        val intent = Intent(Intent.ACTION_SEND)
        intent.type = "text/plain"
        // Non-null parts are joined by a newline; if both are null, the text is empty.
        intent.putExtra(Intent.EXTRA_TEXT, listOfNotNull(text, url).joinToString("\n"))
        context.startActivity(Intent.createChooser(intent, "分享"))
    }
}
