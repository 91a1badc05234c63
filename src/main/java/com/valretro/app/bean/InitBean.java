/*
 * App settings from the server as public fields. InitBean, AdsList and Banner implement
 * Serializable, as do the SourceBean and UpdateBean types it holds, so the whole object can be
 * serialized at once.
 */
package com.valretro.app.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

// App configuration from init / getInitAbout.
public class InitBean implements Serializable {
    public String contactEmail;
    public String qq;
    public String site;
    /**
     * Only source starts as an empty list; updateBean and adsList stay null when the reply leaves
     * them out.
     */
    public List<SourceBean> source = new ArrayList<>();
    public String shareText;
    public String shareUrl;
    public String agreement_url;
    public String privacy_url;
    public String jxtoken;
    public String statsAppKey;
    public UpdateBean updateBean;
    public AdsList adsList;

    public static class AdsList implements Serializable {
        public Banner banner;
    }

    // type 1 = show a GDT banner with appid.
    public static class Banner implements Serializable {
        public int type;
        public String appid;
    }
}
