// Stand-in for the oxeplayer DLNA library (not served by the registry): renderer discovery; no UPnP network is reachable here, so a search finds no device.
package com.dcloud.oxeplayer;

import android.os.Handler;
import android.os.Looper;

import com.dcloud.oxeplayer.upnp.upnp.Device;

import java.util.List;

public class DLNADeviceManager {
    public interface MediaRenderDeviceChangeListener {
        void onDeviceListChanged(List<? extends Device> list);

        void onFinished();

        void onStarted();
    }

    private static final DLNADeviceManager INSTANCE = new DLNADeviceManager();

    private DLNADeviceManager() {
    }

    public static DLNADeviceManager getInstance() {
        return INSTANCE;
    }

    /** Reports onStarted, then onFinished with no device found, on the main looper. */
    public void startDiscovery(MediaRenderDeviceChangeListener listener) {
        if (listener == null) return;
        Handler main = new Handler(Looper.getMainLooper());
        main.post(listener::onStarted);
        main.post(listener::onFinished);
    }
}
