package com.valretro.app.bean;

import com.jeffmony.downloader.model.VideoTaskItem;

import java.io.Serializable;

// A downloader task row of the download screens, with its edit-mode flags.
public class DownLoadVideoTaskItem implements Serializable {
    public VideoTaskItem item;
    public boolean is_check;
    public boolean edit_state;

    public DownLoadVideoTaskItem() {}

    public DownLoadVideoTaskItem(VideoTaskItem item) {
        this.item = item;
    }
}
