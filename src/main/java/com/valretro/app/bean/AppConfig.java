package com.valretro.app.bean;

// Process-wide device settings (IMEI or MAC once MainActivity has read it).
public class AppConfig {
    public static String phoneId;
}
