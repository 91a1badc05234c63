/*
 * Shows a five-column grid of video chapters passed in through the intent and returns the index of
 * the tapped chapter to the caller. initView builds the adapter over mListData, and getParameter
 * fills that same list afterwards, so initView must run first. A paid chapter is returned only
 * when the cached user's vip is 1; otherwise a toast is shown and the screen stays open.
 */
package com.valretro.app.ui.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.valretro.app.R
import com.valretro.app.bean.VideoChapterBean
import com.valretro.app.inf.OnRecyclerViewClickListener
import com.valretro.app.ui.adapter.VideoChapterAdapter
import com.valretro.app.ui.base.BaseActivity
import com.valretro.app.utils.QUtils
import com.valretro.app.utils.ToastUtils

class VideoChapterActivity : BaseActivity() {
    var mAdapter: VideoChapterAdapter? = null
    var mListData: MutableList<VideoChapterBean> = ArrayList()
    override  fun click(v: View?, arg: Int) {
        when(v!!.id){
            // Tapping the top area or the close icon dismisses the screen without setting a
            // result.
            R.id.top_view,R.id.tv_close-> finish()
        }
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_video_chaper)
        initView()
        getParameter()
    }
    private fun getParameter(){
      // The extra is cast without a check. The index defaults to 0, and a missing state is shown
      // as the text "null" through toString().
      mListData.addAll(intent.getSerializableExtra("chapterBean") as MutableList<VideoChapterBean>)
       val mIndex=intent.getIntExtra("index",0)
        val state=intent.getStringExtra("state")
        mAdapter!!.setMIndex(mIndex)
       findViewById<TextView>(R.id.tv_chapter_num).text=state.toString()
       if (mListData.size>0){
           mAdapter!!.notifyDataSetChanged()
       }
    }
    /**
     * A pay value other than 0 marks a paid chapter. Each successful branch returns the position
     * as "index" with RESULT_OK, so tapping the third item returns 2.
     */
    var  itemOnClick: OnRecyclerViewClickListener =object : OnRecyclerViewClickListener{
        override fun click(index: Int) {
            if(mListData[index].pay!=0){
                if(QUtils.getUser().vip!=1){
                    ToastUtils.showMessage(mActivity,"本集为VIP观看")
                }else{
                    val intent=Intent()
                    intent.putExtra("index",index)
                    setResult(Activity.RESULT_OK,intent)
                    finish()
                }
            }else{
                val  intent=Intent()
                intent.putExtra("index",index)
                setResult(Activity.RESULT_OK,intent)
                this@VideoChapterActivity.finish()
            }
        }

    }

    private fun initView(){
        findViewById<View>(R.id.top_view).setOnClickListener(MyClick())
        findViewById<ImageView>(R.id.tv_close).setOnClickListener(MyClick())
        // GridLayoutManager is a LinearLayoutManager, so this typing compiles, and the 5 spans put
        // five chapters in each row.
        val  mLinearLayoutManager:LinearLayoutManager = GridLayoutManager(mActivity, 5) // 网格状
        mLinearLayoutManager.orientation = (LinearLayoutManager.VERTICAL) //设置为垂直
        findViewById<RecyclerView>(R.id.recyclerview).layoutManager=mLinearLayoutManager
        mAdapter=VideoChapterAdapter(mActivity, mListData, itemOnClick)
        findViewById<RecyclerView>(R.id.recyclerview).adapter=mAdapter
        QUtils.setTopMargin(findViewById<RecyclerView>(R.id.recyclerview))
    }

    override fun getStateView(): View? {
        return null
    }
}
