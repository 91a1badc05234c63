/*
 * The search page reply. hot and love start as empty lists, so a reply that omits them still gives
 * lists to iterate.
 */
package com.valretro.app.bean;

import java.util.ArrayList;
import java.util.List;

// Search page: hot keywords and recommended videos.
public class SearchBean {
    public List<Hot> hot = new ArrayList<>();
    public List<Love> love = new ArrayList<>();

    public static class Hot {
        public String name;
    }

    public static class Love {
        public int id;
        public String name;
        public String pic;
        public String state;
        public int pay;
    }
}
