package com.valretro.app.bean;

import java.io.Serializable;

// A post category (tag).
public class PostsTagsBean implements Serializable {
    public String id;
    public String name;
    public String pic;
}
