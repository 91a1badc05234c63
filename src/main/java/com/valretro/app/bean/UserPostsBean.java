package com.valretro.app.bean;

// Community user types; UserBean = a post author / followed user (is_funco = I follow them).
public class UserPostsBean {
    public static class UserBean {
        public String id;
        public String pic;
        public String nickname;
        public int is_funco;
    }
}
