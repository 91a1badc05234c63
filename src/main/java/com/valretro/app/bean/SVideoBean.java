package com.valretro.app.bean;

// A short video; type 1 = playurl must go through parsingUrl.
public class SVideoBean {
    public String id;
    public int is_zan;
    public String zan;
    public String upic;
    public String nickname;
    public String text;
    public int comment_num;
    public String share_num;
    public int type;
    public String playurl;
    public String share_url;
}
