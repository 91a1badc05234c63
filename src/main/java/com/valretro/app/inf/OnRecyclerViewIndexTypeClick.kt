/*
 * Single-method callback passing index, position and type as Ints; it can be written as a lambda.
 */
package com.valretro.app.inf

fun interface OnRecyclerViewIndexTypeClick {
    fun click(index: Int, position: Int, type: Int)
}
