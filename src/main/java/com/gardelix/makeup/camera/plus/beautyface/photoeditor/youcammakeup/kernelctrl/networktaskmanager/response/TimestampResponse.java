/*
 * Holds the server time that Gson reads into a long; it stays 0 when the answer has no timestamp.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response;

/**
 * The server's current time (ms); read by Gson.
 */
public class TimestampResponse extends GsonBaseResponse {

    private long timestamp;

    public long getTimestamp() {
        return timestamp;
    }
}
