/*
 * Shows an about screen with the app version, a contact email, QQ and site, and links to the user
 * agreement and privacy pages. onCreate sets the layout and seeds email from QUtils.initBean. It
 * then fills in the version text, attaches a MyClick listener to each clickable view, and calls
 * initData, whose success callback overwrites the three texts and email. click picks an action by
 * view id, but the clipboard copy and the activity launch only run after the when block, depending
 * on which of its local variables a branch set.
 */
package com.valretro.app.ui.activity

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Toast

import com.valretro.app.bean.InitBean
import com.valretro.app.net.RClient
import com.valretro.app.net.ResponseCallBack
import com.valretro.app.ui.base.BaseActivity
import com.valretro.app.utils.QUtils
import com.valretro.app.R

import kotlinx.android.synthetic.main.activity_about.*

/**
 * 关于我们
 */
class AboutActivity : BaseActivity() {

    // Set in onCreate from QUtils.initBean and again by initData; while it stays empty the email
    // layout click does nothing.
    private var email:String = ""
    //获取版本
    private fun getVersionName(): String{
        // getPackageInfo throws NameNotFoundException if the package is not found, so the caller
        // in onCreate wraps it in a try block.
        return packageManager.getPackageInfo(packageName,0).versionName
    }

    override fun click(v: View?, arg: Int) {
        // An empty copyText means nothing to copy; only the three text view clicks set it, using
        // whatever text they show at that moment.
        var copyText:String = ""
        var action: Intent? = null
        var bundle: Bundle? = null
        // A null view throws here, so only non-null views can reach the branches.
        when (v!!.id) {
            R.id.tv_qq -> {
                this.tv_qq.apply {
                    copyText = this.text.toString()
                }
            }
            R.id.tv_email -> {
                this.tv_email.apply {
                    copyText = this.text.toString()
                }
            }
            R.id.tv_site -> {
                this.tv_site.apply {
                    copyText = this.text.toString()
                }
            }

            R.id.about_layout_email -> {
                // Returning here also skips the copy and launch steps below, which is harmless
                // because copyText and action are still unset.
                if (email.isEmpty()) return
                val manager = this.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                manager.setPrimaryClip(ClipData.newPlainText("Label", email))
                Toast.makeText(mActivity,"复制成功",Toast.LENGTH_SHORT).show()
            }

            R.id.tv_user_agreement -> {
                bundle = Bundle()
                bundle.putString("title", "用户协议")
                bundle.putString("type", "agreement")
                action = Intent(mActivity, NewWebView::class.java)
            }
            R.id.tv_privacy -> {
                bundle = Bundle()
                bundle.putString("title", "隐私条款")
                bundle.putString("type", "privacy")
                action = Intent(mActivity, NewWebView::class.java)
            }
            R.id.top_back->{
                finish()
            }
        }
        // A single copy step after the when block serves all three text views, which only record
        // their text above.
        if (copyText != "") {
            val manager = this.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            manager.setPrimaryClip(ClipData.newPlainText("Label", copyText))
            Toast.makeText(mActivity,"复制成功",Toast.LENGTH_SHORT).show()

        }
        // The bundle is attached as one extra under the key data, not as separate title and type
        // extras. action is only non-null after the agreement or privacy branch.
        if (action !=null){
            if (bundle !=null){
                action.putExtra("data", bundle)
            }
            startActivity(action)
        }

    }

    override fun getStateView(): View? {
        return top_view_state
    }

    fun initData() {
        RClient.getImpl(mActivity).getInitAbout(mutableMapOf(), object : ResponseCallBack<InitBean>() {
            override fun success(resultBean: InitBean?) {
                // A null result would throw here rather than leave the fields unchanged.
                resultBean!!.apply {
                    tv_email.text = this.contactEmail
                    // Storing the server email lets the email layout copy it even when
                    // QUtils.initBean was null in onCreate.
                    email = this.contactEmail
                    tv_qq.text = this.qq
                    tv_site.text = this.site
                }
            }

            // On failure the texts keep their layout values, and email keeps whatever onCreate
            // took from QUtils.initBean, possibly empty.
            override fun fail(msg: String?) {
            }

        })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about)

        top_back.setOnClickListener(MyClick())
        top_title.text = "关于我们"
        QUtils.initBean?.apply {
            email = this.contactEmail
        }
        // If the lookup throws, name stays empty and the version string is formatted with an empty
        // argument.
        var name = ""
        try {
            name = getVersionName()
        } catch (e:Exception){
        }
        about_tv_version.text = this.resources.getString(R.string.about_version, name)

        top_back.setOnClickListener(MyClick())
        tv_qq.setOnClickListener(MyClick())
        tv_email.setOnClickListener(MyClick())
        tv_site.setOnClickListener(MyClick())
        about_layout_email.setOnClickListener(MyClick())
        tv_user_agreement.setOnClickListener(MyClick())
        tv_privacy.setOnClickListener(MyClick())


        // This runs after the listeners are set, so a tap before the response copies the views'
        // initial text.
        initData()
    }



}
