/*
 * One row of the post feed: either a post with its author, tag, images and counters, or an ad row
 * built by the four-argument constructor. No field has a default, so anything left out stays null,
 * 0 or false.
 */
package com.valretro.app.bean;

import java.util.List;

// A community post (id "-1" = ad row carrying aid/url/pic) with the user's like/follow state.
public class PostsBean {
    public String id;
    public String aid;
    public String url;
    public String pic;
    public UserPostsBean.UserBean user;
    public int is_admin;
    public int ding;
    public int comment_num;
    public String name;
    public String text;
    public String share_url;
    public List<String> pics;
    public PostsTagsBean label;
    public int is_funco;
    public int is_zan;
    public int zan;
    public boolean is_choose;
    public boolean edit_state;

    public PostsBean() {}

    /**
     * Fills only id, aid, url and pic; user, pics and label stay null on such a row.
     */
    public PostsBean(String id, String aid, String url, String pic) {
        this.id = id;
        this.aid = aid;
        this.url = url;
        this.pic = pic;
    }
}
