/*
 * Play-source picker. It reads a list of VideoBean.SourceList from "sourceBean" and the current
 * position from "index". ViewUtils builds one radio button per source name. A selection returns
 * the chosen index under "index" with RESULT_OK and closes. Tapping either backdrop layout closes
 * without setting a result.
 */
package com.valretro.app.ui.activity

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.RadioGroup

import androidx.constraintlayout.widget.ConstraintLayout

import com.valretro.app.R
import com.valretro.app.bean.VideoBean
import com.valretro.app.ui.base.BaseActivity
import com.valretro.app.utils.ViewUtils
import com.valretro.app.utils.StatusBarUtils

import me.jessyan.autosize.internal.CancelAdapt

/**
 * 播放页选择播放源
 */
class VideoSourceActivity : BaseActivity(), CancelAdapt {
    private var TAG = "VideoSourceActivity"

    var mSourceList: MutableList<VideoBean.SourceList> = mutableListOf()

    private fun initView() {
        findViewById<ConstraintLayout>(R.id.root_layout).setOnClickListener(MyClick())

        findViewById<ConstraintLayout>(R.id.root_layout2).setOnClickListener(MyClick())
        // The current source position, passed to ViewUtils so it can mark that button.
        val index :Int = intent.getIntExtra("index",0)

        //获取播放源列表
        mSourceList = intent.getSerializableExtra("sourceBean") as MutableList<VideoBean.SourceList>
        // Names are collected in list order, so button positions line up with mSourceList
        // positions.
        val titleList: MutableList<String> = mutableListOf()
        mSourceList.forEach {
            titleList.add(it.name)
        }
        ViewUtils.addVideoSourceButton(findViewById<RadioGroup>(R.id.rg_view),titleList,index)

        findViewById<RadioGroup>(R.id.rg_view).setOnCheckedChangeListener(object : RadioGroup.OnCheckedChangeListener {
            override fun onCheckedChanged(group: RadioGroup?, checkedId: Int) {
                // checkedId is used as a child position here, not looked up as a view id. A result
                // is sent only when the checked button's id falls inside the child range;
                // otherwise the change is ignored.
                if(group!!.getChildAt(checkedId)!=null) {
                    val rb: View = group.getChildAt(checkedId)
                    // The returned index comes from the button's tag parsed as an Int. A tag that
                    // is not an integer string throws NumberFormatException.
                    val index2 = rb.tag.toString().toInt()
                    val intent2 = Intent()
                    intent2.putExtra("index", index2)
                    setResult(RESULT_OK, intent2)
                    finish()
                }

            }
        })
    }

    override fun click(v: View?, arg: Int) {
        when (v!!.id) {
            // finish without setResult, so the caller receives no "index".
            R.id.root_layout,R.id.root_layout2 -> finish()
        }
    }

    override fun getStateView(): View? {
        return null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.video_source_layout)
        StatusBarUtils.setTranslucentBar(this, 1)
        initView()
    }
}
