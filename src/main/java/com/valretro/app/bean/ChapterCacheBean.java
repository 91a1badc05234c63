package com.valretro.app.bean;

// A chapter row of the local download cache.
public class ChapterCacheBean {
    public int b_id;
    public int bookId;
    public int chapterId;
    public String url;
    public String c_name;
    public int c_index;
}
