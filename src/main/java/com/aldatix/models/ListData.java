package com.aldatix.models;

/**
 * A name shown in a list and the code it stands for (languages, branches, print-out and order types).
 */
public class ListData {
    public String name;
    public String code;

    public ListData() {
    }

    public ListData(String name, String code) {
        this.name = name;
        this.code = code;
    }
}
