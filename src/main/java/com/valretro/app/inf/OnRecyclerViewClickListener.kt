/*
 * Single-method callback passing the clicked position as one Int; it can be written as a lambda.
 */
package com.valretro.app.inf

fun interface OnRecyclerViewClickListener {
    fun click(position: Int)
}
