/*
 * Robolectric tests for the VIP centre, pay page, recharge records, exchange centre, exchange
 * records and card-code screens, all running against the stub server. Each test logs in through
 * logInAs, launches a screen, waits with idleUntil for the asynchronous load, clicks views, and
 * then checks rendered text, toasts, started intents and the server's JSON state. QUtils.initBean,
 * QUtils.user and the StubServer state are shared globals, and some tests change them before
 * launching a screen. Pay flows end in a started H5WebView, and the test plays its JavaScript
 * callback and hands the result back to the pay screen.
 */
package com.valretro.app.area

import android.app.Activity
import android.content.Intent
import android.view.View
import android.webkit.WebView
import android.widget.EditText
import android.widget.RadioGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.valretro.app.R
import com.valretro.app.TestSupport
import com.valretro.app.TestSupport.idleUntil
import com.valretro.app.bean.InitBean
import com.valretro.app.bean.User
import com.valretro.app.server.StubServer
import com.valretro.app.ui.activity.CamiloExchangeActivity
import com.valretro.app.ui.activity.ExchangeCenterActivity
import com.valretro.app.ui.activity.ExchangeRecodeActivity
import com.valretro.app.ui.activity.H5WebView
import com.valretro.app.ui.activity.VipCentreActivity
import com.valretro.app.ui.activity.VipPayActivity
import com.valretro.app.ui.activity.VipRechargeRecordActivity
import com.valretro.app.utils.QUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Logs a seeded account in as the app keeps it after a login (shared by the area K and L tests). */
internal fun logInAs(tel: String = "13800000000"): StubServer {
    // The server is fetched first and returned, so callers can seed or inspect its state. initBean
    // is replaced with a fresh InitBean, so settings a previous test left there do not reach the
    // screens.
    val s = TestSupport.server()
    QUtils.initBean = InitBean()
    TestSupport.loginAs(tel)
    return s
}

/**
 * Polls until the latest toast equals text exactly. Only the latest toast is compared, so if
 * another toast replaces the expected one before a poll, the wait fails. The expected text doubles
 * as the assertion message.
 */
internal fun awaitToast(text: String) = assertTrue(text, idleUntil { ShadowToast.getTextOfLatestToast() == text })

/** Area K, VIP and coins: K1 to K9. */
@RunWith(RobolectricTestRunner::class)
class VipTest {
    private val app get() = RuntimeEnvironment.getApplication()

    // Waits until at least one row is laid out, so callers can use getChildAt right away without
    // racing the load. If the list stays empty, the assertion fails.
    private fun list(a: Activity, id: Int = R.id.recyclerview): RecyclerView =
        a.findViewById<RecyclerView>(id).also { rv -> assertTrue(idleUntil { rv.childCount > 0 }) }

