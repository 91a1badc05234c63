package com.valretro.app.bean;

import java.util.List;

// Live page: stream id, optional ad, channels with their streams (type "ads" disables fullscreen).
public class LiveDataBean {
    public String type;
    public String vid;
    public AdsIndexBean.AdsBean ads;
    public List<channelBean> channel;

    public static class channelBean {
        public String name;
        public List<Item> list;
    }

    // One stream of a channel; is_choose marks the one playing.
    public static class Item {
        public String name;
        public String playurl;
        public boolean is_choose;

        public void set_choose(boolean choose) { this.is_choose = choose; }
    }
}
