package com.valretro.app.bean;

// A leaderboard row: giver (uid, username/name, pic) and amount.
public class RankingBean {
    public String username;
    public int uid;
    public String name;
    public String pic;
    public int num;
}