    private fun text(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()

    // The "type" extra picks the mode ("vip" or "icon" here). The wait ends once the submit button
    // shows its price prefix, which marks the packages as loaded and one as selected.
    private fun payPage(type: String) =
        TestSupport.launch(VipPayActivity::class.java, Intent(app, VipPayActivity::class.java).putExtra("type", type))
            .also { a -> assertTrue(idleUntil { text(a, R.id.tv_sub_pay).startsWith("确认支付：¥") }) }

    // Reads the server's "orders" array fresh on each call, so each assertion sees orders created
    // since the last read.
    private fun orders() = StubServer.get().state().getAsJsonArray("orders").map { it.asJsonObject }

    @Test
    fun k1_vipCentreShowsLevelAndClasses() {
        logInAs()
        val a = TestSupport.launch(VipCentreActivity::class.java)
        // Four level rows are expected, and the first row carries V1 and its class name.
        assertEquals(4, list(a).adapter!!.itemCount)
        assertTrue(TestSupport.texts(list(a).getChildAt(0)).containsAll(listOf("V1", "基础会员")))
        assertEquals("VIP中心", text(a, R.id.top_title))
        assertEquals("您的VIP等级为：V1", text(a, R.id.tv_vip_text))
        // A fresh account has no spend, so the consume record reads 0.
        assertEquals("消费总记录:0", text(a, R.id.tv_consume_record))
        assertTrue(text(a, R.id.tv_vip_hint_list).contains("V2"))
    }

    @Test
    fun k2_buyVipPaysTheFirstPackageInTheWebPageAndReloads() {
        logInAs()
        val a = payPage("vip")
        assertEquals("开通会员", text(a, R.id.top_title))
        assertEquals("确认支付：¥15", text(a, R.id.tv_sub_pay))
        // Paying before picking a method must only toast and must create no order; the single()
        // checks below rely on that.
        a.findViewById<View>(R.id.tv_sub_pay).performClick()
        awaitToast("请选择支付方式")
        a.findViewById<View>(R.id.v_ali).performClick()
        a.findViewById<View>(R.id.tv_sub_pay).performClick()
        val page = TestSupport.awaitStarted()!!
        assertEquals(H5WebView::class.java.name, page.component!!.className)
        assertEquals("开通VIP", page.getBundleExtra("data")!!.getString("title"))
        // single() also proves that exactly one order was created by the click, with a 30-day
        // package and Alipay as its pay type.
        assertEquals(30, orders().single().get("day").asInt)
        assertEquals("alipay", orders().single().get("paytype").asString)
        // The page stays unpaid; here the test plays the page's paid callback.
        val web = Robolectric.buildActivity(H5WebView::class.java, page).setup().get()
        val view = web.findViewById<WebView>(R.id.newWeb_web)
        assertTrue(shadowOf(view).lastLoadedUrl.contains("order="))
        (shadowOf(view).getJavascriptInterface("android") as H5WebView).PayCallback("ok")
        assertTrue(idleUntil { web.isFinishing })
        assertEquals(Activity.RESULT_OK, shadowOf(web).resultCode)
        // Hands the web page's RESULT_OK back to the pay screen as if the page had returned. The
        // screen then toasts success and reloads its package list to 3 rows.
        shadowOf(a).receiveResult(page, Activity.RESULT_OK, null)
        awaitToast("充值成功")
        assertTrue(idleUntil { a.findViewById<RecyclerView>(R.id.vip_recyclerview).adapter!!.itemCount == 3 })
    }

    @Test
    fun k3_rechargeCoinsPaysTheChosenAmount() {
        logInAs()
        val a = payPage("icon")
        assertEquals("充值金币", text(a, R.id.top_title))
        assertEquals("金币： 100个", text(a, R.id.tv_vip_hint))
        assertEquals("1元等于10金币", text(a, R.id.tv_hint_4))
        // Picking the second package changes the price to ¥30. At the shown rate of 10 coins per
        // yuan, that is 30 × 10 = 300 coins, which is the cion value checked on the order.
        list(a, R.id.vip_recyclerview).getChildAt(1).performClick()
        assertEquals("确认支付：¥30", text(a, R.id.tv_sub_pay))
        a.findViewById<View>(R.id.v_wx).performClick()
        a.findViewById<View>(R.id.tv_sub_pay).performClick()
        assertEquals("充值金币", TestSupport.awaitStarted()!!.getBundleExtra("data")!!.getString("title"))
        assertEquals(300, orders().single().get("cion").asInt)
        assertEquals("wxpay", orders().single().get("paytype").asString)
    }

    @Test
    fun k4_rechargeRecordsListMyOrders() {
        logInAs()
        // An order is placed first, so the record list has an entry to show.
        val a = payPage("vip")
        a.findViewById<View>(R.id.v_ali).performClick()
        a.findViewById<View>(R.id.tv_sub_pay).performClick()
        TestSupport.awaitStarted()
        a.findViewById<View>(R.id.top_right1_text).performClick()
        val next = TestSupport.awaitStarted()!!
        assertEquals(VipRechargeRecordActivity::class.java.name, next.component!!.className)
        // The records screen is built from the intent that was actually started, so the extras it
        // receives are the real ones.
        val r = Robolectric.buildActivity(VipRechargeRecordActivity::class.java, next).setup().get()
        assertEquals("充值记录", text(r, R.id.top_title))
        assertTrue(TestSupport.texts(list(r)).contains("开通VIP 30天"))
        assertEquals(View.GONE, r.findViewById<View>(R.id.no_message).visibility)
    }

    @Test
    fun k5_exchangeCentreShowsBalanceAndPackages() {
        logInAs()
        val a = TestSupport.launch(ExchangeCenterActivity::class.java)
        assertEquals(3, list(a).adapter!!.itemCount)
        // The balance of 100 matches the coins shown on the pay page in k3.
        assertEquals("100", text(a, R.id.tv_my_money))
        assertTrue(TestSupport.texts(a.findViewById(R.id.recyclerview)).contains("20金币"))
    }

    @Test
    fun k6_exchangeCoinsForVipDays() {
        val s = logInAs()
        val a = TestSupport.launch(ExchangeCenterActivity::class.java)
        val rv = list(a)
        // The third package costs more than the 100-coin balance, so it is refused with a toast
        // and the balance is not touched.
        rv.getChildAt(2).findViewById<View>(R.id.item_tv_exchange).performClick()
        awaitToast("金币不足")
        // The first package costs 20 coins, per the "20金币" text in k5, so the balance drops from
        // 100 to 80. The server then records vip 1 for the account.
        rv.getChildAt(0).findViewById<View>(R.id.item_tv_exchange).performClick()
        awaitToast("兑换成功")
        assertTrue(idleUntil { text(a, R.id.tv_my_money) == "80" })
        assertEquals(3, rv.adapter!!.itemCount)
        assertEquals(1, s.userBean("13800000000")!!.get("vip").asInt)
    }

    @Test
    fun k7_exchangeRecordsHaveTwoTabs() {
        logInAs()
        val centre = TestSupport.launch(ExchangeCenterActivity::class.java)
        // One exchange is made first, so the record tab has a "兑换VIP 1天" row to find.
        list(centre).getChildAt(0).findViewById<View>(R.id.item_tv_exchange).performClick()
        awaitToast("兑换成功")
        centre.findViewById<View>(R.id.tv_exchange_record).performClick()
        val next = TestSupport.awaitStarted()!!
        assertEquals(ExchangeRecodeActivity::class.java.name, next.component!!.className)
        val a = Robolectric.buildActivity(ExchangeRecodeActivity::class.java, next).setup().get()
        assertEquals("兑换记录", text(a, R.id.top_title))
        val pager = a.findViewById<ViewPager>(R.id.vp_pager)
        assertEquals(2, pager.adapter!!.count)
        assertTrue(idleUntil { TestSupport.texts(pager).contains("兑换VIP 1天") })
        // The radio group and the pager are checked in both directions: checking a button moves
        // the page, and moving the page checks the matching button.
        a.findViewById<RadioGroup>(R.id.give_rg_view).check(R.id.rb_two)
        assertEquals(1, pager.currentItem)
        pager.currentItem = 0
        assertEquals(R.id.rb_one, a.findViewById<RadioGroup>(R.id.give_rg_view).checkedRadioButtonId)
    }

    @Test
    fun k8_cardCodeIsCheckedAndRefused() {
        logInAs()
        val a = TestSupport.launch(CamiloExchangeActivity::class.java)
        assertEquals("卡密兑换", text(a, R.id.top_title))
        // An empty field only toasts. Any entered code is then refused by the server with its own
        // toast.
        a.findViewById<View>(R.id.tv_sub_change).performClick()
        awaitToast("请输入卡密内容")
        a.findViewById<EditText>(R.id.et_pwd).setText("ABCD-1234")
        a.findViewById<View>(R.id.tv_sub_change).performClick()
        awaitToast("卡密无效或已被使用")
    }

    @Test
    fun k9_cardPageShowsCoinsVipAndEmptyHistory() {
        logInAs()
        // The user is changed after login and before launch, because the screen reads vip and
        // viptime when it starts.
        QUtils.user.apply { vip = 1; viptime = "2027-01-31" }
        val a = TestSupport.launch(CamiloExchangeActivity::class.java)
        assertEquals("金币：100个", text(a, R.id.tv_gold_num))
        assertEquals("到期时间：2027-01-31", text(a, R.id.tv_vip_hint))
        // With no history, the empty view shows and the list is hidden.
        assertTrue(idleUntil { a.findViewById<View>(R.id.no_message).visibility == View.VISIBLE })
        assertEquals(View.GONE, a.findViewById<View>(R.id.recyclerview).visibility)
    }

    /** Scrolls [rv] up a little, then to its end, as a finger pulling up for more does. */
    private fun pullUp(rv: RecyclerView) { rv.scrollBy(0, -100); rv.scrollBy(0, 100_000) }

    @Test
    fun k4_failedOrEmptyLaterPageKeepsTheRecords() {
        val s = logInAs()
        // Server state is edited only while holding s.lock(), so the edits do not interleave with
        // others holding that lock.
        synchronized(s.lock()) {
            val orders = s.state().getAsJsonArray("orders")
            // The uid matches the logged-in account so the orders count as its own. A t of now
            // minus i gives each order a distinct time.
            for (i in 1..21) orders.add(com.google.gson.JsonObject().apply {
                addProperty("id", 900 + i); addProperty("uid", s.userBean("13800000000")!!.get("id").asLong)
                addProperty("t", System.currentTimeMillis() - i); addProperty("name", "开通VIP 30天")
                addProperty("money", 30); addProperty("day", 30); addProperty("status", 1)
            })
        }
        val a = TestSupport.launch(VipRechargeRecordActivity::class.java)
        val rv = list(a) as com.valretro.app.ui.view.screcyclerview.SCRecyclerView
        // The first page holds 10 rows, so 21 orders need three pages.
        assertTrue(idleUntil { rv.adapter!!.itemCount == 10 })
        // The next getPayLists call fails, so the first pull only toasts. The second pull asks
        // again and brings the list to 20 rows.
        s.failNext("getPayLists", "网络异常")
        pullUp(rv)
        awaitToast("网络异常")
        pullUp(rv)
        assertTrue(idleUntil { rv.adapter!!.itemCount == 20 })
        // Orders vanish elsewhere, so page 3 comes back empty: the records already shown stay.
        synchronized(s.lock()) { val orders = s.state().getAsJsonArray("orders"); repeat(11) { orders.remove(orders.size() - 1) } }
        pullUp(rv)
        assertTrue(idleUntil { !rv.isLoadingMoreEnabled })
        assertEquals(View.VISIBLE, rv.visibility)
        assertEquals(20, rv.adapter!!.itemCount)
    }

    @Test
    fun k5_failedLoadMoreAsksForTheSamePageAgain() {
        val s = logInAs()
        synchronized(s.lock()) {
            val packages = s.state().getAsJsonArray("exchangePackages")
            // The 3 packages seen in k5 plus these 14 make 17 in total.
            for (i in 1..14) packages.add(com.google.gson.JsonObject().apply { addProperty("id", 10 + i); addProperty("day", 100 + i); addProperty("cion", 1000) })
        }
        val a = TestSupport.launch(ExchangeCenterActivity::class.java)
        val rv = list(a)
        // The first page shows 15 packages.
        assertTrue(idleUntil { rv.adapter!!.itemCount == 15 })
        // After the failed pull, the test expects the empty view to become visible.
        s.failNext("getExchangeIndex", "网络异常")
        pullUp(rv)
        assertTrue(idleUntil { a.findViewById<View>(R.id.no_message).visibility == View.VISIBLE })
        pullUp(rv)
        // The retry must ask for the same page again, so it adds only the last 2 packages: 15 + 2
        // = 17.
        assertTrue(idleUntil { rv.adapter!!.itemCount == 17 })
    }
}
