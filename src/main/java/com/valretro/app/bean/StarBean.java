/*
 * A star profile as public fields with five getters. share_text and share_url start as empty
 * strings, so their getters give "" when the reply omits them.
 */
package com.valretro.app.bean;

// A star's profile.
public class StarBean {
    public int id;
    public String pic;
    public String name;
    public String nationality;
    public String city;
    public String constellation;
    public String share_text = "";
    public String share_url = "";

    public String getName() { return name; }
    public String getNationality() { return nationality; }
    public String getCity() { return city; }
    public String getShare_text() { return share_text; }
    public String getShare_url() { return share_url; }
}
