/*
 * Holds the result type of a sku metadata request and the builder that makes it; the outer class
 * only groups them and cannot be created. The builder copies the collections it is given into
 * unmodifiable lists, so later changes to the caller's collections do not reach a built result.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.sku;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.sku.SkuMetadata;
import java.util.ArrayList;

import java.util.Collection;
import java.util.Collections;

/**
 * The outcome of a sku metadata request: the metadata, whether the memory cache must be reset
 * before it is used, and the ids of stored skus the server no longer lists.
 */
public final class SkuResults {
    private SkuResults() {
    }

    public static final class SkuResult {
        public final Collection<SkuMetadata> metadata;
        /**
         * True only when markCached was called on the builder; false otherwise.
         */
        public final boolean cached;
        public final Collection<String> ids;

        private SkuResult(SkuResultBuilder builder) {
            metadata = builder.metadata;
            cached = builder.cached;
            ids = builder.ids;
        }
    }

    public static final class SkuResultBuilder {
        private final Collection<SkuMetadata> metadata;
        private boolean cached;
        /**
         * Starts as an empty list, so a result built without setIds never has null ids.
         */
        private Collection<String> ids = Collections.emptyList();

        public SkuResultBuilder(Collection<SkuMetadata> metadata) {
            // A null collection becomes an empty list, so the metadata of a result is never null.
            this.metadata = metadata != null ? Collections.unmodifiableList(new ArrayList<>(metadata)) : Collections.<SkuMetadata>emptyList();
        }

        /** The memory cache is stale (language changed or consultation expired). */
        public SkuResultBuilder markCached() {
            cached = true;
            return this;
        }

        public SkuResultBuilder setIds(Collection<String> ids) {
            this.ids = ids != null ? Collections.unmodifiableList(new ArrayList<>(ids)) : Collections.<String>emptyList();
            return this;
        }

        public SkuResult build() {
            return new SkuResult(this);
        }
    }
}
