/*
 * Drives fragment setup from onCreateView in a fixed order: record the host activity, register an
 * optional main-thread Handler and EventBus, inflate the layout, call initView with the root, then
 * call initData. The handler and the EventBus registration are removed in onDestroy rather than
 * onDestroyView, so messages and events can arrive while the fragment has no view.
 */
package com.valretro.app.ui.base

import android.app.Activity
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.valretro.app.eventbus.BindEventBus
import com.valretro.app.utils.QUtils
import org.greenrobot.eventbus.EventBus

/** Base of the fragments: inflates [getLayout], then [initView] and [initData]; named handler and EventBus as in [BaseActivity]. */
abstract class BaseFragment : Fragment() {
    @JvmField
    var mActivity: Activity? = null

    fun getMActivity(): Activity? = mActivity

    var rootView: View? = null

    private var handlerKey = ""

    private lateinit var handler: Handler

    abstract fun getLayout(): Int

    open fun initView(rootView: View) {}

    open fun initData() {}

    open fun click(v: View?, arg: Int) {}

    open fun addHandler(): String = ""

    open fun dealMessage(msg: Message) {}

    inner class MyClick(private val arg: Int = 0) : View.OnClickListener {
        override fun onClick(v: View?) {
            click(v, arg)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Set each time a view is created; it is null before the first onCreateView.
        mActivity = activity
        handlerKey = addHandler()
        // This runs on every onCreateView, so a recreated view replaces the map entry with a new
        // handler.
        if (handlerKey.isNotEmpty()) {
            handler = object : Handler(Looper.getMainLooper()) {
                override fun handleMessage(msg: Message) {
                    dealMessage(msg)
                }
            }
            QUtils.handlers[handlerKey] = handler
        }
        // The isRegistered check is needed because onCreateView can run again for the same
        // instance, and registering twice with EventBus throws an exception.
        if (javaClass.isAnnotationPresent(BindEventBus::class.java) && !EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
        rootView = inflater.inflate(getLayout(), container, false)
        // initView receives the freshly inflated root before initData runs, so views are bound
        // before data fills them.
        initView(rootView!!)
        initData()
        return rootView
    }

    override fun onDestroy() {
        super.onDestroy()
        // As in BaseActivity, the entry is removed only if it still maps to this fragment's
        // handler.
        if (handlerKey.isNotEmpty()) QUtils.handlers.remove(handlerKey, handler)
        if (EventBus.getDefault().isRegistered(this)) EventBus.getDefault().unregister(this)
    }
}
