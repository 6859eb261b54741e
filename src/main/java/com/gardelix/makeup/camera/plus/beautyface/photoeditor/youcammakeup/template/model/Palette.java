/*
 * Holds the guid of a template entry's palette in a final field; NONE is one shared instance made
 * by the no-argument constructor, which chains to the guid constructor.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.template.model;

/** The palette part of a template entry (JSON model): the guid of the palette, or NONE when the entry has none. */
public class Palette {
    public static final Palette NONE = new Palette();

    public final String attr_guid;

    public Palette() {
        this("");
    }

    public Palette(String guid) {
        this.attr_guid = guid;
    }

    public String getGuid() {
        return attr_guid;
    }
}
