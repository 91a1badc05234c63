package com.valretro.app.bean;

import java.util.List;

// Paged list reply: {list, page, pageJs (last page), total}.
public class BaseBean<T> {
    public List<T> list;
    public int page;
    public int pageJs;
    public int total;

    public List<T> getList() { return list; }
    public int getPage() { return page; }
    public int getPageJs() { return pageJs; }
}
