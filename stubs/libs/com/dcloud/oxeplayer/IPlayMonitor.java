// Stand-in for the oxeplayer DLNA library (not served by the registry): watches playback on a renderer (never told anything here: no renderer is reachable).
package com.dcloud.oxeplayer;

public interface IPlayMonitor {
}
