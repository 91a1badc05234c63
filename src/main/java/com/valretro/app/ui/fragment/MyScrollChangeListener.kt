package com.valretro.app.ui.fragment

import com.valretro.app.ui.view.MyScrollView

/** Scrolling of the home feed: nothing depends on it beyond the default scrolling. */
class MyScrollChangeListener : MyScrollView.ScrollListener {
    override fun onScrollChange(view: MyScrollView?, x: Int, y: Int, oldX: Int, oldY: Int) {}

    override fun onScrollBottomListener() {}

    override fun onScrollTopListener() {}
}
