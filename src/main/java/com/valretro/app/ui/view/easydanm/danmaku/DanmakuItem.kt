package com.valretro.app.ui.view.easydanm.danmaku

/** One danmaku line: its text, the playback second it belongs to and its colour. */
class DanmakuItem(var text: CharSequence = "", var time: Long = 0, var color: Int = 0)
