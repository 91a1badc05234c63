/*
 * Drives the account screens under Robolectric against the local StubServer. Each test types into
 * fields, taps views, then checks toasts, activity results, QUtils.user, the CatchUtils store and
 * the server's JSON state. Robolectric does not start activities by itself, so a test takes each
 * intent the app started from TestSupport.nextStarted, launches it itself, and hands any result
 * back with receiveResult. Server replies arrive on background threads, so checks that follow a
 * request poll with idleUntil. Checks right after a purely local validation read the latest toast
 * at once.
 */
package com.valretro.app.area

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.widget.EditText
import android.widget.RadioButton
import android.widget.TextView
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.valretro.app.R
import com.valretro.app.TestSupport
import com.valretro.app.TestSupport.clickInDialog
import com.valretro.app.TestSupport.idleUntil
import com.valretro.app.TestSupport.loginAs
import com.valretro.app.bean.InitBean
import com.valretro.app.bean.User
import com.valretro.app.ui.activity.*
import com.valretro.app.utils.CatchUtils
import com.valretro.app.utils.QUtils
import com.lzy.imagepicker.bean.ImageItem
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.io.FileOutputStream

/** Area B: account and the user centre, B1 to B16. */
@RunWith(RobolectricTestRunner::class)
class AccountTest {
    /**
     * The getter fetches the application on each access, so every test sees its own Robolectric
     * application.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * This is the server's seeded account, which logs in with "123456" in b1. It is also
     * TestSupport.loginAs's default phone.
     */
    private val tel = "13800000000"

    /**
     * Runs before every test. It re-seeds the server, clears the start-up config and user, and
     * logs the stored session out, so no login carries from one test into the next.
     */
    @Before
    fun fresh() {
        TestSupport.server()
        QUtils.initBean = InitBean()
        QUtils.user = User()
        CatchUtils.logout()
    }

    /**
     * System properties outlive a test in the same JVM. Clearing this one keeps a frame file set
     * by b13 or b14 from reaching a later QR screen.
     */
    @After
    fun noCamera() {
        System.clearProperty("qrcode.camera")
    }

