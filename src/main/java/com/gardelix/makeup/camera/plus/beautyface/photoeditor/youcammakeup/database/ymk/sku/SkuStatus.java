/*
 * Holds one entry of the server's per-type SKU status; the fields have no setters and are filled
 * by Gson reflection, so an absent field stays null or 0.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.sku;

/** The status of the SKUs of one type, as the server lists it (read by Gson). */
public class SkuStatus {
    private String type;
    private int status;
    private long lastModified;

    public String getType() {
        return type;
    }

    public int getStatus() {
        return status;
    }

    public long getLastModified() {
        return lastModified;
    }
}
