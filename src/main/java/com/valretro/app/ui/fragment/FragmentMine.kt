/*
 * Builds a profile header and a menu of TextViews from one table, then routes taps. Header taps
 * open login when logged out; menu taps open the row's screen, or login when that row needs a
 * user. The profile is painted from QUtils.user at once and refreshed from the server when logged
 * in. Message 1007, EventBus code 3001 and any RESULT_OK without a filter map rerun that. A result
 * that carries parMap is treated as the filter sheet's answer and opens the filtered list on
 * confirm.
 */
package com.valretro.app.ui.fragment

import android.app.Activity
import android.content.Intent
import android.os.Message
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.valretro.app.R
import com.valretro.app.bean.User
import com.valretro.app.eventbus.BindEventBus
import com.valretro.app.eventbus.MessageEventBase
import com.valretro.app.net.RClient
import com.valretro.app.net.ResponseCallBack
import com.valretro.app.ui.activity.*
import com.valretro.app.ui.base.BaseFragment
import com.valretro.app.utils.CatchUtils
import com.valretro.app.utils.QUtils
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * The "mine" tab: the login entry or the user's avatar, nickname and VIP state, and the menu of the
 * user-centre screens. Handler "mine" 1007 (sent when the tab is shown again) re-reads the profile.
 */
@BindEventBus
class FragmentMine : BaseFragment() {
    private lateinit var ivHead: ImageView
    private lateinit var tvName: TextView
    private lateinit var tvVip: TextView

    /** The filter sheet's last choices: handed back to it, and on confirm listed as ClassificationSingleActivity's "toMap". */
    private var parMap = HashMap<String, String>()

    /** Menu rows: title and the screen it opens; rows marked true need a logged-in user. */
    private val menu: List<Triple<String, Boolean, () -> Intent>> by lazy {
        // The menu is built lazily on first use in initView, when the fragment has a context. Each
        // intent is made only when its row is tapped, so the filter row sends parMap as it is at
        // tap time.
        val ctx = requireContext()
        // Row order gives each item its MyClick number, which click uses to look up the row, so
        // inserting a row shifts the numbers of all the rows after it.
        listOf(
            Triple("设置", true, { Intent(ctx, UserInfoActivity::class.java) }),
            Triple("VIP中心", false, { Intent(ctx, VipCentreActivity::class.java) }),
            Triple("开通VIP", true, { Intent(ctx, VipPayActivity::class.java).putExtra("type", "vip") }),
            Triple("金币充值", true, { Intent(ctx, VipPayActivity::class.java).putExtra("type", "icon") }),
            Triple("兑换中心", true, { Intent(ctx, ExchangeCenterActivity::class.java) }),
            Triple("卡密兑换", true, { Intent(ctx, CamiloExchangeActivity::class.java) }),
            Triple("签到福利", true, { Intent(ctx, SigninWelfareActivity::class.java) }),
            Triple("邀请好友", true, { Intent(ctx, InviteFriendsActivity::class.java) }),
            Triple("消息", true, { Intent(ctx, MessageActivity::class.java) }),
            Triple("我的评论", true, { Intent(ctx, MyCommentListActivity::class.java) }),
            Triple("关注", true, { Intent(ctx, MyFansCollectActivity::class.java).putExtra("type", 0) }),
            Triple("粉丝", true, { Intent(ctx, MyFansCollectActivity::class.java).putExtra("type", 1) }),
            Triple("点赞收藏", true, { Intent(ctx, CollectRecordActivity::class.java) }),
            Triple("购买记录", true, { Intent(ctx, BuyRecordActivity::class.java) }),
            Triple("我的月票", true, { Intent(ctx, MineMonthlyActivity::class.java) }),
            Triple("书库分类", false, { Intent(ctx, ClassificationActivity::class.java).putExtra("type", "book") }),
            Triple("漫画分类", false, { Intent(ctx, ClassificationActivity::class.java).putExtra("type", "cartoon") }),
            Triple("排行榜", false, { Intent(ctx, RankingActivity::class.java) }),
            Triple("筛选", false, { Intent(ctx, ClassifyConditionActivity::class.java).putExtra("parMap", parMap) }),
            Triple("阅读记录", false, { Intent(ctx, FragmentReadRecord::class.java) }),
            Triple("扫一扫", false, { Intent(ctx, QrCodeActivity::class.java) }),
            Triple("应用锁", false, { Intent(ctx, AppLockActivity::class.java) }),
            Triple("意见反馈", true, { Intent(ctx, FeedbackEditActivity::class.java) }),
            Triple("关于我们", false, { Intent(ctx, AboutActivity::class.java) })
        )
    }

