// Stand-in for the native makeup engine's fun-sticker template (value type).
package com.pf.ymk.template;

public class FunStickerTemplate {
    private final String guid;
    private final String path;

    public FunStickerTemplate(String guid, String path) {
        this.guid = guid;
        this.path = path;
    }

    public String getGuid() {
        return guid;
    }

    public String getPath() {
        return path;
    }
}
