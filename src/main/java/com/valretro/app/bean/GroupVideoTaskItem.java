package com.valretro.app.bean;

import com.jeffmony.downloader.model.VideoTaskItem;

import java.util.ArrayList;
import java.util.List;

// Downloader tasks grouped by video name; down_state 1 = all finished.
public class GroupVideoTaskItem {
    public String group_name;
    public List<VideoTaskItem> itemList = new ArrayList<>();
    public boolean is_check;
    public boolean edit_state;
    public int down_state;
}
