package com.valretro.app.bean;

// A reading-history / bookshelf record (book_read_type 1 book, 2 comic).
public class BookBean {
    public int id;
    public String name;
    public int book_read_type;
    public String book_img;
}
