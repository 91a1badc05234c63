package com.valretro.app.ui.fragment

import android.content.Intent
import android.view.View
import com.valretro.app.R
import com.valretro.app.ui.activity.BuyRecordActivity
import com.valretro.app.ui.activity.ClassificationActivity
import com.valretro.app.ui.activity.MineMonthlyActivity
import com.valretro.app.ui.base.BaseFragment

/** The "mine" tab. */
class FragmentMine : BaseFragment() {
    override fun getLayout(): Int = R.layout.fragment_mine

    override fun addHandler(): String = "mine"

    override fun initView(rootView: View) {
        for (id in intArrayOf(R.id.mine_book_type, R.id.mine_cartoon_type, R.id.mine_monthly, R.id.mine_buy_record)) {
            rootView.findViewById<View>(id).setOnClickListener(MyClick())
        }
    }

    override fun click(v: View?, arg: Int) {
        when (v!!.id) {
            // The book and comic categories ("type" as ClassificationActivity reads it).
            R.id.mine_book_type -> startActivity(Intent(mActivity, ClassificationActivity::class.java).putExtra("type", "book"))
            R.id.mine_cartoon_type -> startActivity(Intent(mActivity, ClassificationActivity::class.java).putExtra("type", "cartoon"))
            R.id.mine_monthly -> startActivity(Intent(mActivity, MineMonthlyActivity::class.java))
            R.id.mine_buy_record -> startActivity(Intent(mActivity, BuyRecordActivity::class.java))
        }
    }
}
