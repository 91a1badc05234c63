// Stand-in for XPopup (not served by the registry): the builder that sets popup options and makes custom, list and image-viewer popups.
package com.lxj.xpopup;

import android.content.Context;
import android.widget.ImageView;

import com.lxj.xpopup.core.BasePopupView;
import com.lxj.xpopup.core.BottomListPopupView;
import com.lxj.xpopup.core.ImageViewerPopupView;
import com.lxj.xpopup.core.PopupInfo;
import com.lxj.xpopup.interfaces.OnImageViewerLongPressListener;
import com.lxj.xpopup.interfaces.OnSelectListener;
import com.lxj.xpopup.interfaces.OnSrcViewUpdateListener;
import com.lxj.xpopup.interfaces.XPopupImageLoader;

import java.util.List;

public class XPopup {
    private XPopup() {
    }

    /**
     * This builder offers only part of XPopup's options. The library's dismissOnBackPressed and
     * dismissOnTouchOutside, for example, cannot be set through this one.
     */
    public static class Builder {
        private final Context context;
        private final PopupInfo info = new PopupInfo();

        public Builder(Context context) {
            this.context = context;
        }

        public Builder isDestroyOnDismiss(boolean value) {
            info.isDestroyOnDismiss = value;
            return this;
        }

        public Builder hasShadowBg(boolean value) {
            info.hasShadowBg = value;
            return this;
        }

        public Builder moveUpToKeyboard(boolean value) {
            info.moveUpToKeyboard = value;
            return this;
        }

        public Builder enableDrag(boolean value) {
            info.enableDrag = value;
            return this;
        }

        public Builder autoFocusEditText(boolean value) {
            info.autoFocusEditText = value;
            return this;
        }

        public Builder autoOpenSoftInput(boolean value) {
            info.autoOpenSoftInput = value;
            return this;
        }

        public Builder hasStatusBar(boolean value) {
            info.hasStatusBar = value;
            return this;
        }

        public BasePopupView asCustom(BasePopupView popupView) {
            popupView.popupInfo = info;
            return popupView;
        }

        public BottomListPopupView asBottomList(CharSequence title, String[] data, OnSelectListener selectListener) {
            BottomListPopupView popup = new BottomListPopupView(context, title, data, selectListener);
            popup.popupInfo = info;
            return popup;
        }

        public ImageViewerPopupView asImageViewer(ImageView srcView, Object url, XPopupImageLoader imageLoader) {
            ImageViewerPopupView popup = new ImageViewerPopupView(context)
                    .setSingleSrcView(srcView, url)
                    .setXPopupImageLoader(imageLoader);
            popup.popupInfo = info;
            info.hasShadowBg = false;
            return popup;
        }

        public ImageViewerPopupView asImageViewer(ImageView srcView, int currentPosition, List<?> urls,
                                                  boolean isInfinite, boolean isShowPlaceHolder, int placeholderColor,
                                                  int placeholderStroke, int placeholderRadius, boolean isShowSaveBtn,
                                                  int bgColor, OnSrcViewUpdateListener srcViewUpdateListener,
                                                  XPopupImageLoader imageLoader,
                                                  OnImageViewerLongPressListener longPressListener) {
            // Looping, placeholders and the save button are look options of a device gallery; they are not drawn here.
            ImageViewerPopupView popup = new ImageViewerPopupView(context)
                    .setImageUrls(urls)
                    .setSrcView(srcView, currentPosition)
                    .setBgColor(bgColor)
                    .setSrcViewUpdateListener(srcViewUpdateListener)
                    .setXPopupImageLoader(imageLoader)
                    .setLongPressListener(longPressListener);
            popup.popupInfo = info;
            info.hasShadowBg = false;
            return popup;
        }
    }
}
