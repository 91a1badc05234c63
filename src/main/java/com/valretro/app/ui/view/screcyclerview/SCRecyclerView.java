/*
 * Adds pull-to-refresh and load-more to a RecyclerView through a few shared flags. onTouchEvent
 * grows a pull distance while the list is at its top, setPull turns it into extra top padding, and
 * draw paints the status text in that gap. On release the pull either settles at headerHeight and
 * calls onRefresh, or animates back to zero. A scroll listener runs checkLoadMore on each downward
 * scroll, calling onLoadMore once the last adapter position is visible. The refreshing and
 * loadingMore flags block repeat calls until refreshComplete or loadMoreComplete clears them, and
 * a running refresh also blocks load-more.
 */
package com.valretro.app.ui.view.screcyclerview;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

/**
 * A RecyclerView with pull-to-refresh and load-more. Pulling down at the top opens a refresh header
 * ("下拉刷新" / "释放立即刷新" / "正在刷新…"); releasing past it calls onRefresh until
 * {@link #refreshComplete()}. Scrolling down until the last row shows calls onLoadMore until
 * {@link #loadMoreComplete()}. Both can be switched off. The header is drawn in the top padding, so
 * adapter positions are not shifted.
 */
public class SCRecyclerView extends RecyclerView {
    /**
     * Without a listener neither gesture does anything: pulls are ignored and load-more is never
     * checked.
     */
    public interface LoadingListener {
        void onRefresh();

        void onLoadMore();
    }

    private LoadingListener loadingListener;
    private boolean pullRefreshEnabled = true;
    private boolean loadingMoreEnabled = true;
    /**
     * Set when a pull is released past the header; cleared only by refreshComplete.
     */
    private boolean refreshing = false;
    /**
     * Set just before onLoadMore. Cleared by loadMoreComplete, refreshComplete or disabling
     * load-more.
     */
    private boolean loadingMore = false;
    /**
     * Mirrors the last value given to setItemViewCacheSize so getItemViewCacheSize can return it;
     * starts at 2.
     */
    private int itemViewCacheSize = 2;

    private final float density;
    /**
     * Pull distance (56 dp) that arms a refresh, and the height the header rests at while
     * refreshing. Density 2 gives 112 px.
     */
    private final int headerHeight;
    /**
     * Upper bound on the pull (110 dp), e.g. 220 px at density 2.
     */
    private final int maxPull;
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int pull = 0;
    /**
     * The top padding before the pull began, captured when pull leaves 0, so the pull adds to the
     * layout's own padding instead of replacing it.
     */
    private int basePaddingTop = 0;
    /**
     * Screen y of the previous event, or -1 when no gesture is being tracked.
     */
    private float lastY = -1;
    private ValueAnimator animator;

    public SCRecyclerView(@NonNull Context context) {
        this(context, null);
    }

