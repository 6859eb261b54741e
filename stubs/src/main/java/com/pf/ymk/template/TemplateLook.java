// Stand-in for the native makeup engine's template types (value types, written for real).
package com.pf.ymk.template;

/** A look contained in a downloaded template: its id and thumbnail file. */
public class TemplateLook {
    private final String guid;
    private final String thumbnailPath;

    public TemplateLook(String guid, String thumbnailPath) {
        this.guid = guid;
        this.thumbnailPath = thumbnailPath;
    }

    public String getGuid() {
        return guid;
    }

    public String getThumbnailPath() {
        return thumbnailPath;
    }
}
