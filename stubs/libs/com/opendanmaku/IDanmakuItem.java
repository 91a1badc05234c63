// Stand-in for OpenDanmaku (not served by the registry): one line flying over the video.
package com.opendanmaku;

public interface IDanmakuItem {
    CharSequence getText();
}
