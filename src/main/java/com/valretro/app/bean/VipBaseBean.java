package com.valretro.app.bean;

import java.util.List;

// VIP / coin packages with the user's VIP state and the pay methods on (>0).
public class VipBaseBean<T> {
    public List<T> list;
    public int page;
    public int pageJs;
    public String cion;
    public int vip;
    public String viptime;
    public String text;
    public int rmbtocion;
    public int alipay;
    public int wxpay;
}
