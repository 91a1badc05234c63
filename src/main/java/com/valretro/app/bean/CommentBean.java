package com.valretro.app.bean;

// A comment on a book, video, short video or post; is_del != 0 means the current user wrote it.
public class CommentBean {
    public int cid;
    public int uid;
    public String pic;
    public String username;
    public String replyContent;
    public String time;
    public int zanNUm;
    public int is_zan;
    public int is_del;
    public int reply_num;
    public int vip;
    public int vid;
    public int bid;
    public int did;

    public int getCid() { return cid; }
    public int is_zan() { return is_zan; }
    public void set_zan(int is_zan) { this.is_zan = is_zan; }
    public void setZanNUm(int zanNUm) { this.zanNUm = zanNUm; }
    public int is_del() { return is_del; }
}
