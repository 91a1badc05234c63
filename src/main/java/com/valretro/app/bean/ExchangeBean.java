package com.valretro.app.bean;

// A recharge, card or coin-exchange record / VIP package (day = VIP days); cid = row style.
public class ExchangeBean {
    public int day;
    public String name;
    public String addtime;
    public String cion;
    public int cid;

    public void setName(String name) { this.name = name; }
    public void setAddtime(String addtime) { this.addtime = addtime; }
    public void setCion(String cion) { this.cion = cion; }
    public void setCid(int cid) { this.cid = cid; }
}
