package com.valretro.app.bean;

// Login options; regcode 1 = SMS-code login offered.
public class LoginCodeType {
    public int regcode;
}
