// Stand-in for SimpleRatingBar (not served by the registry): a row of stars filled up to the rating, which snaps to the step size.
package com.willy.ratingbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Shows exactly five stars, unlike the library, which lets the star count be set and also lets the
 * user tap or drag to rate. Each star is filled by the share rating − i, cut to 0..1: with a step
 * of 0.5, setRating(3.3) rounds 6.6 to 7 halves, which gives 3.5, so the fourth star is half
 * filled.
 */
public class BaseRatingBar extends LinearLayout {
    private static final int FILLED = 0xFFFFB400;
    private static final int EMPTY = 0xFFDDDDDD;

    private final int numStars = 5;
    private float rating = 0f;
    private float stepSize = 1f;

    public BaseRatingBar(Context context) {
        this(context, null);
    }

    public BaseRatingBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        int size = Math.round(16 * getResources().getDisplayMetrics().density);
        for (int i = 0; i < numStars; i++) addView(new StarView(context), new LayoutParams(size, size));
    }

    public float getRating() {
        return rating;
    }

    /** Clamps to 0..numStars and rounds to the nearest multiple of the step size. */
    public void setRating(float value) {
        float clamped = Math.max(0f, Math.min(numStars, value));
        rating = Math.round(clamped / stepSize) * stepSize;
        for (int i = 0; i < getChildCount(); i++) {
            ((StarView) getChildAt(i)).setFill(Math.max(0f, Math.min(1f, rating - i)));
        }
    }

    public float getStepSize() {
        return stepSize;
    }

    public void setStepSize(float value) {
        if (value > 0f) stepSize = value;
        setRating(rating);
    }

    private static class StarView extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path path = new Path();
        private float fill;

        StarView(Context context) {
            super(context);
        }

        void setFill(float fill) {
            this.fill = fill;
            invalidate();
        }


        @Override
        protected void onDraw(Canvas canvas) {
            float w = getWidth(), h = getHeight();
            path.reset();
            for (int k = 0; k < 10; k++) {
                double a = Math.PI / 5 * k - Math.PI / 2;
                float rad = (k % 2 == 0 ? 0.5f : 0.2f) * Math.min(w, h);
                float px = w / 2 + (float) (rad * Math.cos(a)), py = h / 2 + (float) (rad * Math.sin(a));
                if (k == 0) path.moveTo(px, py); else path.lineTo(px, py);
            }
            path.close();
            paint.setColor(EMPTY);
            canvas.drawPath(path, paint);
            canvas.save();
            canvas.clipRect(0, 0, w * fill, h);
            paint.setColor(FILLED);
            canvas.drawPath(path, paint);
            canvas.restore();
        }
    }
}
