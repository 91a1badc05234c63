// Stand-in for Umeng U-Link (not served by the registry): reads a deep link Uri locally; no install referrer exists here.
package com.umeng.umlink;

import android.content.Context;
import android.net.Uri;

import java.util.HashMap;

public class MobclickLink {
    private MobclickLink() {
    }

    /** Reports the Uri's path and query parameters through onLink, or onError when there is no Uri. */
    public static void handleUMLinkURI(Context context, Uri uri, UMLinkListener listener) {
        if (listener == null) return;
        if (uri == null) {
            listener.onError("uri is null");
            return;
        }
        HashMap<String, String> params = new HashMap<>();
        if (uri.isHierarchical()) {
            for (String name : uri.getQueryParameterNames()) {
                String value = uri.getQueryParameter(name);
                params.put(name, value == null ? "" : value);
            }
        }
        listener.onLink(uri.getPath(), params);
    }

    /** No install referrer exists on this host: reports empty install parameters and no Uri. */
    public static void getInstallParams(Context context, UMLinkListener listener) {
        if (listener != null) listener.onInstall(new HashMap<>(), null);
    }
}
