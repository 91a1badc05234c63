package com.valretro.app.ui.adapter

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.valretro.app.R
import com.valretro.app.bean.VideoLoadBean
import com.valretro.app.inf.OnRecyclerViewIndexClick
import com.valretro.app.utils.QUtils

/**
 * Local downloads under a header row, so list index i sits at adapter position i + 1. [type] 3 shows one
 * video's episodes (name, progress, a pause/resume button); other types show one row per video (cover,
 * name, episode count, size, state; 1 = finished list, 2 = in progress). A row tap reports (list index, 1),
 * the episode button (list index, 2). In edit mode ([setMode]) rows carry a check mark.
 */
class VideoDownLoadAdapter @JvmOverloads constructor(
    private val context: Context,
    var list: MutableList<VideoLoadBean>?,
    private val listener: OnRecyclerViewIndexClick,
    private val type: Int = 1
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private var mode = false
    private val chosen = HashSet<VideoLoadBean>()
    private val percents = HashMap<VideoLoadBean, Float>()

    /** The selected rows, in list order. */
    val deleteList: MutableList<VideoLoadBean>
        get() = list?.filterTo(ArrayList()) { it in chosen } ?: ArrayList()

    private class HeaderHolder(view: View) : RecyclerView.ViewHolder(view) {
        val title: TextView = view.findViewById(R.id.item_tv_title)
    }

    private class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val check: ImageView = view.findViewById(R.id.item_iv_check)
        val image: ImageView = view.findViewById(R.id.item_iv)
        val name: TextView = view.findViewById(R.id.item_tv_name)
        val info: TextView = view.findViewById(R.id.item_tv_info)
        val progress: ProgressBar = view.findViewById(R.id.item_pb)
        val state: TextView = view.findViewById(R.id.item_tv_state)
    }

    @SuppressLint("NotifyDataSetChanged")
    fun setList1(list: MutableList<VideoLoadBean>) {
        this.list = list
        chosen.retainAll(list.toSet())
        notifyDataSetChanged()
    }

    /** Edit mode on or off; leaving it clears the selection. */
    @SuppressLint("NotifyDataSetChanged")
    fun setMode(mode: Boolean) {
        this.mode = mode
        if (!mode) chosen.clear()
        notifyDataSetChanged()
    }

    fun choose(index: Int) {
        val bean = list?.getOrNull(index) ?: return
        if (!chosen.remove(bean)) chosen.add(bean)
        notifyItemChanged(index + 1)
    }

    /** Selects every row, or clears them all when every row is already selected. */
    @SuppressLint("NotifyDataSetChanged")
    fun chooseAll() {
        val rows = list ?: return
        val all = rows.isNotEmpty() && rows.all { it in chosen }
        chosen.clear()
        if (!all) chosen.addAll(rows)
        notifyDataSetChanged()
    }

    /** Progress of the episode downloading from [url] (its network or local address), in percent. */
    fun setProgressData(url: String, percent: Float) {
        val rows = list ?: return
        for (i in rows.indices) {
            val bean = rows[i]
            if (sameUrl(bean.vodNetworkUrl, url) || sameUrl(bean.vodUrl, url)) {
                percents[bean] = percent
                bean.downState = 1
                notifyItemChanged(i + 1)
            }
        }
    }

    /** Episode [jid] has [count] pieces: loaded so far ([state] 1) or all of them, finished ([state] 2). */
    fun setState(jid: Int, count: Int, state: Int) {
        val rows = list ?: return
        for (i in rows.indices) {
            val bean = rows[i]
            if (bean.jid != jid) continue
            if (state == 2) {
                bean.fileNumber = count
                bean.loadNumber = count
                bean.downState = 0
                percents[bean] = 100f
            } else {
                bean.loadNumber = count
                bean.downState = 1
                if (bean.fileNumber > 0) percents[bean] = count * 100f / bean.fileNumber
            }
            notifyItemChanged(i + 1)
        }
    }

    /** Sets the download state of the video row of [bean]'s `zid`, taking its size when it has one. */
    fun setStateByZid(bean: VideoLoadBean, state: Int) {
        val rows = list ?: return
        for (i in rows.indices) {
            val row = rows[i]
            if (row.zid != bean.zid) continue
            row.downloadState = state
            if (!bean.fileSize.isNullOrEmpty()) row.fileSize = bean.fileSize
            notifyItemChanged(i + 1)
        }
    }

    override fun getItemViewType(position: Int): Int = if (position == 0) HEADER else ROW

    override fun getItemCount(): Int = (list?.size ?: 0) + 1

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(context)
        return if (viewType == HEADER) HeaderHolder(inflater.inflate(R.layout.item_video_down_load_adapter_header, parent, false))
        else Holder(inflater.inflate(R.layout.item_video_down_load_adapter, parent, false))
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val rows = list ?: return
        if (holder is HeaderHolder) {
            holder.title.text = if (type == 3) "共${rows.size}集" else "共${rows.size}部视频"
            return
        }
        if (holder !is Holder) return
        val index = position - 1
        val bean = rows[index]
        holder.check.visibility = if (mode) View.VISIBLE else View.GONE
        holder.check.setImageResource(if (bean in chosen) R.mipmap.icon_checked else R.mipmap.icon_check_not)
        holder.name.text = bean.vodName
        if (type == 3) bindEpisode(holder, bean) else bindVideo(holder, bean)
        holder.itemView.setOnClickListener { listener.click(index, 1) }
        holder.state.setOnClickListener { listener.click(index, 2) }
    }

    private fun bindEpisode(holder: Holder, bean: VideoLoadBean) {
        holder.image.visibility = View.GONE
        val finished = bean.fileNumber > 0 && bean.loadNumber >= bean.fileNumber
        val percent = if (finished) 100f else percents[bean]
            ?: if (bean.fileNumber > 0) bean.loadNumber * 100f / bean.fileNumber else 0f
        holder.progress.visibility = if (finished) View.GONE else View.VISIBLE
        holder.progress.progress = percent.toInt()
        holder.info.text = when {
            finished -> listOf("已完成", bean.fileSize).filter { !it.isNullOrEmpty() }.joinToString(" · ")
            else -> String.format("%.1f%%", percent)
        }
        holder.state.visibility = if (finished) View.GONE else View.VISIBLE
        holder.state.text = if (bean.downState == 1) "暂停" else "继续"
    }

    private fun bindVideo(holder: Holder, bean: VideoLoadBean) {
        holder.image.visibility = View.VISIBLE
        QUtils.loadImage(holder.image, bean.vodPic)
        holder.progress.visibility = View.GONE
        val size = if (bean.fileSize.isNullOrEmpty()) "" else "${bean.fileSize}MB"
        holder.info.text = listOf("${bean.chapterNum}集", size).filter { it.isNotEmpty() }.joinToString(" · ")
        holder.state.visibility = View.VISIBLE
        holder.state.text = when {
            type == 1 -> "已缓存"
            bean.downloadState == 3 -> "已暂停"
            else -> "缓存中"
        }
    }

    /** Equal addresses, ignoring a query string on either side. */
    private fun sameUrl(a: String?, b: String): Boolean =
        !a.isNullOrEmpty() && (a == b || a.substringBefore('?') == b.substringBefore('?'))

    private companion object {
        const val HEADER = 0
        const val ROW = 1
    }
}
