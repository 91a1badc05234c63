package com.valretro.app.ui.activity

import android.os.Handler
import android.os.Looper
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.valretro.app.bean.BarrageBean
import com.valretro.app.bean.LiveChartBean
import com.valretro.app.bean.SVideoBean
import com.valretro.app.eventbus.MessageEventBase
import com.valretro.app.utils.Logger
import io.socket.emitter.Emitter
import org.greenrobot.eventbus.EventBus

/** The main screen's socket.io listeners; payloads are handled on the main thread. */
private val mainHandler = Handler(Looper.getMainLooper())
private val gson = Gson()

private fun payload(args: Array<out Any?>): String = args.firstOrNull()?.toString() ?: ""

/** The payload read as [type], or null when it is not that JSON. */
private fun <T> parse(args: Array<out Any?>, type: java.lang.reflect.Type): T? = try {
    gson.fromJson<T>(payload(args), type)
} catch (e: Exception) {
    null
}

/** "connect": the socket is up. */
class SocketConnectListener : Emitter.Listener {
    override fun call(vararg args: Any?) {
        Logger.i("socket", "connect")
    }
}

/** "new_msg": a live chat line, kept in MainActivity.chartDatas and shown by the live tab. */
class LiveChatListener : Emitter.Listener {
    override fun call(vararg args: Any?) {
        val line = parse<LiveChartBean>(args, LiveChartBean::class.java) ?: return
        mainHandler.post {
            MainActivity.chartDatas = (MainActivity.chartDatas ?: ArrayList()) + line
            EventBus.getDefault().post(MessageEventBase(5044, ""))
        }
    }
}

/** "new_ads": an ad push. */
class NewAdsListener : Emitter.Listener {
    override fun call(vararg args: Any?) {
        Logger.i("socket", "new_ads " + payload(args))
    }
}

/** "vod_ads": a video ad push. */
class VodAdsListener : Emitter.Listener {
    override fun call(vararg args: Any?) {
        Logger.i("socket", "vod_ads " + payload(args))
    }
}

/** "myopia_ads": the ads of the short-video feed, kept in MainActivity.svideoAdDatas. */
class ShortVideoAdsListener : Emitter.Listener {
    override fun call(vararg args: Any?) {
        val ads = parse<List<SVideoBean>>(args, object : TypeToken<List<SVideoBean>>() {}.type)
        if (ads != null) mainHandler.post { MainActivity.svideoAdDatas = ads }
    }
}

/** "mssage_new": a new notice. */
class NewNoticeListener : Emitter.Listener {
    override fun call(vararg args: Any?) {
        Logger.i("socket", "mssage_new " + payload(args))
    }
}

/** "barrage": a barrage line pushed to the episode's room; the video page shows its text (EventBus 5035). */
class BarrageListener : Emitter.Listener {
    override fun call(vararg args: Any?) {
        val line = parse<BarrageBean>(args, BarrageBean::class.java) ?: return
        mainHandler.post { EventBus.getDefault().post(MessageEventBase(5035, line.text)) }
    }
}
