// Stand-in for OpenDanmaku (not served by the registry): a barrage line with its start point, colour, size and speed.
package com.opendanmaku;

import android.content.Context;

public class DanmakuItem implements IDanmakuItem {
    public final CharSequence text;
    public final int startX, startY, color, textSize;
    public final float speed;

    public DanmakuItem(Context context, CharSequence text, int startX, int startY, int color, int textSize, float speed) {
        this.text = text;
        this.startX = startX;
        this.startY = startY;
        this.color = color;
        this.textSize = textSize;
        this.speed = speed;
    }

    @Override
    public CharSequence getText() {
        return text;
    }
}
