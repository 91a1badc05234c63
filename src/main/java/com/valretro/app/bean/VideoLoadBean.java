package com.valretro.app.bean;

import java.io.Serializable;

// A downloaded episode record of the local database (zid = source/video group, jid = chapter).
public class VideoLoadBean implements Serializable {
    public String vid;
    public String vodUrl = "";
    public String vodNetworkUrl = "";
    public String vodName = "";
    public String vodPic = "";
    public int zid;
    public int jid;
    public int downState;
    public int downloadState;
    public int fileNumber;
    public int loadNumber;
    public String fileSize = "";
    public int chapterNum;
    public int resolution;

    public int getZid() { return zid; }
}
