package com.valretro.app.bean;

import java.util.List;

// A topic (special) header with its paged videos.
public class TopicBaseBean<T> {
    public Info info;
    public int total;
    public List<T> list;
    public int page;
    public int pageJs;

    // fav = the current user's favourite flag of the topic.
    public static class Info {
        public String name;
        public int fav;
        public String pic;
    }
}
