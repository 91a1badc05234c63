/*
 * Robolectric tests for the sign-in rewards page and the invite page, run against the stub server.
 * Each test logs in and may seed the server's JSON state under its lock. It then launches an
 * activity, idles the main looper until server replies are bound, and checks views, toasts,
 * dialogs, the clipboard or started intents. signPage and invitePage are the shared
 * launch-and-wait steps. Both assert that loading finished, so later view lookups see populated
 * lists.
 */
package com.valretro.app.area

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonObject
import com.valretro.app.R
import com.valretro.app.TestSupport
import com.valretro.app.TestSupport.idleUntil
import com.valretro.app.ui.activity.InviteFriendsActivity
import com.valretro.app.ui.activity.SigninWelfareActivity
import com.valretro.app.ui.adapter.InviteAwardAdapter1
import com.valretro.app.ui.view.ShowShareImgPopup
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Area K, sign-in and invitations: K10, K11, K13 to K16. */
@RunWith(RobolectricTestRunner::class)
class RewardsTest {
    /**
     * Reads a TextView's text by id under any root view and returns it as a plain String, so
     * assertEquals compares strings rather than CharSequence instances.
     */
    private fun text(v: View, id: Int) = v.findViewById<TextView>(id).text.toString()

    /**
     * Ready means the second RecyclerView has laid out at least one row. If idleUntil gives up,
     * assertTrue fails the test here instead of in a later, less clear assertion.
     */
    private fun signPage(): SigninWelfareActivity = TestSupport.launch(SigninWelfareActivity::class.java)
        .also { a -> assertTrue(idleUntil { a.findViewById<RecyclerView>(R.id.rv_two_layout).childCount > 0 }) }

    /**
     * Ready when either the empty-state view is visible or the invite list has items, so the
     * helper works with and without seeded invites. The adapter!! needs the adapter to be set by
     * the time the page is polled.
     */
    private fun invitePage(): InviteFriendsActivity = TestSupport.launch(InviteFriendsActivity::class.java)
        .also { a -> assertTrue(idleUntil { a.findViewById<View>(R.id.no_message).visibility == View.VISIBLE || a.findViewById<RecyclerView>(R.id.recyclerview).adapter!!.itemCount > 0 }) }

    @Test
    fun k10_signInPageShowsStreakAndRewards() {
        // logInAs returns the stub server. Its state is edited inside synchronized(s.lock()), so
        // the server never reads a half-written user record.
        val s = logInAs()
        synchronized(s.lock()) {
            s.state().getAsJsonArray("users")[0].asJsonObject.apply {
                // Yesterday as the last sign-in date, with streak and total both 1, keeps the
                // streak alive without counting today. The counters below therefore read 1 and 1,
                // and the submit button still offers a sign-in.
                addProperty("qd_last", java.time.LocalDate.now().minusDays(1).toString()); addProperty("qd_streak", 1); addProperty("qd_total", 1)
            }
        }
        val a = signPage()
        val root = a.window.decorView
        assertEquals("签到福利", text(root, R.id.top_title))
        assertEquals("1", text(root, R.id.tv_continuous_num))
        assertEquals("1", text(root, R.id.tv_sum_num))
        // The reward schedule is compared as one exact string, including the two spaces before
        // each amount.
        assertEquals("  5  5  10  10  15  20  30", text(root, R.id.tv_show_award))
        assertEquals(4, a.findViewById<RecyclerView>(R.id.rv_one_layout).adapter!!.itemCount)
        assertEquals(3, a.findViewById<RecyclerView>(R.id.rv_two_layout).adapter!!.itemCount)
        assertEquals("点击签到领取福利", text(root, R.id.tv_submit))
    }

    @Test
    fun k11_signInOncePerDay() {
        val s = logInAs()
        val a = signPage()
        // The toast, the relabelled button and the counter change only after the server answers
        // the sign-in, so each check polls with idleUntil.
        a.findViewById<View>(R.id.tv_submit).performClick()
        assertTrue(idleUntil { ShadowToast.getTextOfLatestToast() == "签到成功！" })
        assertTrue(idleUntil { text(a.window.decorView, R.id.tv_submit) == "今日已签到" })
        // After a successful sign-in the button stops being clickable, which is how the page
        // allows one sign-in per day.
        assertFalse(a.findViewById<View>(R.id.tv_submit).isClickable)
        assertEquals("1", text(a.window.decorView, R.id.tv_continuous_num))
        // The balance is read from the server's user record rather than from the UI, so this
        // checks that the reward was stored: 105 for this user after one sign-in.
        assertEquals("105", s.userBean("13800000000")!!.get("cion").asString)
    }

