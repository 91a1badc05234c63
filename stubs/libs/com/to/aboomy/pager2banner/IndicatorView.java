// Stand-in for pager2banner (not served by the registry): a row of dots, one per page; the current page's dot is coloured (and, for styles other than 0, widened).
package com.to.aboomy.pager2banner;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

/**
 * Draws one rounded mark per page, each a dot of diameter 2 × radius with spacing between them. At
 * density 1 with the default 3.5 dp radius and 10 dp gap, three pages measure (3 − 1) × (7 + 10) +
 * 7 = 41 px wide; with a nonzero style and a ratio of 2, the current mark is 14 px wide, so the
 * total is 48. The view is hidden when there is at most one page.
 */
public class IndicatorView extends View implements Indicator {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private final float density;
    private int pagerCount;
    private int selected;
    private int color = 0x88FFFFFF;
    private int selectorColor = 0xFFFFFFFF;
    private float radius;
    private float spacing;
    private float selectedRatio = 1f;
    private int style;
    private RelativeLayout.LayoutParams params;

    public IndicatorView(Context context) {
        this(context, null);
    }

    public IndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = getResources().getDisplayMetrics().density;
        radius = 3.5f * density;
        spacing = 10f * density;
    }

    public IndicatorView setIndicatorColor(int color) {
        this.color = color;
        invalidate();
        return this;
    }

    /** Dot radius in dp. */
    public IndicatorView setIndicatorRadius(float radiusDp) {
        this.radius = radiusDp * density;
        requestLayout();
        return this;
    }

    /** Width of the current page's mark, as a multiple of a dot's width. */
    public IndicatorView setIndicatorSelectedRatio(float ratio) {
        this.selectedRatio = Math.max(1f, ratio);
        requestLayout();
        return this;
    }

    public IndicatorView setIndicatorSelectorColor(int color) {
        this.selectorColor = color;
        invalidate();
        return this;
    }

    /** Gap between dots in dp. */
    public IndicatorView setIndicatorSpacing(float spacingDp) {
        this.spacing = spacingDp * density;
        requestLayout();
        return this;
    }

    /** 0 draws every mark as a dot; any other style widens the current page's mark by the selected ratio. */
    public IndicatorView setIndicatorStyle(int style) {
        this.style = style;
        requestLayout();
        return this;
    }

    public IndicatorView setParams(RelativeLayout.LayoutParams params) {
        this.params = params;
        return this;
    }

    @Override
    public void initIndicatorCount(int pagerCount) {
        this.pagerCount = pagerCount;
        if (selected >= pagerCount) selected = 0;
        setVisibility(pagerCount > 1 ? VISIBLE : GONE);
        requestLayout();
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public RelativeLayout.LayoutParams getParams() {
        if (params == null) {
            params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        }
        return params;
    }

    @Override
    public void onPageSelected(int position) {
        selected = pagerCount > 0 ? position % pagerCount : 0;
        invalidate();
    }

    private float selectedWidth() {
        return style == 0 ? 2 * radius : 2 * radius * selectedRatio;
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        float width = pagerCount == 0 ? 0 : (pagerCount - 1) * (2 * radius + spacing) + selectedWidth();
        setMeasuredDimension(resolveSize(Math.round(width), widthSpec), resolveSize(Math.round(2 * radius), heightSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float x = 0;
        for (int i = 0; i < pagerCount; i++) {
            float w = i == selected ? selectedWidth() : 2 * radius;
            rect.set(x, 0, x + w, 2 * radius);
            paint.setColor(i == selected ? selectorColor : color);
            canvas.drawRoundRect(rect, radius, radius, paint);
            x += w + spacing;
        }
    }
}
