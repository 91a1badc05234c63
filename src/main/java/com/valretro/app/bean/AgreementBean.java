package com.valretro.app.bean;

// Legal text (HTML) returned by appInit.
public class AgreementBean {
    public String txt;
}
