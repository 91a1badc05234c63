package com.valretro.app.utils

/** Joins lists of words for requests. */
object StringUtils {
    /** The entries joined with commas: ["a", "b"] gives "a,b". */
    @JvmStatic
    fun listToString(list: List<String>?): String = list?.joinToString(",") ?: ""
}
