package com.valretro.app.bean;

// One-time key returned after verifying the current user (getUserVerifytel).
public class EmailKeyDataBean {
    public String cKey;
}
