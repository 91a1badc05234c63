// Stand-in for XPopup (not served by the registry): image viewer loader that loads each image with Glide.
package com.lxj.xpopup.util;

import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.lxj.xpopup.interfaces.XPopupImageLoader;

public class SmartGlideImageLoader implements XPopupImageLoader {
    private final int placeholderSrc;

    public SmartGlideImageLoader() {
        this(0);
    }

    public SmartGlideImageLoader(int placeholderSrc) {
        this.placeholderSrc = placeholderSrc;
    }

    @Override
    public void loadImage(int position, Object uri, ImageView imageView) {
        RequestBuilder<?> request = Glide.with(imageView).load(uri);
        if (placeholderSrc != 0) request = request.placeholder(placeholderSrc).error(placeholderSrc);
        request.into(imageView);
    }
}
