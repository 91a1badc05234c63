// Stand-in for Silhouette (not served by the registry): used by the app as a plain clickable TextView.
package com.freddy.silhouette.widget.button;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class SleTextButton extends TextView {
    public SleTextButton(Context context) {
        super(context);
    }

    public SleTextButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
