/*
 * Shows the current user's ticket count from QUtils.getUser() in monthly_num, with a back button
 * that closes the screen.
 */
package com.valretro.app.ui.activity

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.valretro.app.ui.base.BaseActivity
import com.valretro.app.utils.QUtils
import com.valretro.app.R

class MineMonthlyActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(com.valretro.app.R.layout.mine_monthly_layout)
        findViewById<ImageView>(com.valretro.app.R.id.iv_back).setOnClickListener(MyClick())
        findViewById<TextView>(com.valretro.app.R.id.tv_vote_record).setOnClickListener(MyClick())
        // Read once in onCreate, so the count does not change while the screen stays open.
        findViewById<TextView>(com.valretro.app.R.id.monthly_num).text = QUtils.getUser().ticket.toString()
    }


    override fun click(v: View?, arg: Int) {
        when (v!!.id) {
            R.id.iv_back -> finish()
        }
    }

    override fun getStateView(): View? = findViewById(com.valretro.app.R.id.top_view_state)
}
