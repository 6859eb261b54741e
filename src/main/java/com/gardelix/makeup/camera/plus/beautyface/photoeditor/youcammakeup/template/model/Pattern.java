/*
 * Holds the guid of a template entry's pattern in a final field; NONE is one shared instance made
 * by the no-argument constructor, which chains to the guid constructor.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.template.model;

/** The pattern part of a template entry (JSON model): the guid of the pattern, or NONE when the entry has none. */
public class Pattern {
    public static final Pattern NONE = new Pattern();

    public final String attr_guid;

    public Pattern() {
        this("");
    }

    public Pattern(String guid) {
        this.attr_guid = guid;
    }

    public String getGuid() {
        return attr_guid;
    }
}
