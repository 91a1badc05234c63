/*
 * Runs the launch screen. It registers fixed domains, fetches a domain list, registers those
 * domains, then requests init config, starts analytics and loads the cached user and a
 * start-screen ad. With no ad, or a failed ad or null init response, toMain3S waits three seconds
 * before toMain. A shown ad runs a countdown that ends by itself, by skip, or by a tap that also
 * opens the ad link. countdown is shared: the countdown loop reads and decrements it on an io
 * thread, while click handlers and onDestroy set it to -1 on the main thread to stop the loop.
 * Whitelist or init failures show a retry panel, and tapping it restarts from the whitelist
 * request.
 */
package com.valretro.app.ui.activity

import android.app.Activity
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.provider.Settings
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import com.qq.e.ads.splash.SplashAD
import com.qq.e.ads.splash.SplashADListener
import com.umeng.analytics.MobclickAgent
import com.umeng.commonsdk.UMConfigure
import com.umeng.umlink.MobclickLink
import com.umeng.umlink.UMLinkListener
import com.valretro.app.R
import com.valretro.app.bean.AdsIndexBean
import com.valretro.app.bean.HostBean
import com.valretro.app.bean.InitBean
import com.valretro.app.bean.RequestBean
import com.valretro.app.bean.User
import com.valretro.app.eventbus.BindEventBus
import com.valretro.app.eventbus.MessageEventBase
import com.valretro.app.net.RClient
import com.valretro.app.net.ResponseCallBack
import com.valretro.app.ui.base.BaseActivity
import com.valretro.app.ui.view.video.GSYADVideoPlayer
import com.valretro.app.utils.AdParamsUtils
import com.valretro.app.utils.CatchUtils
import com.valretro.app.utils.Logger
import com.valretro.app.utils.QUtils
import com.valretro.app.utils.StartUtils
import com.valretro.app.utils.ToastUtils

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableOnSubscribe
import io.reactivex.rxjava3.core.Observer
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.functions.Consumer
import io.reactivex.rxjava3.schedulers.Schedulers

import me.jessyan.retrofiturlmanager.RetrofitUrlManager

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

@BindEventBus
class StartActivity : BaseActivity() {

    private var splashAD: SplashAD? = null
    private var loadAdOnly = false
    var fetchSplashADTime: Long = 0
    /**
     * Seconds left in the ad countdown, or -1 when none is running. Any value below zero ends the
     * loop in startCountDown at its next check.
     */
    var countdown = -1
    val TAG = ""
    /**
     * Guards toMain so MainActivity is started and this screen finished at most once, whichever
     * path gets there first. onDestroy clears it, so a wait that outlives the screen opens nothing.
     */
    private var mainPending = true
    var mHandler = Handler()
    /**
     * First ad from the start-ad response, set in getAds. It stays null when the response has no
     * ads, and click and event handlers read its id and url.
     */
    var adBean: AdsIndexBean.AdsBean? = null
    /**
     * Link and install callbacks from MobclickLink, used in onCreate and onNewIntent. All three
     * callbacks only log what they receive.
     */
    var umlinkAdapter: UMLinkListener = object : UMLinkListener {
        override fun onLink(path: String?, query_params: HashMap<String, String>?) {
            Logger.i(TAG, "onLink: $path")
        }

        override fun onInstall(install_params: HashMap<String, String>?, uri: Uri?) {
            Logger.i(TAG, "onInstall: $uri")
        }

        override fun onError(error: String?) {
            Logger.i(TAG, "onError: $error")
        }
    }

    override fun getStateView(): View? {
        return null
    }

    /**
     * Requests ads of type "start". An empty list, a null result or a failure waits three seconds
     * and then goes to main. Otherwise it shows the first ad's picture in iv_start, reports an
     * impression for it and starts the countdown.
     */
    private fun getAds() {
        val params = mutableMapOf<String, Any>()
        params["type"] = "start"
        RClient.getImpl(mActivity!!, false)
                .adsIndex(params, object : ResponseCallBack<AdsIndexBean>() {
                    override fun success(resultBean: AdsIndexBean?) {
                        val ads = resultBean?.ads
                        if (ads == null || ads.isEmpty()) {
                            toMain3S()
                            return
                        }
                        adBean = ads[0]
                        QUtils.loadImage(findViewById(R.id.iv_start), adBean!!.pic)
                        adsShow(adBean!!.id)
                        // 开屏广告倒计时，结束后进入首页
                        countdown = 5
                        // With countdown at 5, the loop emits 5, 4, 3, 2, 1 and 0, one second
                        // apart. That is about six seconds before onComplete calls toMain.
                        startCountDown()
                    }

                    override fun fail(msg: String?) {
                        toMain3S()
                    }
                })
    }

