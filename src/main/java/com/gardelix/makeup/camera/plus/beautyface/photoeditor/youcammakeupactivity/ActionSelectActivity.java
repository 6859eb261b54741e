/*
 * Shows a pop-up chooser for a redirect URL taken from the launching intent, together with an
 * optional "OldIntent" extra. Picking the photo library or the camera routes through
 * ActionUrlHelper: when the URL's first path segment equals the tryMakeupCollection string, the
 * try-makeup collection opens in "Edit" or "Live" mode, and otherwise the photo picker or the
 * camera opens. Every choice, and a tap outside, closes the chooser with a fade. After the first
 * layout pass, a bubble view is placed next to the tapped area described by the URL's query
 * parameters, or centred on screen if those parameters cannot be read.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupactivity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.BaseFragmentActivity;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.ActionUrlHelper;
import com.pf.common.checks.Checks;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.ResourceUtils;

import java.util.List;

public class ActionSelectActivity extends BaseFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_actionselect);

        Intent intent = getIntent();
        // Either extra may be absent. Every use of them below sits inside try blocks.
        final String redirectUrl = intent.getStringExtra("RedirectUrl");
        final Intent oldIntent = intent.getParcelableExtra("OldIntent");

        View itemPickPhoto = findViewById(R.id.itemPhotoLibrary);
        if (itemPickPhoto != null) {
            itemPickPhoto.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        Uri originalUri = Uri.parse(redirectUrl);
                        List<String> pathSegments = originalUri.getPathSegments();
                        // For example, a path of "/<tryMakeupCollection>/x" leads to the
                        // collection, while an empty path or any other first segment leads to the
                        // picker. Any failure here is only logged.
                        if (!CollectionUtils.isEmpty(pathSegments) && getString(R.string.tryMakeupCollection).equals(pathSegments.get(0))) {
                            ActionUrlHelper.openTryMakeupCollection(ActionSelectActivity.this, originalUri, "Edit", oldIntent);
                        } else {
                            ActionUrlHelper.openPhotoPicker(ActionSelectActivity.this, originalUri, oldIntent);
                        }
                    } catch (Throwable e) {
                        Log.e("ActionSelectActivity", "", e);
                    } finally {
                        // The finally block closes the chooser even when opening the target
                        // failed.
                        finishWithAnimation();
                    }
                }
            });
        }

        View itemCamera = findViewById(R.id.itemTakePhoto);
        if (itemCamera != null) {
            itemCamera.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        Uri originalUri = Uri.parse(redirectUrl);
                        List<String> pathSegments = originalUri.getPathSegments();
                        if (!CollectionUtils.isEmpty(pathSegments) && getString(R.string.tryMakeupCollection).equals(pathSegments.get(0))) {
                            // Uses the same routing as the photo item, but opens the collection in
                            // "Live" mode or opens the camera.
                            ActionUrlHelper.openTryMakeupCollection(ActionSelectActivity.this, originalUri, "Live", oldIntent);
                        } else {
                            ActionUrlHelper.openCamera(ActionSelectActivity.this, originalUri, oldIntent);
                        }
                    } catch (Throwable e) {
                        Log.e("ActionSelectActivity", "", e);
                    } finally {
                        finishWithAnimation();
                    }
                }
            });
        }

        final View itemTryIt = findViewById(R.id.item_wrap_photo);
        if (itemTryIt != null) {
            ViewTreeObserver vto = itemTryIt.getViewTreeObserver();
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // The listener is removed first so the placement runs only once, not on every
                    // later layout pass.
                    itemTryIt.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                    try {
                        Uri uri = Uri.parse(redirectUrl);
                        // A missing parameter fails checkNotNull and a non-numeric one fails
                        // parseInt. Either failure falls through to the centred placement in the
                        // catch block.
                        int tryItPositionX = Integer.parseInt(Checks.checkNotNull(uri.getQueryParameter("_tryItPositionX")));
                        int tryItPositionY = Integer.parseInt(Checks.checkNotNull(uri.getQueryParameter("_tryItPositionY")));
                        int tryItWidth = Integer.parseInt(Checks.checkNotNull(uri.getQueryParameter("_tryItWidth")));
                        int tryItHeight = Integer.parseInt(Checks.checkNotNull(uri.getQueryParameter("_tryItHeight")));

                        // This centres the bubble horizontally on the tapped area. For example,
                        // positionX 100 and width 200 give centerX 200, and a bubble 120 px wide
                        // gets x = 140.
                        int centerX = tryItPositionX + tryItWidth / 2;
                        int x = centerX - itemTryIt.getWidth() / 2;

                        // Tries to place the bubble above the area with a gap of R.dimen.t2dp. For
                        // example, positionY 500, a bubble height of 150 and a 4 px gap give 346,
                        // which is not negative, so the bubble goes above.
                        int tryItTopMargin = tryItPositionY - itemTryIt.getHeight() - ResourceUtils.getDimensionPixelSize(R.dimen.t2dp);
                        if (tryItTopMargin >= 0) {
                            itemTryIt.setX(x);
                            itemTryIt.setY(tryItTopMargin);
                        } else {
                            // When there is no room above, for example with positionY 100, the
                            // bubble goes below the area and uses the rotated background.
                            int tryItBottomMargin = tryItPositionY + tryItHeight + ResourceUtils.getDimensionPixelSize(R.dimen.t2dp);
                            itemTryIt.setBackgroundResource(R.drawable.bg_actionselect_rotate);
                            itemTryIt.setX(x);
                            itemTryIt.setY(tryItBottomMargin);
                        }
                    } catch (Exception e) {
                        // The fallback centres the bubble on the display. For example, a width of
                        // 1080 and a bubble 400 px wide give x = 340.
                        DisplayMetrics metricsB = new DisplayMetrics();
                        getWindowManager().getDefaultDisplay().getMetrics(metricsB);
                        itemTryIt.setBackgroundResource(R.drawable.bg_actionselect);
                        itemTryIt.setX((metricsB.widthPixels - itemTryIt.getWidth()) / 2);
                        itemTryIt.setY((metricsB.heightPixels - itemTryIt.getHeight()) / 2);
                    }
                }
            });
        }

        View itemOutside = findViewById(R.id.itemOutside);
        if (itemOutside != null) {
            // A tap on the surrounding area dismisses the chooser without taking any action.
            itemOutside.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finishWithAnimation();
                }
            });
        }
    }

    private void finishWithAnimation() {
        finish();
        // Called right after finish, this replaces the exit transition: there is no enter
        // animation, and the closing screen fades out quickly.
        overridePendingTransition(0, R.anim.fade_out_faster);
    }
}
