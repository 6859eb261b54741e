/*
 * Shows a captured photo with its effect applied and offers retake, save, share, makeup editing,
 * collage and a register-benefits banner. Saving goes through saveImage: an un-applied-look check
 * runs on a background pool, then the photo export, then a short saved notice on the main thread.
 * The result is cached so that later save or share taps reuse it. The click listeners share the
 * busy, isSaved and saveFuture fields, and dismiss cancels a pending save. A static show counter,
 * raised on creation and on each return to the foreground, decides when the banner appears.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.share;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import com.cyberlink.beautycircle.Intents;
import com.cyberlink.beautycircle.controller.activity.MainActivity;
import com.cyberlink.beautycircle.controller.clflurry.ClFlurryTracker;
import com.cyberlink.beautycircle.utility.AccountManager;
import com.google.common.collect.ImmutableSet;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListenableFutureTask;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.ActivityCameraHost;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.Globals;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.MediaHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.Meri_Add_Wali_Class;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.BaseDialogFragment;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry.YMKHairCamEvent;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry.YMKHairCamPreviewpage;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry.YMKLiveCamEvent;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry.YMKLiveCamPreviewpage;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry.YMKResultPageEvent;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry.YMKSaveEvent;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry.YMKSavingPageEvent;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry.YMKShareToEvent;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry.LookChangeChecker;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.AlbumEntry;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelaccess.KernelAccess;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.ShareActionProvider;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.dataeditcenter.DataEditCenter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.requests.ConfigCheckRequest;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.preference.PreferenceHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.status.StatusManager;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.viewengine.EngineImageInput;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.viewengine.ViewEngine;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.masteraccess.Exporter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.BusySession;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.ViewOptions;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.CloudAlbumFullToast;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupactivity.EditViewActivity;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.CameraCtrl;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.unit.PhotoExportHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.dialogs.ShareDialog2;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.livemakeup.EditDataHolder;
import com.pf.common.android.ForegroundObserver;
import com.pf.common.concurrent.CallingThread;
import com.pf.common.futures.FutureCallback2;
import com.pf.common.futures.FutureUtils;
import com.pf.common.utility.Log;
import com.pf.common.utility.Toaster;
import com.pf.common.utility.PermissionChecker;
import com.pf.makeupcam.camera.LiveMakeupCtrl;

import io.reactivex.functions.Consumer;

import java.util.Set;
import java.util.UUID;

import w.dialogs.BaseDialog;

/**
 * Built only through Builder, since the constructor is private. The constructor also writes the
 * static isHairCam and ShareActionProvider.pendingLookBuilder.
 */
public final class SharePhotoDialog extends BaseDialog {

    /**
     * Preview show counts at which the register benefits view is shown
     */
    private static final Set<Integer> SHOW_COUNT_TRIGGERS = ImmutableSet.of(1, 5, 10);
    /**
     * The counter is static, so it carries across dialog instances and is never reset on dismiss.
     * For example, the first dialog makes it 1 and the banner may show; a later return from the
     * background makes it 2 and hides the banner.
     */
    private static int showCount = 0;

    /**
     * Set together with showFrameButton through setCollageAction. onCollageClick runs it without a
     * null check, so it must be non-null whenever the frame button is visible.
     */
    private final Runnable collageAction;
    private final Bitmap originalBitmap;
    private final Bitmap effectBitmap;
    /**
     * When true, the makeup button registers the live result bitmap as the editor's image before
     * starting the editor.
     */
    private final boolean flattenEffect;
    /**
     * Builder defaults this to NO_OP, so it is null only if setCallback(null) is passed. Both the
     * save callbacks and the share flow report their outcomes through it.
     */
    final SaveStateListener callback;
    private final boolean showFrameButton;

    private View previewArea;
    private ImageView originalPreview;
    private ImageView effectPreview;
    private View saveButton;
    private View shareButton;
    private View makeupButton;
    private View frameButton;
    private View retakeButton;
    private View registerBenefitsView;