    override fun getLayout(): Int = R.layout.fragment_mine

    override fun addHandler(): String = "mine"

    override fun initView(rootView: View) {
        ivHead = rootView.findViewById(R.id.mine_iv_head)
        tvName = rootView.findViewById(R.id.mine_tv_name)
        tvVip = rootView.findViewById(R.id.mine_tv_vip)
        // Header taps carry 0 like the first menu row; click tells the two apart by view id, not
        // by the number.
        tvName.setOnClickListener(MyClick())
        ivHead.setOnClickListener(MyClick())
        val list = rootView.findViewById<LinearLayout>(R.id.mine_ll_menu)
        menu.forEachIndexed { i, row ->
            val item = layoutInflater.inflate(R.layout.item_mine_menu, list, false) as TextView
            item.text = row.first
            item.setOnClickListener(MyClick(i))
            list.addView(item)
        }
    }

    override fun initData() {
        // showUser paints the cached user first; getUserInfo repaints when the reply arrives.
        showUser()
        if (QUtils.user.login) getUserInfo()
    }

    override fun click(v: View?, arg: Int) {
        // Any view that is not a menu row counts as the header; a logged-in tap on it does
        // nothing.
        if (v!!.id != R.id.mine_tv_menu_item) {
            if (!QUtils.user.login) startActivityForResult(Intent(mActivity, LoginActivity::class.java), 123)
            return
        }
        val row = menu[arg]
        // Rows marked true send a logged-out user to login. For example, 开通VIP opens
        // LoginActivity, while VIP中心 opens directly.
        if (row.second && !QUtils.user.login) {
            startActivityForResult(Intent(mActivity, LoginActivity::class.java), 123)
        } else {
            startActivityForResult(row.third(), 1000)
        }
    }

    override fun dealMessage(msg: Message) {
        if (msg.what == 1007) initData()
    }

    /** EventBus 3001: logged in elsewhere (registering); the profile is read again. */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessage(event: MessageEventBase<String>) {
        if (event.code == 3001) initData()
    }

    /**
     * The request code is never checked: login (123) and menu screens (1000) are told apart only
     * by whether parMap is present.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        @Suppress("UNCHECKED_CAST")
        val chosen = data?.getSerializableExtra("parMap") as? Map<String, String>
        if (chosen != null) {
            // The choices are kept whatever the result code, so the sheet reopens with them; only
            // RESULT_OK opens the filtered list.
            parMap = HashMap(chosen)
            if (resultCode == Activity.RESULT_OK)
                startActivity(Intent(mActivity, ClassificationSingleActivity::class.java).putExtra("toMap", parMap).putExtra("cName", "筛选"))
        } else if (resultCode == Activity.RESULT_OK) initData()
    }

    private fun showUser() {
        val user = QUtils.user
        if (user.login) {
            // A null nickname falls back to the phone number.
            tvName.text = user.nickname ?: user.tel
            // A null viptime leaves nothing after the colon.
            tvVip.text = if (user.vip == 1) "VIP 到期：${user.viptime ?: ""}" else "普通用户"
            QUtils.loadImage(ivHead, user.pic, CircleCrop())
        } else {
            tvName.text = "登录/注册"
            tvVip.text = ""
            ivHead.setImageResource(R.mipmap.icon_default_avatar)
        }
    }

    private fun getUserInfo() {
        // An empty map is sent. mActivity!! relies on onCreateView having set it before initData
        // runs.
        RClient.getImpl(mActivity!!, false).userInfo(LinkedHashMap(), object : ResponseCallBack<User>() {
            override fun success(resultBean: User?) {
                // The reply is dropped if the user logged out while the request was in flight.
                if (resultBean == null || !QUtils.user.login) return
                // The reply object becomes the new user, so the token is read before the swap and
                // put back afterwards, along with the login flag; without this the session token
                // would be lost.
                val token = QUtils.user.token
                QUtils.user = resultBean
                QUtils.user.token = token
                QUtils.user.login = true
                QUtils.user.icon = CatchUtils.getIconFromTel(resultBean.id)
                // The user is saved through CatchUtils.login only after token, login flag and icon
                // are restored.
                CatchUtils.login(QUtils.user)
                // isAdded skips repainting when the reply arrives after the fragment was detached.
                if (isAdded) showUser()
            }

            // Failures are ignored, and the cached profile stays on screen.
            override fun fail(msg: String?) {}
        })
    }
}
