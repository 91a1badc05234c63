/*
 * Hosts the app's main tabbed screen: a RadioGroup chooses one of five fragments shown in a single
 * container, each created on first selection and afterwards only hidden or shown. Other screens
 * drive it through numbered messages on its "main" handler (login, update prompt, APK install,
 * shelf edit state, tab switching), which dealMessage dispatches. On creation it requests window
 * transitions, sets fm, builds the tabs, registers socket listeners and connects, and queues the
 * update check and link handling; onDestroy undoes the socket setup. Clipboard text is read as a
 * JSON share payload to follow an invitation or open a video, and a second back press within two
 * seconds closes the screen.
 */
package com.valretro.app.ui.activity

import android.Manifest
import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.provider.Settings
import android.transition.Explode
import android.view.KeyEvent
import android.view.View
import android.view.Window
import android.widget.ImageView
import android.widget.PopupWindow
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast

import androidx.annotation.RequiresApi
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction

import com.google.gson.Gson
import com.umeng.umlink.MobclickLink
import com.umeng.umlink.UMLinkListener
import com.valretro.app.bean.AppConfig
import com.valretro.app.bean.Book
import com.valretro.app.bean.ClipboardBean
import com.valretro.app.bean.LiveChartBean
import com.valretro.app.bean.SVideoBean
import com.valretro.app.bean.UpdateBean
import com.valretro.app.eventbus.MessageEventBase
import com.valretro.app.net.RClient
import com.valretro.app.net.ResponseCallBack
import com.valretro.app.net.socket.SingleSocket
import com.valretro.app.ui.base.BaseActivity1
import com.valretro.app.ui.fragment.FragmentCommunity
import com.valretro.app.ui.fragment.FragmentHome
import com.valretro.app.ui.fragment.FragmentLive
import com.valretro.app.ui.fragment.FragmentMine
import com.valretro.app.ui.fragment.FragmentShortVideo
import com.valretro.app.ui.view.UpdatePopup
import com.valretro.app.utils.Logger
import com.valretro.app.utils.QUtils
import com.valretro.app.R

import java.io.File
import java.util.ArrayList

import org.greenrobot.eventbus.EventBus

class MainActivity : BaseActivity1(){
    /**
     * Each fragment stays null until its tab is first selected, and hideFragment skips nulls, so a
     * tab that was never opened is never added to the container.
     */
    private var fragmentHome: FragmentHome? = null
    private var fragmentShortVideo: FragmentShortVideo? = null
    private var fragmentCommunity: FragmentCommunity? = null
    private var fragmentMine: FragmentMine? = null
    private var fragmentLive: FragmentLive? = null

    private var isContinue = true

    /**
     * Shared by all instances and readable from other classes; curMainPage is written by the tab
     * listener (0 home, 1 short video, 2 live, 3 community, 4 mine) and then decides which
     * fragment is shown.
     */
    companion object {
        var currentPositionWhenPlaying = 0
        var curMainPage = 0
        var svideoAdDatas: List<SVideoBean>? = ArrayList()
        var chartDatas: List<LiveChartBean>? = ArrayList()
    }

    /**
     * Time of the last back press that showed the exit prompt; exit compares the current time with
     * it over a 2000 ms window.
     */
    private var mExitTime: Long = 0
    /**
     * Read only in click: 0 opens search, and any other value, including the initial -1, goes to
     * the shelf edit toggle.
     */
    private var position: Int = -1
    /**
     * Set by message 1006 and read in click and in message 1005, so it decides whether shelf edit
     * mode can be entered and whether the top_right1 icon comes back.
     */
    var dataState = false  //书架一刷新 完添加数据 状态变量
    private var endReadType = 0
    private var readBook: Book? = null

    /**
     * onCreate looks up QUtils.handlers["main"] with !! to send 2000, so this key and that lookup
     * must stay the same.
     */
    override fun addHandler(): String="main"

