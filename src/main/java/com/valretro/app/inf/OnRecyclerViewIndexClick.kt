/*
 * Single-method callback passing two Ints, index then position; it can be written as a lambda.
 */
package com.valretro.app.inf

fun interface OnRecyclerViewIndexClick {
    fun click(index: Int, position: Int)
}
