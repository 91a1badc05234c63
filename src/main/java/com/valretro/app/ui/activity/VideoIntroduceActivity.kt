/*
 * Shows a video's detail panel from a serialized VideoBean passed in the "video" extra: a
 * horizontal actor list, a star rating, score, hit count, a tag and year line, director and
 * synopsis. onCreate runs initView before setShowData, and the order matters. initView creates
 * mStarAdapter and replaces mVideo with the extra, and setShowData reads both. Tapping an actor
 * opens StarDetailsActivity with that actor's id under "sid". Tapping the top view or the close
 * icon finishes the screen.
 */
package com.valretro.app.ui.activity

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.willy.ratingbar.ScaleRatingBar
import com.valretro.app.R
import com.valretro.app.bean.StarListBean
import com.valretro.app.bean.VideoBean
import com.valretro.app.inf.OnRecyclerViewClickListener
import com.valretro.app.ui.adapter.VideoInfoStarAdapter
import com.valretro.app.ui.base.BaseActivity

import java.math.BigDecimal
import java.math.MathContext

/**
 * 播放页视频详情
 */
class VideoIntroduceActivity : BaseActivity() {
    /**
     * This list object is shared with the adapter. setShowData clears and refills it in place
     * rather than replacing it, so the adapter keeps reading the same list.
     */
    private var mStarList: MutableList<StarListBean.Module> = mutableListOf()
    private var mStarAdapter: VideoInfoStarAdapter? = null
    /**
     * Starts as an empty bean and is overwritten in initView. The non-null cast there throws if
     * the "video" extra is missing or is not a VideoBean.
     */
    var mVideo: VideoBean = VideoBean()
    private fun initView() {
        findViewById<View>(R.id.top_view).setOnClickListener(MyClick())
        findViewById<ImageView>(R.id.iv_close).setOnClickListener(MyClick())

        val layoutManager = LinearLayoutManager(getMActivity())
        layoutManager.orientation = LinearLayoutManager.HORIZONTAL
        findViewById<RecyclerView>(R.id.actor_recyclerview).layoutManager = layoutManager
        mStarAdapter = VideoInfoStarAdapter(getMActivity(), mStarList, starItemClick)
        findViewById<RecyclerView>(R.id.actor_recyclerview).adapter = mStarAdapter

        //播放信息
        mVideo = intent.getSerializableExtra("video") as VideoBean
    }

    private fun setShowData() {
        // With no actors, the list is hidden rather than left as an empty row.
        if (mVideo.starlist.size > 0) {
            mStarList.clear()
            mStarList.addAll(mVideo.starlist)
            // The !! depends on initView having already built the adapter.
            mStarAdapter!!.notifyDataSetChanged()
        } else findViewById<RecyclerView>(R.id.actor_recyclerview).visibility = View.GONE

        findViewById<TextView>(R.id.tv_name).text = mVideo.name

        findViewById<ScaleRatingBar>(R.id.simpleRatingBar).stepSize = 0.5F
        // 10 分制评分换算为 5 星
        val stars = mVideo.score.toDouble() / 2
        // The score is on a 10-point scale, so it is halved and rounded up to one decimal.
        // Example: score 7.3 gives 3.65. As a double that is slightly below 3.65, and BigDecimal
        // keeps that exact binary value. ROUND_UP at scale 1 then gives 3.7.
        val exactStars: BigDecimal = BigDecimal(stars, MathContext.UNLIMITED)
        val roundedStars = exactStars.setScale(1, BigDecimal.ROUND_UP)
        findViewById<ScaleRatingBar>(R.id.simpleRatingBar).rating = roundedStars.toFloat()
        findViewById<TextView>(R.id.tv_score).text = " " + mVideo.score + "分"
        findViewById<TextView>(R.id.tv_play_num).text = "播放：${mVideo.hits}次"

        // Joins the tags with "/" and appends the year. Tags A and B with year Y give "A/B/Y".
        // With no tags, the text is "/Y".
        var state = ""
        mVideo.tags.forEach {
            state = if (state == "") it else state + "/" + it
        }
        state += "/" + mVideo.year
        findViewById<TextView>(R.id.tv_state).text = state
        findViewById<TextView>(R.id.tv_director).text = "导演：${mVideo.director}"
        findViewById<TextView>(R.id.tv_intro).text = mVideo.text
    }

    private val starItemClick: OnRecyclerViewClickListener =
            object : OnRecyclerViewClickListener {
                override fun click(position: Int) {
                    // position indexes mStarList, the same list the adapter displays.
                    val sid: Int = mStarList[position].id
                    val intent: Intent = Intent(getMActivity(), StarDetailsActivity::class.java)
                    intent.putExtra("sid", sid)
                    startActivity(intent)
                }
            }

    override fun getStateView(): View? {
        return null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_video_introduce)
        initView()
        setShowData()
    }

    override fun click(v: View?, arg: Int) {
        when (v!!.id) {
            R.id.top_view, R.id.iv_close -> finish()
        }
    }
}
