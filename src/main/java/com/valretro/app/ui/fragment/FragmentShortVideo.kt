package com.valretro.app.ui.fragment

import com.valretro.app.R
import com.valretro.app.ui.base.BaseFragment

/** The short-video tab. */
class FragmentShortVideo : BaseFragment() {
    override fun getLayout(): Int = R.layout.fragment_short_video
}
