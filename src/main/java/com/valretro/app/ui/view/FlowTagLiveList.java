/*
 * Lays out children in wrapping rows with a fixed gap between items and between rows. The static
 * measureFlow and layoutFlow are shared with FlowRadioGroup and must agree: layoutFlow places each
 * child at its measured size and breaks rows by the same test. Every child carries
 * MarginLayoutParams, and its margins count toward its footprint.
 */
package com.valretro.app.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valretro.app.R;
import com.valretro.app.bean.FlowTag;

import java.util.ArrayList;
import java.util.List;

/**
 * Tags laid out in wrapping rows. {@link #setTags} fills it with one item per tag (its text set to the
 * tag's title) and {@link #tags} holds the tags shown; a tap reports the item and its tag to the
 * listener. Callers may also add their own children (e.g. check boxes).
 */
public class FlowTagLiveList extends ViewGroup {
    /** Told which tag was tapped. */
    public interface OnItemClickListener {
        void onClick(View view, FlowTag tag);
    }

    /** The tags shown, in order. */
    public final List<FlowTag> tags = new ArrayList<>();

    /**
     * The listener is read at tap time, so it may be set before or after setTags. While it is
     * null, taps do nothing.
     */
    private OnItemClickListener listener;
    private final int gap;

    public FlowTagLiveList(Context context) {
        this(context, null);
    }

    public FlowTagLiveList(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FlowTagLiveList(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        gap = (int) (10 * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    /** Shows [list] (replacing what was shown), one [itemLayout] per tag; 0 uses the default tag look. */
    public void setTags(List<FlowTag> list, int itemLayout) {
        // Views and tags are cleared together, so tags stays in step with the items. A null list
        // leaves the group empty.
        removeAllViews();
        tags.clear();
        if (list == null) return;
        LayoutInflater inflater = LayoutInflater.from(getContext());
        for (final FlowTag tag : list) {
            // The item is inflated against this group but not attached, so its layout params come
            // from generateLayoutParams below.
            View item = inflater.inflate(itemLayout != 0 ? itemLayout : R.layout.view_flow_tag, this, false);
            // The text goes to the first TextView found depth first. A group with no TextView gets
            // a new one appended, and a non-text plain view gets no text.
            TextView text = firstText(item);
            if (text == null && item instanceof ViewGroup) {
                text = new TextView(getContext());
                ((ViewGroup) item).addView(text);
            }
            if (text != null) text.setText(tag.title == null ? "" : tag.title);
            // Only the default layout gets the rounded grey background; a custom layout keeps its
            // own.
            if (itemLayout == 0) {
                item.setBackground(com.valretro.app.utils.QUtils.getGradientDrawable(getContext(), 14, R.color.color_f6));
            }
            // Each lambda captures its own tag, so the listener learns which tag the tapped item
            // shows.
            item.setOnClickListener(v -> {
                if (listener != null) listener.onClick(v, tag);
            });
            tags.add(tag);
            addView(item);
        }
    }

    /**
     * This returns the view itself if it is a TextView, else the first TextView among its children
     * in order, else null.
     */
    private static TextView firstText(View view) {
        if (view instanceof TextView) return (TextView) view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                TextView found = firstText(group.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int[] size = measureFlow(this, widthMeasureSpec, gap);
        // Resolving against the parent's spec lets an exact height win and an at-most height cap
        // the rows' need.
        setMeasuredDimension(size[0], resolveSize(size[1], heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        layoutFlow(this, r - l, gap);
    }

    /**
     * These overrides make every child hold MarginLayoutParams. checkLayoutParams rejects any
     * other type, so the parent converts it with the copy constructor.
     */
    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new MarginLayoutParams(getContext(), attrs);
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new MarginLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    protected LayoutParams generateLayoutParams(LayoutParams p) {
        return p instanceof MarginLayoutParams ? new MarginLayoutParams((MarginLayoutParams) p) : new MarginLayoutParams(p);
    }

    @Override
    protected boolean checkLayoutParams(LayoutParams p) {
        return p instanceof MarginLayoutParams;
    }

    /**
     * Measures the visible children of [group] into rows of its width; returns the width to take (all
     * of it unless unbounded) and the height the rows need.
     */
    static int[] measureFlow(ViewGroup group, int widthMeasureSpec, int gap) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // With no width limit the row break never triggers, so everything measures as one row.
        if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) width = Integer.MAX_VALUE;
        // Here x counts from 0 inside the padding, so the break test uses the width minus both
        // paddings.
        int inner = width - group.getPaddingLeft() - group.getPaddingRight();
        int x = 0, rowHeight = 0, height = 0, widest = 0;
        boolean first = true;
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child.getVisibility() == GONE) continue;
            MarginLayoutParams lp = margins(child);
            // Each child may be at most the inner width less its margins, and its height is left
            // unconstrained.
            int childWidthSpec = getChildMeasureSpec(MeasureSpec.makeMeasureSpec(Math.max(inner, 0), MeasureSpec.AT_MOST),
                    lp.leftMargin + lp.rightMargin, lp.width);
            int childHeightSpec = getChildMeasureSpec(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                    lp.topMargin + lp.bottomMargin, lp.height);
            child.measure(childWidthSpec, childHeightSpec);
            int w = child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
            int h = child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;
            // The first visible item always opens a row, even if it is wider than inner. Example
            // with inner 300, gap 10 and three 100-wide items: 100, then 210, then 210+10+100 =
            // 320 > 300, so the third starts a second row with x = 100.
            if (!first && x + gap + w > inner) {
                // Each closed row adds its height plus one gap. The open row is added at the end.
                height += rowHeight + gap;
                x = w;
                rowHeight = h;
            } else {
                x += first ? w : gap + w;
                rowHeight = Math.max(rowHeight, h);
            }
            widest = Math.max(widest, x);
            first = false;
        }
        int paddingX = group.getPaddingLeft() + group.getPaddingRight();
        // Under EXACTLY or AT_MOST the whole given width is taken; widest matters only when the
        // width is unspecified.
        int measuredWidth = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.EXACTLY
                || MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.AT_MOST ? width : widest + paddingX;
        // With no visible children the height is just the vertical padding.
        return new int[]{measuredWidth, height + rowHeight + group.getPaddingTop() + group.getPaddingBottom()};
    }

    /** Places the measured children of [group] in rows of [width]. */
    static void layoutFlow(ViewGroup group, int width, int gap) {
        // Here x is in the group's own coordinates starting at the left padding, so subtracting
        // only the right padding matches measureFlow's test.
        int inner = width - group.getPaddingRight();
        int x = group.getPaddingLeft(), y = group.getPaddingTop(), rowHeight = 0;
        boolean first = true;
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child.getVisibility() == GONE) continue;
            MarginLayoutParams lp = margins(child);
            int w = child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
            int h = child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;
            if (!first && x + gap + w > inner) {
                x = group.getPaddingLeft();
                y += rowHeight + gap;
                rowHeight = 0;
            } else if (!first) {
                x += gap;
            }
            child.layout(x + lp.leftMargin, y + lp.topMargin,
                    x + lp.leftMargin + child.getMeasuredWidth(), y + lp.topMargin + child.getMeasuredHeight());
            x += w;
            rowHeight = Math.max(rowHeight, h);
            first = false;
        }
    }

    private static MarginLayoutParams margins(View child) {
        LayoutParams lp = child.getLayoutParams();
        // The wrapper keeps width and height with zero margins. It is not assigned back to the
        // child.
        return lp instanceof MarginLayoutParams ? (MarginLayoutParams) lp : new MarginLayoutParams(lp);
    }
}
