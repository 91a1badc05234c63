package com.valretro.app.bean;

// Result of resolving a source episode for download; status 1 = ok.
public class VideoParseBean {
    public String cookie;
    public int status;
    public String url;
}
