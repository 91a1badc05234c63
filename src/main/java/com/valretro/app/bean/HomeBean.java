package com.valretro.app.bean;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

// Home feed of a tab: list[0].vod = banner videos, list[1..] = modules.
public class HomeBean {
    public String notice;
    public List<ModuleView> list = new ArrayList<>();

    // A module: its videos and the getVodData query its header opens.
    public static class ModuleView {
        public String name;
        public List<VideoBean> vod = new ArrayList<>();
        public Map<String, String> query;
    }
}
