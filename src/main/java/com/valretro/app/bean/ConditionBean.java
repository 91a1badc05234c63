package com.valretro.app.bean;

import java.util.ArrayList;
import java.util.List;

// One row of the filter sheet; its options are SingleType items (or tag labels).
public class ConditionBean {
    public String name;
    public List<Object> type = new ArrayList<>();

    // A single-choice option: selecting it sets parKey = parVal.
    public static class SingleType {
        public String parKey;
        public String parVal;
        public String name;

        public SingleType() {}

        public SingleType(String parKey, String parVal) {
            this.parKey = parKey;
            this.parVal = parVal;
        }
    }
}
