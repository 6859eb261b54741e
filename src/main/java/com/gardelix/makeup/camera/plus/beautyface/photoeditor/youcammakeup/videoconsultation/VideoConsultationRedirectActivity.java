/*
 * Passes a consultation link on to the consultation user screen. startRedirect puts the link in
 * the intent data and the source page's enum name under REDIRECT_PAGE. onCreate copies both onto a
 * new intent for VideoConsultationUserActivity and finishes, so this activity is only a stop on
 * the way. A RedirectRequest can be made only through its builder, since its constructor is
 * private.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.videoconsultation;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

/**
 * Opens the consultation screen for a consultation link, noting which page of the app the link
 * was followed from ("REDIRECT_PAGE").
 */
public class VideoConsultationRedirectActivity extends Activity {
    /** The page a consultation link was shown on. */
    public enum RedirectPage {
        TILE, BANNER, PUSH, DEEP_LINK
    }

    /** A consultation link and the page it came from. */
    public static final class RedirectRequest {
        public final Uri uri;
        public final RedirectPage page;

        private RedirectRequest(Uri uri, RedirectPage page) {
            this.uri = uri;
            this.page = page;
        }

        /**
         * Takes both values up front without checking them; a null page makes startRedirect throw
         * when it calls name().
         */
        public static final class RedirectRequestBuilder {
            private final Uri uri;
            private final RedirectPage page;

            public RedirectRequestBuilder(Uri uri, RedirectPage page) {
                this.uri = uri;
                this.page = page;
            }

            public RedirectRequest build() {
                return new RedirectRequest(uri, page);
            }
        }
    }

    public static void startRedirect(Activity activity, RedirectRequest request) {
        activity.startActivity(new Intent(activity, VideoConsultationRedirectActivity.class)
                .setData(request.uri)
                .putExtra("REDIRECT_PAGE", request.page.name()));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startActivity(new Intent(this, VideoConsultationUserActivity.class)
                .setData(getIntent().getData())
                .putExtra("REDIRECT_PAGE", getIntent().getStringExtra("REDIRECT_PAGE")));
        finish();
    }
}
