package com.valretro.app.bean;

// Host whitelist and base URLs of the named domains (whiteList).
public class HostBean {
    public String host;
    public String error_url;
    public String parsing_url;
    public String ads_show_url;
    public String ads_click_url;
    public String live_url;
}
