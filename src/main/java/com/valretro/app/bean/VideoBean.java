package com.valretro.app.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

// A video (list row or full detail with the user's state); ad rows have vid 0 and aid set.
public class VideoBean implements Serializable {
    public int vid;
    public String name;
    public String pic;
    public String picx;
    public String state;
    public int pay;
    public int fav;
    public String aid;
    public String share_url;
    public String share_text;
    public String hits;
    public String score;
    public int down;
    public List<String> tags = new ArrayList<>();
    public String year;
    public String director;
    public String text;
    public List<VideoBean> lovelist = new ArrayList<>();
    public List<StarListBean.Module> starlist = new ArrayList<>();
    public List<SourceList> play = new ArrayList<>();
    public Watch watch = new Watch();
    public UserState user = new UserState();
    public Proved proved = new Proved();
    public boolean is_choose;
    public boolean edit_state;

    public int getVid() { return vid; }

    // A play source with its episodes; type "app" = own hosted urls.
    public static class SourceList implements Serializable {
        public String name;
        public int id;
        public String type;
        public List<VideoChapterBean> ji = new ArrayList<>();
    }

    // Resume point: source zid, chapter jid, duration in seconds.
    public static class Watch implements Serializable {
        public int zid;
        public int jid;
        public long duration;
    }

    public static class UserState implements Serializable {
        public int vip;
    }

    // Trial: time = seconds allowed; init 0 = no trial.
    public static class Proved implements Serializable {
        public int time;
        public int init;
    }
}
