// Stand-in for the oxeplayer DLNA library (not served by the registry): holds the renderers found by the last search.
package com.dcloud.oxeplayer;

import com.dcloud.oxeplayer.upnp.upnp.Device;

import java.util.ArrayList;
import java.util.List;

public class OxDlnaDv {
    private static final OxDlnaDv INSTANCE = new OxDlnaDv();

    private final List<Device> mMultiData = new ArrayList<>();

    private OxDlnaDv() {
    }

    public static OxDlnaDv getInstance() {
        return INSTANCE;
    }

    public void setmMultiData(List<Device> devices) {
        mMultiData.clear();
        if (devices != null) mMultiData.addAll(devices);
    }

    /** A copy of the stored devices. */
    public List<Device> getmMultiData() {
        return new ArrayList<>(mMultiData);
    }
}
