// Stand-in for GSYVideoPlayer (not served by the registry): what the manager tells the playing view.
package com.shuyu.gsyvideoplayer.listener;

public interface GSYMediaPlayerListener {
    void onAutoCompletion();
}
