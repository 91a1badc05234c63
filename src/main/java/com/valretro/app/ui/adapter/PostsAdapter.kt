package com.valretro.app.ui.adapter

import android.widget.ImageView
import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.valretro.app.R
import com.valretro.app.bean.PostsBean
import com.valretro.app.utils.QUtils

/**
 * Community posts: author (avatar, name, follow button when [showFollow]), title, text, first picture, tag,
 * likes, comments and share; with `edit_state` a check mark shows `is_choose`. Rows whose id is "-1" are
 * ads and show only their picture in `iv_ad`. A row tap goes to [listener] unless the caller sets its own
 * item click listener; the child ids are the ones the screens handle.
 */
class PostsAdapter(private val showFollow: Boolean, private val listener: ItemClickListener) :
    BaseQuickAdapter<PostsBean, BaseViewHolder>(R.layout.item_posts_adapter) {

    init {
        addChildClickViewIds(
            R.id.iv_ad, R.id.btn_collect, R.id.iv_like, R.id.btn_send_comment, R.id.btn_share,
            R.id.tv_content, R.id.tv_title, R.id.iv_pic, R.id.iv_icon, R.id.tv_name, R.id.tv_tag
        )
        setOnItemClickListener { _, _, position -> listener.click(position) }
    }

    /** Redraws one row; a null [data] just rebinds what the row holds. */
    fun setData(index: Int, data: PostsBean?) {
        if (data != null) super.setData(index, data) else notifyItemChanged(index + headerLayoutCount)
    }

    override fun convert(holder: BaseViewHolder, item: PostsBean) {
        val isAd = item.id == "-1"
        holder.setGone(R.id.v_post, isAd)
        holder.setGone(R.id.iv_ad, !isAd)
        if (isAd) {
            QUtils.loadImage(holder.getView<ImageView>(R.id.iv_ad), item.pic)
            return
        }
        QUtils.loadImage(holder.getView<ImageView>(R.id.iv_icon), item.user?.pic, CircleCrop())
        holder.setText(R.id.tv_name, item.user?.nickname ?: "")
        val following = item.is_funco > 0
        holder.setGone(R.id.btn_collect, !showFollow)
        holder.setText(R.id.btn_collect, if (following) "已关注" else "关注")
        holder.setBackgroundResource(R.id.btn_collect, if (following) R.drawable.btn_collect_2 else R.drawable.btn_collect_1)
        holder.setTextColorRes(R.id.btn_collect, if (following) R.color.color_33 else R.color.white)
        holder.setText(R.id.tv_title, item.name ?: "")
        holder.setGone(R.id.tv_title, item.name.isNullOrEmpty())
        holder.setText(R.id.tv_content, item.text ?: "")
        val pics = item.pics ?: emptyList<String>()
        holder.setGone(R.id.iv_pic, pics.isEmpty())
        if (pics.isNotEmpty()) QUtils.loadImage(holder.getView<ImageView>(R.id.iv_pic), pics[0])
        holder.setGone(R.id.item_tv_pic_num, pics.size < 2)
        holder.setText(R.id.item_tv_pic_num, "共${pics.size}张")
        holder.setText(R.id.tv_tag, item.label?.name ?: "")
        holder.setGone(R.id.tv_tag, item.label?.name.isNullOrEmpty())
        holder.setBackgroundResource(R.id.iv_like, if (item.is_zan > 0) R.mipmap.icon_comment_like1 else R.mipmap.icon_comment_like)
        holder.setText(R.id.item_tv_like_num, item.zan.toString())
        holder.setText(R.id.btn_send_comment, "评论 ${item.comment_num}")
        holder.setGone(R.id.item_iv_check, !item.edit_state)
        holder.setImageResource(R.id.item_iv_check, if (item.is_choose) R.mipmap.icon_checked else R.mipmap.icon_check_not)
    }
}
