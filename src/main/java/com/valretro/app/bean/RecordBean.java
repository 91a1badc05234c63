package com.valretro.app.bean;

// A coin (type 1) or monthly-ticket (type 2) spending record.
public class RecordBean {
    public String name;
    public String time;
    public int type;
    public int num;
}
