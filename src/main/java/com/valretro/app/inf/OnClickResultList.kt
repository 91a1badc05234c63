/*
 * Single-method callback handing a list of strings; it can be written as a lambda.
 */
package com.valretro.app.inf

fun interface OnClickResultList {
    fun click(list: List<String>)
}
