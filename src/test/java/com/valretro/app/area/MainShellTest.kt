/*
 * These Robolectric tests drive MainActivity against the stub server from TestSupport.server().
 * They cover a deep link, the permission request, bottom-tab switching, the update popup, a share
 * on the clipboard, the double-back exit, and chat pushed over the socket. Each test launches the
 * activity, lets the looper run until a condition holds, and then checks started intents,
 * fragments or static fields. QUtils and MainActivity.chartDatas are process-wide statics, so
 * fresh() resets them before every test; otherwise one test's login, init data or chat rows would
 * carry into the next.
 */
package com.valretro.app.area

import android.Manifest
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.provider.Settings
import android.view.KeyEvent
import android.widget.RadioGroup
import android.widget.TextView
import com.valretro.app.R
import com.valretro.app.TestSupport
import com.valretro.app.TestSupport.idleUntil
import com.valretro.app.bean.AppConfig
import com.valretro.app.bean.InitBean
import com.valretro.app.bean.UpdateBean
import com.valretro.app.bean.User
import com.valretro.app.net.socket.SingleSocket
import com.valretro.app.server.StubServer
import com.valretro.app.ui.activity.MainActivity
import com.valretro.app.ui.activity.VideoDetailsActivity
import com.valretro.app.ui.fragment.FragmentHome
import com.valretro.app.ui.fragment.FragmentShortVideo
import com.valretro.app.utils.QUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Area A, the main shell: A6 to A11. */
@RunWith(RobolectricTestRunner::class)
class MainShellTest {
    /**
     * A getter rather than a stored value, so each read returns the application of the test that
     * is running now.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun fresh() {
        QUtils.initBean = InitBean()
        QUtils.user = User()
        QUtils.app_state = false
        // An empty list, so the chat assertions below only match rows pushed during the current
        // test.
        MainActivity.chartDatas = ArrayList()
    }

    @Test
    fun a5_linkWithAVideoOpensIt() {
        TestSupport.server()
        // The link's query carries vid=102, which the test expects back as the int extra videoId
        // on the started intent.
        val intent = Intent(app, MainActivity::class.java).setData(android.net.Uri.parse("https://link.example/open?vid=102"))
        TestSupport.launch(MainActivity::class.java, intent)
        var started: Intent? = null
        // The also-block copies the polled intent into started, so the loop stops at the first
        // activity started within 4,000 ms and keeps it for the checks.
        assertTrue(idleUntil(4_000) { TestSupport.nextStarted()?.also { started = it } != null })
        assertEquals(VideoDetailsActivity::class.java.name, started!!.component!!.className)
        assertEquals(102, started!!.getIntExtra("videoId", 0))
    }

    @Test
    fun a6_asksForMissingPermissionsThenStoresDeviceId() {
        TestSupport.server()
        // Cleared so the launch has to obtain and store a device id again; the final assertion
        // shows it was filled in.
        AppConfig.phoneId = null
        val main = TestSupport.launch(MainActivity::class.java)
        // Lets 1,700 ms of looper time pass before the last permission request is read.
        TestSupport.idleFor(1_700)
        val request = shadowOf(main).lastRequestedPermission
        assertEquals(1024, request.requestCode)
        assertTrue(request.requestedPermissions.contains(Manifest.permission.READ_PHONE_STATE))
        // Robolectric does not deliver a permission result by itself, so the test grants the
        // permissions on the shadow and then calls onRequestPermissionsResult by hand with every
        // entry set to PERMISSION_GRANTED.
        shadowOf(app).grantPermissions(*request.requestedPermissions)
        main.onRequestPermissionsResult(1024, request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
        assertNotNull(AppConfig.phoneId)
    }

    @Test
    fun a7_bottomTabsSwitchFragments() {
        TestSupport.server()
        val main = TestSupport.launch(MainActivity::class.java)
        val tabs = main.findViewById<RadioGroup>(R.id.layout_rg)
        // The tab is only checked after FragmentHome has been added, so the switch below starts
        // from the home page.
        assertTrue(idleUntil { main.supportFragmentManager.fragments.any { it is FragmentHome } })
        tabs.check(R.id.rb_project)
        TestSupport.idleFor(100)
        // first throws if no FragmentShortVideo was added after the rb_project check, which fails
        // the test.
        val short = main.supportFragmentManager.fragments.first { it is FragmentShortVideo }
        assertTrue(short.isVisible)
        assertTrue(main.supportFragmentManager.fragments.first { it is FragmentHome }.isHidden)
        // Sends what 1014 with arg1 0 straight to dealMessage; the expected result is that the
        // short-video page is hidden and curMainPage is 0.
        main.dealMessage(android.os.Message.obtain().apply { what = 1014; arg1 = 0 })
        TestSupport.idleFor(100)
        assertTrue(short.isHidden)
        assertEquals(0, MainActivity.curMainPage)
    }

    @Test
    fun a8_updatePopupDownloadsAndAsksToInstall() {
        val origin = TestSupport.server().origin()
        QUtils.initBean = InitBean().apply {
            // The update points at the stub server's origin, so clicking btn_update downloads from
            // the local server.
            updateBean = UpdateBean().apply { isUpdate = 1; force = 2; text = "new"; url = "$origin/update.apk" }
        }
        val main = TestSupport.launch(MainActivity::class.java)
        TestSupport.idleFor(3_200)
        val popup = shadowOf(app).latestPopupWindow
        assertNotNull(popup)
        // While the update popup is showing, back returns false; compare a10, where the first back
        // returns true and shows a toast.
        assertFalse(main.onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)))
        popup.contentView.findViewById<TextView>(R.id.btn_update).performClick()
        var started: Intent? = null
        assertTrue(idleUntil { TestSupport.nextStarted()?.also { started = it } != null })
        // Either intent counts as asking to install: the unknown-sources settings screen or an
        // ACTION_VIEW intent.
        assertTrue(started!!.action == Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES || started!!.action == Intent.ACTION_VIEW)
    }

    @Test
    fun a9_sharedVideoOnClipboardIsOpenedAndCleared() {
        TestSupport.server()
        QUtils.app_state = true
        val cm = app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // A share payload with vid 101; the test expects videoId 101 and then an empty clipboard.
        cm.setPrimaryClip(ClipData.newPlainText("", "{\"type\":\"share\",\"uid\":0,\"aid\":0,\"vid\":101}"))
        TestSupport.launch(MainActivity::class.java)
        var started: Intent? = null
        assertTrue(idleUntil { TestSupport.nextStarted()?.also { started = it } != null })
        assertEquals(VideoDetailsActivity::class.java.name, started!!.component!!.className)
        assertEquals(101, started!!.getIntExtra("videoId", 0))
        // Passes when there is no primary clip, or when its first item has null or empty text.
        assertFalse(cm.hasPrimaryClip() && cm.primaryClip!!.getItemAt(0).text?.isNotEmpty() == true)
    }

    @Test
    fun a10_backTwiceLeaves() {
        TestSupport.server()
        val main = TestSupport.launch(MainActivity::class.java)
        val back = KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)
        // The first back is consumed and only shows a toast; the activity is not finishing until
        // the second back.
        assertTrue(main.onKeyDown(KeyEvent.KEYCODE_BACK, back))
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast())
        assertFalse(main.isFinishing)
        main.onKeyDown(KeyEvent.KEYCODE_BACK, back)
        assertTrue(main.isFinishing)
    }

    @Test
    fun a11_chatPushedOverTheSocketReachesTheMainScreen() {
        val server = TestSupport.server()
        TestSupport.launch(MainActivity::class.java)
        // The push is sent only after the server reports at least one socket client.
        assertTrue(idleUntil { server.socketClients() > 0 })
        server.push(null, "new_msg", com.google.gson.JsonParser.parseString("{\"nickname\":\"Ann\",\"text\":\"hi\"}").asJsonObject)
        assertTrue(idleUntil { MainActivity.chartDatas!!.any { it.text == "hi" } })
    }

    /** Waits until both home pages drew their feed (each reports the heng ad shown), as a user sees it before leaving. */
    private fun homeDrawn(shown: Long) = assertTrue(idleUntil { synchronized(StubServer.get().lock()) {
        // Reads the ads array under the server lock, takes the entry whose id is "6" and compares
        // its show count. A missing "show" gives null, which never equals shown. One launch is
        // expected to reach 2 and a second launch 4, because each launch draws two home pages.
        StubServer.get().state().getAsJsonArray("ads").map { it.asJsonObject }.first { it["id"].asString == "6" }["show"]?.asLong == shown } })