    override fun dealMessage(msg: Message) {
        when(msg.what){
            1004 -> { //去登录
                startActivity(Intent(mActivity, LoginActivity::class.java))
            }
            // Waits 3000 ms before building the popup; QUtils.initBean must be non-null here or
            // the !! throws.
            2000 -> {
                if(QUtils.initBean!!.updateBean != null)
                    Handler().postDelayed({
                        showUpdateWindow(QUtils.initBean!!.updateBean!!)
                    }, 3000)

            }
            // arg1 0 gives false; any other value, for example 1 or -1, gives true.
            1006 -> dataState = msg.arg1 != 0
            // Dismisses the update popup if one exists, then closes this screen.
            1013 -> {
                updateDialog?.dismiss()
                finish()
            }
            // A null APK path skips the install without any message.
            1012 ->{
                //更新完毕 安装
                val filePath = QUtils.getApkPath(mActivity)
                if (filePath != null) {
                    installApkO(mActivity, filePath)
                }
            }
            // arg1 is a child index of the RadioGroup; checking that child fires the
            // checked-change listener, which switches the fragment. An index with no child makes
            // getChildAt return null, and reading .id then throws.
            1014->{//读书切换Activity切换显示
                findViewById<RadioGroup>(R.id.layout_rg).check(findViewById<RadioGroup>(R.id.layout_rg).getChildAt(msg.arg1).id)
            }
            // Runs the same delayed clipboard check as startup and the permission result.
            2015->{
                getClipboard()
            }
            // The edit label is always hidden, but the icon is shown again only when the shelf has
            // data.
            1005->{//编辑状态状态恢复
                findViewById<TextView>(R.id.top_right1_text).visibility = View.GONE
                if(dataState)
                    findViewById<ImageView>(R.id.top_right1).visibility = View.VISIBLE
            }
        }
    }

    /**
     * v is dereferenced with !!, so a null view throws.
     */
    override fun click(v: View?, arg: Int) {
        when (v!!.id) {
            R.id.layout_right1 -> {
                if (position == 0) {
                    startActivity(Intent(mActivity, SearchActivity::class.java))
                } else {
                    // Without shelf data, edit mode cannot be entered: the label is hidden and
                    // shelfState is left unchanged.
                    if (!dataState) {
                        findViewById<TextView>(R.id.top_right1_text).visibility = View.GONE
                        return
                    }
                    // Example: false becomes true, the label is shown and the "shelf" handler gets
                    // 1001 with arg1 = 1; a second tap reverses both.
                    shelfState = !shelfState
                    if (shelfState) {
                        findViewById<TextView>(R.id.top_right1_text).visibility = View.VISIBLE
                    } else {
                        findViewById<TextView>(R.id.top_right1_text).visibility = View.GONE
                    }
                    sendShelfStateMessage()
                }
            }
            R.id.top_right2 -> { //搜索
                startActivity(Intent(mActivity, SearchActivity::class.java))
            }
            // The same panel is also hidden by the 60-second task queued in onCreate.
            R.id.record_close->{
                findViewById<ConstraintLayout>(R.id.read_record_layout).visibility = View.GONE
            }
        }
    }

    fun initView() {
        // Only permissions not yet granted are collected, and they are handed to
        // PermissionRequestTask after 1500 ms; if all five are granted the list is empty.
        var permissions = arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE,Manifest.permission.ACCESS_COARSE_LOCATION,Manifest.permission.ACCESS_FINE_LOCATION)
        var missingPermissions: MutableList<String> = ArrayList()
        for(permission in permissions){
            if(ContextCompat.checkSelfPermission(this,permission) != PackageManager.PERMISSION_GRANTED){
                missingPermissions.add(permission)
            }
        }

        Handler().postDelayed(PermissionRequestTask(this, missingPermissions), 1500)

        getClipboard()

