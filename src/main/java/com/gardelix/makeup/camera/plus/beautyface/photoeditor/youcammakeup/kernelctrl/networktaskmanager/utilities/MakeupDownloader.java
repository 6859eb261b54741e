/*
 * Wraps DownloadMakeupHelper in a builder-style API. A Request is made from guids or a url, may
 * set the template source, and its create() builds the helper's request into a Download. asSingle
 * hands the work to the helper's execute and returns a Single that yields the item's guid.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.utilities;

import com.pf.ymk.model.YMKPrimitiveData;

import java.util.List;

import io.reactivex.Single;

/** Downloads makeup items (looks) by guid or url through {@link DownloadMakeupHelper}. */
public final class MakeupDownloader {
    private MakeupDownloader() {
    }

    /** What to download and as which template source. */
    public static final class Request {
        /**
         * setTemplateSource changes this spec in place and returns the same Request, so calls can
         * be chained before create.
         */
        private final DownloadMakeupHelper.DownloadRequestSpec spec;

        private Request(DownloadMakeupHelper.DownloadRequestSpec spec) {
            this.spec = spec;
        }

        public static Request forGuids(List<String> guids) {
            return new Request(DownloadMakeupHelper.DownloadRequestSpec.of(guids));
        }

        public static Request forUrl(String url, String guid) {
            return new Request(DownloadMakeupHelper.DownloadRequestSpec.of(url, guid));
        }

        public Request setTemplateSource(YMKPrimitiveData.SourceType sourceType) {
            spec.setSourceType(sourceType);
            return this;
        }

        public Download create() {
            // The spec is built at this point, so set the template source before calling create.
            return new Download(spec.build());
        }
    }

    /** One download; it runs when its single is subscribed. */
    public static final class Download {
        private final DownloadMakeupHelper.DownloadRequest request;

        private Download(DownloadMakeupHelper.DownloadRequest request) {
            this.request = request;
        }

        public Download start() {
            return this;
        }

        /** Emits the guid of the downloaded item; replaceExisting downloads it again when it is there. */
        public Single<String> asSingle(boolean replaceExisting) {
            return request.execute(replaceExisting);
        }
    }
}
