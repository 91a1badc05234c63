/*
 * Collects the params os, phoneId, time and version into an insertion-ordered map while the bean
 * is being constructed.
 */
package com.valretro.app.bean;

import android.content.pm.PackageManager;

import com.valretro.app.ui.base.MyApplication;

import java.util.LinkedHashMap;
import java.util.Map;

// Common device/app params sent with init.
public class RequestBean {
    public Map<String, Object> map = new LinkedHashMap<>();

    public RequestBean() {
        map.put("os", "android");
        // The phoneId key is left out entirely while AppConfig.phoneId is still null, so a bean
        // built before it is set lacks the key.
        if (AppConfig.phoneId != null) map.put("phoneId", AppConfig.phoneId);
        map.put("time", System.currentTimeMillis() / 1000);
        // A failed package lookup leaves version out instead of failing the constructor.
        try {
            MyApplication app = MyApplication.getInstance();
            map.put("version", app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
        }
    }
}
