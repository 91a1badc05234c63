package com.valretro.app.bean;

import java.io.Serializable;

// An episode; pay 1 VIP, 2 coins (cion) unless is_buy; download_state is local.
public class VideoChapterBean implements Serializable {
    public int id;
    public String name;
    public String playurl;
    public int pay;
    public int cion;
    public int is_buy;
    public int download_state;

    public int is_buy() { return is_buy; }
}
