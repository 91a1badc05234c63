package com.valretro.app.bean;

// A book or comic category (tplid opens its list).
public class BookType {
    public int tplid;
    public String name;
    public String pic;
    public int num;
}