    /**
     * Polls for up to idleUntil's default 10 s until the latest toast equals text exactly, and
     * returns false on timeout. Callers therefore wrap it in assertTrue.
     */
    private fun toast(text: String) = idleUntil { ShadowToast.getTextOfLatestToast() == text }
    private fun Activity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)
    private fun Activity.tap(id: Int) = findViewById<android.view.View>(id).performClick()

    @Test
    fun b1_passwordLoginStoresTheSession() {
        val login = TestSupport.launch(LoginActivity::class.java)
        // Waits for the switch to show this label before tapping it, so that the tap puts the
        // screen into password mode.
        idleUntil { login.findViewById<TextView>(R.id.tv_login_change).text == "密码登陆" }
        login.tap(R.id.tv_login_change)
        // Back in password mode the forgotten-password link shows again.
        assertEquals(android.view.View.VISIBLE, login.findViewById<TextView>(R.id.login_tv_forget).visibility)
        login.type(R.id.login_et_phone, tel)
        login.type(R.id.login_et_pwd, "wrong")
        // The wrong password is sent to the server, so the agreement circle must already be ticked
        // when the screen opens.
        login.tap(R.id.login_tv_submit)
        assertTrue(toast("手机号或密码错误"))
        // This tap unticks the agreement, so the next submit is refused before any request. That
        // is why the toast is read at once on the following lines rather than polled.
        login.tap(R.id.login_iv_circle)
        login.type(R.id.login_et_pwd, "123456")
        login.tap(R.id.login_tv_submit)
        assertEquals("请阅读并勾选同意隐私政策", ShadowToast.getTextOfLatestToast())
        login.tap(R.id.login_iv_circle)
        login.tap(R.id.login_tv_submit)
        assertTrue(toast("登录成功"))
        // A successful login finishes the screen with RESULT_OK. It also leaves the same token in
        // memory and in the CatchUtils store.
        assertTrue(idleUntil { login.isFinishing })
        assertEquals(Activity.RESULT_OK, shadowOf(login).resultCode)
        assertTrue(QUtils.user.login)
        assertEquals(tel, QUtils.user.tel)
        assertEquals(QUtils.user.token, CatchUtils.getUser().token)
    }

    @Test
    fun b2_smsCodeLogin() {
        val login = TestSupport.launch(LoginActivity::class.java)
        // The code button shows only in code mode. In that mode the password field takes the SMS
        // code, as the next lines show.
        assertTrue(idleUntil { login.findViewById<TextView>(R.id.tv_get_code).visibility == android.view.View.VISIBLE })
        login.type(R.id.login_et_phone, "13800000001")
        login.tap(R.id.tv_get_code)
        assertTrue(toast("发送成功"))
        login.type(R.id.login_et_pwd, StubServerCode("13800000001"))
        login.tap(R.id.login_tv_submit)
        assertTrue(idleUntil { login.isFinishing })
        assertEquals("13800000001", QUtils.user.tel)
    }

    /**
     * Returns the last SMS code the server issued for phone. The !! fails the test when no code
     * was sent.
     */
    private fun StubServerCode(phone: String) = com.valretro.app.server.StubServer.get().lastSmsCode(phone)!!

    @Test
    fun b3_registerFromLoginThenRegisterWithCode() {
        val server = com.valretro.app.server.StubServer.get()
        // The server thread reads this state concurrently, so it is changed under the server's
        // lock. With regcode 0, the test's own comment below shows the login screen turning its
        // switch into the register entry.
        synchronized(server.lock()) { server.state().getAsJsonObject("config").addProperty("regcode", 0) }
        val main = TestSupport.launch(MainActivity::class.java)
        main.findViewById<RadioButton>(R.id.rb_mine).performClick()
        assertTrue(idleUntil { main.findViewById<TextView>(R.id.mine_tv_name) != null })
        val name = main.findViewById<TextView>(R.id.mine_tv_name)
        assertEquals("登录/注册", name.text.toString())
        // Drains activities started earlier, so that the next nextStarted returns the one opened
        // by this click.
        while (TestSupport.nextStarted() != null) { }
        name.performClick()
        val login = TestSupport.launch(LoginActivity::class.java, TestSupport.nextStarted()!!)
        // With code login off the button reads "注册" and opens RegistActivity with the typed phone.
        assertTrue(idleUntil { login.findViewById<TextView>(R.id.tv_login_change).text == "注册" })
        login.type(R.id.login_et_phone, "13900000000")
        login.tap(R.id.tv_login_change)
        val regist = TestSupport.launch(RegistActivity::class.java, TestSupport.nextStarted()!!)
        assertEquals("13900000000", regist.findViewById<EditText>(R.id.login_et_phone).text.toString())
        regist.type(R.id.login_et_pwd, "abc123")
        regist.tap(R.id.login_tv_submit)
        assertTrue(toast("注册成功"))
        assertTrue(QUtils.user.login)
        // Registering from the login screen also finishes the login screen. The mine tab then
        // replaces its placeholder with the new user's name.
        assertTrue(idleUntil { login.isFinishing })
        assertTrue(idleUntil { name.text.isNotEmpty() && name.text != "登录/注册" })

        val register = TestSupport.launch(RegisterActivity::class.java)
        register.type(R.id.register_et_phone, "13900000001")
        register.tap(R.id.tv_get_code)
        assertTrue(toast("发送成功"))
        register.type(R.id.register_et_pwd, "abc123")
        register.type(R.id.tv_phone_code, StubServerCode("13900000001"))
        register.tap(R.id.register_tv_submit)
        // Registration through RegisterActivity is confirmed by polling the server for the new
        // account before its stored pass is read.
        assertTrue(idleUntil { com.valretro.app.server.StubServer.get().account("13900000001") != null })
        assertEquals("abc123", com.valretro.app.server.StubServer.get().account("13900000001")!!["pass"].asString)
        assertTrue(toast("注册成功"))
    }

    @Test
    fun b4_forgottenPasswordIsReset() {
        val forget = TestSupport.launch(ForgetPwdActivity::class.java)
        forget.tap(R.id.tv_phone_code)
        // An empty phone is refused locally, so the toast is already there without idling.
        assertEquals("手机号为空", ShadowToast.getTextOfLatestToast())
        forget.type(R.id.forgetPwd_et_phone, tel)
        forget.tap(R.id.tv_phone_code)
        assertTrue(toast("发送成功"))
        forget.type(R.id.forgetPwd_et_code, StubServerCode(tel))
        // The first submit comes before a new password is typed. Only the second submit, with the
        // field filled, must bring the success toast and change the server's pass.
        forget.tap(R.id.forgetPwd_tv_submit)
        forget.type(R.id.forgetPwd_et_newPwd, "newpass1")
        forget.tap(R.id.forgetPwd_tv_submit)
        assertTrue(toast("修改成功"))
        assertEquals("newpass1", com.valretro.app.server.StubServer.get().account(tel)!!["pass"].asString)
    }

    @Test
    fun b5_changePasswordWhileLoggedIn() {
        loginAs(tel)
        val reset = TestSupport.launch(ResetPwdActivity::class.java)
        reset.tap(R.id.tv_get_code)
        assertTrue(toast("发送成功"))
        reset.type(R.id.et_phone_code, StubServerCode(tel))
        reset.type(R.id.resetPwd_et_newPwd, "pass777")
        reset.type(R.id.resetPwd_et_confirmPwd, "pass778")
        reset.tap(R.id.resetPwd_tv_submit)
        // A mismatched confirmation is rejected locally, without a request, so the toast is
        // checked at once.
        assertEquals("两次输入的密码不同，请检查", ShadowToast.getTextOfLatestToast())
        reset.type(R.id.resetPwd_et_confirmPwd, "pass777")
        reset.tap(R.id.resetPwd_tv_submit)
        assertTrue(toast("修改成功"))
        assertEquals("pass777", com.valretro.app.server.StubServer.get().account(tel)!!["pass"].asString)
    }

    @Test
    fun b6_changeTheBoundPhone() {
        loginAs(tel)
        val info = TestSupport.launch(UserInfoActivity::class.java)
        // The update-phone row opens BindPhoneActivity, which is taken from the started intents
        // and launched by hand.
        info.tap(R.id.update_phone)
        val bind = TestSupport.launch(BindPhoneActivity::class.java, TestSupport.nextStarted()!!)
        bind.tap(R.id.tv_get_code)
        assertTrue(toast("发送成功"))
        bind.type(R.id.et_code, StubServerCode(tel))
        bind.tap(R.id.tv_submit)
        // A verified old-phone code moves the screen to step two, where the new-number field
        // becomes visible.
        assertTrue(idleUntil { bind.findViewById<EditText>(R.id.et_phone).visibility == android.view.View.VISIBLE })
        changeToNewNumber(bind)
        // After the change the screen reports RESULT_OK, the in-memory user carries the new phone,
        // and the server holds an account under it.
        assertEquals(Activity.RESULT_OK, shadowOf(bind).resultCode)
        assertEquals("13700000000", QUtils.user.tel)
        assertTrue(com.valretro.app.server.StubServer.get().account("13700000000") != null)
    }

    @Test
    fun b7_closeTheAccount() {
        loginAs(tel)
        val close = TestSupport.launch(LogoutAccountActivity::class.java)
        close.tap(R.id.tv_get_code)
        assertTrue(toast("发送成功"))
        close.type(R.id.et_phone_code, StubServerCode(tel))
        close.tap(R.id.tv_submit)
        assertTrue(toast("注销成功"))
        assertEquals(Activity.RESULT_OK, shadowOf(close).resultCode)
        // Closing the account deletes it on the server, so the lookup by phone returns null.
        assertNull(com.valretro.app.server.StubServer.get().account(tel))
    }

    @Test
    fun b8_logOutAfterConfirming() {
        // The session is also stored through CatchUtils, so that the logout has a stored token to
        // clear.
        CatchUtils.login(loginAs(tel))
        val info = TestSupport.launch(UserInfoActivity::class.java)
        info.tap(R.id.userInfo_tv_logout)
        // Cancelling the confirmation dialog must leave the user logged in. Only the later confirm
        // logs out and empties the stored token.
        clickInDialog("取消")
        assertTrue(QUtils.user.login)
        info.tap(R.id.userInfo_tv_logout)
        clickInDialog("确定")
        assertFalse(QUtils.user.login)
        assertEquals("", CatchUtils.getUser().token)
        assertEquals(Activity.RESULT_OK, shadowOf(info).resultCode)
    }

    @Test
    fun b9_b11_b12_profileNicknameAndSex() {
        loginAs(tel)
        val profile = TestSupport.launch(UserUpdateDataActivity::class.java)
        assertEquals(QUtils.user.nickname, profile.findViewById<TextView>(R.id.tv_username).text.toString())
        profile.tap(R.id.name_hint)
        val rename = TestSupport.launch(UpdateUserNameActivity::class.java, TestSupport.nextStarted()!!)
        // An empty nickname is refused locally with an immediate toast, and no request is made.
        rename.type(R.id.et_name, "")
        rename.tap(R.id.tv_submit)
        assertEquals("昵称不能为空!", ShadowToast.getTextOfLatestToast())
        rename.type(R.id.et_name, "新名字")
        rename.tap(R.id.tv_submit)
        assertTrue(toast("修改成功!"))
        assertEquals(Activity.RESULT_OK, shadowOf(rename).resultCode)
        // Robolectric does not deliver results between activities, so the rename result is passed
        // to the profile screen by hand. The profile then relabels the name.
        shadowOf(profile).receiveResult(rename.intent, Activity.RESULT_OK, null)
        assertEquals("新名字", profile.findViewById<TextView>(R.id.tv_username).text.toString())
        assertEquals("新名字", com.valretro.app.server.StubServer.get().account(tel)!!["nickname"].asString)

        profile.tap(R.id.tv_sex)
        // Choosing this sex in the dialog stores 2 in the server account, as the assertion below
        // shows.
        clickInDialog("女")
        assertTrue(idleUntil { profile.findViewById<TextView>(R.id.tv_sex_hint).text == "女" })
        assertEquals(2, com.valretro.app.server.StubServer.get().account(tel)!!["sex"].asInt)
    }

    @Test
    fun b10_newAvatarIsCroppedUploadedAndShown() {
        loginAs(tel)
        // Grants these permissions to the application before the profile screen is launched.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)
        val profile = TestSupport.launch(UserUpdateDataActivity::class.java)
        val before = QUtils.user.pic
        // A cancelled camera gives no data and changes nothing.
        profile.tap(R.id.userInfo_tv_iconTip)
        clickInDialog("拍照")
        val camera = TestSupport.nextStarted()!!
        // The cancelled camera returns null data. The upload count checked at the end shows it
        // sent nothing.
        shadowOf(profile).receiveResult(camera, Activity.RESULT_CANCELED, null)
        // A gallery picture goes to the crop screen; the cropped one is uploaded once and shown.
        profile.tap(R.id.userInfo_tv_iconTip)
        clickInDialog("从相册选择")
        val gallery = TestSupport.nextStarted()!!
        // The gallery answer is a file URI of a generated QR picture. The profile screen then
        // starts ClipImageActivity with it.
        shadowOf(profile).receiveResult(gallery, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picture("yhvod-1"))))
        val clipIntent = TestSupport.nextStarted()!!
        assertEquals(ClipImageActivity::class.java.name, clipIntent.component!!.className)
        val clip = TestSupport.launch(ClipImageActivity::class.java, clipIntent)
        clip.tap(R.id.tv_confirm)
        // The clip screen's result code and intent are forwarded to the profile screen by hand,
        // which leads to the upload.
        shadowOf(profile).receiveResult(clipIntent, shadowOf(clip).resultCode, shadowOf(clip).resultIntent)
        assertTrue(idleUntil { QUtils.user.pic != before })
        // The new picture must match the server's user record, and exactly one upload entry must
        // exist: the cropped picture, with none from the cancelled camera.
        assertEquals(QUtils.user.pic, com.valretro.app.server.StubServer.get().userBean(tel)!!["pic"].asString)
        synchronized(com.valretro.app.server.StubServer.get().lock()) {
            assertEquals(1, com.valretro.app.server.StubServer.get().state().getAsJsonArray("uploads").size())
        }
    }

    /** A QR code of [text] as a PNG file, the stand-in camera's frame. */
    private fun picture(text: String): File {
        // Encodes text into a 240 by 240 module matrix.
        val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240)
        val bitmap = Bitmap.createBitmap(240, 240, Bitmap.Config.ARGB_8888)
        // Each set module becomes a black pixel and every other pixel white.
        for (x in 0 until 240) for (y in 0 until 240) bitmap.setPixel(x, y, if (matrix[x, y]) Color.BLACK else Color.WHITE)
        // Each call writes a new temp file, so b10, b13 and b14 never share a frame.
        val file = File.createTempFile("frame", ".png")
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return file
    }

    @Test
    fun b13_scanAVideoCodeOpensTheVideo() {
        // The system property points QrCodeActivity at this file as its camera frame.
        System.setProperty("qrcode.camera", picture("yhvod-103").path)
        TestSupport.launch(QrCodeActivity::class.java)
        // Polls for up to 10 s because the next screen starts only after the frame is read. With
        // the text "yhvod-103" it must be VideoDetailsActivity with videoId 103.
        val started = TestSupport.awaitStarted()!!
        assertEquals(VideoDetailsActivity::class.java.name, started.component!!.className)
        assertEquals(103, started.getIntExtra("videoId", 0))
    }

    @Test
    fun b14_confirmALoginOnAnotherDevice() {
        loginAs(tel)
        // The user is logged in first, and the scanned text must lead to a started intent whose
        // code extra is "pc42".
        System.setProperty("qrcode.camera", picture("yhcmslog-pc42").path)
        TestSupport.launch(QrCodeActivity::class.java)
        val started = TestSupport.awaitStarted()!!
        assertEquals("pc42", started.getStringExtra("code"))
        val confirm = TestSupport.launch(QrCodeLoginActivity::class.java, started)
        // Confirming finishes the screen and marks the server's first QR entry as confirmed, which
        // is read under the server's lock.
        confirm.tap(R.id.btn_login)
        assertTrue(idleUntil { confirm.isFinishing })
        synchronized(com.valretro.app.server.StubServer.get().lock()) {
            val qr = com.valretro.app.server.StubServer.get().state().getAsJsonArray("qr")[0].asJsonObject
            assertEquals("confirmed", qr["state"].asString)
        }
    }

    @Test
    fun b15_appLockPasswordIsSaved() {
        val lock = TestSupport.launch(AppLockActivity::class.java)
        // An empty lock password is refused with an immediate toast. The test needs no login.
        lock.tap(R.id.bt_submit)
        assertEquals("请输入应用锁密码！", ShadowToast.getTextOfLatestToast())
        lock.type(R.id.et_app_pwd, "2468")
        lock.tap(R.id.bt_submit)
        // A typed password gives the success toast and RESULT_OK at once, with no idling in
        // between.
        assertEquals("设置成功！", ShadowToast.getTextOfLatestToast())
        assertEquals(Activity.RESULT_OK, shadowOf(lock).resultCode)
    }

    @Test
    fun b16_mineTabShowsLoginEntryThenTheUserAndItsMenu() {
        val main = TestSupport.launch(MainActivity::class.java)
        main.findViewById<RadioButton>(R.id.rb_mine).performClick()
        // Idles 300 ms so that the mine tab's views exist before they are looked up.
        TestSupport.idleFor(300)
        val name = main.findViewById<TextView>(R.id.mine_tv_name)
        assertEquals("登录/注册", name.text.toString())
        name.performClick()
        assertEquals(LoginActivity::class.java.name, TestSupport.nextStarted()!!.component!!.className)

        // loginAs only changes the in-memory user, so the tab does not change until it is told to
        // refresh.
        val user = loginAs(tel)
        // The handler registered under "mine" gets message 1007. The assertion that follows shows
        // the tab then displays the logged-in nickname.
        QUtils.handlers["mine"]!!.sendEmptyMessage(1007)
        assertTrue(idleUntil { name.text.toString() == user.nickname })
        // texts collects every visible TextView depth first, so this index equals a child index
        // only while each menu row shows exactly one text.
        val settings = TestSupport.texts(main.findViewById(R.id.mine_ll_menu)).indexOf("设置")
        main.findViewById<android.view.ViewGroup>(R.id.mine_ll_menu).getChildAt(settings).performClick()
        assertEquals(UserInfoActivity::class.java.name, TestSupport.nextStarted()!!.component!!.className)
    }

    @Test
    fun b5_codeCanBeRequestedAgainAfterTheWait() {
        loginAs(tel)
        val reset = TestSupport.launch(ResetPwdActivity::class.java)
        val button = reset.findViewById<TextView>(R.id.tv_get_code)
        reset.tap(R.id.tv_get_code)
        assertTrue(toast("发送成功"))
        assertTrue(idleUntil { button.text.toString() == "60秒后重发" }) // the countdown has begun
        reset.countdown = 1 // the 60 s wait runs out
        // Once the wait ends, the button is enabled again and shows its retry label.
        assertTrue(idleUntil { button.isEnabled && button.text.toString() == "重新获取验证码" })
        // toast compares against the latest toast, which is still the earlier success text.
        // Without this reset the next check would pass before the second request is answered.
        ShadowToast.reset()
        reset.tap(R.id.tv_get_code)
        assertTrue(toast("发送成功"))
        assertTrue(idleUntil { button.text.toString() == "60秒后重发" })
        // The second request restarts the 60 s countdown, and the button stays disabled
        // throughout.
        assertFalse(button.isEnabled)
    }

    @Test
    fun b6_stepOneSubmittedTwiceStillAsksForTheNewNumber() {
        loginAs(tel)
        val bind = TestSupport.launch(BindPhoneActivity::class.java)
        // This switches step one to verification by account password instead of an SMS code.
        bind.tap(R.id.tv_not_phone)
        bind.type(R.id.et_user_pwd, "123456")
        // Submitting twice must still lead to step two only. After a further second of idling, the
        // screen must not finish or report RESULT_OK.
        bind.tap(R.id.tv_submit)
        bind.tap(R.id.tv_submit)
        assertTrue(idleUntil { bind.findViewById<EditText>(R.id.et_phone).visibility == android.view.View.VISIBLE })
        TestSupport.idleFor(1_000)
        assertFalse(bind.isFinishing)
        assertNotEquals(Activity.RESULT_OK, shadowOf(bind).resultCode)
        changeToNewNumber(bind)
        assertEquals("13700000000", QUtils.user.tel)
    }

    /** Step two of the phone change on [bind]: the new number 13700000000, its code, submit, "更换成功！". */
    private fun changeToNewNumber(bind: BindPhoneActivity) {
        bind.type(R.id.et_phone, "13700000000")
        // Waits until the code button is enabled again, after the new number has been typed.
        assertTrue(idleUntil { bind.findViewById<TextView>(R.id.tv_get_code).isEnabled })
        bind.tap(R.id.tv_get_code)
        // No toast is awaited here, so the test polls the server until it has issued a code for
        // the new number.
        assertTrue(idleUntil { com.valretro.app.server.StubServer.get().lastSmsCode("13700000000") != null })
        bind.type(R.id.et_code, StubServerCode("13700000000"))
        bind.tap(R.id.tv_submit)
        assertTrue(toast("更换成功！"))
    }
}
