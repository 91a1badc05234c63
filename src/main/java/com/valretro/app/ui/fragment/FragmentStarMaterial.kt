/*
 * Loads the star's profile once, when data is initialised, and fills the info views, making the
 * info block visible only after a non-null answer.
 */
package com.valretro.app.ui.fragment

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.valretro.app.R
import com.valretro.app.bean.StarBean
import com.valretro.app.net.RClient
import com.valretro.app.net.ResponseCallBack
import com.valretro.app.ui.activity.StarDetailsActivity
import com.valretro.app.ui.base.BaseFragment
import com.valretro.app.utils.QUtils
import com.valretro.app.utils.ToastUtils

/** The "资料" tab of a star: picture, name, nationality, constellation and city (`getStarInfo` of the host's star). */
class FragmentStarMaterial : BaseFragment() {
    override fun getLayout(): Int = R.layout.fragment_star_material

    override fun initData() {
        // Works only inside StarDetailsActivity, whose sid selects the star; any other host leaves
        // the views untouched.
        val host = mActivity as? StarDetailsActivity ?: return
        // A sid of 0 means no star is set, so no request is sent.
        if (host.sid == 0) return
        RClient.getImpl(mActivity, false).getStarInfo(mapOf("id" to host.sid), object : ResponseCallBack<StarBean>() {
            override fun success(resultBean: StarBean?) {
                if (resultBean != null) show(resultBean)
            }

            override fun fail(msg: String?) {
                ToastUtils.showMessage(mActivity, msg)
            }
        })
    }

    private fun show(star: StarBean) {
        // The answer can arrive after the view is gone; then rootView is null and nothing is
        // drawn.
        val root = rootView ?: return
        QUtils.loadImage(root.findViewById<ImageView>(R.id.iv_star_pic), star.pic)
        root.findViewById<TextView>(R.id.tv_star_name).text = star.name ?: ""
        root.findViewById<TextView>(R.id.tv_star_nationality).text = "国籍：" + (star.nationality ?: "")
        root.findViewById<TextView>(R.id.tv_star_constellation).text = "星座：" + (star.constellation ?: "")
        root.findViewById<TextView>(R.id.tv_star_city).text = "出生地：" + (star.city ?: "")
        // Made visible only here, after every field has been filled.
        root.findViewById<View>(R.id.v_star_info).visibility = View.VISIBLE
    }
}
