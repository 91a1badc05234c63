/*
 * Binds a nullable list of Book.BottomBook into rows inflated from include_high_head, showing each
 * book's cover and name. A null list counts as zero rows, and setList swaps in a new list and
 * redraws every row. Tapping a cover reports only the row position to the
 * OnRecyclerViewClickListener given at construction. The caller then looks up the book in its own
 * data.
 */
package com.valretro.app.ui.adapter

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.RecyclerView
import com.valretro.app.R
import com.valretro.app.bean.Book
import com.valretro.app.inf.OnRecyclerViewClickListener
import com.valretro.app.other.GlideRoundedCornersTransform
import com.valretro.app.utils.QUtils
import com.valretro.app.utils.ScreenUtils

class AuthorOtherAdapter(
    context: Context,
    private var list: List<Book.BottomBook>?,
    private var onRecyclerViewClickListener: OnRecyclerViewClickListener
) : RecyclerView.Adapter<AuthorOtherAdapter.Companion.AuthorOtherViewHolder>() {
    /**
     * Stored as nullable even though the constructor argument is non-null; each bind dereferences
     * it with !!.
     */
    private var context: Context? = context

    override fun getItemCount(): Int {
        return if (list == null) 0 else list!!.size
    }

    @SuppressLint("NotifyDataSetChanged")
    fun setList(list: List<Book.BottomBook>?) {
        this.list = list
        notifyDataSetChanged()
    }

    override fun onBindViewHolder(
        holder: AuthorOtherViewHolder,
        @SuppressLint("RecyclerView") position: Int
    ) {
        // Throws if the list is null, but getItemCount returns 0 in that case, so no bind happens.
        val bean = list!![position]
        val layoutParams = holder.ivIcon.layoutParams as ConstraintLayout.LayoutParams
        // The cover size scales with screen width. Example: a dmWidth of 1080 gives a 324 by 405
        // cover, a 4:5 ratio reapplied on every bind.
        layoutParams.width = (ScreenUtils.dmWidth * 0.3f).toInt()
        layoutParams.height = (layoutParams.width * 1.25f).toInt()

        // All four corners of the cover are rounded by 4 through GlideRoundedCornersTransform.
        QUtils.loadImage(holder.ivIcon, bean.pic, GlideRoundedCornersTransform(context!!, 4f, GlideRoundedCornersTransform.CornerType.ALL))
        val drawable = GradientDrawable()
        drawable.setColor( ResourcesCompat.getColor(context!!.resources, R.color.color_f4, null))
        val radius = QUtils.dip2px(context!!, 10f).toFloat()
        drawable.cornerRadii = floatArrayOf(0F,0F,radius,radius,radius,radius,0F,0F)
        holder.tvBookName.text = bean.name
        holder.ivIcon.setOnClickListener {
            // The listener receives the position captured when this row was bound.
            onRecyclerViewClickListener.click(position)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AuthorOtherViewHolder {
        val view =
            LayoutInflater.from(context).inflate(R.layout.include_high_head, parent, false)
        return AuthorOtherViewHolder(view)
    }

    companion object {
        /**
         * Looks up the row's views once per inflated row so that later binds reuse them.
         */
        class AuthorOtherViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val tvBookName: TextView = itemView.findViewById(R.id.itemCityScore_tv_bookName)
            val tvScore: TextView = itemView.findViewById(R.id.itemCityScore_tv_score)
            val tvText: TextView = itemView.findViewById(R.id.itemCityScore_tv_text)
            val ivIcon: ImageView = itemView.findViewById(R.id.itemCityScore_iv_icon)
            val tvState: TextView = itemView.findViewById(com.valretro.app.R.id.tv_state)
        }
    }
}
