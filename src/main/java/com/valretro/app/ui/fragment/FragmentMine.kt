package com.valretro.app.ui.fragment

import com.valretro.app.R
import com.valretro.app.ui.base.BaseFragment

/** The "mine" tab. */
class FragmentMine : BaseFragment() {
    override fun getLayout(): Int = R.layout.fragment_mine

    override fun addHandler(): String = "mine"
}
