package com.valretro.app.ui.activity

import com.dcloud.oxeplayer.IPlayMonitor
import com.dcloud.oxeplayer.upnp.upnp.Device

/** The playback monitor handed to the cast controller for [device], started from [activity]. */
class PlayMonitor(val activity: MiracastActivity, val device: Device) : IPlayMonitor
