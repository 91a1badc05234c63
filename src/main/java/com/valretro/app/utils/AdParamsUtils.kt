/*
 * Builds a new default LoadAdParams on each call; value is not read.
 */
package com.valretro.app.utils

import com.qq.e.comm.constants.LoadAdParams

object AdParamsUtils {
    @JvmStatic
    fun getLoadAdParams(value: String): LoadAdParams = LoadAdParams()
}
