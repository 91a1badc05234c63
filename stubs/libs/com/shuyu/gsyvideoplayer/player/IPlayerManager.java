// Stand-in for GSYVideoPlayer (not served by the registry): a decoding back end (none decodes here).
package com.shuyu.gsyvideoplayer.player;

public interface IPlayerManager {
}
