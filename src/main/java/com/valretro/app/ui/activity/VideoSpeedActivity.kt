/*
 * Playback speed picker with five fixed radio buttons. The incoming "index" pre-checks a button by
 * child position. Any later change returns both the speed and its index with RESULT_OK and closes.
 * Tapping either backdrop layout closes without a result.
 */
package com.valretro.app.ui.activity

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.RadioGroup

import androidx.constraintlayout.widget.ConstraintLayout

import com.valretro.app.R
import com.valretro.app.ui.base.BaseActivity
import com.valretro.app.utils.StatusBarUtils

import me.jessyan.autosize.internal.CancelAdapt

/**
 * 播放倍速
 */
class VideoSpeedActivity : BaseActivity(), CancelAdapt {
    private var TAG = "VideoSourceActivity"

    private fun initView() {
        findViewById<ConstraintLayout>(R.id.root_layout).setOnClickListener(MyClick())

        findViewById<ConstraintLayout>(R.id.root_layout2).setOnClickListener(MyClick())
        val index :Int = intent.getIntExtra("index",0)
        // The pre-check happens before the listener is attached, so it does not immediately send a
        // result and close. An index outside the child range makes getChildAt return null, and
        // reading its id then throws.
        findViewById<RadioGroup>(R.id.rg_view).check(findViewById<RadioGroup>(R.id.rg_view).getChildAt(index).id)
        findViewById<RadioGroup>(R.id.rg_view).setOnCheckedChangeListener(object : RadioGroup.OnCheckedChangeListener {
            override fun onCheckedChanged(group: RadioGroup?, checkedId: Int) {
                // These defaults (index 0, speed 0f) are returned if the checked id matches none
                // of the five buttons.
                var index2 :Int = 0
                var speed :Float = 0f
                when(checkedId){
                    // Index order must match the child order used for the pre-check. For example,
                    // rb_3 yields index 2 and speed 1.25.
                    R.id.rb_1-> { index2 = 0;speed = 0.75f}
                    R.id.rb_2-> { index2 = 1;speed = 1.0f }
                    R.id.rb_3-> { index2 = 2;speed = 1.25f }
                    R.id.rb_4-> { index2 = 3;speed = 1.5f }
                    R.id.rb_5-> { index2 = 4;speed = 2.0f }
                }
                val intent2 = Intent()
                intent2.putExtra("speed", speed)
                intent2.putExtra("index", index2)
                setResult(RESULT_OK, intent2)
                finish()
            }
        })
    }

    override fun click(v: View?, arg: Int) {
        when (v!!.id) {
            R.id.root_layout,R.id.root_layout2 -> finish()
        }
    }

    override fun getStateView(): View? {
        return null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.video_speed_layout)
        StatusBarUtils.setTranslucentBar(this, 1)
        initView()
    }
}
