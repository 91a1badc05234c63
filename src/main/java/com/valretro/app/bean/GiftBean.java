package com.valretro.app.bean;

// A gift item (priced in coins) or a monthly-ticket amount.
public class GiftBean {
    public int id;
    public int num;
    public String name;
    public String pic;
    public int cion;
}
