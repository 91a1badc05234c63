// Stand-in for the oxeplayer DLNA library (not served by the registry): a UPnP media renderer found on the network.
package com.dcloud.oxeplayer.upnp.upnp;

public class Device {
    private final String friendlyName;

    public Device(String friendlyName) {
        this.friendlyName = friendlyName;
    }

    public String getFriendlyName() {
        return friendlyName;
    }

    @Override
    public String toString() {
        return friendlyName;
    }
}
