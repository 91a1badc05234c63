package com.valretro.app.bean;

import java.io.Serializable;

// A book source site (type key, display name).
public class SourceBean implements Serializable {
    public String type;
    public String name;
}
