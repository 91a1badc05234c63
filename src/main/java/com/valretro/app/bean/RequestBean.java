package com.valretro.app.bean;

import java.util.LinkedHashMap;
import java.util.Map;

// Common device/app params sent with init.
public class RequestBean {
    public Map<String, Object> map = new LinkedHashMap<>();

    public RequestBean() {
        map.put("os", "android");
        if (AppConfig.phoneId != null) map.put("phoneId", AppConfig.phoneId);
        map.put("time", System.currentTimeMillis() / 1000);
    }
}
