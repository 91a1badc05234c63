package com.valretro.app.bean;

// A category / filter option: id for categories, txt for value options; is_check = selected.
public class TypeBean {
    public int id;
    public String name;
    public String txt;
    public boolean is_check;

    public TypeBean() {}

    public TypeBean(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public TypeBean(String txt, String name) {
        this.txt = txt;
        this.name = name;
    }
}
