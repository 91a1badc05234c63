package com.valretro.app.net

import android.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Encryption of the `data` field that the upload endpoints answer with: AES/CBC/PKCS5, Base64 text.
 * `mode` picks the key pair; 1 is the one the uploads use.
 */
object CryptoUtil {
    private val KEYS = mapOf(1 to ("vr-upload-key-01" to "vr-upload-iv-001"))

    private fun cipher(opMode: Int, mode: Int): Cipher {
        val (key, iv) = KEYS[mode] ?: KEYS.getValue(1)
        return Cipher.getInstance("AES/CBC/PKCS5Padding").apply {
            init(opMode, SecretKeySpec(key.toByteArray(), "AES"), IvParameterSpec(iv.toByteArray()))
        }
    }

    @JvmStatic
    fun encrypt(data: String, mode: Int): String =
        Base64.encodeToString(cipher(Cipher.ENCRYPT_MODE, mode).doFinal(data.toByteArray()), Base64.NO_WRAP)

    @JvmStatic
    fun decrypt(data: String, mode: Int): String =
        String(cipher(Cipher.DECRYPT_MODE, mode).doFinal(Base64.decode(data, Base64.DEFAULT)))
}
