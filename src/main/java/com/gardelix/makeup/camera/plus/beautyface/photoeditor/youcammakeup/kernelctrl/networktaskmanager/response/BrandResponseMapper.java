/*
 * Gives the file location from an upload answer filled in by Gson, with empty strings standing in
 * for absent values.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response;

import com.pf.common.annotation.ConsultationAnnotation;

/**
 * The answer of a file upload (parsed with Gson): where the uploaded file can be read.
 */
@ConsultationAnnotation
public class BrandResponseMapper extends GsonBaseResponse {
    private String url = "";
    private String fileName = "";

    public String getUrl() {
        // Gson can overwrite the "" default with null when the key is sent as null, hence the
        // check.
        return url != null ? url : "";
    }

    public String getFileName() {
        return fileName != null ? fileName : "";
    }

    /** The uploaded file's URL; empty when the answer has none. */
    public String toFileUrl() {
        return getUrl();
    }

    @Override
    public String toString() {
        return "BrandResponseMapper{status=" + getResponseStatus() + ", url=" + getUrl() + "}";
    }
}
