package com.valretro.app.ui.fragment

import androidx.viewpager2.widget.ViewPager2

/** Page changes of the home banner; the banner itself keeps its indicator in step. */
class BannerListener : ViewPager2.OnPageChangeCallback()
