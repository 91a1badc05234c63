package com.valretro.app.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

// A star group with its stars.
public class StarListBean {
    public int id;
    public String name;
    public List<Module> star = new ArrayList<>();

    // One star of a group (also VideoBean.starlist).
    public static class Module implements Serializable {
        public int id;
        public String name;
        public String pic;
    }
}
