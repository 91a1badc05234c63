// Stand-in for GSYVideoPlayer (not served by the registry): the default back end's type.
package com.shuyu.gsyvideoplayer.player;

public class IjkPlayerManager implements IPlayerManager {
}
