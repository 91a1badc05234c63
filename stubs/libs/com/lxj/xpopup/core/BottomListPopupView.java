// Stand-in for XPopup (not served by the registry): a bottom popup listing texts; a tap reports the row and closes it.
package com.lxj.xpopup.core;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.lxj.xpopup.interfaces.OnSelectListener;

public class BottomListPopupView extends BottomPopupView {
    private final CharSequence title;
    private final String[] data;
    private final OnSelectListener selectListener;

    public BottomListPopupView(Context context, CharSequence title, String[] data, OnSelectListener selectListener) {
        super(context);
        this.title = title;
        this.data = data == null ? new String[0] : data;
        this.selectListener = selectListener;
    }

    @Override
    protected int getImplLayoutId() {
        // Returns 0 where XPopup returns its bundled list layout, so this stub builds plain text
        // rows in onCreate and has none of XPopup's checked-row marks.
        return 0;
    }

    @Override
    protected void onCreate() {
        Context c = getContext();
        int pad = dp(16);
        LinearLayout column = new LinearLayout(c);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setBackgroundColor(Color.WHITE);
        if (!TextUtils.isEmpty(title)) {
            TextView head = row(c, title, pad);
            head.setTextColor(Color.GRAY);
            column.addView(head);
        }
        for (int i = 0; i < data.length; i++) {
            final int position = i;
            TextView item = row(c, data[i], pad);
            item.setOnClickListener(v -> {
                if (selectListener != null) selectListener.onSelect(position, data[position]);
                dismiss();
            });
            column.addView(item);
        }
        ScrollView scroll = new ScrollView(c);
        scroll.addView(column);
        getPopupContentView().addView(scroll, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    private TextView row(Context c, CharSequence text, int pad) {
        TextView tv = new TextView(c);
        tv.setText(text);
        tv.setGravity(Gravity.CENTER);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        tv.setTextColor(Color.BLACK);
        tv.setPadding(pad, pad, pad, pad);
        return tv;
    }

    private int dp(int v) {
        return Math.round(v * getResources().getDisplayMetrics().density);
    }
}