    @Test
    fun k13_invitePageShowsMarqueeAndMyRewards() {
        val s = logInAs()
        synchronized(s.lock()) {
            // Adds one invite worth 3 VIP days. The own-rewards list must then hold exactly this
            // row, since single() throws on zero or several items.
            s.state().getAsJsonArray("invites").add(JsonObject().apply {
                addProperty("id", 7001); addProperty("fid", 1); addProperty("uid", 2); addProperty("vipday", 3)
                addProperty("t", System.currentTimeMillis())
            })
        }
        val a = invitePage()
        assertEquals("邀请好友", text(a.window.decorView, R.id.top_title))
        val mine = (a.findViewById<RecyclerView>(R.id.recyclerview).adapter as InviteAwardAdapter1).data.single()
        assertEquals(3, mine.vipday)
        // The marquee line is matched only by its start and its end. The text between them varies
        // and is not checked.
        assertTrue(TestSupport.texts(a.findViewById(R.id.marqueeView)).any { it.startsWith("恭喜") && it.endsWith("邀请1个好友，奖励3天VIP") })
        // Runs 3.5 s of looper time with the marquee scrolling, then checks the page has not
        // finished itself.
        TestSupport.idleFor(3_500)
        assertFalse(a.isFinishing)
    }

    @Test
    fun k14_shareInvitationTextOrPoster() {
        logInAs()
        val a = invitePage()
        // Drains the intents already started during launch, so awaitStarted below returns the
        // chooser from this click and not an earlier intent.
        while (TestSupport.nextStarted() != null) { }
        a.findViewById<View>(R.id.tv_click_1).performClick()
        val chooser = TestSupport.awaitStarted()!!
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser wraps the real share intent in EXTRA_INTENT. Its EXTRA_TEXT must contain the
        // share link for user 1, and the failure message prints the full text.
        val shared = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!
        assertTrue(shared, shared.contains("http://videoapp.example/share?uid=1"))
        a.findViewById<View>(R.id.tv_click_3).performClick()
        val content = a.findViewById<ViewGroup>(android.R.id.content)
        // The poster popup is attached straight to the content frame, so it is found by checking
        // each child's type rather than by id.
        assertTrue((0 until content.childCount).any { content.getChildAt(it) is ShowShareImgPopup })
    }

    @Test
    fun k15_copyInvitationText() {
        logInAs()
        val a = invitePage()
        a.findViewById<View>(R.id.tv_click_4).performClick()
        // The toast is checked right after the click with no polling, so the copy has to happen
        // synchronously on the click.
        assertEquals("复制成功", ShadowToast.getTextOfLatestToast())
        val clip = (a.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!
        // Only the end of the copied text is checked: the share link must be its last part.
        assertTrue(clip.getItemAt(0).text.toString().endsWith("http://videoapp.example/share?uid=1"))
    }

    @Test
    fun k16_rulesDialogOnlyOnceTheRulesArrived() {
        val s = logInAs()
        // The next getUserShare call fails, so the first page never receives the rules text.
        s.failNext("getUserShare", "网络异常")
        val early = TestSupport.launch(InviteFriendsActivity::class.java)
        // 300 ms of looper time lets the failed reply arrive before the rules button is tapped.
        TestSupport.idleFor(300)
        early.findViewById<View>(R.id.top_right1_text).performClick()
        // Without loaded rules the button must open no dialog. getLatestDialog is null because no
        // dialog has been shown yet in this test.
        assertNull(ShadowDialog.getLatestDialog())
        // The second launch gets a normal reply and waits until it is loaded, so the same tap now
        // opens the rules dialog filled with the server's text.
        val a = invitePage()
        a.findViewById<View>(R.id.top_right1_text).performClick()
        val dialog = ShadowDialog.getLatestDialog()!!
        assertEquals("活动规则", dialog.findViewById<TextView>(R.id.dlg_title).text.toString())
        assertTrue(dialog.findViewById<TextView>(R.id.dlg_message).text.contains("奖励3天VIP"))
    }
}
