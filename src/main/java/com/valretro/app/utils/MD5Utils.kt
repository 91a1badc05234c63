/*
 * Hashes text with MD5 and writes each byte as two lower-case hex digits.
 */
package com.valretro.app.utils

import java.security.MessageDigest

/** MD5 digests as lower-case hex. */
object MD5Utils {
    @JvmStatic
    fun md5(text: String?): String {
        // A null text is hashed the same as an empty one.
        val digest = MessageDigest.getInstance("MD5").digest((text ?: "").toByteArray(Charsets.UTF_8))
        return digest.joinToString("") { "%02x".format(it.toInt() and 0xff) }
    }
}
