// Stand-in for the oxeplayer DLNA library (not served by the registry): no renderer is reachable here, so every command fails and no state is known.
package com.dcloud.oxeplayer;

import com.dcloud.oxeplayer.upnp.upnp.Device;

public class MultiPointController implements IController {
    private IPlayMonitor monitor;

    @Override
    public String getTransportState(Device device) {
        return null;
    }

    @Override
    public boolean play(Device device, String url) {
        return false;
    }

    @Override
    public boolean stop(Device device) {
        return false;
    }

    @Override
    public void setPlayMonitor(IPlayMonitor monitor) {
        this.monitor = monitor;
    }
}
