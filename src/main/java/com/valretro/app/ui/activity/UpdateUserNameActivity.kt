/*
 * Lets the user change their nickname. onCreate fills the field with the cached user's nickname,
 * and a TextWatcher switches the submit button between a clickable, theme_color state and an
 * unclickable, color_99 state depending on whether the field is empty. Tapping submit reads the
 * field and, if it is not empty, calls updateName. updateName sends the name to the server through
 * RClient. Only its success callback changes the cached user, saves it, sets the result and closes
 * the screen.
 */
package com.valretro.app.ui.activity

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.TextView

import com.valretro.app.bean.BaseBean
import com.valretro.app.net.JsonResultCallback
import com.valretro.app.net.RClient
import com.valretro.app.ui.base.BaseActivity
import com.valretro.app.utils.QUtils
import com.valretro.app.utils.ToastUtils
import com.valretro.app.R

class UpdateUserNameActivity: BaseActivity() {
    override fun click(v: View?, arg: Int) {
        // v is dereferenced with !!, so a null view throws; the branches match the ids given
        // MyClick listeners in onCreate.
        when(v!!.id){
            R.id.top_back -> finish()
            R.id.tv_submit->{
                val name = findViewById<EditText>(com.valretro.app.R.id.et_name).text.toString()
                // A second guard alongside the TextWatcher: an exact empty string shows a toast
                // and returns before any request is made.
                if (name == ""){
                    ToastUtils.showMessage(mActivity,"昵称不能为空!")
                    return
                }
                updateName(name)
            }
        }
    }

    override fun getStateView(): View? {
        return findViewById(com.valretro.app.R.id.top_view_state)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(com.valretro.app.R.layout.update_name_activity)
        findViewById<TextView>(com.valretro.app.R.id.top_title).text = "修改昵称"
        findViewById<TextView>(com.valretro.app.R.id.tv_submit).setOnClickListener(MyClick())
        findViewById<TextView>(com.valretro.app.R.id.top_back).setOnClickListener(MyClick())
        // Prefilling means the field usually starts non-empty, which is why the initial background
        // set below is the enabled theme_color one.
        findViewById<EditText>(com.valretro.app.R.id.et_name).setText(QUtils.getUser().nickname)
        findViewById<TextView>(com.valretro.app.R.id.tv_submit).background = QUtils.getGradientDrawable(
            mActivity,5,com.valretro.app.R.color.theme_color)
        findViewById<EditText>(com.valretro.app.R.id.et_name).addTextChangedListener(object : TextWatcher{
            override fun afterTextChanged(s: Editable?) {
                // Interpolating a null Editable yields the text "null" (length 4), so only a real
                // empty Editable takes the disabled branch.
                if (("$s").length == 0){
                    // Clickability and background change together, so the look always matches
                    // whether taps reach the listener.
                    findViewById<TextView>(com.valretro.app.R.id.tv_submit).isClickable = false
                    findViewById<TextView>(com.valretro.app.R.id.tv_submit).background =QUtils.getGradientDrawable(
                        mActivity,5,com.valretro.app.R.color.color_99)
                }else{
                    findViewById<TextView>(com.valretro.app.R.id.tv_submit).isClickable = true
                    findViewById<TextView>(com.valretro.app.R.id.tv_submit).background = QUtils.getGradientDrawable(
                        mActivity,5,com.valretro.app.R.color.theme_color)
                }
            }

            // Both callbacks are required by TextWatcher and left empty; all state changes happen
            // after the edit in afterTextChanged.
            override fun beforeTextChanged(
                s: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) {

            }

            override fun onTextChanged(
                s: CharSequence?,
                start: Int,
                before: Int,
                count: Int
            ) {

            }

        })
    }

    fun updateName(name: String){
        // The request body has a single "nickname" entry.
        val params: MutableMap<String,Any> = LinkedHashMap()
        params["nickname"] = name
        RClient.getImpl(mActivity).getUserEdit(params, object : JsonResultCallback<String>() {
            override fun success(bean: BaseBean<String>) {
                // The name comes from the updateName argument captured by this callback, not from
                // the field, so later edits to the field do not affect what is stored.
                val user = QUtils.getUser()
                user.nickname = name
                ToastUtils.showMessage(mActivity,"修改成功!")
                // The calling screen checks for RESULT_OK.
                setResult(RESULT_OK)
                QUtils.saveUser(user,mActivity)
                finish()
            }
        })
    }
}
