package com.valretro.app.bean;

import java.util.List;

// A comment (header) with its paged replies.
public class CommentBaseBean<T> {
    public CommentBean comment;
    public List<T> list;
    public int total;
    public int nums;
    public int page;
    public int pageJs;
}
