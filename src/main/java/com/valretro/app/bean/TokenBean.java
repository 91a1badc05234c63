package com.valretro.app.bean;

// Login token returned by userRegister.
public class TokenBean {
    public String token = "";
}
