package com.valretro.app.bean;

import java.util.ArrayList;
import java.util.List;

// Filter values of a video module: subtypes, languages, areas, letters, years.
public class ClassifyTypeBean {
    public List<TypeBean> type = new ArrayList<>();
    public List<String> lang = new ArrayList<>();
    public List<String> area = new ArrayList<>();
    public List<String> letter = new ArrayList<>();
    public List<String> year = new ArrayList<>();
}
