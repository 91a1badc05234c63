// Stand-in for LabelsView (not served by the registry): TextView labels laid out in wrapping rows; a tap selects one label.
package com.donkingliang.labels;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class LabelsView extends ViewGroup {
    private static final int SELECTED_COLOR = 0xFFFF5A5F;

    /** Gives the text of the label made for one item. */
    public interface LabelTextProvider<T> {
        CharSequence getLabelText(TextView label, int position, T data);
    }

    private final List<Integer> selected = new ArrayList<>();
    private final int gap;
    private final int padH;
    private final int padV;

    public LabelsView(Context context) {
        this(context, null);
    }

    /**
     * Unlike the library, which reads label text colour, size, padding, background and the word
     * and line margins from XML attributes, this stub passes attrs only to ViewGroup and fixes
     * them: 8dp gaps, 12dp by 6dp padding, 14sp text, and grey or red-filled rounded labels.
     */
    public LabelsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float d = getResources().getDisplayMetrics().density;
        gap = Math.round(8 * d);
        padH = Math.round(12 * d);
        padV = Math.round(6 * d);
    }

    /** Replaces the labels with one TextView per item; clears the selection. */
    public <T> void setLabels(List<T> labels, LabelTextProvider<T> provider) {
        removeAllViews();
        selected.clear();
        if (labels == null) return;
        for (int i = 0; i < labels.size(); i++) {
            final int position = i;
            TextView label = new TextView(getContext());
            label.setText(provider.getLabelText(label, i, labels.get(i)));
            label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            label.setPadding(padH, padV, padH, padV);
            label.setTag(labels.get(i));
            label.setOnClickListener(v -> toggle(position));
            addView(label);
            paint(label, false);
        }
    }

    /** Positions of the selected labels, in the order they were selected. */
    public List<Integer> getSelectLabels() {
        return new ArrayList<>(selected);
    }

    private void toggle(int position) {
        boolean wasSelected = selected.contains(position);
        for (Integer p : selected) paint((TextView) getChildAt(p), false);
        selected.clear();
        if (!wasSelected) {
            selected.add(position);
            paint((TextView) getChildAt(position), true);
        }
    }

    private void paint(TextView label, boolean on) {
        label.setSelected(on);
        label.setTextColor(on ? Color.WHITE : Color.DKGRAY);
        GradientDrawable bg = new GradientDrawable();
        bg.setCornerRadius(padH);
        bg.setColor(on ? SELECTED_COLOR : 0xFFF0F0F0);
        label.setBackground(bg);
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        int maxWidth = MeasureSpec.getMode(widthSpec) == MeasureSpec.UNSPECIFIED
                ? Integer.MAX_VALUE : MeasureSpec.getSize(widthSpec);
        int inner = maxWidth - getPaddingLeft() - getPaddingRight();
        int x = 0, y = 0, rowHeight = 0, widest = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.measure(MeasureSpec.makeMeasureSpec(Math.max(inner, 0), MeasureSpec.AT_MOST),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            int w = child.getMeasuredWidth();
            if (x > 0 && x + w > inner) {
                y += rowHeight + gap;
                x = 0;
                rowHeight = 0;
            }
            x += w + gap;
            widest = Math.max(widest, x - gap);
            rowHeight = Math.max(rowHeight, child.getMeasuredHeight());
        }
        int width = widest + getPaddingLeft() + getPaddingRight();
        int height = y + rowHeight + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(width, widthSpec), resolveSize(height, heightSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int inner = r - l - getPaddingLeft() - getPaddingRight();
        int x = 0, y = 0, rowHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int w = child.getMeasuredWidth();
            int h = child.getMeasuredHeight();
            if (x > 0 && x + w > inner) {
                y += rowHeight + gap;
                x = 0;
                rowHeight = 0;
            }
            child.layout(getPaddingLeft() + x, getPaddingTop() + y, getPaddingLeft() + x + w, getPaddingTop() + y + h);
            x += w + gap;
            rowHeight = Math.max(rowHeight, h);
        }
    }
}