        // Maps the checked button to curMainPage; an unknown id leaves curMainPage unchanged, so
        // the previously selected tab is shown again.
        findViewById<RadioGroup>(R.id.layout_rg).setOnCheckedChangeListener { group, checkedId ->
            when (checkedId) {
                R.id.rb_home -> {
                    curMainPage = 0
                }
                R.id.rb_project -> {
                    curMainPage = 1
                }
                R.id.rb_live -> {
                    curMainPage = 2
                }
                R.id.rb_ranking -> {
                    curMainPage = 3
                }
                R.id.rb_mine -> {
                    curMainPage = 4
                }
                else -> {
                }
            }
            // fm must already be set, which onCreate does before calling initView; otherwise the
            // !! throws. Hiding every created fragment first leaves only the selected one visible
            // after commit.
            val ft = fm!!.beginTransaction()
            hideFragment(ft)

            when (curMainPage) {
                // Pages 0, 3 and 4 use dark status-bar text; pages 1 and 2 use light text.
                0 -> {
                    com.gyf.immersionbar.ImmersionBar.with(mActivity).statusBarDarkFont(true).init()
                    if (fragmentHome == null) {
                        fragmentHome = FragmentHome()
                        ft.add(R.id.main_fragment, fragmentHome!!)
                    } else {
                        ft.show(fragmentHome!!)
                        // Only a re-shown home tab asks the "shelf" handler for 3001, and only for
                        // a logged-in user; a newly created fragment gets no such message.
                        if (QUtils.user.isLogin)
                            QUtils.handlers["shelf"]?.sendEmptyMessage(3001)
                    }
                    // Events 5022 and 5046 are posted on every home selection, whether the
                    // fragment is new or re-shown.
                    EventBus.getDefault().post(MessageEventBase(5022, ""))
                    EventBus.getDefault().post(MessageEventBase(5046, ""))
                }
                1 -> {
                    com.gyf.immersionbar.ImmersionBar.with(mActivity).statusBarDarkFont(false).init()
                    if (fragmentShortVideo == null) {
                        fragmentShortVideo = FragmentShortVideo()
                        ft.add(R.id.main_fragment, fragmentShortVideo!!)
                    } else {
                        ft.show(fragmentShortVideo!!)
                        // 5011 goes out only when an existing short-video fragment is shown again;
                        // 5046 follows in both cases.
                        EventBus.getDefault().post(MessageEventBase(5011, ""))
                    }
                    EventBus.getDefault().post(MessageEventBase(5046, ""))
                }
                2 -> {
                    com.gyf.immersionbar.ImmersionBar.with(mActivity).statusBarDarkFont(false).init()
                    if (fragmentLive == null) {
                        fragmentLive = FragmentLive()
                        ft.add(R.id.main_fragment, fragmentLive!!)
                    } else {
                        ft.show(fragmentLive!!)
                        // The live tab posts 5045 only on re-show, then always posts 5044 where
                        // every other tab posts 5046.
                        EventBus.getDefault().post(MessageEventBase(5045, ""))
                    }
                    EventBus.getDefault().post(MessageEventBase(5022, ""))
                    EventBus.getDefault().post(MessageEventBase(5044, ""))
                }
                3 -> {
                    com.gyf.immersionbar.ImmersionBar.with(mActivity).statusBarDarkFont(true).init()
                    if (fragmentCommunity == null) {
                        fragmentCommunity = FragmentCommunity()
                        ft.add(R.id.main_fragment, fragmentCommunity!!)
                    } else {
                        ft.show(fragmentCommunity!!)
                    }
                    EventBus.getDefault().post(MessageEventBase(5022, ""))
                    EventBus.getDefault().post(MessageEventBase(5046, ""))
                }
                4 -> {
                    com.gyf.immersionbar.ImmersionBar.with(mActivity).statusBarDarkFont(true).init()
                    if (fragmentMine == null) {
                        fragmentMine = FragmentMine()
                        ft.add(R.id.main_fragment, fragmentMine!!)
                    } else {
                        ft.show(fragmentMine!!)
                        if (QUtils.user.isLogin)
                            // A logged-in user returning to an existing mine tab makes the "mine"
                            // handler get 1007.
                            QUtils.handlers["mine"]?.sendEmptyMessage(1007)
                    }
                    EventBus.getDefault().post(MessageEventBase(5022, ""))
                    EventBus.getDefault().post(MessageEventBase(5046, ""))
                }
            }
            // Commits even after the activity state has been saved, so the tab switch is not
            // refused, but it can be lost if the state is later restored.
            ft.commitAllowingStateLoss()
        }

