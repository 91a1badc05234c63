package com.valretro.app.bean;

// A feedback item or category; reply_time > 0 means answered.
public class FeedbackBean {
    public int id;
    public String name;
    public String text;
    public String addtime;
    public String reply_text;
    public long reply_time;
}
