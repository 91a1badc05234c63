package com.valretro.app.bean;

// A VIP or coin package (money, day) / an order's payment page url / a VIP class (name, text).
public class VipBean {
    public int money;
    public int day;
    public String payurl = "";
    public String name;
    public String text;
}
