/*
 * In onCreate, each screen sets up screen metrics, an optional main-thread Handler stored in
 * QUtils.handlers under the key from addHandler, and EventBus registration when the class carries
 * BindEventBus. onDestroy undoes the last two. Other code reaches the screen by sending Messages
 * to that key's handler, which passes them to dealMessage. Listeners made with MyClick pass the
 * number given at creation to click, and onPostCreate sizes the status-bar spacer after the
 * subclass has built its layout.
 */
package com.valretro.app.ui.base

import android.app.Activity
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.valretro.app.eventbus.BindEventBus
import com.valretro.app.utils.QUtils
import com.valretro.app.utils.ScreenUtils
import org.greenrobot.eventbus.EventBus

/**
 * Base of every screen: `mActivity`, the click forwarding of [MyClick], the status-bar spacer of
 * [getStateView], the named handler of [addHandler] and EventBus registration for [BindEventBus].
 */
abstract class BaseActivity : AppCompatActivity() {
    @JvmField
    val mActivity: Activity = this

    fun getMActivity(): Activity = mActivity

    /**
     * An empty key means no handler; the lateinit handler is then never assigned, and every read
     * of it is guarded by a check on this key.
     */
    private var handlerKey = ""

    private lateinit var handler: Handler

    protected open fun click(v: View?, arg: Int) {}

    protected open fun getStateView(): View? = null

    open fun addHandler(): String = ""

    open fun dealMessage(msg: Message) {}

    inner class MyClick(private val arg: Int = 0) : View.OnClickListener {
        override fun onClick(v: View?) {
            click(v, arg)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ScreenUtils.init(this)
        // addHandler is called from super.onCreate, so an override cannot rely on fields the
        // subclass sets later in its own onCreate.
        handlerKey = addHandler()
        if (handlerKey.isNotEmpty()) {
            handler = object : Handler(Looper.getMainLooper()) {
                override fun handleMessage(msg: Message) {
                    dealMessage(msg)
                }
            }
            // A second screen registering the same key replaces this entry.
            QUtils.handlers[handlerKey] = handler
        }
        if (javaClass.isAnnotationPresent(BindEventBus::class.java)) EventBus.getDefault().register(this)
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        // This runs in onPostCreate because by then the subclass's onCreate has set the content
        // view, so the spacer view can be found.
        getStateView()?.let { it.layoutParams = it.layoutParams.apply { height = ScreenUtils.stateHeight } }
    }

    override fun onDestroy() {
        super.onDestroy()
        // The two-argument remove drops the entry only while it still maps to this handler, so a
        // newer screen that took the same key keeps its own.
        if (handlerKey.isNotEmpty()) QUtils.handlers.remove(handlerKey, handler)
        if (EventBus.getDefault().isRegistered(this)) EventBus.getDefault().unregister(this)
    }
}
