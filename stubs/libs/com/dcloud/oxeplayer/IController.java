// Stand-in for the oxeplayer DLNA library (not served by the registry): controls playback on a renderer.
package com.dcloud.oxeplayer;

import com.dcloud.oxeplayer.upnp.upnp.Device;

public interface IController {
    /** The renderer's AVTransport state, e.g. "PLAYING", "STOPPED"; null when it cannot be asked. */
    String getTransportState(Device device);

    boolean play(Device device, String url);

    boolean stop(Device device);

    void setPlayMonitor(IPlayMonitor monitor);
}