        // Checking the first child after the current frame fires the listener above, which creates
        // and adds the home fragment; without it the container starts empty.
        findViewById<RadioGroup>(R.id.layout_rg).post {
            findViewById<RadioGroup>(R.id.layout_rg).check(findViewById<RadioGroup>(R.id.layout_rg).getChildAt(0).id)
        }
    }

    /**
     * Only hides fragments, so each keeps its views and state for the next time its tab is shown.
     */
    private fun hideFragment(ft: FragmentTransaction) {
        if (null != fragmentHome) {
            ft.hide(fragmentHome!!)
        }
        if (null != fragmentShortVideo) {
            ft.hide(fragmentShortVideo!!)
        }
        if (null != fragmentCommunity) {
            ft.hide(fragmentCommunity!!)
        }
        if (null != fragmentMine) {
            ft.hide(fragmentMine!!)
        }
        if (null != fragmentLive) {
            ft.hide(fragmentLive!!)
        }
    }
    /**
     * Cleared by the popup's dismiss listener, which also resets the background alpha to 1;
     * message 1013 dismisses it while it is set.
     */
    private var updateDialog: UpdatePopup? = null
    private var updateState = false
    /**
     * isUpdate == 1 builds the popup and sets updateState; any other value only clears
     * updateState.
     */
    fun showUpdateWindow(updateBean: UpdateBean) {
        if (updateBean.isUpdate == 1) {
            updateState = true
            //版本更新
            updateDialog = UpdatePopup(mActivity, updateBean, PopupWindow.OnDismissListener { QUtils.setBackgroundAlpha(1f, mActivity);updateDialog = null })
        } else {
            //不需要更新
            updateState = false
        }
    }

    private fun sendShelfStateMessage() {
        // Takes a pooled Message: what 1001 and arg1 1 when in edit mode, else 0; nothing is sent
        // if no "shelf" handler is registered.
        var message = Message.obtain()
        message.what = 1001
        message.arg1 = if (shelfState) 1 else 0
        QUtils.handlers["shelf"]?.sendMessage(message)
    }

    /**
     * The same listener is passed to both link calls queued in onCreate.
     */
    var umlinkAdapter: UMLinkListener = UmlinkAdapter()

    override fun getStateView(): View? {
        return findViewById(R.id.top_view_state)
    }

    /**
     * Toggled only in click and sent to the shelf through sendShelfStateMessage.
     */
    private var shelfState = false

    override fun onStop() {
        super.onStop()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        println("点击事件 $keyCode")

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (event!!.repeatCount == 0) { //解决长按返回键时，触发两次回调问题
                // 5047 is posted on every first back press, before the forced-update check.
                EventBus.getDefault().post(MessageEventBase(5047, ""))
                // With isUpdate 1 and force 2 this returns false without calling exit, so the
                // double-press exit is not offered.
                if (QUtils.initBean?.updateBean?.isUpdate == 1 && QUtils.initBean?.updateBean?.force == 2) {
                    return false
                }
                exit()
                return true
            }
        }
        // Other keys and repeated back events fall through to the default handling.
        return super.onKeyDown(keyCode, event)
    }

    /**
     * Phone id and clipboard are read again whatever the user granted or refused.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        setAppPhoneId()
        getClipboard()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        println("mainActivity 返回 $requestCode")
        if(resultCode == Activity.RESULT_OK){
            // Request 1 is the unknown-sources settings screen; on return the install is tried
            // again, and a null APK path throws at the !!.
            if (requestCode == 1) { //安装返回
                val filePath = QUtils.getApkPath(mActivity)!!
                installApkO(mActivity, filePath)
            }
        }else if(resultCode == 3005){
            println("漫画阅读返回监听************************")

            QUtils.handlers["shelf_cartoon"]!!.sendEmptyMessage(3003)
        }else if(requestCode == 2003){
            println("小说阅读返回监听************************")
            QUtils.handlers["shelf_book"]!!.sendEmptyMessage(1000)
        }else{
            if(requestCode == 1)
                if(Build.VERSION.SDK_INT >= 26){
                    packageManager.canRequestPackageInstalls()
                }
        }

        // updateState is reset after every result, whatever branch ran.
        updateState = false
    }

    /**
     * Without READ_PHONE_STATE the id comes from getMac; with it getIMEI is used, and an exception
     * leaves AppConfig.phoneId as it was.
     */
    fun setAppPhoneId() {
        if (ContextCompat.checkSelfPermission(mActivity, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            AppConfig.phoneId = QUtils.getMac(mActivity)
        } else {
            try {
                AppConfig.phoneId = QUtils.getIMEI(mActivity)
            } catch (e: Exception) {
            }

        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        //转场动画
        if (Build.VERSION.SDK_INT >= 21) { //Android版本
            // Window features have to be requested before content is added, so this runs ahead of
            // super.onCreate and setContentView.
            window.requestFeature(Window.FEATURE_CONTENT_TRANSITIONS)
            window.enterTransition = Explode()
            window.exitTransition = Explode()
        }

        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_main)
        // Set before initView because the tab listener uses fm with !!.
        fm = supportFragmentManager

        //初始化view 判断权限
        initView()

        initSocket()
        //判断是否有版本更新
        if(QUtils.initBean != null)
            if(QUtils.initBean!!.updateBean != null)
                QUtils.handlers["main"]!!.sendEmptyMessage(2000)

        // Link handling runs 2000 ms after creation and uses the data of the launch intent, which
        // may be null.
        Handler().postDelayed({
            MobclickLink.handleUMLinkURI(mActivity, intent.data, umlinkAdapter);
            MobclickLink.getInstallParams(this@MainActivity, umlinkAdapter);
            if (isContinue) {
                isContinue = false;
            }

        }, 2000);

        // Hides the reading record panel 60 seconds after creation if the close button was not
        // used first.
        Handler().postDelayed({
            findViewById<ConstraintLayout>(R.id.read_record_layout).visibility = View.GONE
        }, 60000)

    }

    override fun onDestroy() {
        super.onDestroy()
        // Disconnects and calls off() on the shared socket, undoing the setup from initSocket.
        SingleSocket.getInstance().socket.disconnect()
        SingleSocket.getInstance().socket.off()
    }

    override fun onResume() {
        super.onResume()
    }

    /**
     * Listeners are attached before connect() so the "connect" event already reaches
     * SocketConnectListener.
     */
    fun initSocket(){
        SingleSocket.getInstance().socket.on("connect", SocketConnectListener())
        SingleSocket.getInstance().socket.on("new_msg", LiveChatListener())
        SingleSocket.getInstance().socket.on("new_ads", NewAdsListener())
        SingleSocket.getInstance().socket.on("vod_ads", VodAdsListener())
        SingleSocket.getInstance().socket.on("myopia_ads", ShortVideoAdsListener())
        SingleSocket.getInstance().socket.on("mssage_new", NewNoticeListener())
        SingleSocket.getInstance().socket.on("barrage", BarrageListener())
        SingleSocket.getInstance().socket.connect()



    }
    fun getClipboard() {
        // Runs 200 ms later and only while QUtils.app_state is true; text that is not valid JSON
        // for ClipboardBean throws, and the exception is caught and logged.
        Handler().postDelayed({
            if(QUtils.app_state){
                try {
                    cm =mActivity. getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
                    if(cm!!.hasPrimaryClip()){
                        if (cm!!.getPrimaryClip() != null ) {
                            val item = cm!!.getPrimaryClip()!!.getItemAt(0)
                            //获取粘贴板的内容
                            val pasteData = item.getText()

                            Logger.i("ClipboardManager", pasteData.toString())

                            val clipboardBean = Gson().fromJson(pasteData.toString(), ClipboardBean::class.java)

                            // Example: {"type":"share","uid":0,"aid":0,"vid":12} opens video 12
                            // and clears the clipboard, while uid 5 sends the payload to
                            // userInvitatione first; any other type is ignored.
                            if(clipboardBean != null && clipboardBean.type == "share"){
                                if(clipboardBean.uid > 0 || clipboardBean.aid > 0){
                                    userInvitatione(clipboardBean)
                                }else{
                                    if(clipboardBean.vid > 0){
                                        //视频跳转
                                        startActivity(Intent(mActivity, VideoDetailsActivity::class.java).putExtra("videoId",clipboardBean.vid))
                                        // Clearing stops the same share from being followed again
                                        // on the next check: API 28+ clears the clip, older
                                        // versions replace it with an empty plain-text clip.
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                                            cm!!.clearPrimaryClip()
                                        } else {
                                            cm!!.setPrimaryClip(ClipData.newPlainText(null, null))
                                        }

                                    }
                                }

                            }

                        }
                    }
                } catch (e:Exception) {
                    e.printStackTrace()
                    Logger.i("e", Unit.toString())
                }
            }

        }, 200)

    }

    /**
     * Sends fid = uid and aid = aid; only on success is the video opened and the clipboard
     * cleared. Failure is ignored and the clip is kept, so a later check tries again. cm has
     * already been set by getClipboard.
     */
    private fun userInvitatione(clipboardBean:ClipboardBean){
        val map : MutableMap<String, Any> = mutableMapOf()
        map["fid"] = clipboardBean.uid
        map["aid"] = clipboardBean.aid
        RClient.getImpl(mActivity, false).userInvitatione(map, object : ResponseCallBack<Any>(){
            override fun success(resultBean: Any?) {
                if(clipboardBean.vid > 0){
                    //视频跳转
                    startActivity(Intent(mActivity, VideoDetailsActivity::class.java).putExtra("videoId",clipboardBean.vid))
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        cm!!.clearPrimaryClip()
                    } else {
                        cm!!.setPrimaryClip(ClipData.newPlainText(null, null))
                    }

                }
            }

            override fun fail(msg: String?) {

            }
        })
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        intent!!.data

    }

    /**
     * Set in getClipboard and reused by userInvitatione to clear the clip.
     */
    var  cm: ClipboardManager? = null
    /**
     * On API 26+ the install needs permission to install unknown apps; without it the settings
     * screen opens with request 1, and onActivityResult retries on RESULT_OK. Older versions
     * install at once.
     */
    private fun installApkO(context: Context, downloadApkPath: String){
        //判断是否是 AndroidO 以及更高的版本
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            var flag = getPackageManager().canRequestPackageInstalls()
            if (flag) {
                installApk(context, downloadApkPath)
            } else {
                //请求安装未知应用来源的权限
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                    startInstallPermissionSettingActivity()
                }else{
                    ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.REQUEST_INSTALL_PACKAGES), 123)
                }

            }
        } else {
            installApk(context, downloadApkPath)
        }
    }

    @RequiresApi(Build.VERSION_CODES.O)
    private fun startInstallPermissionSettingActivity() {
        //注意这个是8.0新API
        val packageURI: Uri = Uri.parse("package:${getPackageName()}")
        // Opens the settings page for this package only, built from the "package:" URI above.
        val intent =  Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, packageURI);
        startActivityForResult(intent, 1);
    }

    fun installApk(context: Context, downloadApk: String?) {
        val intent = Intent(Intent.ACTION_VIEW)

        val file = File(downloadApk);

        if (Build.VERSION.SDK_INT >= 24){
            // API 24+ needs a content URI; the authority is the package name plus ".provider" and
            // has to match a FileProvider declared for the app, and the read grant lets the
            // installer open the file.
            val uri =  FileProvider.getUriForFile(context, getPackageName() + ".provider", file);
            // 给目标应用一个临时授权
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            intent.setDataAndType(uri, "application/vnd.android.package-archive")
        }
        else
        {

            // Older versions get a plain file URI with a new-task flag.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive")
        }
        context.startActivity(intent)
    }

    //退出应用
    fun exit() {
        // Example: a press at t = 0 shows the toast, a second press at 1500 ms finishes, and a
        // press at 2500 ms would show the toast again and restart the window.
        if (System.currentTimeMillis() - mExitTime > 2000) {
            Toast.makeText(mActivity, "再按一次退出程序", Toast.LENGTH_SHORT).show()
            mExitTime = System.currentTimeMillis()
        } else {
            finish()
        }
    }

    /**
     * Assigned in onCreate before initView; the tab listener needs it.
     */
    var fm: FragmentManager? = null
    var showPage = 0
}
