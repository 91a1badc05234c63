// Stand-in for ImagePicker (not served by the registry): the gallery picker; a gallery is device-backed, so it hands back only what its intent already carries, else RESULT_CANCELED.
package com.lzy.imagepicker.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.lzy.imagepicker.ImagePicker;
import com.lzy.imagepicker.bean.ImageItem;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ImageGridActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Serializable given = getIntent().getSerializableExtra(ImagePicker.EXTRA_RESULT_ITEMS);
        if (given instanceof List && !((List<?>) given).isEmpty()) {
            ArrayList<ImageItem> items = new ArrayList<>();
            ImagePicker picker = ImagePicker.getInstance();
            int limit = picker.isMultiMode() ? picker.getSelectLimit() : 1;
            for (Object o : (List<?>) given) {
                if (o instanceof ImageItem && items.size() < limit) items.add((ImageItem) o);
            }
            setResult(ImagePicker.RESULT_CODE_ITEMS, new Intent().putExtra(ImagePicker.EXTRA_RESULT_ITEMS, items));
        } else {
            setResult(RESULT_CANCELED);
        }
        finish();
    }
}
