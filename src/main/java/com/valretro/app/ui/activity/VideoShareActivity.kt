/*
 * Share sheet for the text received in the "shareText" extra. The two chat buttons copy the text
 * to the clipboard and then try to launch an app by package name. The other two buttons only copy
 * the text and show a toast. The chat buttons share one branch in click, so the MyClick argument
 * (1 or 2) is the only thing that tells them apart. Tapping the root layout closes the sheet.
 */
package com.valretro.app.ui.activity

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.TextView
import android.widget.Toast

import androidx.constraintlayout.widget.ConstraintLayout

import com.valretro.app.R
import com.valretro.app.ui.base.BaseActivity
import com.valretro.app.utils.ToastUtils
import com.valretro.app.utils.StatusBarUtils

import me.jessyan.autosize.internal.CancelAdapt

/**
 * 视频分享
 */
class VideoShareActivity : BaseActivity(), CancelAdapt {
    private var TAG = "VideoSourceActivity"
    var shareText :String= ""

    private fun initView() {
        findViewById<ConstraintLayout>(R.id.root_layout).setOnClickListener(MyClick())
        // Argument 1 selects the WeChat package and 2 selects QQ. The copy-only buttons below pass
        // no argument because their branch ignores it.
        findViewById<TextView>(R.id.iv_wx).setOnClickListener(MyClick(1))
        findViewById<TextView>(R.id.iv_qq).setOnClickListener(MyClick(2))
        findViewById<TextView>(R.id.iv_wb).setOnClickListener(MyClick())
        findViewById<TextView>(R.id.iv_lj).setOnClickListener(MyClick())
    }

    override fun click(v: View?, arg: Int) {
        when (v!!.id) {
            R.id.root_layout -> finish()
            R.id.iv_wx,R.id.iv_qq->{
                // Any argument other than 1 or 2 yields an empty package name.
                val packagename = when (arg) {
                    1 -> "com.tencent.mm"
                    2 -> "com.tencent.mobileqq"
                    else -> ""
                }
                //获取剪贴板管理器：
                val cm: ClipboardManager = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                // 创建普通字符型ClipData
                val mClipData: ClipData = ClipData.newPlainText("Label", shareText)
                // 将ClipData内容放到系统剪贴板里。
                cm.setPrimaryClip(mClipData)
                // The text is already on the clipboard before the launch, so it stays copied even
                // if launching fails. getLaunchIntentForPackage returns null when the package has
                // no launch intent. startActivity then throws, and the catch shows the toast. The
                // sheet is finished only after a successful launch.
                try {
                    startActivity(packageManager.getLaunchIntentForPackage(packagename));
                    finish()
                }catch (e:Exception){
                    ToastUtils.showMessage(getMActivity(),"请检查是否安装"+ if(arg==1) "微信" else "QQ")
                }

            }
            R.id.iv_wb,R.id.iv_lj->{
                // 获取系统剪贴板
                val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                // 创建一个剪贴数据集，包含一个普通文本数据条目（需要复制的数据）
                val clipData: ClipData = ClipData.newPlainText("Label", shareText)
                // 把数据集设置（复制）到剪贴板
                clipboard.setPrimaryClip(clipData)
                // The sheet stays open after copying; only the root tap closes it.
                Toast.makeText(getMActivity(),"复制成功",Toast.LENGTH_SHORT).show()
            }
        }
    }

    override fun getStateView(): View? {
        return null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.video_share_layout)
        StatusBarUtils.setTranslucentBar(this, 1)
        // If the extra is absent, toString on the null String yields the literal text "null",
        // which is what would be copied.
        shareText = intent.getStringExtra("shareText").toString()
        initView()
    }
}
