/*
 * Shows a photo next to a QR code picture for it. The QR code comes from the intent when given;
 * otherwise the photo is uploaded and the returned address is exchanged for a QR code picture.
 * That result is kept in a static map keyed by the photo URI, so a later visit for the same photo
 * skips both network calls. A failure at any step shows an error layout after one second, and
 * tapping it restores the content and starts loading again. Views are bound and loading starts in
 * onResume, so every resume runs the lookup again.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupactivity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.BaseFragmentActivity;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.Globals;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry.YMKPhoto_QrcodeEvent;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.status.StatusManager;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupconsultation.ConsultationModeUnit;
import com.pf.common.futures.FutureCallback2;
import com.pf.common.futures.FutureUtils;
import com.pf.common.utility.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import w.LoadingCircleView;

public class PhotoQRCodeActivity extends BaseFragmentActivity {

    /**
     * Shared by all instances and kept until clearCache is called; an entry is added only after
     * both the upload and the QR query succeed.
     */
    private static final Map<Uri/*Image URI*/, Uri/*QR code URI*/> uriCache = new HashMap<>();

    private View errorLayout;
    private View contentLayout;
    private LoadingCircleView loadingView;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_qr_code);
    }

    @Override
    protected void onResume() {
        super.onResume();
        StatusManager.getInstance().setImagePath("photoQRCode");
        Globals.getInstance().setPausedActivityName(null);
        bindViews();
    }

    private void bindViews() {
        errorLayout = findViewById(R.id.photoQRCodeErrorLayout);
        contentLayout = findViewById(R.id.photoQRCodeContentLayout);
        loadingView = (LoadingCircleView) findViewById(R.id.photoQRCodeLoadingLayout);

        findViewById(R.id.photoQRCodeBackBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When this is the only screen in its task, the launcher is started before
                // finishing, so closing does not just end the task.
                if (PhotoQRCodeActivity.this.isTaskRoot()) {
                    Intent intent = new Intent(PhotoQRCodeActivity.this, LauncherActivity.class);
                    PhotoQRCodeActivity.this.startActivity(intent);
                }
                PhotoQRCodeActivity.this.finish();
            }
        });

        // The preview is shown whether or not a QR code has been found yet.
        Uri uri = getIntent().getParcelableExtra("KEY_IMAGE_URI");
        showPhotoPreview(uri);
        loadQrCode();
    }

    private void loadQrCode() {
        loadingView.setVisibility(View.VISIBLE);
        loadingView.start();

        // A QR code URI passed in the intent takes priority over both the cache and the upload.
        Uri qrcodeUri = getIntent().getParcelableExtra("KEY_QR_CODE_URI");
        if (qrcodeUri == null) {
            final Uri uri = getIntent().getParcelableExtra("KEY_IMAGE_URI");
            // A second open for the same image URI finds it here and goes straight to showImage
            // with no network calls.
            if (uriCache.containsKey(uri)) {
                showImage(uriCache.get(uri));
            } else {
                decodeQrCode(uri);
            }
        } else {
            showImage(qrcodeUri);
        }
    }

    private void showImage(Uri uriQrDecode) {
        ImageView qrCodeView = (ImageView)findViewById(R.id.photoQRCodeContentImage);
        qrCodeView.setImageURI(uriQrDecode);
        // Only this success path hides the spinner; the error path does not change loadingView.
        loadingView.setVisibility(View.GONE);
        logShowEvent();
    }

    private void logShowEvent() {
        // The event is sent only when the intent yields a source; otherwise nothing is logged.
        YMKPhoto_QrcodeEvent.Source source = YMKPhoto_QrcodeEvent.Source.fromIntent(getIntent());
        if (source != null) {
            new YMKPhoto_QrcodeEvent.Builder(YMKPhoto_QrcodeEvent.Operation.SHOW, source).send();
        }
    }

    private void decodeQrCode(final Uri imageUri) {
        // A missing image URI goes straight to the delayed error layout.
        if (imageUri != null) {
            // The upload takes the URI's path, so it expects a URI whose path names a local file.
            FutureUtils.addCallback(ConsultationModeUnit.uploadFile(imageUri.getPath()), new FutureCallback2<Uri>() {

                @Override
                public void onSuccess(Uri uri) {
                    cacheAndShow(imageUri, uri);
                }

                @Override
                public void onFailure(Throwable t) {
                    showErrorWithRetry();
                }
            });
        } else {
            showErrorWithRetry();
        }
    }

    public static void clearCache() {
        uriCache.clear();
    }

    // With the uploaded image url, asks for the QR code picture
    private void cacheAndShow(final Uri imageUri, final Uri uri) {
        // Sends the current time in milliseconds with the uploaded address; the cache key is the
        // original image URI, not the uploaded one.
        FutureUtils.addCallback(ConsultationModeUnit.queryPhotoQrCode(System.currentTimeMillis(), uri), new FutureCallback2<Uri>() {
            @Override
            public void onSuccess(Uri decodedUri) {
                uriCache.put(imageUri, decodedUri);
                showImage(decodedUri);
            }

            @Override
            public void onFailure(Throwable t) {
                showErrorWithRetry();
            }
        });
    }

    private void showErrorWithRetry() {
        Runnable showRetry = new Runnable() {
            @Override
            public void run() {
                contentLayout.setVisibility(View.GONE);
                errorLayout.setVisibility(View.VISIBLE);
                errorLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        contentLayout.setVisibility(View.VISIBLE);
                        errorLayout.setVisibility(View.GONE);
                        // Removes its own listener so further taps do nothing while the reload
                        // runs.
                        errorLayout.setOnClickListener(null);
                        loadQrCode();
                    }
                });
            }
        };

        // One second, converted by TimeUnit to 1000 ms for postDelayed.
        long delayShowError = 1L;
        Globals.postDelayed(showRetry, TimeUnit.SECONDS.toMillis(delayShowError));
    }

    private void showPhotoPreview(Uri uri) {
        if (uri == null) {
            // Only logs and leaves the preview empty; bindViews still goes on to load the QR code.
            Log.error("PhotoQRCodeActivity", "image uri should not be null");
            return;
        }
        ImageView previewImage = (ImageView)findViewById(R.id.photoQRCodeImage);
        previewImage.setImageURI(uri);
    }

    @Override
    protected void onPause() {
        Globals.getInstance().setPausedActivityName("photoQRCode");
        super.onPause();
    }
}
