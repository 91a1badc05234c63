package com.valretro.app.bean;

// Clipboard share payload {"type":"share","uid","aid","vid"}.
public class ClipboardBean {
    public String type;
    public int uid;
    public int aid;
    public int vid;
}
