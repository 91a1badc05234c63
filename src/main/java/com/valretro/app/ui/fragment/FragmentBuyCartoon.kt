package com.valretro.app.ui.fragment

/** The comics tab of the purchase records; like [FragmentBuyBook], it has no server call to list from. */
class FragmentBuyCartoon : FragmentBuyBook()
