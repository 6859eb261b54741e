/*
 * Turns downloaded SKU archives into installed files. Each handler knows the URL and md5 of one
 * archive named in a SKU's metadata, checks whether that archive is on disk and intact, and when
 * run unzips it into the SKU's folder. The template handler then also loads the unzipped makeup
 * template into the panel data. DownloadAllHandler runs the template, image-zip and dfp-zip
 * handlers in that order, but only those whose archives pass the md5 check. Archive paths and
 * target folders come from SkuDownloader and DownloadFolderHelper for the handler's request.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.sku;

import android.text.TextUtils;

import com.google.common.collect.ImmutableList;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry.YMKDbTransaction;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.sku.SkuMetadata;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.download.LookDownloadInfo;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.utilities.DownloadFolderHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.template.PanelDataCenter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.template.TemplateUtils;
import com.pf.common.downloader.UnzipHelper;
import com.pf.common.utility.FileUtils2;
import com.pf.common.utility.Log;
import com.pf.common.utility.ThrowableUtils;
import com.pf.ymk.model.YMKPrimitiveData;

import java.io.File;
import java.io.IOException;
import java.net.URI;

final class SkuDownloadFileHandlers {

    /**
     * A wrapper of SkuMetadata.
     */
    public static class BaseSkuHandler {
        SkuMetadata metadata;

        BaseSkuHandler(SkuMetadata metadata) {
            this.metadata = metadata;
        }

        public SkuMetadata getMetadata() {
            return metadata;
        }

        /**
         * Does nothing here; DownloadAllHandler overrides it.
         */
        public void run() {
        }
    }

    public interface DownloadHandler {
        void run();

        String getUrl();

        boolean needsDownload();

        boolean isDownloaded();

        boolean hasUrl();

        boolean deleteDownload();
    }

    /**
     * Unzip the template and load it.
     */
    static class TemplateHandler extends AbstractDownloadHandler {
        TemplateHandler(SkuMetadata metadata) {
            super(new SkuDownloader.ContentZipRequest(metadata));
        }

        /**
         * The unzip must finish before loading, because the template is read from the folder the
         * archive was extracted to. A load error is logged and rethrown unchecked, and the
         * unzipped files stay in place.
         */
        @Override
        public void run() {
            super.run();
            TemplateUtils.TemplateProcessResult result = PanelDataCenter.loadTemplate(new File(SkuDownloader.getFolderPath(request)).getAbsolutePath() + File.separator,
                    "makeup_template.xml", YMKPrimitiveData.SourceType.SKU, YMKDbTransaction.Source.ADD_SKU_TEMPLATE);
            if (result.getError() != null) {
                // The template could not be loaded.
                Log.error("SkuDownloadFileHandlers", "insertToDb got exception, sku GUID: " + request.getUrl(), result.getError());
                throw ThrowableUtils.propagate(result.getError());
            }
        }

        @Override
        public String getUrl() {
            return request.getMetadata().getTemplateUrl();
        }

        @Override
        String getMd5() {
            return request.getMetadata().getContentZipMd5();
        }

        /**
         * Needs a download when either the folder or its makeup_template.xml is missing. This is
         * stricter than the base class, which checks only the folder.
         */
        @Override
        public boolean needsDownload() {
            File path = new File(DownloadFolderHelper.getSimpleThumbnailPath(getRequest()));
            return !new File(path.getAbsolutePath() + File.separator, "makeup_template.xml").exists()
                    || !path.exists();
        }
    }

    static class ImageZipHandler extends AbstractDownloadHandler {
        ImageZipHandler(SkuMetadata metadata, String consultationKey) {
            super(SkuDownloader.createRequest(metadata, SkuDownloader.DownloadType.IMAGE_ZIP, consultationKey));
        }

        @Override
        public String getUrl() {
            return request.getMetadata().getImageZipUrl();
        }

        @Override
        String getMd5() {
            return request.getMetadata().getImageZipMd5();
        }
    }

    static class DfpZipHandler extends AbstractDownloadHandler {
        DfpZipHandler(SkuMetadata metadata, String consultationKey) {
            super(SkuDownloader.createRequest(metadata, SkuDownloader.DownloadType.DFP_ZIP, consultationKey));
        }

        @Override
        public String getUrl() {
            return request.getMetadata().getDfpZipUrl();
        }

        @Override
        String getMd5() {
            return request.getMetadata().getDfpZipMd5();
        }
    }

    /**
     * Runs each handler whose downloaded file is present.
     */
    public static class DownloadAllHandler extends BaseSkuHandler {
        private final String consultationKey;

        DownloadAllHandler(SkuMetadata metadata, String consultationKey) {
            super(metadata);
            this.consultationKey = consultationKey;
        }

        /**
         * Handlers are built fresh on every run. A handler whose archive is absent or fails the
         * md5 check is skipped. An exception from one run propagates and stops the handlers after
         * it.
         */
        @Override
        public void run() {
            for (DownloadHandler handler : ImmutableList.of(
                    new TemplateHandler(getMetadata()),
                    new ImageZipHandler(getMetadata(), consultationKey),
                    new DfpZipHandler(getMetadata(), consultationKey))) {
                if (handler.isDownloaded()) {
                    handler.run();
                }
            }
        }
    }

    abstract static class AbstractDownloadHandler implements DownloadHandler {
        final SkuDownloader.SkuDownloadRequest request;

        AbstractDownloadHandler(SkuDownloader.SkuDownloadRequest request) {
            this.request = request;
        }

        /**
         * Unzips into a sibling folder with a _temp suffix. If the target does not exist, the temp
         * folder is renamed onto it; otherwise its contents are merged in with moveDirectory. Any
         * failure is rethrown unchecked. The finally block removes both the temp folder and the
         * archive whether or not the unzip worked, so a failed install needs a new download.
         */
        @Override
        public void run() {
            File toFolder = new File(SkuDownloader.getFolderPath(request));
            File tempFolder = new File(toFolder.getAbsolutePath() + "_temp");
            File downloadFile = getTargetFile();

            try {
                UnzipHelper.unzip(downloadFile, tempFolder);
                if (!toFolder.exists()) {
                    if (!tempFolder.renameTo(toFolder)) {
                        throw new IOException("Can't rename src=\"" + tempFolder + "\" to dst=\"" + toFolder + "\"");
                    }
                } else {
                    FileUtils2.moveDirectory(tempFolder, toFolder);
                }
            } catch (Throwable e) {
                throw ThrowableUtils.propagate(e);
            } finally {
                FileUtils2.delete(tempFolder);
                FileUtils2.delete(downloadFile);
            }
        }

        /**
         * True only for an existing archive whose md5 matches getMd5. A mismatch returns false and
         * keeps the file, while an exception during the check deletes the file before returning
         * false.
         */
        @Override
        public boolean isDownloaded() {
            File targetFile = getTargetFile();
            try {
                return targetFile.exists() && SkuDownloader.verifyMd5(getMd5(), targetFile);
            } catch (Throwable t) {
                FileUtils2.delete(targetFile);
            }
            return false;
        }

        /**
         * Checks only whether the request's target folder exists, not what it contains.
         */
        @Override
        public boolean needsDownload() {
            return !new File(DownloadFolderHelper.getSimpleThumbnailPath(getRequest())).exists();
        }

        /**
         * A null URI, or one with an empty path, counts as having no URL.
         */
        @Override
        public boolean hasUrl() {
            URI uri = getRequest().getUri();
            return !TextUtils.isEmpty(uri != null ? uri.getPath() : null);
        }

        /**
         * Returns the result of File.delete, so it is also false when no archive exists.
         */
        @Override
        public boolean deleteDownload() {
            return getTargetFile().delete();
        }

        /** The md5 the server gives for the handler's archive. */
        abstract String getMd5();

        LookDownloadInfo getRequest() {
            return request;
        }

        /**
         * The archive's cache location. run, isDownloaded and deleteDownload all use it, so they
         * act on the same file.
         */
        File getTargetFile() {
            return new File(SkuDownloader.getCachePath(request));
        }
    }
}
