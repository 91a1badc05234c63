package com.valretro.app.bean;

import java.io.Serializable;

// A book or comic chapter; pay -1 needs login, 1 needs VIP. id becomes the local cache row id after caching.
public class Chapter implements Serializable {
    public long id;
    public int zid;
    public int mid;
    public int pay;
    public String pic;
    public String name;
}
