package com.valretro.app.bean;

import java.util.List;

// A gift/ticket leaderboard page with the book's and the user's figures (my_rank 0 = not ranked).
public class GiftBaseBean<T> {
    public List<T> list;
    public int gift_num;
    public int gift_rank;
    public int my_gift_num;
    public int my_gift_poor;
    public int my_rank;
    public int page;
    public int pageJs;
}
