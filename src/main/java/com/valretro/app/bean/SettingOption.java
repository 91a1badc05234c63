package com.valretro.app.bean;

// A VIP benefit tile (icon, title, id).
public class SettingOption {
    public int iconRes;
    public String title;
    public int id;

    public SettingOption(int iconRes, String title, int id) {
        this.iconRes = iconRes;
        this.title = title;
        this.id = id;
    }
}
