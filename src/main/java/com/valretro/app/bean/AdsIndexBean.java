package com.valretro.app.bean;

import java.util.ArrayList;
import java.util.List;

// Ad slots of one placement (adsIndex): start ads, horizontal banners, player ads, home banners.
public class AdsIndexBean {
    public List<AdsBean> ads = new ArrayList<>();
    public List<AdsBean> heng = new ArrayList<>();
    public List<AdsBean> player = new ArrayList<>();
    public List<AdsBean> banner = new ArrayList<>();

    // One ad: type "pic" or "video"; time = seconds shown; vod = video url of a video ad.
    public static class AdsBean {
        public String id;
        public String url;
        public String pic;
        public String text;
        public String type;
        public int time;
        public String vod;
    }
}
