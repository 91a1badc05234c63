/*
 * Click callback that inherits click(position) unchanged; it can be written as a lambda.
 */
package com.valretro.app.inf

fun interface OnClickIndex : OnRecyclerViewClickListener
