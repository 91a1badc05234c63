/*
 * Finds DLNA renderers and sends the video URL from the "url" extra to the device the user picks.
 * searchDevice starts discovery through DLNADeviceManager. onDeviceListChanged stores non-empty
 * lists in OxDlnaDv, and onFinished reads them back into deviceList, then shows them in
 * DeviceAdapter or the not-found view. A connect tap plays the URL on that row's device through
 * one MultiPointController, which also handles the stop button.
 */
package com.valretro.app.ui.activity

import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dcloud.oxeplayer.DLNADeviceManager
import com.dcloud.oxeplayer.IController
import com.dcloud.oxeplayer.MultiPointController
import com.dcloud.oxeplayer.OxDlnaDv
import com.dcloud.oxeplayer.upnp.upnp.Device
import com.valretro.app.ui.adapter.DeviceAdapter
import com.valretro.app.ui.base.BaseActivity
import com.valretro.app.utils.Logger
import com.valretro.app.utils.QUtils
import com.valretro.app.R

class MiracastActivity : BaseActivity() {
    var deviceAtapter: DeviceAdapter? = null
    private var deviceList = mutableListOf<Device>()
    private var mCurDevice: Device? = null
    /**
     * One controller for the whole screen. Stop goes to mCurDevice, which stays null until a
     * device has been connected.
     */
    private val mController: IController = MultiPointController()
    /**
     * getStringExtra(...).toString() turns a missing extra into the text "null", which is then
     * what gets played.
     */
    var url = ""

    override fun click(v: View?, arg: Int) {
        when (v!!.id) {
            R.id.top_back -> finish()
            // Search again: shows the spinner and the searching text, then runs discovery.
            // onStarted hides this button, and onFinished shows it again only when nothing was
            // found.
            R.id.tv_show_2 -> {
                findViewById<ProgressBar>(com.valretro.app.R.id.progress_bar).visibility = View.VISIBLE
                findViewById<TextView>(com.valretro.app.R.id.tv_show_1).text = "正在搜索可投屏设备~"
                searchDevice()
            }
            R.id.tv_stop -> {
                mController.stop(mCurDevice)
            }
        }
    }

    override fun getStateView(): View? = findViewById(com.valretro.app.R.id.top_view_state)


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(com.valretro.app.R.layout.miracast_layout)
        url = intent.getStringExtra("url").toString()
        findViewById<TextView>(com.valretro.app.R.id.tv_show_2).background =
            QUtils.getGradientDrawable(mActivity, 18, com.valretro.app.R.color.color_ffc4)
        findViewById<TextView>(com.valretro.app.R.id.top_title).text = "投屏"
        findViewById<TextView>(com.valretro.app.R.id.top_back).setOnClickListener(MyClick())
        findViewById<TextView>(com.valretro.app.R.id.tv_show_2).setOnClickListener(MyClick())
        findViewById<TextView>(com.valretro.app.R.id.tv_stop).setOnClickListener(MyClick())
        findViewById<RecyclerView>(com.valretro.app.R.id.rv_device).layoutManager = LinearLayoutManager(mActivity)
        deviceAtapter = DeviceAdapter()
        deviceAtapter?.addChildClickViewIds(com.valretro.app.R.id.btn_connect)
        findViewById<RecyclerView>(com.valretro.app.R.id.rv_device).adapter = deviceAtapter
        // position indexes deviceList, the same list onFinished hands to the adapter with setList,
        // so rows and devices line up.
        deviceAtapter!!.setOnItemChildClickListener { adapter, view, position ->
            if (view.id == com.valretro.app.R.id.btn_connect) {
                mCurDevice = deviceList[position]
                Logger.i("PlayerMonitor", mCurDevice?.friendlyName)
                startPlay(mCurDevice!!, url)
            }
        }
        // Discovery starts as soon as the screen opens.
        searchDevice()
    }

    fun searchDevice() {
        DLNADeviceManager.getInstance().startDiscovery(object : DLNADeviceManager.MediaRenderDeviceChangeListener {
            override fun onDeviceListChanged(list: MutableList<out Device>) {
                // An empty update is not stored, so the list read in onFinished comes only from
                // non-empty updates.
                if (list.size > 0) OxDlnaDv.getInstance().setmMultiData(list as MutableList<Device>)
            }

            override fun onFinished() {
                // deviceList is replaced by the list held in OxDlnaDv, not the one cleared in
                // onStarted.
                deviceList = OxDlnaDv.getInstance().getmMultiData()
                if (deviceList.size > 0) {
                    Logger.i("deviceList", "${deviceList.size}" + "----" + "${deviceList.toString()}")
                    findViewById<LinearLayout>(com.valretro.app.R.id.search_layout).visibility = View.GONE
                    findViewById<RecyclerView>(com.valretro.app.R.id.rv_device).visibility = View.VISIBLE
                    findViewById<RelativeLayout>(com.valretro.app.R.id.v_device).visibility = View.GONE
                    deviceAtapter?.setList(deviceList)
                    deviceAtapter?.notifyDataSetChanged()
                } else {
                    Logger.i("deviceList", "----")
                    findViewById<RecyclerView>(com.valretro.app.R.id.rv_device).visibility = View.GONE
                    findViewById<RelativeLayout>(com.valretro.app.R.id.v_device).visibility = View.GONE
                    findViewById<LinearLayout>(com.valretro.app.R.id.search_layout).visibility = View.VISIBLE
                    findViewById<TextView>(com.valretro.app.R.id.tv_show_2).visibility = View.VISIBLE
                    findViewById<ProgressBar>(com.valretro.app.R.id.progress_bar).visibility = View.GONE
                    findViewById<TextView>(com.valretro.app.R.id.tv_show_1).text = "未搜索到可投屏设备~"
                }

            }


            override fun onStarted() {
                // Old results are dropped, and the list, retry button and v_device are hidden
                // while the search runs.
                deviceList.clear()
                findViewById<TextView>(com.valretro.app.R.id.tv_show_2).visibility = View.GONE
                findViewById<RecyclerView>(com.valretro.app.R.id.rv_device).visibility = View.GONE
                findViewById<RelativeLayout>(com.valretro.app.R.id.v_device).visibility = View.GONE
            }
        });

    }


    fun startPlay(mCurDevice: Device, url: String) {
        mController.getTransportState(mCurDevice);
        Logger.i("PlayerMonitor", url)
        mController.play(mCurDevice, url);
        // The play monitor is attached after play has been sent, with this activity and the chosen
        // device.
        mController.setPlayMonitor(PlayMonitor(this, mCurDevice))
    }
}
