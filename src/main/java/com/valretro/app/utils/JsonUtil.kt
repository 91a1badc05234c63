package com.valretro.app.utils

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import java.io.File

/** Builds the parts of multipart uploads. */
object JsonUtil {
    /** Adds [file] to [builder] as the form-data part "file" (image/jpeg); a missing file adds nothing. */
    @JvmStatic
    fun addImageFile(file: File?, builder: MultipartBody.Builder): MultipartBody.Builder {
        if (file == null || !file.exists()) return builder
        return builder.addFormDataPart("file", file.name, file.asRequestBody("image/jpeg".toMediaTypeOrNull()))
    }
}