    @Test
    fun a11_socketReconnectsWhenTheAppIsStartedAgain() {
        val server = TestSupport.server()
        // Built through a controller rather than TestSupport.launch, so the test can later drive
        // pause, stop and destroy itself.
        val first = org.robolectric.Robolectric.buildActivity(MainActivity::class.java).setup()
        assertTrue(idleUntil { SingleSocket.getInstance().socket.connected() })
        homeDrawn(2)
        val back = KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)
        first.get().onKeyDown(KeyEvent.KEYCODE_BACK, back)
        first.get().onKeyDown(KeyEvent.KEYCODE_BACK, back)
        // Two backs finish the first activity, and this call tears it down fully before the
        // relaunch, which must bring the singleton socket back to connected.
        first.pause().stop().destroy()
        TestSupport.launch(MainActivity::class.java)
        assertTrue(idleUntil { SingleSocket.getInstance().socket.connected() })
        server.push(null, "new_msg", com.google.gson.JsonParser.parseString("{\"nickname\":\"Ann\",\"text\":\"again\"}").asJsonObject)
        assertTrue(idleUntil { MainActivity.chartDatas!!.any { it.text == "again" } })
    }

    @Test
    fun a7_theOldMainScreenClosingLateLeavesTheNewOnesHandlers() {
        TestSupport.server()
        val old = org.robolectric.Robolectric.buildActivity(MainActivity::class.java).setup()
        homeDrawn(2)
        val main = TestSupport.launch(MainActivity::class.java)
        homeDrawn(4)
        // The old instance is destroyed only after the new one has drawn its home pages (show
        // count 4). The "shelf" and "main" handlers must still be present afterwards, and !! fails
        // the test if "main" is gone.
        old.pause().stop().destroy()
        assertNotNull(QUtils.handlers["shelf"])
        QUtils.handlers["main"]!!.sendMessage(android.os.Message.obtain().apply { what = 1014; arg1 = 4 })
        assertTrue(idleUntil { main.supportFragmentManager.fragments.any { it is com.valretro.app.ui.fragment.FragmentMine && it.isVisible } })
    }
}
