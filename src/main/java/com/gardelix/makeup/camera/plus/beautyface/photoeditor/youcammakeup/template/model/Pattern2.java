package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.template.model;

/** The pattern part of a template entry (JSON model): the guid of the pattern, or NONE when the entry has none. */
public class Pattern2 {
    public static final Pattern2 NONE = new Pattern2();

    public final String attr_guid;

    public Pattern2() {
        this("");
    }

    public Pattern2(String guid) {
        this.attr_guid = guid;
    }

    public String getGuid() {
        return attr_guid;
    }
}