    /**
     * Returns at once when the cached user has no token. Otherwise it installs the cached user so
     * the profile request carries it. A null response keeps the cached user, and a failure only
     * logs.
     */
    private fun getUserInfo() {
        val user = CatchUtils.getUser()
        if (user.token.isEmpty()) return
        QUtils.setUser(user)
        RClient.getImpl(mActivity!!, false)
                .userInfo(mutableMapOf(), object : ResponseCallBack<User>() {
                    override fun success(resultBean: User?) {
                        // Read before setUser(resultBean), so the stored token can be put back on
                        // the user after the swap. The id is then taken from the response.
                        val token = QUtils.getUser().token
                        val id = QUtils.getUser().id
                        if (resultBean == null) return
                        QUtils.setUser(resultBean)
                        QUtils.getUser().token = token
                        QUtils.getUser().id = resultBean.id
                        QUtils.getUser().isLogin = true
                        // The icon is derived from the response id, so it changes whenever that id
                        // changes.
                        QUtils.getUser().icon = CatchUtils.getIconFromTel(QUtils.getUser().id)
                    }

                    override fun fail(msg: String?) {
                        Logger.i(TAG, "")
                    }
                })
    }

    /**
     * Starts the chain whitelist, then initData, then loadSplashAd. onCreate calls it, and so does
     * a tap on the retry panel. It relies on the "whitelist" domain set in onCreate.
     */
    private fun getWhiteList() {
        val params = mutableMapOf<String, Any>()
        RClient.getImpl(mActivity, false)
                .whiteList(params, object : ResponseCallBack<HostBean>() {
                    override fun success(resultBean: HostBean?) {
                        // Every domain is registered before initData runs, because the later
                        // requests use them. A null result does not reach initData; a failure
                        // shows the retry panel.
                        resultBean?.let {
                            QUtils.setHostUrl(it.host)
                            RetrofitUrlManager.getInstance().putDomain("whitelistAdd", it.error_url)
                            RetrofitUrlManager.getInstance().putDomain("parsing", it.parsing_url)
                            RetrofitUrlManager.getInstance().putDomain("adsShow", it.ads_show_url)
                            RetrofitUrlManager.getInstance().putDomain("adsClick", it.ads_click_url)
                            RetrofitUrlManager.getInstance().putDomain("live_url", it.live_url)
                            // Built by appending "/chat/send" to live_url, so both domains move
                            // together when the server changes live_url.
                            RetrofitUrlManager.getInstance().putDomain("live_url_send", "${it.live_url}/chat/send")
                            initData()
                        }
                    }

                    override fun fail(msg: String?) {
                        // Hides the ad image so only the retry message shows. iv_no_message stays
                        // visible until the activity leaves, even after a retry succeeds.
                        findViewById<LinearLayout>(R.id.iv_no_message).visibility = View.VISIBLE
                        findViewById<ImageView>(R.id.iv_start).visibility = View.GONE
                        findViewById<TextView>(R.id.tv_message).text = "网络异常，点击刷新～"
                        ToastUtils.showMessage(mActivity, "请检查网络状态")
                    }
                })
    }

    /**
     * Returns false at the first DENIED entry. An empty array, as after a cancelled request,
     * counts as all granted.
     */
    private fun hasAllPermissionsGranted(grantResults: IntArray): Boolean {
        for (grantResult in grantResults) {
            if (grantResult == PackageManager.PERMISSION_DENIED) {
                return false
            }
        }
        return true
    }

    /**
     * Sends the fields of a new RequestBean. A null result skips config, analytics and ads and
     * goes to main after three seconds.
     */
    private fun initData() {
        RClient.getImpl(this, false).init(RequestBean().map, object : ResponseCallBack<InitBean>() {
            override fun success(resultBean: InitBean?) {
                if (resultBean == null) {
                    toMain3S()
                    return
                }
                try {
                    // QUtils.init runs only while no init bean is stored, so a retry that reaches
                    // here again does not repeat it.
                    if (QUtils.getInitBean() == null) {
                        QUtils.init(mActivity)
                    }
                    QUtils.setInitBean(resultBean)
                } catch (e: Exception) {
                    MobclickAgent.reportError(mActivity, "QUtils init 初始化异常")
                }
                CatchUtils.setAppConfig(resultBean)
                //初始化友盟统计数据
                if (CatchUtils.getAppConfig().statsAppKey != null) {
                    UMConfigure.init(mActivity, CatchUtils.getAppConfig().statsAppKey, null, UMConfigure.DEVICE_TYPE_PHONE, null)
                    MobclickAgent.setPageCollectionMode(MobclickAgent.PageMode.AUTO)
                }
                loadSplashAd()
            }

            override fun fail(msg: String?) {
                // Shows the retry panel. Tapping iv_no_message loads the whitelist and then
                // initData again.
                findViewById<LinearLayout>(R.id.iv_no_message).visibility = View.VISIBLE
                findViewById<ImageView>(R.id.iv_start).visibility = View.GONE
                findViewById<TextView>(R.id.tv_message).text = "网络异常，点击刷新～"
                ToastUtils.showMessage(mActivity, "请检查网络状态")
            }
        })
    }

