package com.valretro.app.bean;

// A notification; sid 1 video, 2 short video, 3 post; data.id = the target.
public class MessageIndexBean {
    public String id;
    public int sid;
    public String title;
    public String text;
    public String addtime;
    public Data data;

    public static class Data {
        public int id;
        public String name;
    }
}
