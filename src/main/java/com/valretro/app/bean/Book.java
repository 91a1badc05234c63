/*
 * Holds one book or comic and the current user's state as public fields. Book and each nested
 * class implement Serializable, and so do the Chapter and SourceBean types it lists, so the whole
 * object graph can be serialized in one piece.
 */
package com.valretro.app.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

// A book or comic with the current user's state (fav, zan, last chapter) and gift/ticket figures.
public class Book implements Serializable {
    public int id;
    public String name;
    public String pic;
    public String picBanner;
    public String author;
    public String cid;
    public String text;
    public String score;
    public String hits;
    public String hitsS;
    public String hitsD;
    /**
     * The gift and ticket figures start as "0" instead of null, so an object whose reply leaves
     * them out still holds numeric text.
     */
    public String ycion = "0";
    public String yticket = "0";
    public String ticket_rank = "0";
    public String cion_rank_month = "0";
    public String ticket_rank_month = "0";
    public String cion_poor_month = "0";
    public String ticket_poor_month = "0";
    public int fav;
    public int zan;
    public int pay;
    public List<String> tags;
    public String state = "";
    public String zName;
    public String updateTime;
    public int zid;
    public int chapterId;
    /**
     * listChapter, user and bottom start as empty objects rather than null; tags and source have
     * no default and stay null when absent.
     */
    public List<Chapter> listChapter = new ArrayList<>();
    public List<SourceBean> source;
    public Balance user = new Balance();
    public Bottom bottom = new Bottom();

    // The current user's coin and monthly-ticket balance.
    public static class Balance implements Serializable {
        public String cion;
        public String ticket;
    }

    // "Other works" shown under the book.
    public static class Bottom implements Serializable {
        public List<BottomBook> list = new ArrayList<>();
    }

    public static class BottomBook implements Serializable {
        public int id;
        public String name;
        public String pic;

        public BottomBook() {}

        public BottomBook(int id, String name, String pic) {
            this.id = id;
            this.name = name;
            this.pic = pic;
        }
    }
}
