/*
 * Episode picker. It shows the VideoChapterBean list from "chapterBean" in a five-column grid and
 * hands the current "index" to VideoEpisodeAdapter. Tapping an episode returns its position under
 * "index" with RESULT_OK and closes. Tapping either backdrop layout closes without a result.
 */
package com.valretro.app.ui.activity

import android.content.Intent
import android.os.Bundle
import android.view.View

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.valretro.app.R
import com.valretro.app.bean.VideoChapterBean
import com.valretro.app.inf.OnRecyclerViewClickListener
import com.valretro.app.ui.adapter.VideoEpisodeAdapter
import com.valretro.app.ui.base.BaseActivity
import com.valretro.app.utils.QUtils
import com.valretro.app.utils.StatusBarUtils

import me.jessyan.autosize.internal.CancelAdapt

/**
 * 播放页选集
 */
class VideoSourceChapterActivity : BaseActivity(), CancelAdapt {
    private var TAG = "VideoSourceActivity"

    private var mListData: MutableList<VideoChapterBean> = mutableListOf()
    private var mAdapter: VideoEpisodeAdapter? = null

    private fun initView() {
        findViewById<ConstraintLayout>(R.id.root_layout).setOnClickListener(MyClick())
        findViewById<ConstraintLayout>(R.id.root_layout2).setOnClickListener(MyClick())

        // GridLayoutManager is a LinearLayoutManager, so it fits this type. With vertical
        // orientation, episodes fill rows of five that scroll downward. For example, 12 episodes
        // form rows of 5, 5 and 2.
        var layoutManager: LinearLayoutManager = GridLayoutManager(getMActivity(),5)
        layoutManager.orientation = LinearLayoutManager.VERTICAL
        findViewById<RecyclerView>(R.id.recyclerview).layoutManager = layoutManager
        QUtils.setTopMargin(findViewById<RecyclerView>(R.id.recyclerview),8f)
        QUtils.setBottomMargin(findViewById<RecyclerView>(R.id.recyclerview),8f)
        // The cast throws if the extra is missing or not a list. The items are added to the
        // existing list that the adapter is given next.
        mListData.addAll(intent.getSerializableExtra("chapterBean") as MutableList<VideoChapterBean>)
        val index :Int = intent.getIntExtra("index",0)
        mAdapter = VideoEpisodeAdapter(getMActivity(), mListData,index,object :OnRecyclerViewClickListener{
            override fun click(position: Int) {
                val intent2 = Intent()
                // The adapter position is also the index into mListData, because that list is
                // handed to the adapter directly.
                intent2.putExtra("index", position)
                setResult(RESULT_OK, intent2)
                finish()
            }
        })
        findViewById<RecyclerView>(R.id.recyclerview).adapter = mAdapter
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
        setContentView(R.layout.video_chapter_layout)
        StatusBarUtils.setTranslucentBar(this, 1)
        initView()
    }
}
