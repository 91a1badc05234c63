package com.valretro.app.bean;

// One danmaku line of an episode; time = second of playback it appears at.
public class BarrageBean {
    public long time;
    public String color;
    public String text;
}
