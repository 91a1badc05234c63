// Stand-in for pager2banner (not served by the registry): a ViewPager2 in a RelativeLayout, with a page indicator over it.
package com.to.aboomy.pager2banner;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

/**
 * Wraps a ViewPager2 and passes its page events to a single outer listener, while a data observer
 * keeps the indicator's dot count in step with the adapter. Unlike the library's banner, this stub
 * has no auto-turning and no endless looping, so pages stop at the first and the last.
 */
public class Banner extends RelativeLayout {
    private final ViewPager2 viewPager;
    private Indicator indicator;
    private ViewPager2.OnPageChangeCallback outerListener;
    private final RecyclerView.AdapterDataObserver countObserver = new RecyclerView.AdapterDataObserver() {
        @Override
        public void onChanged() {
            updateCount();
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            updateCount();
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            updateCount();
        }
    };

    public Banner(Context context) {
        this(context, null);
    }

    public Banner(Context context, AttributeSet attrs) {
        super(context, attrs);
        viewPager = new ViewPager2(context);
        addView(viewPager, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                if (outerListener != null) outerListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }

            @Override
            public void onPageSelected(int position) {
                if (indicator != null) indicator.onPageSelected(position);
                if (outerListener != null) outerListener.onPageSelected(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                if (outerListener != null) outerListener.onPageScrollStateChanged(state);
            }
        });
    }

    public Banner setIndicator(Indicator indicator) {
        if (this.indicator != null) removeView(this.indicator.getView());
        this.indicator = indicator;
        if (indicator != null) {
            View v = indicator.getView();
            if (v.getParent() instanceof ViewGroup) ((ViewGroup) v.getParent()).removeView(v);
            addView(v, indicator.getParams());
            updateCount();
        }
        return this;
    }

    @SuppressWarnings("rawtypes")
    public void setAdapter(RecyclerView.Adapter adapter) {
        RecyclerView.Adapter old = viewPager.getAdapter();
        if (old != null) old.unregisterAdapterDataObserver(countObserver);
        viewPager.setAdapter(adapter);
        if (adapter != null) adapter.registerAdapterDataObserver(countObserver);
        updateCount();
    }

    @SuppressWarnings("rawtypes")
    public RecyclerView.Adapter getAdapter() {
        return viewPager.getAdapter();
    }

    /** The one page-change listener the app sees; a new one replaces the old. */
    public Banner setOuterPageChangeListener(ViewPager2.OnPageChangeCallback listener) {
        this.outerListener = listener;
        return this;
    }

    private void updateCount() {
        if (indicator == null) return;
        RecyclerView.Adapter<?> adapter = viewPager.getAdapter();
        indicator.initIndicatorCount(adapter == null ? 0 : adapter.getItemCount());
        indicator.onPageSelected(viewPager.getCurrentItem());
    }
}
