// Stand-in for GSYVideoPlayer (not served by the registry): which back end new players use.
package com.shuyu.gsyvideoplayer.player;

public final class PlayerFactory {
    private static Class<? extends IPlayerManager> manager = IjkPlayerManager.class;

    public static void setPlayManager(Class<? extends IPlayerManager> cls) {
        manager = cls;
    }

    public static IPlayerManager getPlayManager() {
        try {
            return manager.getDeclaredConstructor().newInstance();
        } catch (Exception e) {
            return new IjkPlayerManager();
        }
    }
}
