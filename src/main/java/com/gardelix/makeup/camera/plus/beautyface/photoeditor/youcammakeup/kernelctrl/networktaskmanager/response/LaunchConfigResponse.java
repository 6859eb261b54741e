/*
 * Holds the launch configuration version and content that Gson reads, handing out empty strings in
 * place of absent values.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response;

/**
 * The launch configuration: its version and content; read by Gson.
 */
public class LaunchConfigResponse extends GsonBaseResponse {

    private String version;
    private String content;

    public String getVersion() {
        return version != null ? version : "";
    }

    public String getContent() {
        return content != null ? content : "";
    }
}
