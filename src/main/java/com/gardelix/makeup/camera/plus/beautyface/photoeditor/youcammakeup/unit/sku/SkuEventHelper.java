/*
 * Turns a ButtonStatus into click-event parameters. toSkuEventParams always writes the
 * availability as "yes" or "no", and adds the URL only when the button has one.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.sku;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;

/** Turns the state of a SKU item's button into the extra parameters of its click event. */
public final class SkuEventHelper {
    private SkuEventHelper() {
    }

    /** Whether a button (purchase, free sample, more info) is shown and where it leads. */
    public static final class ButtonStatus {
        private final boolean available;
        private final URI uri;

        public ButtonStatus(boolean available, URI uri) {
            this.available = available;
            this.uri = uri;
        }

        public boolean isAvailable() {
            return available;
        }

        public URI getUri() {
            return uri;
        }
    }

    public static Map<String, String> toSkuEventParams(ButtonStatus status) {
        // A fresh HashMap on each call, so the caller may add its own keys to it.
        Map<String, String> params = new HashMap<>();
        params.put("available", status.isAvailable() ? "yes" : "no");
        // A null URI and a URI whose text is empty both leave out "url": an available button
        // without a URI gives only {available=yes}.
        String url = status.getUri() != null ? status.getUri().toString() : "";
        if (!url.isEmpty()) {
            params.put("url", url);
        }
        return params;
    }
}
