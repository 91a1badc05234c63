// Stand-in for GSYVideoPlayer (not served by the registry): taps on the screen-lock button.
package com.shuyu.gsyvideoplayer.listener;

import android.view.View;

public interface LockClickListener {
    void onClick(View view, boolean lock);
}