    /**
     * Created in onCreate and released in dismiss, so dismiss depends on onCreate having run.
     */
    private ForegroundObserver observer;
    /**
     * Set just before opening login, so the next return to the foreground is neither counted nor
     * logged as a preview.
     */
    private boolean skipNextPreview;

    /* builder related start */
    private SharePhotoDialog(Builder builder) {
        super(builder.activity, R.layout.dialog_share_photo);
        effectBitmap           = builder.effectBitmap;
        originalBitmap         = builder.originalBitmap;
        flattenEffect          = builder.flattenEffect;
        callback               = builder.callback;
        collageAction          = builder.collageAction;
        showFrameButton        = builder.showFrameButton;
        // The builder is static and replaced by each new dialog. It is cleared in dismiss and
        // given the look after a successful save. shareSource stays null if setShareSource was
        // never called.
        ShareActionProvider.pendingLookBuilder = new ShareActionProvider.ShareLookInfo.Builder(builder.shareSource);
        // Because isHairCam is static, the most recently constructed dialog decides which
        // analytics events every instance sends.
        isHairCam = CameraCtrl.isHairCam(builder.activity.getIntent());
    }
    /* builder related end */

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // bindViews must run first: bindListeners attaches to the views it finds, and the observer
        // callback touches registerBenefitsView.
        bindViews();
        bindListeners();
        applyPanelBackground();
        setupObserver();
        // SaveCallback calls meraAD after a successful save, so that flow relies on onCreate
        // having run.
        this.meraAD = new Meri_Add_Wali_Class(getContext());
    }

    @Override
    public void dismiss() {
        super.dismiss();
        ListenableFuture<Exporter.ExportResult> tmp = saveFuture;
        // A pending save is cancelled with interruption. A finished future is left as it is, since
        // cancel has no effect on a completed future.
        if (tmp != null && !tmp.isCancelled()) {
            tmp.cancel(true);
        }
        observer.release();
        ShareActionProvider.pendingLookBuilder = null;
    }

    /**
     * Logs a preview SHOW event and nothing else. The counter and banner updates happen in the
     * observer around this call.
     */
    static void onPreviewShown() {
        logPreviewShown();
    }

    private void setupObserver() {
        // The first show is logged here; later shows are logged from onForeground.
        logPreviewShown();
        observer = new ForegroundObserver(getActivity()) {
            @Override
            protected void onForeground() {
                // The skip flag is consumed once: the first foreground return after
                // openBenefitsLogin is ignored, and the one after that counts again.
                if (skipNextPreview) {
                    skipNextPreview = false;
                } else {
                    onPreviewShown();
                    // The count is raised before the banner check. For example, 4 becomes 5, and
                    // the banner reappears if there is no account token.
                    showCount++;
                    updateBenefitsVisibility();
                }
            }
        };
    }

    private static void logPreviewShown() {
        if (isHairCam) {
            new YMKHairCamPreviewpage(YMKHairCamPreviewpage.Operation.SHOW).send();
        } else {
            new YMKLiveCamPreviewpage(YMKLiveCamPreviewpage.Operation.SHOW).send();
        }
    }

    /**
     * The effect preview starts visible and the original hidden. A long press swaps them, and the
     * touch listener swaps them back.
     */
    private void bindViews() {
        previewArea = findViewById(R.id.previewArea);
        originalPreview = (ImageView) findViewById(R.id.previewOriginal);
        originalPreview.setImageBitmap(originalBitmap);
        originalPreview.setVisibility(View.INVISIBLE);

        effectPreview = (ImageView) findViewById(R.id.previewEffect);
        effectPreview.setImageBitmap(effectBitmap);
        effectPreview.setVisibility(View.VISIBLE);

        shareButton = findViewById(R.id.shareButton);
        retakeButton = findViewById(R.id.videoRetakeButton);
        frameButton = findViewById(R.id.frameButton);
        makeupButton = findViewById(R.id.makeupButton);
        saveButton = findViewById(R.id.saveButton);
        frameButton.setVisibility(showFrameButton?View.VISIBLE:View.GONE);
        SharePhotoDialog self = SharePhotoDialog.this;
        frameButton.setOnClickListener(getHost().getClickDebouncer().wrap(self::onCollageClick));
        // Creating the dialog counts as one preview show, so the banner's visibility is decided
        // from the new count.
        showCount++;
        registerBenefitsView = findViewById(R.id.registerBenefits);
        updateBenefitsVisibility();

        // Padding needs the preview's laid-out size, which is zero before the first layout pass.
        // The listener removes itself so the padding is applied only once.
        originalPreview.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                originalPreview.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                applyPreviewPadding(effectBitmap.getWidth(), effectBitmap.getHeight());
            }
        });
    }

    /**
     * Ignored while busy. Otherwise it logs a COLLAGE event and runs the builder's collage action.
     */
    private void onCollageClick(View view) {
        if (busy) {
            return;
        }
        new YMKLiveCamPreviewpage(YMKLiveCamPreviewpage.Operation.COLLAGE).send();
        collageAction.run();
    }

    private void bindListeners() {
        // The detector drives the long press that reveals the original image, so every touch
        // event, including down, must reach it.
        final GestureDetector detector = new GestureDetector(getContext(), new PreviewGestureListener());
        previewArea.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Show back effect preview view and hide original one if long press to show preview is ended
                switch (event.getActionMasked()) {
                // Release or cancel restores the effect preview whether or not a long press fired,
                // and this happens before the detector sees the event.
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    originalPreview.setVisibility(View.INVISIBLE);
                    effectPreview.setVisibility(View.VISIBLE);
                    break;
                }
                // Returning the detector's result keeps the rest of the gesture coming to this
                // listener.
                return detector.onTouchEvent(event);
            }
        });
        // Retake only logs the event and dismisses the dialog; dismiss also cancels any pending
        // save.
        retakeButton.setOnClickListener(getHost().getClickDebouncer().wrap(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (busy) {
                    return;
                }
                if (isHairCam) {
                    YMKHairCamEvent.setSource(YMKHairCamEvent.Source.PREVIEW_PAGE);
                    new YMKHairCamPreviewpage(YMKHairCamPreviewpage.Operation.RETAKE).send();
                } else {
                    YMKLiveCamEvent.setSource(YMKLiveCamEvent.Source.PREVIEW_PAGE);
                    new YMKLiveCamPreviewpage(YMKLiveCamPreviewpage.Operation.RETAKE).send();
                }
                dismiss();
            }
        }));
        // Every button goes through the host's click debouncer, and the save and banner listeners
        // also check busy themselves.
        saveButton.setOnClickListener(getHost().getClickDebouncer().wrap(saveClickListener));
        makeupButton.setOnClickListener(getHost().getClickDebouncer().wrap(makeupClickListener));
        shareButton.setOnClickListener(getHost().getClickDebouncer().wrap(shareClickListener));
        registerBenefitsView.setOnClickListener(getHost().getClickDebouncer().wrap(benefitsClickListener));
    }

    /**
     * width and height are the effect bitmap's size. The preview size is read here, so this must
     * run after layout.
     */
    private void applyPreviewPadding(int width, int height) {
        final int previewWidth = originalPreview.getWidth();
        final int previewHeight = originalPreview.getHeight();

        // Change landscape size to portrait size
        if (width > height) {
            // A landscape bitmap is handled as portrait; for example, 1920x1080 becomes 1080x1920.
            int tmp = width;
            width = height;
            height = tmp;
        }

        final Rect padding = computePadding(width, height, previewWidth, previewHeight);
        previewArea.setPadding(padding.left, padding.top, padding.right, padding.bottom);
    }

    /**
     * Fits a width-by-height bitmap into the preview. It either scales the bitmap to the preview
     * width and pads the bottom, or, when the bitmap is too tall, scales it to the preview height
     * and pads the sides. Width and height must be non-zero because both are used as divisors.
     */
    private Rect computePadding(int width, int height, int previewWidth, int previewHeight) {
        int left = 0;
        int right = 0;
        int top = 0;
        int bottom = 0;

        // This is the bitmap's height when scaled to the preview width, using truncating integer
        // math. For example, 1080x1920 in a 1080-wide preview gives 1920.
        final int scaledBitmapHeight = previewWidth * height / width;

        // scaledBitmapHeight not more than the height of panel top, means not obscure the panel top.
        View panel = findViewById(R.id.shareBottomPanel);
        int panelTop = panel.getTop();
        // When the scaled height fits below the panel top, or within the preview height, all
        // leftover height goes to the bottom. For example, a preview height of 2000 and a scaled
        // height of 1920 give bottom = 80.
        if (panelTop >= scaledBitmapHeight) {
            final int paddingTotal = previewHeight - scaledBitmapHeight;
            bottom = paddingTotal;
        } else if (previewHeight >= scaledBitmapHeight) {
            final int paddingTotal = previewHeight - scaledBitmapHeight;
            bottom = paddingTotal;
        } else {
            // The bitmap is too tall, so it is scaled to the preview height and the spare width is
            // split, with any odd pixel going to the right. For example, 1080x1920 in a 1080x1800
            // preview gives width 1012, 68 spare pixels, left 34 and right 34.
            final int scaledBitmapWidth = previewHeight * width / height;
            final int paddingTotal = previewWidth - scaledBitmapWidth;
            left = paddingTotal / 2;
            right = paddingTotal - left;
        }

        // Keep aspect ratio 16:9: height/width within 16:9 +-0.1 and padded at the sides
        final float panelAspectRatio = (float) height / width;
        // Matches height/width ratios from about 1.68 to 1.88; 1920/1080 is about 1.78, so it
        // qualifies. Only the side-padding case is rewritten.
        if (Math.abs(panelAspectRatio - (16f / 9f)) <= 0.1) {
            if (left > 0) {
                // Replace the side padding by equal top and bottom padding
                final int newContentWidth = previewWidth - left * 2;
                // The content height is scaled by the same factor the width shrank by. The
                // difference from the preview height is then halved into top and bottom, and
                // integer division drops any odd pixel.
                final int newContentHeight = previewHeight * previewWidth / newContentWidth;
                final int totalPadding = previewHeight - newContentHeight;
                left = 0;
                right = 0;
                top = totalPadding / 2;
                bottom = totalPadding / 2;
            }
        }

        return new Rect(left, top, right, bottom);
    }

    private void applyPanelBackground() {
        // This is an exact float comparison. 1080x1920 and 720x1280 round to the same float as
        // 16/9 and match; 1080x1921 does not.
        boolean is16R9 = Float.compare((float) effectBitmap.getHeight() / effectBitmap.getWidth(), 16f / 9f) == 0;
        if (is16R9) {
            View shareBottomPanel = findViewById(R.id.shareBottomPanel);
            shareBottomPanel.setBackgroundColor(getActivity().getResources().getColor(R.color.camera_panel_background_half_transparent));
        }
    }

    private final class PreviewGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public void onLongPress(MotionEvent e) {
            // Show original preview view and hide effect one if long press to show preview is triggered
            originalPreview.setVisibility(View.VISIBLE);
            effectPreview.setVisibility(View.INVISIBLE);
        }

        @Override
        public boolean onDown(MotionEvent e) {
            // We have to return true to make OnTouchListener work
            return true;
        }
    }

    /**
     * Returns a future that completes with the export result about one second after the export
     * finishes, once the saved notice has closed. A cached result is returned at once, with no new
     * export and no notice.
     */
    ListenableFuture<Exporter.ExportResult> saveImage(final YMKSaveEvent.SaveButton saveButton) {
        if (exportResult != null) {
            // After the first successful save, later save, share and banner taps reuse that result
            // instead of exporting again.
            return Futures.immediateFuture(exportResult);
        }

        // Busy session, closed once the export is done
        final BusySession session = getHost().acquireDefaultSession();

        // The look check is created unstarted and runs only when it is submitted to the thread
        // pool. The export is chained to it and runs on whichever thread finishes the check. This
        // DataEditCenter carries the save event and, after success, becomes the look to share.
        final DataEditCenter dataEditCenter = EditDataHolder.createDataEditCenter();

        // Check if there is un-applied look or not
        final ListenableFutureTask<Boolean> hasUnappliedLookFutureTask = ListenableFutureTask.create(() -> validateEdit(dataEditCenter));

        // Export photo after checking un-applied look is done
        final ListenableFuture<Exporter.ExportResult> photoExportFuture = Futures.transformAsync(hasUnappliedLookFutureTask,
                unappliedLook -> exportEdit(saveButton, dataEditCenter, unappliedLook), CallingThread.ANY
        );

        // Start to run the task
        AsyncTask.THREAD_POOL_EXECUTOR.execute(hasUnappliedLookFutureTask);

        // Handle export result
        FutureCallback2<Exporter.ExportResult> photoExportFutureCallback = new FutureCallback2<Exporter.ExportResult>() {
            @Override
            public void onComplete() {
                session.close();
            }

            @Override
            public void onSuccess(Exporter.ExportResult result) {
                new CloudAlbumFullToast();
                // getShareUri later looks up this file to build the share URI.
                Globals.getInstance().setLastSavedFile(result.getSavedFile());
                exportResult = result;
                // pendingLookBuilder is null after dismiss, which is why it is checked here.
                if (ShareActionProvider.pendingLookBuilder != null)
                    ShareActionProvider.pendingLookBuilder.setLook(dataEditCenter);
            }

            @Override
            public void onFailure(Throwable t) {
                Log.error("SharePhotoDialog", "saveImage", t);
            }
        };

        // The saved notice is chained on the main thread because it inflates a view and shows it.
        ListenableFuture<Exporter.ExportResult> callbackFuture = FutureUtils.addCallback(photoExportFuture, photoExportFutureCallback);

        // Show saved dialog after export is done
        return Futures.transformAsync(callbackFuture, this::showSavedDialog, CallingThread.MAIN);
    }

    /**
     * Runs on the thread pool. Its answer, whether the edit has a look not yet applied, is
     * recorded in the save event.
     */
    private static Boolean validateEdit(DataEditCenter dataEditCenter) throws Exception {
        // Check whether there is an un-applied look
        return LookChangeChecker.hasUnappliedLook(dataEditCenter, false);
    }

    /**
     * A null check result counts as false. The save event is attached to the DataEditCenter before
     * the export starts from the original and effect bitmaps.
     */
    private ListenableFuture exportEdit(YMKSaveEvent.SaveButton saveButton, DataEditCenter dataEditCenter, Boolean unappliedLook) throws Exception {
        // Start to export photo
        dataEditCenter.setSaveEvent(new YMKSaveEvent(YMKSaveEvent.Page.LIVE_CAM_PREVIEW, saveButton, unappliedLook == null ? false : unappliedLook));
        return PhotoExportHelper.exportPhoto(dataEditCenter, originalBitmap, effectBitmap);
    }

    /**
     * The returned task runs 1000 ms after posting. It closes the notice and completes with the
     * same export result, so callers see success only after the notice is gone.
     */
    private ListenableFuture<Exporter.ExportResult> showSavedDialog(final Exporter.ExportResult exportResult) {
        View saveSuccessView = View.inflate(getActivity(), R.layout.image_share_photo_saved_dialog, null);
        final ViewOptions dialog = (ViewOptions) getHost().acquireSession(0L, 0);
        dialog.setAnchorView(saveSuccessView);
        ListenableFutureTask<Exporter.ExportResult> saveDialogFutureTask = ListenableFutureTask.create(new Runnable() {
            @Override
            public void run() {
                dialog.close();
            }
        },        exportResult);
        Globals.postDelayed(saveDialogFutureTask, 1000L);
        return saveDialogFutureTask;
    }

    /**
     * Save and banner clicks are handled by classes in this package that read and write busy,
     * isSaved and saveFuture on this dialog.
     */
    private final View.OnClickListener saveClickListener = new SaveButtonListener(this);

    private final View.OnClickListener benefitsClickListener = new RegisterBenefitsListener(this);


    private final View.OnClickListener makeupClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (busy) {
                return;
            }
            // busy is not cleared in this listener, so after the editor starts, the dialog's other
            // buttons ignore taps.
            busy = true;

            if (isHairCam) {
                new YMKHairCamPreviewpage(YMKHairCamPreviewpage.Operation.MAKEUP).send();
                YMKSavingPageEvent.setSource(YMKSavingPageEvent.Source.HAIR_CAM);
                YMKResultPageEvent.setSource(YMKResultPageEvent.Source.HAIR_CAM);
            } else {
                new YMKLiveCamPreviewpage(YMKLiveCamPreviewpage.Operation.MAKEUP).send();
                YMKSavingPageEvent.setSource(YMKSavingPageEvent.Source.LIVE_CAM);
                YMKResultPageEvent.setSource(YMKResultPageEvent.Source.LIVE_CAM);
            }

            // With a flattened effect, the live result bitmap becomes the editor's image. The same
            // id, -7L, is set as the current image and registered in the view engine, and the
            // status manager is unlocked and enabled before the editor starts.
            if (flattenEffect) {
                EngineImageInput input = new EngineImageInput();
                input.setBitmap(LiveMakeupCtrl.getResultBitmap());
                StatusManager.getInstance()
                        .setImageId(-7L, (UUID) null);
                ViewEngine.getInstance().putImage(-7L, input);
                KernelAccess.statusManager.setImagePath(KernelAccess.statusManager.getImageId());
                StatusManager.getInstance().setLocked(false);
                StatusManager.getInstance().setEnabled(true);
                // NEW_TASK with CLEAR_TASK replaces the current task with the editor, carrying
                // over the original intent's extras. Only this branch adds IS_EFFECT_FLATTENED.
                Intent intent = new Intent(getActivity().getApplicationContext(), EditViewActivity.class)
                        .putExtras(getActivity().getIntent())
                        .putExtra("EXTRA_FINISH_ALL_ACTIVITIES", true)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION)
                        .putExtra("IS_EFFECT_FLATTENED", true)
                        .putExtra(Globals.getInstance().getString(R.string.BACK_TARGET_FINISH), false);
                getActivity().startActivity(intent);
            } else {
                Intent intent = new Intent(getActivity().getApplicationContext(), EditViewActivity.class)
                        .putExtras(getActivity().getIntent())
                        .putExtra("EXTRA_FINISH_ALL_ACTIVITIES", true)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION)
                        .putExtra(Globals.getInstance().getString(R.string.BACK_TARGET_FINISH), false);
                getActivity().startActivity(intent);
            }
        }
    };

    /**
     * Saves first, or reuses the cached result, and then opens the share sheet for the file saved
     * last.
     */
    private final View.OnClickListener shareClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (busy) {
                return;
            }

            if (isHairCam) {
                YMKShareToEvent.setSource(YMKShareToEvent.Source.HAIR_CAM_PREVIEW);
                new YMKHairCamPreviewpage(YMKHairCamPreviewpage.Operation.SHARE).send();
            } else {
                YMKShareToEvent.setSource(YMKShareToEvent.Source.LIVE_CAM_PREVIEW);
                new YMKLiveCamPreviewpage(YMKLiveCamPreviewpage.Operation.SHARE).send();
            }

            // Stored so that dismiss can cancel a share save that is still in progress.
            saveFuture = saveImage(YMKSaveEvent.SaveButton.SHARE);
            FutureUtils.addCallback(saveFuture, new FutureCallback2<Exporter.ExportResult>() {
                @Override
                public void onSuccess(Exporter.ExportResult result) {
                    this.showShareDialog(result);
                }

                private void showShareDialog(Exporter.ExportResult result) {
                    final Parcelable imageSet = getShareUri();
                    // There is no album entry for the last saved file. getShareUri has already
                    // shown a not-found toast, so only the error is reported.
                    if (imageSet == null) {
                        callback.onError();
                        return;
                    }

                    Bundle arguments = new Bundle();
                    arguments.putString("BUNDLE_KEY_TITLE", ShareDialog2.Titles.SHARE_LOOK_TITLE);
                    arguments.putString("BUNDLE_KEY_MESSAGE", null);
                    arguments.putParcelable("BUNDLE_KEY_URI", imageSet);

                    final ShareDialog2 shareDialog = new ShareDialog2();
                    shareDialog.setArguments(arguments);
                    showDialogSafely(getActivity(), shareDialog, "ShareDialog");
                    // onSave is reported right after the show request, whether or not
                    // showDialogSafely displayed the sheet.
                    callback.onSave();

                    // A launch-config check runs after the show request. A newer config refreshes
                    // the open sheet; a failure resets the stored launch config.
                    ConfigCheckRequest.checkAndUpdateLaunchConfig()
                            .subscribe(new Consumer<Boolean>() {
                                @Override
                                public void accept(Boolean hasNew) throws Exception {
                                    handleResult(hasNew);
                                }

                                void handleResult(Boolean result) throws Exception {
                                    if (result) {
                                        shareDialog.refresh();
                                    }
                                }
                            }, new Consumer<Throwable>() {
                                @Override
                                public void accept(Throwable t) throws Exception {
                                    handleError(t);
                                }

                                void handleError(Throwable t) throws Exception {
                                    t.printStackTrace();
                                    PreferenceHelper.setLaunchConfig("");
                                }
                            });
                }

                @Override
                public void onFailure(Throwable t) {
                    callback.onError();
                }

                private void showDialogSafely(Activity activity, android.support.v4.app.DialogFragment d, String tag) {
                    // Nothing is shown unless the permission check passes and the activity is a
                    // FragmentActivity with a fragment manager that is not destroyed.
                    if (PermissionChecker.forActivity(activity).pass() &&
                            activity instanceof FragmentActivity) {
                        final FragmentManager fm = ((FragmentActivity) activity).getSupportFragmentManager();
                        if (fm == null || fm.isDestroyed()) {
                            return;
                        }

                        final FragmentTransaction ft = fm.beginTransaction();
                        Fragment prev = fm.findFragmentByTag(tag);

                        // An existing fragment under the same tag is removed in the same
                        // transaction, so repeat shares replace the sheet rather than stack it.
                        if (prev != null) {
                            ft.remove(prev);
                        }

                        // Committing after the activity's state is saved would throw, so in that
                        // case the transaction is dropped and the sheet is not shown.
                        if (!fm.isStateSaved()) {
                            ft.addToBackStack(null);
                            d.show(ft, tag);
                        }
                    }
                }
            });
        }
    };

    /**
     * Called from the banner listener and after a benefits save. A received token opens the main
     * activity on the ME tab; failure or cancel only shows a debug toast.
     */
    final void openBenefitsLogin() {
        // Set from 'livecam_preview' when clicking benefits button
        ClFlurryTracker.source = "livecam_preview";
        skipNextPreview = true;
        AccountManager.requestAccountToken(getActivity(), "", new AccountManager.AccountTokenCallback() {

            @Override
            public void onSuccess(String token) {
                Intents.startMainActivity(getActivity(), MainActivity.TabPage.ME);
            }

            @Override
            public void onFail() {
                Toaster.showDebug("Get AccountToken Fail");
            }

            @Override
            public void onCancel() {
                Toaster.showDebug("Get AccountToken Cancel");
            }

        });
    }

    private void updateBenefitsVisibility() {
        // The banner is visible only when there is no account token and the count is exactly 1, 5
        // or 10. Any other count, including 11 and above, hides it.
        if (AccountManager.getAccountToken() == null && SHOW_COUNT_TRIGGERS.contains(showCount)) {
            registerBenefitsView.setVisibility(View.VISIBLE);
        } else {
            registerBenefitsView.setVisibility(View.GONE);
        }
    }

    private ActivityCameraHost getHost() {
        // The dialog's activity must be an ActivityCameraHost, or this cast throws.
        return (ActivityCameraHost) getActivity();
    }

    private Parcelable getShareUri() {
        final long id = MediaHelper.getLegacyDao()
                .findId(Globals.getInstance().getLastSavedFile());
        final AlbumEntry album = MediaHelper.getSettingsDao()
                .getAlbumById(id);
        // With no entry, a toast is shown and null is returned, which the share flow turns into
        // onError.
        if (album == null) {
            String message = getActivity().getResources().getString(R.string.Message_Dialog_File_Not_Found);
            Toaster.show(message);
            return null;
        }
        return Uri.parse("file://" + album.getPath());
    }

    /**
     * The activity and both bitmaps are required. The other settings are optional, and the
     * callback defaults to NO_OP.
     */
    public static final class Builder {
        private final Activity activity;
        private final Bitmap originalBitmap;
        private final Bitmap effectBitmap;
        private boolean flattenEffect;
        private SaveStateListener callback = SaveStateListener.NO_OP;
        private ShareActionProvider.ShareLookInfo.ShareSource shareSource;
        private Runnable collageAction;
        private boolean showFrameButton;

        public Builder(Activity activity, Bitmap effectBitmap, Bitmap originalBitmap) {
            this.activity = activity;
            this.effectBitmap = effectBitmap;
            this.originalBitmap = originalBitmap;
        }

        public Builder setFlattenEffect(boolean flattenEffect) {
            this.flattenEffect = flattenEffect;
            return this;
        }

        public Builder setCallback(SaveStateListener callback) {
            this.callback = callback;
            return this;
        }

        public Builder setShareSource(ShareActionProvider.ShareLookInfo.ShareSource source) {
            this.shareSource = source;
            return this;
        }

        /**
         * Visibility and action are bound together. Pass a non-null action whenever
         * showFrameButton is true, since the frame button runs it unchecked.
         */
        public Builder setCollageAction(boolean showFrameButton, Runnable action) {
            this.showFrameButton = showFrameButton;
            this.collageAction = action;
            return this;
        }

        public SharePhotoDialog build() {
            return new SharePhotoDialog(this);
        }
    }

    public interface SaveStateListener {
        void onSave();
        void onError();

        /**
         * A shared do-nothing listener, used as the Builder default so that callback needs no null
         * checks.
         */
        SaveStateListener NO_OP = new SaveStateListener() {
            @Override
            public void onSave() {}
            @Override
            public void onError() {}
        };
    }

    /**
     * Static: each constructor writes it and static logging reads it, so every open dialog follows
     * the latest one.
     */
    static boolean isHairCam;
    Meri_Add_Wali_Class meraAD;
    /**
     * Each click handler here checks this flag before acting; the makeup listener sets it.
     */
    boolean busy;
    /**
     * Set after a benefits save so that later banner taps go straight to login.
     */
    boolean isSaved;
    // Cached result for ensuring that actions won't re-run even if it is invoked more than once.
    private Exporter.ExportResult exportResult;
    /**
     * The latest save future from the save, share or banner flow; dismiss cancels it if it is
     * still pending.
     */
    ListenableFuture<Exporter.ExportResult> saveFuture;
}