    /**
     * Installs the cached user when it has a token, then starts the profile and ad requests. The
     * two requests are not ordered against each other, and only the ad path leads on to toMain.
     */
    private fun loadSplashAd() {
        //用户票据
        val user = CatchUtils.getUser()
        if (user.token.isNotEmpty()) {
            QUtils.setUser(user)
        }
        getUserInfo()
        getAds()
    }

    /**
     * Opens a chooser only when some activity can handle the VIEW intent for this url. Otherwise
     * it shows a toast saying the link is bad or no browser exists.
     */
    private fun selectBrowser(url: String) {
        val intent = Intent()
        intent.action = Intent.ACTION_VIEW
        intent.data = Uri.parse(url)
        if (intent.resolveActivity(mActivity.packageManager) != null) {
            val componentName = intent.resolveActivity(mActivity.packageManager)
            Logger.i("h5Click", "jdoe = " + componentName.className)
            startActivity(Intent.createChooser(intent, "请选择浏览器"))
        } else {
            ToastUtils.showMessage(mActivity, "链接错误或无浏览器")
        }
    }

    /**
     * The loop checks countdown before each emission and after each one-second sleep. Setting it
     * to -1 therefore stops the loop within about a second. onComplete then calls toMain, and
     * mainPending makes that call harmless if main was already opened.
     */
    internal fun startCountDown() {
        // 每秒发出一次剩余秒数，countdown 被置为 -1 时提前结束
        Observable.create(ObservableOnSubscribe<Int> { emitter ->
            while (countdown >= 0) {
                emitter.onNext(countdown)
                Thread.sleep(1000)
                countdown--
            }
            emitter.onComplete()
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).subscribe(object : Observer<Int> {

                    override fun onSubscribe(d: Disposable?) {}

                    override fun onNext(t: Int) {
                        // Shows t + 1, so the label runs from "6 跳过" down to "1 跳过" for a
                        // countdown of 5.
                        findViewById<TextView>(R.id.tv_skip).text = (t + 1).toString() + " 跳过"
                    }

                    override fun onError(e: Throwable?) {

                    }

                    override fun onComplete() {
                        toMain()
                    }
                })
    }

    /**
     * Passes this intent's data on to MainActivity, so a link that opened this screen reaches the
     * main screen. It sets the app state to true here, and onResume sets it back to false.
     */
    internal fun toMain() {
        if (!mainPending) return
        mainPending = false
        QUtils.setApp_state(true)
        val mainIntent = Intent(mActivity, MainActivity::class.java).setData(intent.data)
        startActivity(mainIntent)
        finish()
    }

    fun adsClick(aid: String) {
        // Moves RetrofitUrlManager's advanced-mode base URL to RClient.BASE_URL, replacing the one
        // set in onCreate, before the request is built. Only failures are shown, as a toast.
        RetrofitUrlManager.getInstance().startAdvancedModel(RClient.BASE_URL)

        val params = mutableMapOf<String, Any>()
        params["aid"] = aid
        RClient.getImpl(mActivity).adsClick(params, object : ResponseCallBack<Any>() {
            override fun success(resultBean: Any?) {

            }

            override fun fail(msg: String?) {
                ToastUtils.showMessage(mActivity, msg.toString())
            }
        })
    }

    fun adsShow(aid: String) {
        RetrofitUrlManager.getInstance().startAdvancedModel(RClient.BASE_URL)

        val params = mutableMapOf<String, Any>()
        params["aid"] = aid
        RClient.getImpl(mActivity).adsShow(params, object : ResponseCallBack<Any>() {
            override fun success(resultBean: Any?) {

            }

            override fun fail(msg: String?) {
                ToastUtils.showMessage(mActivity, msg.toString())
            }
        })
    }

    /**
     * A tap on tv_skip only sets countdown to -1, and the countdown's onComplete then opens main
     * within about a second. A tap on iv_start reports the click, opens main at once and then
     * opens the ad url in a browser. With no ad loaded, a tap on iv_start just opens main.
     */
    override fun click(v: View?, arg: Int) {
        when (v!!.id) {
            R.id.iv_no_message -> {
                getWhiteList()
            }
            R.id.tv_skip -> countdown = -1
            R.id.iv_start -> {
                if (adBean != null) {
                    adsClick(adBean!!.id)
                }
                countdown = -1
                toMain()
                if (adBean != null) {
                    selectBrowser(adBean!!.url)
                }
            }
            else -> {
            }
        }
    }

    /**
     * Uses the constructor that takes a token only when the token is non-empty. A null fetchDelay
     * becomes 0, and the developer logo comes from the "developer_logo" intent extra, which
     * defaults to 0.
     */
    protected fun getSplashAd(activity: Activity?, posId: String?, adListener: SplashADListener?, fetchDelay: Int?, token: String): SplashAD? {
        //传了token时使用带token的构造方法
        val splashAD = if (TextUtils.isEmpty(token)) {
            SplashAD(activity, posId, adListener, fetchDelay ?: 0)
        } else {
            SplashAD(activity, posId, adListener, fetchDelay ?: 0, null, null, token)
        }
        splashAD.developerLogo = intent.getIntExtra("developer_logo", 0)
        //以下代码为透传信息的代码
        splashAD.loadAdParams = AdParamsUtils.getLoadAdParams("splash")
        return splashAD
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_start)
        // 页面被带到前台时不再重复启动
        if (intent.flags and Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT != 0) {
            finish()
            return
        }

        findViewById<LinearLayout>(R.id.iv_no_message).setOnClickListener(MyClick())
        findViewById<ImageView>(R.id.iv_start).setOnClickListener(MyClick())
        findViewById<TextView>(R.id.tv_skip).setOnClickListener(MyClick())
        findViewById<TextView>(R.id.tv_skip).background = QUtils.getGradientDrawable(mActivity, 15, R.color.white, 1, R.color.color_ec)
        val ai = applicationInfo
        // 若该开关打开，则会有日志输出
        Logger.setDebug(0 != ai.flags and ApplicationInfo.FLAG_DEBUGGABLE)
        //友盟推广回调
        MobclickLink.handleUMLinkURI(mActivity, getIntent().data, umlinkAdapter)
        StartUtils.setup(mActivity, 1)
        // Both settings must be in place before getWhiteList, whose request depends on the
        // "whitelist" domain.
        RetrofitUrlManager.getInstance().putDomain("whitelist", "https://203.0.113.10/whitelist")
        RetrofitUrlManager.getInstance().startAdvancedModel("https://api.example/index.php/apiv1/")
        getWhiteList()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Ends the countdown loop at its next second; the timers then reach toMain, which returns.
        countdown = -1
        mainPending = false
        findViewById<GSYADVideoPlayer>(R.id.ad_player)?.release()
    }

