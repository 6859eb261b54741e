// Replaces the BeautyCircle file-upload client: reads a local file and uploads it to the file server.
package com.cyberlink.beautycircle.model.network;

import android.net.Uri;

import com.cyberlink.beautycircle.model.FileMetadata;
import com.pf.common.utility.PromisedTask;
import com.perfectcorp.model.Model;

import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Locale;

public final class NetworkFile {
    private NetworkFile() {
    }

    public enum FileType {
        Share, LookEffect, TTL1, TTL3, TTL7, TTL30
    }

    /** A local file read into memory, ready to upload. */
    public static class UploadFile {
        public final String path;
        public final String fileName;
        /** File extension, lower case, e.g. "jpg". */
        public final String type;
        public final byte[] data;
        public final FileMetadata metadata;

        UploadFile(String path, String fileName, String type, byte[] data, FileMetadata metadata) {
            this.path = path;
            this.fileName = fileName;
            this.type = type;
            this.data = data;
            this.metadata = metadata;
        }
    }

    public static class AttachmentInfo extends Model implements java.io.Serializable {
        public String path;
        public String name;
    }

    public static class UploadFileResult {
        public long fileId;
        public Uri originalUrl;
    }

    /** Reads the file; null when it can't be read. */
    public static UploadFile prepareUpload(String path, FileMetadata metadata) {
        if (path == null) {
            return null;
        }
        File file = new File(path);
        try {
            byte[] data = Files.readAllBytes(file.toPath());
            String name = file.getName();
            int dot = name.lastIndexOf('.');
            String type = dot >= 0 ? name.substring(dot + 1).toLowerCase(Locale.US) : "";
            return new UploadFile(path, name, type, data, metadata);
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    public static String toContentType(String type) {
        if (type == null) {
            return "application/octet-stream";
        }
        switch (type.toLowerCase(Locale.US)) {
            case "jpg":
            case "jpeg":
                return "image/jpeg";
            case "png":
                return "image/png";
            case "zip":
                return "application/zip";
            case "mp4":
                return "video/mp4";
            case "json":
                return "application/json";
            default:
                return "application/octet-stream";
        }
    }

    /** Uploads the file and reports where the server keeps it. */
    public static PromisedTask<Void, Void, UploadFileResult> uploadFile(String token, FileType fileType, UploadFile file) {
        return BcServer.promise(() -> {
            if (file == null) {
                throw new IOException("Nothing to upload");
            }
            // The uploaded file's QR code service is in the library's settings: fetched once, when first needed.
            NetworkConfig.fetchIfMissing();
            String boundary = "----bc" + System.nanoTime();
            java.io.ByteArrayOutputStream body = new java.io.ByteArrayOutputStream();
            writePart(body, boundary, "token", token);
            writePart(body, boundary, "fileType", fileType.name());
            if (file.metadata != null) {
                writePart(body, boundary, "metadata", Model.toJson(file.metadata));
            }
            body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\""
                    + file.fileName + "\"\r\nContent-Type: " + toContentType(file.type) + "\r\n\r\n").getBytes("UTF-8"));
            body.write(file.data);
            body.write(("\r\n--" + boundary + "--\r\n").getBytes("UTF-8"));
            String json = BcServer.requestMultipart(BcServer.url("/file/upload", null), boundary, body.toByteArray());
            JSONObject object = new JSONObject(json);
            UploadFileResult result = new UploadFileResult();
            result.fileId = object.optLong("fileId");
            String url = object.optString("originalUrl", null);
            result.originalUrl = url != null ? Uri.parse(url) : null;
            return result;
        });
    }

    private static void writePart(java.io.ByteArrayOutputStream out, String boundary, String name, String value) throws IOException {
        if (value == null) {
            return;
        }
        out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + name + "\"\r\n\r\n" + value + "\r\n").getBytes("UTF-8"));
    }
}
