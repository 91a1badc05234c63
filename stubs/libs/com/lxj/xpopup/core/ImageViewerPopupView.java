// Stand-in for XPopup (not served by the registry): shows images full screen, one page each; a tap closes it.
package com.lxj.xpopup.core;

import android.content.Context;
import android.graphics.Color;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.lxj.xpopup.interfaces.OnImageViewerLongPressListener;
import com.lxj.xpopup.interfaces.OnSrcViewUpdateListener;
import com.lxj.xpopup.interfaces.XPopupImageLoader;

import java.util.ArrayList;
import java.util.List;

public class ImageViewerPopupView extends BasePopupView {
    private final List<Object> urls = new ArrayList<>();
    private int position;
    private XPopupImageLoader imageLoader;
    private OnSrcViewUpdateListener srcViewUpdateListener;
    private OnImageViewerLongPressListener longPressListener;
    private int bgColor = Color.BLACK;
    private ViewPager2 pager;

    public ImageViewerPopupView(Context context) {
        super(context);
        popupInfo.hasShadowBg = false;
    }

    public ImageViewerPopupView setSingleSrcView(ImageView srcView, Object url) {
        urls.clear();
        urls.add(url);
        return setSrcView(srcView, 0);
    }

    public ImageViewerPopupView setImageUrls(List<?> list) {
        urls.clear();
        if (list != null) urls.addAll(list);
        return this;
    }

    /**
     * The srcView argument is ignored here and only the position is kept, whereas XPopup uses the
     * source image view to animate the viewer open and closed from it.
     */
    public ImageViewerPopupView setSrcView(ImageView srcView, int position) {
        this.position = position;
        return this;
    }

    public ImageViewerPopupView setXPopupImageLoader(XPopupImageLoader loader) {
        this.imageLoader = loader;
        return this;
    }

    public ImageViewerPopupView setSrcViewUpdateListener(OnSrcViewUpdateListener listener) {
        this.srcViewUpdateListener = listener;
        return this;
    }

    public ImageViewerPopupView setLongPressListener(OnImageViewerLongPressListener listener) {
        this.longPressListener = listener;
        return this;
    }

    public ImageViewerPopupView setBgColor(int color) {
        this.bgColor = color;
        return this;
    }

    @Override
    protected int getImplLayoutId() {
        return 0;
    }

    @Override
    protected int getPopupWidthSpec() {
        return LayoutParams.MATCH_PARENT;
    }

    @Override
    protected int getPopupHeightSpec() {
        return LayoutParams.MATCH_PARENT;
    }

    @Override
    protected void onCreate() {
        pager = new ViewPager2(getContext());
        pager.setBackgroundColor(bgColor);
        pager.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                // Each page is a plain ImageView fitted to centre, so this stub offers no pinch or
                // double-tap zoom, unlike XPopup, which shows pages in a zoomable photo view.
                ImageView iv = new ImageView(parent.getContext());
                iv.setLayoutParams(new RecyclerView.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
                iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
                return new RecyclerView.ViewHolder(iv) { };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int pos) {
                ImageView iv = (ImageView) holder.itemView;
                if (imageLoader != null) imageLoader.loadImage(pos, urls.get(pos), iv);
                iv.setOnClickListener(v -> dismiss());
                iv.setOnLongClickListener(v -> {
                    if (longPressListener == null) return false;
                    longPressListener.onLongPressed(ImageViewerPopupView.this, pos);
                    return true;
                });
            }

            @Override
            public int getItemCount() {
                return urls.size();
            }
        });
        pager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int pos) {
                position = pos;
                if (srcViewUpdateListener != null) srcViewUpdateListener.onSrcViewUpdate(ImageViewerPopupView.this, pos);
            }
        });
        getPopupContentView().addView(pager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        if (position > 0 && position < urls.size()) pager.setCurrentItem(position, false);
    }
}