    /**
     * Code 5009 acts like a tap on the ad: it reports the click, opens main and opens the ad url.
     * This requires adBean to be set. Code 5037 completes the ad player as if playback had
     * finished.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: MessageEventBase<Any>?) {

        if (event != null && event.code == 5009) {
            adsClick(adBean?.id!!)
            toMain()
            selectBrowser(adBean?.url!!)
        }
        if (event != null && event.code == 5037) {
            Logger.i("11111", "JUMP_AD")
            findViewById<GSYADVideoPlayer>(R.id.ad_player).onAutoCompletion()
        }
    }

    /**
     * Waits two seconds, then passes the new intent's data to the link handler and asks for
     * install params. Both results reach umlinkAdapter, which only logs them.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        val uri = intent!!.data
        Handler().postDelayed(object : Runnable {
            override fun run() {
                //友盟推广回调
                MobclickLink.handleUMLinkURI(mActivity, intent.data, umlinkAdapter)
                MobclickLink.getInstallParams(mActivity, umlinkAdapter)
            }
        }, 2000)
    }

    override fun onPause() {
        super.onPause()
        findViewById<GSYADVideoPlayer>(R.id.ad_player).onVideoPause()
    }

    /**
     * For request code 1024, any denied permission shows a long toast and opens this app's details
     * page in system settings.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == 1024 && !hasAllPermissionsGranted(grantResults)) {
            Toast.makeText(this, "应用缺少必要的权限！请点击\"权限\"，打开所需要的权限。", Toast.LENGTH_LONG).show()
            val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
            intent.data = Uri.parse("package:$packageName")
            startActivity(intent)
        }
    }

    /**
     * Sets the app state to false each time the screen resumes, which toMain reverses when
     * leaving. It also resumes the ad player.
     */
    override fun onResume() {
        Logger.i("startActivity", "onResume")
        QUtils.setApp_state(false)
        super.onResume()
        findViewById<GSYADVideoPlayer>(R.id.ad_player).onVideoResume(false)
    }

    /**
     * Sleeps three seconds on an io thread, then calls toMain on the main thread. If the activity
     * was destroyed in the meantime, mainPending is false and toMain returns without starting
     * anything.
     */
    fun toMain3S() {
        // 等待3秒后发出 0，进入首页
        Observable.create(ObservableOnSubscribe<Int> { emitter ->
            Thread.sleep(3000)
            emitter.onNext(0)
            emitter.onComplete()
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer<Int> { integer ->
                    if (integer != null && integer == 0) {
                        toMain()
                    }
                })
    }
}