    public SCRecyclerView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SCRecyclerView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        density = context.getResources().getDisplayMetrics().density;
        headerHeight = (int) (56 * density);
        maxPull = (int) (110 * density);
        textPaint.setColor(Color.parseColor("#999999"));
        textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 13, context.getResources().getDisplayMetrics()));
        textPaint.setTextAlign(Paint.Align.CENTER);
        addOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                // Only downward scrolls (dy > 0) check, so scrolling back up never triggers a
                // load.
                if (dy > 0) checkLoadMore();
            }
        });
    }

    public void setLoadingListener(LoadingListener listener) {
        loadingListener = listener;
    }

    public boolean isPullRefreshEnabled() {
        return pullRefreshEnabled;
    }

    public void setPullRefreshEnabled(boolean enabled) {
        pullRefreshEnabled = enabled;
        // Disabling closes a partly pulled header. A running refresh keeps its header until
        // refreshComplete.
        if (!enabled && pull > 0 && !refreshing) animatePull(0);
    }

    public boolean isLoadingMoreEnabled() {
        return loadingMoreEnabled;
    }

    public void setLoadingMoreEnabled(boolean enabled) {
        loadingMoreEnabled = enabled;
        // Clearing the flag lets a later re-enable load again without waiting for
        // loadMoreComplete.
        if (!enabled) loadingMore = false;
    }

    /** Ends a refresh: the header closes and load-more is possible again. */
    public void refreshComplete() {
        refreshing = false;
        loadingMore = false;
        animatePull(0);
    }

    /** Ends a load-more, so the next time the last row shows loads again. */
    public void loadMoreComplete() {
        loadingMore = false;
    }

    @Override
    public void setItemViewCacheSize(int size) {
        itemViewCacheSize = size;
        super.setItemViewCacheSize(size);
    }

    public int getItemViewCacheSize() {
        return itemViewCacheSize;
    }

    private void checkLoadMore() {
        if (loadingListener == null || !loadingMoreEnabled || loadingMore || refreshing) return;
        Adapter<?> adapter = getAdapter();
        LayoutManager manager = getLayoutManager();
        // An empty adapter never asks for more.
        if (adapter == null || manager == null || adapter.getItemCount() == 0) return;
        int last;
        if (manager instanceof LinearLayoutManager) {
            last = ((LinearLayoutManager) manager).findLastVisibleItemPosition();
        } else if (manager instanceof StaggeredGridLayoutManager) {
            last = -1;
            // Each span ends at a different position, so the largest of them is the last visible
            // item.
            for (int p : ((StaggeredGridLayoutManager) manager).findLastVisibleItemPositions(null)) last = Math.max(last, p);
        } else {
            // Other layout managers use the adapter position of the last child. That is -1 when
            // there are no children, which never reaches the end.
            last = getChildCount() == 0 ? -1 : getChildAdapterPosition(getChildAt(getChildCount() - 1));
        }
        // With 20 items this fires once position 19 is visible.
        if (last >= adapter.getItemCount() - 1) {
            // Set before the callback, so further scrolling during the load does not call
            // onLoadMore again.
            loadingMore = true;
            loadingListener.onLoadMore();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // If no down event reset lastY, start from this event so the first move gives a delta of 0
        // instead of a jump.
        if (lastY < 0) lastY = e.getRawY();
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastY = e.getRawY();
                break;
            case MotionEvent.ACTION_MOVE: {
                float dy = e.getRawY() - lastY;
                lastY = e.getRawY();
                // Pulls only when the list cannot scroll further up. It then acts either on a
                // downward move or while the header is already open, so moving up shrinks an open
                // header.
                if (pullRefreshEnabled && loadingListener != null && !refreshing && !canScrollVertically(-1)
                        && (dy > 0 || pull > 0)) {
                    if (pull == 0) basePaddingTop = getPaddingTop();
                    // The header moves half as far as the finger, clamped to 0..maxPull. For
                    // example, a 100 px drag from 0 gives 50, and pulls stop growing at 220 at
                    // density 2.
                    setPull(Math.max(0, Math.min(maxPull, pull + (int) (dy / 2))));
                    // Consumes the move while the header is open so the list does not scroll too.
                    // Once pull returns to 0, the event goes to RecyclerView again.
                    if (pull > 0) return true;
                }
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                lastY = -1;
                if (pull > 0 && !refreshing) {
                    // For example, releasing at pull 150 with a 112 px header settles to 112 and
                    // refreshes; releasing at 80 closes to 0.
                    if (pull >= headerHeight && loadingListener != null) {
                        refreshing = true;
                        animatePull(headerHeight);
                        loadingListener.onRefresh();
                    } else {
                        animatePull(0);
                    }
                }
                break;
            default:
                break;
        }
        return super.onTouchEvent(e);
    }

    private void setPull(int value) {
        pull = value;
        // The padding pushes the rows down to open the gap, and invalidate redraws the text for
        // the new pull.
        setPadding(getPaddingLeft(), basePaddingTop + pull, getPaddingRight(), getPaddingBottom());
        invalidate();
    }

    private void animatePull(int target) {
        // Cancels a running animation so two animators never set pull at once.
        if (animator != null) animator.cancel();
        // Nothing to animate when already at the target, e.g. refreshComplete with the header
        // already closed.
        if (pull == target) return;
        animator = ValueAnimator.ofInt(pull, target);
        animator.setDuration(200);
        animator.addUpdateListener(a -> setPull((Integer) a.getAnimatedValue()));
        animator.start();
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        // The text is drawn only while the header gap is open.
        if (pull <= 0) return;
        String text = refreshing ? "正在刷新…" : pull >= headerHeight ? "释放立即刷新" : "下拉刷新";
        // Centres the text's ascent-to-descent box in the gap. With base 0, pull 112, ascent -30
        // and descent 8, the baseline is 56 + 11 = 67.
        float y = basePaddingTop + pull / 2f - (textPaint.descent() + textPaint.ascent()) / 2;
        canvas.drawText(text, getWidth() / 2f, y, textPaint);
    }
}
