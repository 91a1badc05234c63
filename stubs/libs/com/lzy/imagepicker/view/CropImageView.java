// Stand-in for ImagePicker (not served by the registry): only the crop frame shapes are used by the app.
package com.lzy.imagepicker.view;

public class CropImageView {
    public enum Style {
        RECTANGLE, CIRCLE
    }

    private CropImageView() {
    }
}
