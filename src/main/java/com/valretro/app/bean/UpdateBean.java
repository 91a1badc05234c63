package com.valretro.app.bean;

import java.io.Serializable;

// App update offer: isUpdate 1 = offer, force 2 = forced; url = package to download, text = notes.
public class UpdateBean implements Serializable {
    public int isUpdate;
    public int force;
    public String version;
    public String url;
    public String text;
}
