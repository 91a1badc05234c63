package com.valretro.app.bean;

// A source url resolved to a playable url; vid = the source id (barrage room identity).
public class ParsingUrlBean {
    public String vid;
    public String playurl;
}
