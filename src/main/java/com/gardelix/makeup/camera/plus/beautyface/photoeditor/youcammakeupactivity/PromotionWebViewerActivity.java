/*
 * Extends the web viewer: only after the parent's onCreate has set up the page does the QR-code
 * flag replace the url field with a file URL of the stored QR code and open it.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupactivity;

import android.os.Bundle;
import android.text.TextUtils;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupconsultation.WebPageManager;

/**
 * A promotion page of the consultation brand, shown over the camera. The camera screens keep their
 * permission dialogs away while it shows. With AI_RECOMMEND_RETURN_TO_QR_CODE it opens the brand's
 * downloaded QR code page instead of the RedirectUrl.
 */
public class PromotionWebViewerActivity extends WebViewerExActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getIntent().getBooleanExtra("AI_RECOMMEND_RETURN_TO_QR_CODE", false)) {
            String qrCodePath = WebPageManager.getQrCodePath();
            if (!TextUtils.isEmpty(qrCodePath)) {
                url = "file://" + qrCodePath;
                openUrl(url);
            }
        }
    }

    /** Closes the promotion and returns to the screen below it. */
    public void closePage() {
        finish();
    }
}
