package com.valretro.app.bean;

import java.io.Serializable;
import java.util.List;

// The user profile, balances and sign-in state; login = the app's local logged-in flag.
public class User implements Serializable {
    public int id;
    public String token = "";
    public String tel;
    public String nickname;
    public String pic;
    public String icon;
    public int sex;
    public int vip;
    public String viptime;
    public int year_vip;
    public String payurl;
    public String cion;
    public String ticket;
    public boolean login;
    public int qdday;
    public int qdznum;
    public int qdnum;
    public int qdtoday;
    public List<SingIn> qdlist;

    public boolean isLogin() { return login; }
    public void setLogin(boolean login) { this.login = login; }

    // One day's sign-in reward.
    public static class SingIn implements Serializable {
        public String cion;
    }
}
