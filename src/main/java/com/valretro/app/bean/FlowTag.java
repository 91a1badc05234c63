package com.valretro.app.bean;

// A label of a tag flow (search words, book tags, gift messages).
public class FlowTag {
    public int id;
    public String title;

    public FlowTag() {}

    public FlowTag(int id, String title) {
        this.id = id;
        this.title = title;
    }
}
