/*
 * Settings screen. It shows the bound phone number or an unbound label, and opens screens for
 * profile editing, password reset, phone binding and account closing. Screens started for a result
 * report back through onActivityResult, which passes RESULT_OK on to this screen's caller and, for
 * request 1003, also closes this screen. Logout asks for confirmation, then clears login state,
 * replaces the cached user with an empty User and messages the shelf handlers before finishing. A
 * camera temp file path is chosen in onCreate and kept across recreation through the saved
 * instance state.
 */
package com.valretro.app.ui.activity

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.text.TextUtils
import android.view.View
import android.widget.TextView

import com.valretro.app.bean.User
import com.valretro.app.ui.base.BaseActivity
import com.valretro.app.ui.view.GetDialog
import com.valretro.app.utils.CatchUtils
import com.valretro.app.utils.QUtils
import com.valretro.app.R

import java.io.File

/**
 * 设置
 */
class UserInfoActivity : BaseActivity() {

    /**
     * Set only by createCameraTempFile and written to the bundle under "tempFile" in
     * onSaveInstanceState.
     */
    private var tempFile: File? = null//照片文件

    /**
     * Request code for the profile edit screen, checked again in onActivityResult.
     */
    private var CODE_USER_UPDATE = 1001

    /**
     * Returns "" for an empty path without touching the disk. Otherwise it creates any missing
     * directories, ignores whether mkdirs succeeded, and returns the path unchanged.
     */
    private fun checkDirPath(dirPath: String): String {
        if (TextUtils.isEmpty(dirPath)) {
            return ""
        }
        val dir = File(dirPath)
        if (!dir.exists()) {
            dir.mkdirs()
        }
        return dirPath
    }

    /**
     * 创建临时拍照图像文件。
     */
    private fun createCameraTempFile(savedInstanceState: Bundle?) {
        // Reusing the saved file keeps the same path after recreation instead of making a new
        // timestamped name.
        if (savedInstanceState != null && savedInstanceState.containsKey("tempFile")) {
            tempFile = savedInstanceState.getSerializable("tempFile") as File?
        } else {
            // The path is built as external storage root + "/image/" + "<currentTimeMillis>.jpg",
            // so every fresh start gets a new name.
            val rootPath = Environment.getExternalStorageDirectory()
            val fileDir = checkDirPath(rootPath.getPath() + "/image/")
            val tempFileName = "${System.currentTimeMillis()}.jpg"
            tempFile = File(fileDir, tempFileName)
        }
    }

    @SuppressLint("IntentReset")
    override fun click(v: View?, arg: Int) {
        when (v!!.id) {
            R.id.top_back -> finish()
            R.id.update_phone ->{
                // Phone binding and account closing share request 1003, so a RESULT_OK from either
                // one also closes this screen.
                startActivityForResult(Intent(mActivity,BindPhoneActivity::class.java),1003)
            }

            R.id.userInfo_tv_iconTip -> {
                //修改用户信息
                startActivityForResult(Intent(mActivity,UserUpdateDataActivity::class.java),CODE_USER_UPDATE)
            }

            R.id.userInfo_tv_resetPwdTip -> {//修改密码
                startActivity(Intent(mActivity, ResetPwdActivity::class.java))
            }

            R.id.userInfo_tv_logout -> {
                // Only position 1 from the dialog logs out; any other position leaves everything
                // unchanged.
                GetDialog.titleMessageTwoDialog(
                    mActivity,
                    "退出登录",
                    "是否确定退出登录",
                    "取消",
                    "确定",
                    object : GetDialog.OnClick {
                        override fun click(position: Int) {
                            if (position == 1) {
                                // The result is set before finish so that the caller receives
                                // RESULT_OK.
                                setResult(Activity.RESULT_OK)
                                // Login state is cleared and the cached user reset before the
                                // handlers are messaged, so receivers that read QUtils.getUser()
                                // see the empty User.
                                CatchUtils.logout()
                                QUtils.setUser(User())
                                // Each handler is messaged only if it is registered under its key;
                                // the null check avoids casting a missing entry.
                                if((QUtils.getHandlers().get("shelf")) != null){
                                    (QUtils.getHandlers().get("shelf") as Handler).sendEmptyMessage(3001)
                                }
                                if((QUtils.getHandlers().get("shelf_cartoon")) != null){
                                    (QUtils.getHandlers().get("shelf_cartoon") as Handler).sendEmptyMessage(1000)
                                }
                                finish()
                            }
                        }
                    })
            }

            R.id.tv_close_account -> {
                startActivityForResult(Intent(mActivity,LogoutAccountActivity::class.java),1003)
            }
        }
    }

    override fun getStateView(): View? {
        return findViewById(com.valretro.app.R.id.top_view_state)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Results other than RESULT_OK are ignored. Requests CODE_USER_UPDATE and 1002 only pass
        // OK on to the caller, while 1003 also finishes this screen.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == CODE_USER_UPDATE) {//用户资料修改
                setResult(Activity.RESULT_OK)
            } else if (requestCode == 1002) {
                setResult(Activity.RESULT_OK)
            }else if (requestCode == 1003){
                setResult(Activity.RESULT_OK)
                finish()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(com.valretro.app.R.layout.activity_user_info)
        this.findViewById<TextView>(com.valretro.app.R.id.top_title).text = "设置"

        //绑定事件
        this.findViewById<TextView>(com.valretro.app.R.id.top_back).setOnClickListener(MyClick())
        this.findViewById<View>(com.valretro.app.R.id.userInfo_view_icon).setOnClickListener(MyClick())
        this.findViewById<TextView>(com.valretro.app.R.id.userInfo_tv_logout).setOnClickListener(MyClick())
        this.findViewById<TextView>(com.valretro.app.R.id.userInfo_tv_iconTip).setOnClickListener(MyClick())
        findViewById<TextView>(com.valretro.app.R.id.update_phone).setOnClickListener(MyClick())
        this.findViewById<TextView>(com.valretro.app.R.id.userInfo_tv_resetPwdTip).setOnClickListener(MyClick())
        this.findViewById<TextView>(com.valretro.app.R.id.tv_close_account).setOnClickListener(MyClick())

        // Needs savedInstanceState so that a recreated screen restores its earlier file.
        createCameraTempFile(savedInstanceState)
        // An empty tel shows the unbound label and gives that label a MyClick listener as well.
        if (QUtils.getUser().tel != ""){
            findViewById<TextView>(com.valretro.app.R.id.tv_phone_number).text = QUtils.getUser().tel
        }else{
            findViewById<TextView>(com.valretro.app.R.id.tv_phone_number).text = "未绑定"
            findViewById<TextView>(com.valretro.app.R.id.tv_phone_number).setOnClickListener(MyClick())
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // super runs first, then the "tempFile" key read back by createCameraTempFile is added.
        super.onSaveInstanceState(outState)
        outState.putSerializable("tempFile", tempFile)
    }
}
