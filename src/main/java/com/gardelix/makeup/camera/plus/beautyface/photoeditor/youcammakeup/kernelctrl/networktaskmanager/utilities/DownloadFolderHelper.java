/*
 * Builds download paths in app storage and can create download files on disk. Paths include fixed
 * folders under the download root, per-task folders from a LookDownloadInfo, per-guid folders for
 * templates and makeup items, and thumbnail paths from thumbnail requests. Roots come from
 * getStorageFolder and getAlternateStorageFolder, which pick Globals folders through
 * isExternalStorageEnabled; temp paths come from TempFolderHelper instead. The create methods make
 * the parent folders and an empty file, and their try variants turn any failure into null. No
 * state is kept, so each call recomputes its path.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.utilities;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.Globals;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.YMKNetworkAPI;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.download.LookDownloadInfo;

import java.io.File;
import java.io.IOException;
import java.net.URI;

public enum DownloadFolderHelper {
    ;

    public static String getDownloadFolder() {
        return getStorageFolder() + "/" + "download";
    }

    public static String getInplaceFolder() {
        return getDownloadFolder() + "/" + "inplace";
    }

    public static String getIdSystemDataFolder() {
        return getDownloadFolder() + "/" + "id_system_data";
    }

    public static String getTaskDownloadFolder(LookDownloadInfo info) {
        return getStorageFolder() + "/" + "download" + "/" + info.getFileName() + "/" + info.getTimeoutMillis() + "_" + info.getUrl();
    }

    public static String getTaskDownloadFilePath(LookDownloadInfo info) {
        // Joins the task folder text to the last segment of the URI path with "_": URI path
        // "/a/b.zip" turns .../looks/30000_u1 into .../looks/30000_u1_b.zip, a file beside that
        // folder rather than inside it.
        return getStorageFolder() + "/" + "download" + "/" + info.getFileName() + "/" + info.getTimeoutMillis() + "_" + info.getUrl() + "_" + new File(info.getUri().getPath()).getName();
    }

    public static String getTempTaskDownloadFolder(LookDownloadInfo info) {
        // Same layout as getTaskDownloadFolder, rooted at TempFolderHelper's temp folder instead
        // of the storage folder.
        return TempFolderHelper.getTempFolder() + "/" + "download" + "/" + info.getFileName() + "/" + info.getTimeoutMillis() + "_" + info.getUrl();
    }

    /** Where a look template is downloaded to, one folder per template guid. */
    public static String getTemplateFolder(com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.event.MakeupTemplate template) {
        return getStorageFolder() + "/" + "download" + "/" + "template" + "/" + template.getGuid();
    }

    /** Where a makeup item is downloaded to, one file per item guid. */
    public static String getFolderPath(com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.makeup.MakeupItemMetadata metadata) {
        // Delegates to getMetadataFolder, so both return the same download/makeup/<guid> path.
        return getMetadataFolder(metadata);
    }

    public static String getMetadataFolder(com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.makeup.MakeupItemMetadata metadata) {
        return getStorageFolder() + "/" + "download" + "/" + "makeup" + "/" + metadata.getGuid();
    }

    public static String getLauncherBannerFolder() {
        return getStorageFolder() + "/" + "download" + "/" + "launcher_banner";
    }

    public static boolean isExternalStorageEnabled() {
        // Returns false, so getStorageFolder and getAlternateStorageFolder resolve to the internal
        // Globals folders; TempFolderHelper has its own separate switch.
        return false;
    }

    public static String getStorageFolder() {
        return isExternalStorageEnabled() ? Globals.getExternalStorageFolder() : Globals.getInternalStorageFolder();
    }

    public static String getAlternateStorageFolder() {
        return isExternalStorageEnabled() ? Globals.getExternalAlternateFolder() : Globals.getInternalAlternateFolder();
    }

    public static String getThumbnailPath(YMKNetworkAPI.ThumbnailRequest thumbnailRequest) {
        File localFile = new File(thumbnailRequest.getUri().getPath());
        StringBuilder sb = new StringBuilder();
        sb.append(getAlternateStorageFolder());
        sb.append("/");
        sb.append(thumbnailRequest.getFolderName());
        sb.append("/");
        sb.append("thumbnail");
        // A non-null alternate id replaces the id as the folder name; the id is used only when no
        // alternate id is set.
        if (thumbnailRequest.getAlternateId() == null) {
            sb.append("/");
            sb.append(thumbnailRequest.getId());
        } else {
            sb.append("/");
            sb.append(thumbnailRequest.getAlternateId());
        }
        sb.append("/");
        sb.append(localFile.getPath().hashCode());
        sb.append("_");
        sb.append(localFile.getName());
        return sb.toString();
    }

    /**
     * Same layout as getThumbnailPath, but always keyed by the request id, with no alternate id
     * check.
     */
    public static String getSimpleThumbnailPath(YMKNetworkAPI.SimpleThumbnailRequest thumbnailRequest) {
        File localFile = new File(thumbnailRequest.getUri().getPath());
        StringBuilder sb = new StringBuilder();
        sb.append(getAlternateStorageFolder());
        sb.append("/");
        sb.append(thumbnailRequest.getFolderName());
        sb.append("/");
        sb.append("thumbnail");
        sb.append("/");
        sb.append(thumbnailRequest.getId());
        sb.append("/");
        sb.append(localFile.getPath().hashCode());
        sb.append("_");
        sb.append(localFile.getName());
        return sb.toString();
    }

    /** The thumbnail path of a downloaded look: kept under the "look" folder by the look's guid. */
    public static String getSimpleThumbnailPath(com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.makeup.MakeupItemMetadata metadata) {
        String url = metadata.getThumbnailUrl();
        // A null thumbnail url is passed on as an empty string, since URI.create rejects null.
        return getSimpleThumbnailPath(new YMKNetworkAPI.SimpleThumbnailRequest(metadata.getGuid(), "look", URI.create(url != null ? url : "")));
    }

    /** The thumbnail path of a download: its file name is the folder and its url the id. */
    public static String getSimpleThumbnailPath(LookDownloadInfo info) {
        return getSimpleThumbnailPath(new YMKNetworkAPI.SimpleThumbnailRequest(info.getUrl(), info.getFileName(), info.getUri()));
    }

    public static File createTempDownloadFile(URI uri) throws IOException {
        File file = new File(uri.getPath());
        // The System.nanoTime subfolder keeps calls apart by time, so two downloads with the same
        // file name get separate temp files; e.g. URI path "/x/a.zip" gives
        // <temp>/download/<nanos>/a.zip.
        String path = TempFolderHelper.getTempFolder() + "/download/" + System.nanoTime() + "/" + file.getName();
        File targetFile = new File(path);
        targetFile.getParentFile().mkdirs();
        // An already existing file is kept as it is; a failure to create surfaces as IOException.
        targetFile.createNewFile();
        return targetFile;
    }

    public static File tryCreateTempDownloadFile(URI uri) {
        try {
            return createTempDownloadFile(uri);
        } catch (Throwable ignore) {
            return null;
        }
    }

    public static File createDownloadFile(String baseFolder, URI uri) throws IOException {
        File file = new File(uri.getPath());
        // No unique subfolder here, so every URI ending in the same file name maps to the same
        // <baseFolder>/download/<name> file.
        String path = baseFolder + "/download/" + file.getName();
        File targetFile = new File(path);
        targetFile.getParentFile().mkdirs();
        targetFile.createNewFile();
        return targetFile;
    }

    public static File tryCreateDownloadFile(String baseFolder, URI uri) {
        try {
            return createDownloadFile(baseFolder, uri);
        } catch (Throwable ignore) {
            return null;
        }
    }


    public static String getAcneAnimationFolder() {
        return DownloadFolderHelper.getDownloadFolder() + "/" + "acne_animation";
    }
    public static String getTempAcneAnimationFolder() {
        // Mirrors getAcneAnimationFolder under the temp root instead of the download folder.
        return TempFolderHelper.getTempFolder() + "/" + "download" + "/" + "acne_animation";
    }
}
