package com.valretro.app.bean;

// One live chat line.
public class LiveChartBean {
    public String nickname;
    public String text;
}
