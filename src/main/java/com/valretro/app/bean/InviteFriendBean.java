package com.valretro.app.bean;

import java.util.ArrayList;
import java.util.List;

// Invite page: others' rewards (list), my rewards (my), share text/url/poster and rules.
public class InviteFriendBean {
    public List<Item> list = new ArrayList<>();
    public List<Item> my = new ArrayList<>();
    public String share_pic = "";
    public String share_rules;
    public String share_text = "";
    public String share_url = "";

    public static class Item {
        public String nickname;
        public int nums;
        public int vipday;
        public String addtime;
    }
}
