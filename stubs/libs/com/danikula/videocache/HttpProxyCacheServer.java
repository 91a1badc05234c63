// Stand-in for AndroidVideoCache (not served by the registry): hands the address back, nothing is cached.
package com.danikula.videocache;

public class HttpProxyCacheServer {
    public String getProxyUrl(String url) {
        return url;
    }
}
