// Stand-in for OpenDanmaku (not served by the registry): keeps the barrage lines and shows the newest ones.
package com.opendanmaku;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class DanmakuView extends LinearLayout {
    private final List<IDanmakuItem> items = new ArrayList<>();
    private boolean shown;

    public DanmakuView(Context context) {
        this(context, null);
    }

    public DanmakuView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    /**
     * The backup flag is ignored in this stub.
     */
    public void addItem(List<IDanmakuItem> list, boolean backup) {
        items.addAll(list);
        redraw();
    }

    public void addItem(IDanmakuItem item) {
        items.add(item);
        redraw();
    }

    public void addItemToHead(IDanmakuItem item) {
        items.add(0, item);
        redraw();
    }

    public void show() {
        shown = true;
        setVisibility(VISIBLE);
        redraw();
    }

    public void hide() {
        shown = false;
        setVisibility(INVISIBLE);
    }

    public void clear() {
        items.clear();
        removeAllViews();
    }

    public List<IDanmakuItem> getItems() {
        return items;
    }

    /**
     * This stub lists the newest five texts as still vertical lines and ignores start point, size
     * and speed, unlike OpenDanmaku, which scrolls each item across the view.
     */
    private void redraw() {
        removeAllViews();
        int from = Math.max(0, items.size() - 5);
        for (int i = from; i < items.size(); i++) {
            IDanmakuItem item = items.get(i);
            TextView line = new TextView(getContext());
            line.setText(item.getText());
            if (item instanceof DanmakuItem) line.setTextColor(((DanmakuItem) item).color);
            addView(line);
        }
    }
}
