package com.valretro.app.ui.adapter

/** Row tap of the BRVAH comment and post adapters; [click] gets the adapter position. */
fun interface ItemClickListener {
    fun click(position: Int)
}
