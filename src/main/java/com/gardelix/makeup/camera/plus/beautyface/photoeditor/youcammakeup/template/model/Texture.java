/*
 * Holds the guid of a template entry's texture in a final field; NONE is one shared instance made
 * by the no-argument constructor, which chains to the guid constructor.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.template.model;

/** The texture part of a template entry (JSON model): the guid of the texture, or NONE when the entry has none. */
public class Texture {
    public static final Texture NONE = new Texture();

    public final String attr_guid;

    public Texture() {
        this("");
    }

    public Texture(String guid) {
        this.attr_guid = guid;
    }

    public String getGuid() {
        return attr_guid;
    }
}
