// Stand-in for XPopup (not served by the registry): a popup added over the activity's content view, on a dim background, removed on dismiss.
package com.lxj.xpopup.core;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;

public abstract class BasePopupView extends FrameLayout {
    private static final int SHADOW_COLOR = 0x80000000;

    /** Options set by XPopup.Builder. */
    public PopupInfo popupInfo = new PopupInfo();

    private final FrameLayout contentFrame;
    private boolean created = false;
    private boolean showing = false;

    public BasePopupView(Context context) {
        super(context);
        contentFrame = new FrameLayout(context) {
            @Override
            protected void onMeasure(int widthSpec, int heightSpec) {
                int fixed = getPopupHeight();
                int max = getMaxHeight();
                if (fixed > 0) {
                    heightSpec = MeasureSpec.makeMeasureSpec(fixed, MeasureSpec.EXACTLY);
                } else if (max > 0) {
                    int size = MeasureSpec.getSize(heightSpec);
                    int mode = MeasureSpec.getMode(heightSpec);
                    heightSpec = MeasureSpec.makeMeasureSpec(
                            mode == MeasureSpec.UNSPECIFIED ? max : Math.min(size, max), MeasureSpec.AT_MOST);
                }
                super.onMeasure(widthSpec, heightSpec);
            }
        };
        contentFrame.setClickable(true); // taps inside the popup do not reach the outside-tap handler
        setOnClickListener(v -> {
            if (popupInfo.dismissOnTouchOutside) dismiss();
        });
        setFocusableInTouchMode(true);
    }

    /** Layout inflated into the popup when it is first shown; 0 when a subclass builds its views in code. */
    protected abstract int getImplLayoutId();

    /** Fixed height of the popup content in px; 0 means wrap content. */
    protected int getPopupHeight() {
        return 0;
    }

    /** Upper bound of the popup content height in px; 0 means none. */
    protected int getMaxHeight() {
        return 0;
    }

    /** Where the content sits inside the full-screen overlay. */
    protected int getPopupGravity() {
        return Gravity.CENTER;
    }

    protected int getPopupWidthSpec() {
        return LayoutParams.WRAP_CONTENT;
    }

    protected int getPopupHeightSpec() {
        return LayoutParams.WRAP_CONTENT;
    }

    /** Called once, after the implementation layout is inflated, before the popup first appears. */
    protected void onCreate() {
    }

    protected void onShow() {
    }

    protected void onDismiss() {
    }

    /** The container the implementation layout is inflated into. */
    public ViewGroup getPopupContentView() {
        return contentFrame;
    }

    public boolean isShow() {
        return showing;
    }

    public BasePopupView show() {
        if (showing) return this;
        Activity activity = findActivity(getContext());
        if (activity == null) throw new IllegalStateException("XPopup needs an Activity context");
        ViewGroup host = activity.findViewById(android.R.id.content);
        if (!created) {
            contentFrame.removeAllViews();
            if (getImplLayoutId() != 0) {
                LayoutInflater.from(getContext()).inflate(getImplLayoutId(), contentFrame, true);
            }
            LayoutParams lp = new LayoutParams(getPopupWidthSpec(), getPopupHeightSpec(), getPopupGravity());
            if (contentFrame.getParent() == null) addView(contentFrame, lp);
            else contentFrame.setLayoutParams(lp);
            created = true;
            onCreate();
        }
        setBackgroundColor(popupInfo.hasShadowBg ? SHADOW_COLOR : 0);
        if (getParent() instanceof ViewGroup) ((ViewGroup) getParent()).removeView(this);
        // The popup appears at once, and dismiss removes it at once. XPopup animates both showing
        // and dismissing.
        host.addView(this, new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        showing = true;
        requestFocus();
        if (popupInfo.autoFocusEditText) {
            EditText edit = firstEditText(contentFrame);
            if (edit != null) {
                edit.requestFocus();
                if (popupInfo.autoOpenSoftInput) {
                    InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null) imm.showSoftInput(edit, InputMethodManager.SHOW_IMPLICIT);
                }
            }
        }
        onShow();
        return this;
    }

    public void dismiss() {
        if (!showing) return;
        showing = false;
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) imm.hideSoftInputFromWindow(getWindowToken(), 0);
        if (getParent() instanceof ViewGroup) ((ViewGroup) getParent()).removeView(this);
        onDismiss();
        if (popupInfo.isDestroyOnDismiss) {
            contentFrame.removeAllViews();
            created = false;
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Back always dismisses the popup here. XPopup lets a popup built with
        // dismissOnBackPressed(false) stay open.
        if (showing && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (event.getAction() == KeyEvent.ACTION_UP) dismiss();
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    private static EditText firstEditText(View v) {
        if (v instanceof EditText) return (EditText) v;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                EditText e = firstEditText(g.getChildAt(i));
                if (e != null) return e;
            }
        }
        return null;
    }

    static Activity findActivity(Context c) {
        while (c instanceof ContextWrapper) {
            if (c instanceof Activity) return (Activity) c;
            c = ((ContextWrapper) c).getBaseContext();
        }
        return null;
    }
}
