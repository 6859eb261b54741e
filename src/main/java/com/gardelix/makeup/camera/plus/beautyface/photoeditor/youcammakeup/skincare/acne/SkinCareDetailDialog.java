/*
 * Shows one saved skin-analysis record in a dialog. Once the dialog is visible, it downloads the
 * record's photo with Glide, detects a face and runs skin analysis on the first one. It then
 * renders an overlay for the category passed in and fills the score panel from the record's saved
 * values. After that first render, tapping a score row re-renders the overlay from the source
 * bitmap cached in liveResult, a long press shows the plain photo, and lifting the finger restores
 * the overlay. The skin-care engine is initialised in onCreate and released in dismiss, so every
 * render must fall between them. Deleting either marks a local-only record as deleted or asks the
 * server to remove a synced one, and isRecordDeleted reports whether that succeeded.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.skincare.acne;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.cyberlink.beautycircle.model.network.NetworkUser;
import com.cyberlink.beautycircle.utility.AccountManager;
import com.cyberlink.youcammakeup.jniproxy.FaceDetectResult;
import com.cyberlink.youcammakeup.jniproxy.FaceRect;
import com.cyberlink.youcammakeup.jniproxy.UIImageOrientation;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.ActivityCameraHost;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry.SkinCareDiaryEvent;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.VenusHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.viewengine.EngineImageInput;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.skincare.unit.SkinCareDaily;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.BusySession;
import com.pf.common.AppContext;
import com.pf.common.utility.CameraButtonsHelper;
import com.pf.common.utility.ClickDebouncer;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.DateUtils;
import com.pf.common.utility.Log;
import com.pf.common.utility.NetTask;
import com.pf.common.utility.NetworkUtils;
import com.pf.common.utility.PromisedTask;
import com.pf.common.utility.Toaster;
import com.pf.makeupcam.camera.LiveMakeupCtrl;
import com.pf.makeupcam.camera.SkinCare;
import com.pf.ymk.engine.DetectedFace;

import io.reactivex.functions.Consumer;

import java.io.File;
import java.util.Date;
import java.util.List;
import java.util.TreeMap;

import w.dialogs.AlertDialog;
import w.dialogs.BaseDialog;

public class SkinCareDetailDialog extends BaseDialog
        implements DialogInterface.OnShowListener {

    private View scoreRegion;
    private View backButton;
    private ImageView detailImage;
    private TextView totalScoreText;
    private TextView skinHealthText;
    private View scorePanel;
    private View deleteButton;
    /**
     * Selected only when all categories are shown together, and it gets the score click listener
     * once the first render succeeds.
     */
    View skinHealthView;
    /**
     * The overlay bitmap currently rendered. The touch listener puts it back after a long press,
     * and dismiss recycles it and clears the field.
     */
    Bitmap processedBitmap;
    /**
     * Set to true only after a local deletion completes or the server confirms a remote one.
     */
    private boolean recordDeleted;
    /**
     * Wraps both the delete listener and the score listener, so taps on these controls all go
     * through the same debouncer.
     */
    private final ClickDebouncer lock = new ClickDebouncer();

    /**
     * Indexed by Score ordinal everywhere in this class. initViews fills it from
     * SkinCareDaily.SCORE_VIEW_IDS in the same order.
     */
    final ScoreItemView[] scoreItems = new ScoreItemView[5];
    /**
     * Written on the worker thread in generateDetailImage after analysis succeeds. It holds the
     * source bitmap, detected faces and report used by later tab switches, and it stays null until
     * then.
     */
    LiveMakeupCtrl.LiveMakeupResult liveResult;
    private final ActivityCameraHost progressOverlayProvider;
    /**
     * The record being shown. The delete flow mutates it in place (uid, URIs, isDeleted).
     */
    private final SkinCareDaily.SkinRecord record;
    /**
     * Decides which category the first render draws and which tab showReport selects.
     */
    private final SkinCareDaily.Score score;

    /**
     * Score row for this dialog. The progress bar is either filled to one fixed value or empty
     * rather than proportional, and the selection change ignores the animation flag.
     */
    class ScoreItemView
            extends SkinCareDaily.ScoreViewBase {
        ScoreItemView(View entry) {
            super(entry);
        }

        /**
         * Any positive progress sets the bar to 102 and zero or below sets it to 0, so a score of
         * 37 and a score of 90 draw the same bar.
         */
        @Override
        public void setScoreProgress(int progress, boolean animation) {
            if (progress > 0)
                progressBar.setProgress(102);
            else
                progressBar.setProgress(0);
        }

        @Override
        public void setSelectedState(boolean isChecked, boolean animation) {
            // Skips a row whose view is absent, and only calls setSelected when the state actually
            // changes.
            if (itemView != null && isChecked != itemView.isSelected()) {
                itemView.setSelected(isChecked);
            }
        }
    }

    /**
     * The record, host and score are kept final. The host supplies the busy overlay used while
     * images load and render.
     */
    public SkinCareDetailDialog(Activity activity, SkinCareDaily.SkinRecord record,
                                ActivityCameraHost progressOverlayProvider, SkinCareDaily.Score score) {
        super(activity, R.layout.dialog_new_skin_care_detail);
        this.record = record;
        this.progressOverlayProvider = progressOverlayProvider;
        this.score = score;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Engine setup happens before any render can start. dismiss pairs it with releaseSkinCare,
        // so removing either side unbalances the engine's lifetime.
        VenusHelper.getInstance().initSkinCare(true);

        initViews();

        // Image loading waits for onShow rather than starting here, so downloads and alerts begin
        // only once the dialog is on screen.
        setOnShowListener(this);

        SkinCareDiaryEvent.operation("show")
                .source("diary_preview")
                .send();
    }

    private void initViews() {
        scoreRegion = findViewById(R.id.skinScoreRegion);
        backButton = findViewById(R.id.skinCareDetailBackButton);
        detailImage = (ImageView) findViewById(R.id.detail_image);
        scorePanel = findViewById(R.id.scorePanel);
        deleteButton = findViewById(R.id.skinCareDetailDeleteButton);
        totalScoreText = (TextView) findViewById(R.id.totalScore);
        skinHealthText = (TextView) findViewById(R.id.skinHealthText);
        skinHealthView = findViewById(R.id.skinHealth);

        // Kept invisible until showReport fills in the numbers, so empty scores never flash.
        scorePanel.setVisibility(View.INVISIBLE);

        // SCORE_VIEW_IDS must list the row views in Score ordinal order; otherwise every ordinal
        // lookup below hits the wrong row.
        for (int i = 0; i < scoreItems.length; ++i)
            scoreItems[i] = new ScoreItemView(findViewById(SkinCareDaily.SCORE_VIEW_IDS[i]));

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        // Delete goes through the debouncer so repeated taps do not stack confirmation dialogs.
        deleteButton.setOnClickListener(lock.wrap(deleteClickListener));
    }


    @Override
    public void onShow(final DialogInterface dialog) {
        loadDetailImage();
    }

    @Override
    public void dismiss() {
        // Closing comes first. The bitmap is recycled and the engine released afterwards, and any
        // later restore of processedBitmap then sees null.
        super.dismiss();

        if (processedBitmap != null) {
            processedBitmap.recycle();
            processedBitmap = null;
        }

        VenusHelper.getInstance().releaseSkinCare();
    }

    /**
     * Fetches the record's original photo and hands it to generateDetailImage on success. The
     * retry button calls it again, so it can run several times in one dialog, each time with a
     * fresh busy session.
     */
    private void loadDetailImage() {
        // Without a photo URI there is nothing to analyse, so the user gets only an alert whose
        // button dismisses the whole dialog.
        if (record.originalUrl == null) {
            new AlertDialog.Builder(getActivity())
                    .withDefaultStyle()
                    .setPositiveButton(R.string.dialog_Ok, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dismiss();
                        }
                    })
                    .setMessage(R.string.network_not_available)
                    .show();
            return;
        }

        // This session spans the download and the first render. It is closed in onLoadFailed on
        // failure, or by generateDetailImage when rendering ends.
        final BusySession session = progressOverlayProvider.acquireSession(500, 0);

        // submit starts the request without a view target. The listener below does all the work,
        // and both callbacks post view changes to the UI thread.
        Glide.with(getActivity())
                .asBitmap()
                .load(record.originalUrl)
                .listener(new RequestListener<Bitmap>() {
                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                        AppContext.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                session.close();

                                if (NetworkUtils.isNetworkAvailable(AppContext.getContext())) {
                                    new AlertDialog.Builder(getActivity())
                                            .withDefaultStyle()
                                            .setPositiveButton(R.string.more_retry, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    loadDetailImage();
                                                }
                                            })
                                            .setNegativeButton(R.string.dialog_Cancel, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dismiss();
                                                }
                                            })
                                            .setMessage(R.string.network_not_available)
                                            .show();
                                } else {
                                    new AlertDialog.Builder(getActivity())
                                            .withDefaultStyle()
                                            .setPositiveButton(R.string.dialog_Ok, new DialogInterface.OnClickListener() {

                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dismiss();
                                                }
                                            })
                                            .setMessage(R.string.network_not_available)
                                            .show();
                                }
                            }
                        });

                        // Returning false leaves Glide's own failure handling in place.
                        return false;
                    }

                    // Shows the plain photo at once, then maps the requested category to engine
                    // parameters and starts the background analysis with a report rebuilt from the
                    // stored record.
                    @Override
                    public boolean onResourceReady(final Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource,
                                                   boolean isFirstResource) {
                        AppContext.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (detailImage != null) {
                                    // A recycled bitmap is only logged, and the image is still
                                    // set.
                                    if (resource.isRecycled()) {
                                        Log.report("FABRIC_CANT_DRAW_TAG", "SkinCareDetailDialog Glide load onResourceReady - " +
                                                "resource isRecycled");
                                    }
                                    detailImage.setImageBitmap(resource);
                                }
                            }
                        });

                        // The arguments are wrinkle, spot, texture, darkCircle, isSwitch. isSwitch
                        // is false here so tab selection is left to showReport; ALL and any other
                        // value enable all four categories.
                        SkinCare.SkinAnalysisParameters params;
                        switch (score) {
                            case SPOT:
                                params = buildParameters(false, true, false, false, false);
                                break;
                            case WRINKLE:
                                params = buildParameters(true, false, false, false, false);
                                break;
                            case TEXTURE:
                                params = buildParameters(false, false, true, false, false);
                                break;
                            case DARK_CIRCLE:
                                params = buildParameters(false, false, false, true, false);
                                break;
                            default:
                                params = buildParameters(true, true, true, true, false);
                                break;
                        }

                        // The numbers come from the saved record, not from a new analysis, so the
                        // panel always shows what was stored when the record was made.
                        SkinCare.SkinAnalysisReport tmpReport = new SkinCare.SkinAnalysisReport();
                        tmpReport.spot_report = record.spot;
                        tmpReport.texture_report = record.texture;
                        tmpReport.wrinkle_report = record.wrinkle;
                        tmpReport.dark_circle_report = record.darkCircle;
                        tmpReport.total_score = record.totalScore;
                        tmpReport.skin_age = record.skinAge;

                        // Ownership of the busy session passes here, and generateDetailImage
                        // closes it on every path that reaches the UI.
                        generateDetailImage(session, resource, params, tmpReport, score);
                        return false;
                    }
                })
                .submit();
    }

    /**
     * Fills the score panel from report, showing dashes and zero scores when it is null, then
     * selects the tab matching score. It touches views, so it must run on the UI thread.
     */
    private void showReport(SkinCare.SkinAnalysisReport report, SkinCareDaily.Score score) {
        // "- -" is shown when no report is available
        totalScoreText.setText((report != null) ? String.valueOf(report.total_score) : "- -");

        ((TextView) findViewById(R.id.skinAge)).setText((report != null) ? String.valueOf(report.skin_age) : "- -");

        ((TextView) findViewById(R.id.skinDetailTime)).setText((record != null) ? (DateUtils.formatDate(record.date) + " " + DateUtils.formatTime(record.date)) : "");

        // Reveals the panel that initViews hid.
        if (scorePanel != null) {
            scorePanel.setVisibility(View.VISIBLE);
        }

        // A null report still resets every row, so the panel never shows leftover values.
        if (report != null) {
            updateScores(true, report.total_score, report.spot_report,
                    report.wrinkle_report, report.texture_report, report.dark_circle_report);
        } else {
            updateScores(true, 0, 0, 0, 0, 0);
        }

        // Uses the same category mapping as onResourceReady, so the highlighted tab matches the
        // first overlay.
        switch (score) {
            case SPOT:
                updateTabStates(false, true, false, false);
                break;
            case WRINKLE:
                updateTabStates(true, false, false, false);
                break;
            case TEXTURE:
                updateTabStates(false, false, true, false);
                break;
            case DARK_CIRCLE:
                updateTabStates(false, false, false, true);
                break;
            default:
                updateTabStates(true, true, true, true);
                break;
        }
    }

    /**
     * The total row is always enabled, while each category row is enabled only for a nonzero
     * score. For example, spot 0 and wrinkle 62 leave the spot row disabled and the wrinkle row
     * enabled.
     */
    private void updateScores(boolean showEffect, int total, int spot,
                              int wrinkle, int texture, int darkCircle) {
        scoreItems[SkinCareDaily.Score.ALL.ordinal()].setScore(total, showEffect);
        scoreItems[SkinCareDaily.Score.ALL.ordinal()].setScoreEnabled(true);
        scoreItems[SkinCareDaily.Score.SPOT.ordinal()].setScore(spot, showEffect);
        scoreItems[SkinCareDaily.Score.SPOT.ordinal()].setScoreEnabled((spot != 0));
        scoreItems[SkinCareDaily.Score.WRINKLE.ordinal()].setScore(wrinkle, showEffect);
        scoreItems[SkinCareDaily.Score.WRINKLE.ordinal()].setScoreEnabled((wrinkle != 0));
        scoreItems[SkinCareDaily.Score.TEXTURE.ordinal()].setScore(texture, showEffect);
        scoreItems[SkinCareDaily.Score.TEXTURE.ordinal()].setScoreEnabled((texture != 0));
        scoreItems[SkinCareDaily.Score.DARK_CIRCLE.ordinal()].setScore(darkCircle, showEffect);
        scoreItems[SkinCareDaily.Score.DARK_CIRCLE.ordinal()].setScoreEnabled((darkCircle != 0));
    }

    /**
     * Attaches the debounced score listener to each non-null view. It is called only after the
     * first render succeeds, so taps before liveResult exists do nothing.
     */
    private void setClickListeners(View... views) {
        for (View view : views) {
            if (view != null) {
                view.setOnClickListener(lock.wrap(scoreClickListener));
            }
        }
    }

    /**
     * Maps the tapped view to a category, updates the tab states through buildParameters with
     * isSwitch true, re-renders from the cached source and logs the chosen target.
     */
    private final View.OnClickListener scoreClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Tapping the tab already shown returns early, with no re-render and no event.
            if (v.isSelected()) {
                return;
            }

            // Controls stay disabled until showImage re-enables them at the end of
            // generateSwitchedImage, so a second tap cannot start an overlapping render.
            setControlsEnabled(false);

            SkinCare.SkinAnalysisParameters params;
            String targetType;
            if (v == scoreItems[SkinCareDaily.Score.WRINKLE.ordinal()].getItemView()) {
                params = buildParameters(true, false, false, false, true);
                targetType = "wrinkle";
            } else if (v == scoreItems[SkinCareDaily.Score.SPOT.ordinal()].getItemView()) {
                params = buildParameters(false, true, false, false, true);
                targetType = "spot";
            } else if (v == scoreItems[SkinCareDaily.Score.TEXTURE.ordinal()].getItemView()) {
                params = buildParameters(false, false, true, false, true);
                targetType = "texture";
            } else if (v == scoreItems[SkinCareDaily.Score.DARK_CIRCLE.ordinal()].getItemView()) {
                params = buildParameters(false, false, false, true, true);
                targetType = "dark_circle";
            } else {
                params = buildParameters(true, true, true, true, true);
                targetType = "all";
            }

            generateSwitchedImage(params, liveResult);

            SkinCareDiaryEvent.operation(targetType)
                    .source("diary_preview")
                    .send();
        }
    };

    /**
     * Covers the back button and the four category rows; the ALL row and skinHealthView are not
     * toggled. Pressed state is cleared when disabling so no row stays drawn as pressed.
     */
    private void setControlsEnabled(boolean enabled) {
        final CameraButtonsHelper helper = CameraButtonsHelper.of(new View[]{backButton,
                scoreItems[SkinCareDaily.Score.SPOT.ordinal()].getItemView(),
                scoreItems[SkinCareDaily.Score.WRINKLE.ordinal()].getItemView(),
                scoreItems[SkinCareDaily.Score.TEXTURE.ordinal()].getItemView(),
                scoreItems[SkinCareDaily.Score.DARK_CIRCLE.ordinal()].getItemView()});
        if (!enabled) {
            helper.setPressed(false);
        }
        helper.setEnabled(enabled);
    }

    /**
     * Builds engine parameters with the overlay flag off. With isSwitch true it also updates tab
     * selection, which tab taps need but the first render leaves to showReport.
     */
    private SkinCare.SkinAnalysisParameters buildParameters(boolean wrinkle, boolean spot, boolean texture,
                                                            boolean darkCircle, boolean isSwitch) {
        if (isSwitch) {
            updateTabStates(wrinkle, spot, texture, darkCircle);
        }
        return SkinCare.SkinAnalysisParameters.create()
                .setOverlay(false)
                .setWrinkle(wrinkle)
                .setSpot(spot)
                .setTexture(texture)
                .setDarkCircle(darkCircle);
    }

    /**
     * When all four flags are set, only the ALL row and skinHealthView are selected and the text
     * shadows are removed. Otherwise the matching rows are selected and both texts get a black
     * shadow; for example, (false, true, false, false) selects only the spot row.
     */
    private void updateTabStates(boolean wrinkle, boolean spot, boolean texture, boolean darkCircle) {
        boolean isAll = wrinkle && spot && texture && darkCircle;

        scoreItems[SkinCareDaily.Score.SPOT.ordinal()].setSelectedState(spot && !isAll, true);
        scoreItems[SkinCareDaily.Score.WRINKLE.ordinal()].setSelectedState(wrinkle && !isAll, true);
        scoreItems[SkinCareDaily.Score.TEXTURE.ordinal()].setSelectedState(texture && !isAll, true);
        scoreItems[SkinCareDaily.Score.DARK_CIRCLE.ordinal()].setSelectedState(darkCircle && !isAll, true);
        scoreItems[SkinCareDaily.Score.ALL.ordinal()].setSelectedState(isAll, true);

        skinHealthView.setSelected(isAll);
        if (isAll) {
            skinHealthText.setShadowLayer(0.0f, 0.0f, 0.0f, 0);
            totalScoreText.setShadowLayer(0.0f, 0.0f, 0.0f, 0);
        } else {
            skinHealthText.setShadowLayer(2.0f, 1.0f, 1.0f, Color.BLACK);
            totalScoreText.setShadowLayer(2.0f, 1.0f, 1.0f, Color.BLACK);
        }
    }

    /**
     * Re-renders on a background task from liveResult's source bitmap. Face detection and analysis
     * are not repeated; only renderSkinAnalysis runs on a fresh copy of the pixels.
     */
    private void generateSwitchedImage(final SkinCare.SkinAnalysisParameters params, final LiveMakeupCtrl.LiveMakeupResult result) {
        final BusySession session = progressOverlayProvider.acquireSession(500, 0);
        new PromisedTask<Void, Void, Bitmap>() {
            @Override
            protected Bitmap run(Void param) throws TaskError {
                // Missing parameters, result, faces or source give null, and onSwitched then falls
                // back to showing the plain source.
                if (params == null || result == null || CollectionUtils.isEmpty(result.faces) || result.sourceBitmap == null) {
                    return null;
                }

                final int oriWidth = result.sourceBitmap.getWidth();
                final int oriHeight = result.sourceBitmap.getHeight();
                // One int per pixel, copied out so the engine draws into this buffer and leaves
                // the source bitmap untouched. A 1080×1440 photo needs 1,555,200 ints.
                final int[] inputBuffer = new int[oriWidth * oriHeight];

                result.sourceBitmap.getPixels(inputBuffer, 0, oriWidth, 0, 0, oriWidth, oriHeight);

                return renderDetailImage(oriWidth, oriHeight, params, inputBuffer);
            }

            @Override
            protected void onDone(Bitmap result) {
                onSwitched(result);
            }

            protected void onSwitched(Bitmap switched) {
                // A null render shows the source bitmap instead, but processedBitmap still takes
                // the null.
                processedBitmap = switched;
                showOnUi((switched == null) ? liveResult.sourceBitmap : switched);
            }

            // Both error paths show the unrendered source, so the controls are re-enabled and the
            // session closed even when rendering fails.
            @Override
            protected void onError(int error) {
                super.onError(error);
                Log.error("SkinCareDetailDialog", "Switch image fail : " + String.valueOf(error));
                showOnUi(liveResult.sourceBitmap);
            }

            @Override
            protected void onError(TaskError error) {
                super.onError(error);
                showOnUi(liveResult.sourceBitmap);
            }

            // Posts the session close and showImage to the UI thread. If the activity is gone,
            // nothing is posted.
            private void showOnUi(final Bitmap bitmap) {
                Activity activity = getActivity();
                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            session.close();
                            showImage(bitmap);
                        }
                    });
                }
            }
        }.execute(null);
    }

    /**
     * A null image leaves the current picture and listeners as they were, but still reveals the
     * score region and re-enables the controls.
     */
    private void showImage(Bitmap image) {
        if (image != null) {
            detailImage.setImageBitmap(image);
            // The compare gestures are attached only once a rendered image exists.
            detailImage.setOnLongClickListener(showOriginalListener);
            detailImage.setOnTouchListener(restoreTouchListener);
        }
        scoreRegion.setVisibility(View.VISIBLE);
        setControlsEnabled(true);
    }

    /**
     * First-render pipeline: detect faces, analyse the first face, render the overlay for params
     * and store liveResult for tab switches. Error -1000 ends in an alert that dismisses the
     * dialog; other errors show the report without a new image.
     */
    private void generateDetailImage(final BusySession session, final Bitmap sourceBitmap,
                                     final SkinCare.SkinAnalysisParameters params,
                                     final SkinCare.SkinAnalysisReport report, final SkinCareDaily.Score score) {
        new PromisedTask<Void, Void, Bitmap>() {
            @Override
            protected Bitmap run(Void param) throws TaskError {
                if (sourceBitmap == null) {
                    throw new TaskError().setErrorCode(NetTask.ResponseCode.INVALID_DATA.code());
                }

                final EngineImageInput engineInput = new EngineImageInput(sourceBitmap);
                // The bitmap is passed as downloaded, with no rotation applied.
                final List<DetectedFace> resultList = VenusHelper.getFaceEngine().detectFaces(engineInput, UIImageOrientation.ImageRotate0);
                // -1000 signals that no face was detected
                if (CollectionUtils.isEmpty(resultList)) {
                    throw new TaskError().setErrorCode(-1000);
                }

                final int oriWidth = sourceBitmap.getWidth();
                final int oriHeight = sourceBitmap.getHeight();
                final int[] inputBuffer = new int[oriWidth * oriHeight];

                sourceBitmap.getPixels(inputBuffer, 0, oriWidth, 0, 0, oriWidth, oriHeight);

                // Only the first detected face is analysed, even when several are found.
                final FaceRect faceRect = resultList.get(0).getFaceRect();
                final FaceDetectResult faceResult = resultList.get(0).getFeaturePoints();
                final Rect faceRectResult = new Rect(faceRect.getLeft(), faceRect.getTop(), faceRect.getRight(), faceRect.getBottom());

                checkEngineReady();
                // A failed analysis is reported with the same code as no face, so the user sees
                // the same no-face alert.
                if (!runFaceAnalysis(oriWidth, oriHeight, inputBuffer, faceRectResult, faceResult)) {
                    throw new TaskError().setErrorCode(-1000);
                }

                final Bitmap image = renderDetailImage(oriWidth, oriHeight, params, inputBuffer);
                // Written on the worker thread before onDone runs. Later tab taps and the long
                // press read it on the UI thread.
                liveResult = new LiveMakeupCtrl.LiveMakeupResult(sourceBitmap, null, null, resultList, report, true);

                return image;
            }

            @Override
            protected void onDone(Bitmap image) {
                onRendered(image);
            }

            // Tab listeners are attached only after a successful render. The panel always shows
            // the record-derived report held in liveResult.
            protected synchronized void onRendered(final Bitmap result) {
                super.onDone(result);
                processedBitmap = result;

                if (result != null) {
                    setClickListeners(skinHealthView, scoreItems[SkinCareDaily.Score.ALL.ordinal()].getItemView(),
                            scoreItems[SkinCareDaily.Score.SPOT.ordinal()].getItemView(),
                            scoreItems[SkinCareDaily.Score.WRINKLE.ordinal()].getItemView(),
                            scoreItems[SkinCareDaily.Score.TEXTURE.ordinal()].getItemView(),
                            scoreItems[SkinCareDaily.Score.DARK_CIRCLE.ordinal()].getItemView());
                }
                showResult(result, liveResult.report);
            }

            @Override
            protected void onError(final int error) {
                super.onError(error);
                Log.error("SkinCareDetailDialog", "Generate image fail : " + String.valueOf(error));
                Activity activity = getActivity();
                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The no-face branch closes the session itself because it never
                            // reaches showResult; the other branch relies on showResult to close
                            // it.
                            if (-1000 == error) {
                                session.close();
                                new AlertDialog.Builder(getActivity())
                                        .withDefaultStyle()
                                        .setPositiveButton(R.string.dialog_Ok, new DialogInterface.OnClickListener() {

                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dismiss();
                                            }
                                        })
                                        .setMessage(R.string.selfie_no_face_detected)
                                        .show();
                            } else {
                                Toaster.show(R.string.more_error);
                                showResult(null, report);
                            }
                        }
                    });
                }
            }

            // Fills the report, shows the image and closes the session in one UI-thread step, so
            // the busy overlay stays up until the results are visible.
            private void showResult(final Bitmap result, final SkinCare.SkinAnalysisReport report) {
                Activity activity = getActivity();
                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showReport(report, score);
                            showImage(result);
                            session.close();
                        }
                    });
                }
            }
        }.execute(null);
    }

    /**
     * Rejects zero sizes, empty pixels or missing face data before calling the engine. The caller
     * acts only on the success flag; the report filled here stays local.
     */
    private boolean runFaceAnalysis(final int width, final int height, final int[] pixels,
                                    final Rect faceRect, final FaceDetectResult faceResult) {
        if (width == 0 || height == 0 || pixels == null || pixels.length == 0 ||
                faceRect == null || faceResult == null) {
            Log.error("SkinCareDetailDialog", "[getSkinAnalysisReport] The input parameter is wrong");
            return false;
        }

        final SkinCare.SkinAnalysisReport outReport = new SkinCare.SkinAnalysisReport();
        // The row stride is width*4 bytes, four bytes per ARGB int pixel, so a 1080-wide image
        // gives 4320.
        return VenusHelper.getInstance().analyzeSkin(pixels, width, height, width * 4, faceRect,
                false, outReport, faceResult);
    }


    final boolean checkEngineReady() {
        return VenusHelper.getInstance().checkSkinCareReady(50);
    }

    /**
     * The engine draws the overlay into pixels in place, then the pixels are copied into a new
     * ARGB_8888 bitmap of the same size. Zero dimensions give null.
     */
    private Bitmap renderDetailImage(final int width, final int height,
                                     final SkinCare.SkinAnalysisParameters params,
                                     final int[] pixels) {
        if (width == 0 || height == 0) {
            Log.error("SkinCareDetailDialog", "[getSkinCareDetailImage] The input parameter is wrong");
            return null;
        }

        VenusHelper.getInstance().renderSkinAnalysis(pixels, width, height, width * 4, params);

        Bitmap resultBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        resultBitmap.setPixels(pixels, 0, width, 0, 0, width, height);

        return resultBitmap;
    }

    /**
     * After confirmation, loads the one-day record map to find this record by date and copy its
     * uid. A record with no uid is cleared locally; one with a uid needs a network delete.
     */
    private final View.OnClickListener deleteClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            SkinCareDiaryEvent.operation("delete")
                    .source("diary_preview")
                    .send();

            new AlertDialog.Builder(getActivity())
                    .withDefaultStyle()
                    .setPositiveButton(R.string.action_delete, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            SkinCareDaily.getRecords(SkinCareDaily.Period.TITLE_1D).subscribe(new Consumer<TreeMap<Date, SkinCareDaily.SkinRecord>>() {

                                @Override
                                public void accept(TreeMap<Date, SkinCareDaily.SkinRecord> skinCareRecords) throws Exception {
                                    // The lookup uses the exact date as the key; a miss leaves
                                    // record.uid unchanged.
                                    SkinCareDaily.SkinRecord fromDateRecord = skinCareRecords.get(record.date);
                                    if (!skinCareRecords.isEmpty() && fromDateRecord != null) {
                                        record.uid = fromDateRecord.uid;
                                    }
                                    if (record.uid == null) {
                                        deleteLocalFiles(record);
                                        // The files are removed and the URIs blanked, then the
                                        // record is saved with isDeleted set, so it stays in the
                                        // list as a deleted entry rather than being removed.
                                        record.avatarUrl = Uri.parse("");
                                        record.originalUrl = Uri.parse("");
                                        record.isDeleted = true;
                                        SkinCareDaily.updateRecord(record);

                                        SkinCareDaily.saveRecords();
                                        recordDeleted = true;
                                        dismiss();
                                    } else {
                                        // When offline, the user only sees an alert; the dialog
                                        // stays open and nothing is deleted.
                                        if (!NetworkUtils.isNetworkAvailable(AppContext.getContext())) {
                                            new AlertDialog.Builder(getActivity())
                                                    .withDefaultStyle()
                                                    .setPositiveButton(R.string.dialog_Ok)
                                                    .setMessage(R.string.network_not_available)
                                                    .show();
                                        } else {
                                            deleteRemoteRecord(record.uid);
                                        }
                                    }
                                }
                            });
                        }
                    })
                    .setNegativeButton(R.string.common_Cancel, null)
                    .setMessage(R.string.skin_care_delete_photo_dialog_title)
                    .show();

        }
    };

    /**
     * Asks the server to delete the record under the "SkinCare" type using the account token. Only
     * success sets recordDeleted and dismisses; on error the dialog stays open and the record is
     * unchanged.
     */
    private void deleteRemoteRecord(String uid) {
        NetworkUser.deleteRecord(AccountManager.getAccountToken(), "SkinCare", uid).done(new PromisedTask.Callback() {
            @Override
            protected void onDone(Object result) {
                onRemoteDeleted((Void) result);
            }

            protected void onRemoteDeleted(Void result) {
                recordDeleted = true;
                dismiss();
            }

            @Override
            protected void onError(int errCode) {
                super.onError(errCode);
            }
        });
    }

    /**
     * Uses each URI's string form as a file path and deletes the file only when it exists. A null
     * record does nothing.
     */
    private void deleteLocalFiles(SkinCareDaily.SkinRecord record) {
        if(record == null) {
            return;
        }

        File oriFile = new File(record.originalUrl.toString());

        if(oriFile.exists()) {
            oriFile.delete();
        }

        File avatarFile = new File(record.avatarUrl.toString());

        if(avatarFile.exists()) {
            avatarFile.delete();
        }
    }

    /**
     * While held, shows the unrendered source. Returning false leaves the long press unconsumed.
     */
    private View.OnLongClickListener showOriginalListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            detailImage.setImageBitmap(liveResult.sourceBitmap);

            SkinCareDiaryEvent.operation("view_original")
                    .source("diary_preview")
                    .send();
            return false;
        }
    };

    /**
     * On finger lift, puts processedBitmap back, ending the compare started by the long press.
     * Other actions are ignored, and false always lets the view do its own touch handling,
     * including long-press detection.
     */
    private View.OnTouchListener restoreTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_UP:
                    detailImage.setImageBitmap(processedBitmap);
                    return false;
            }
            return false;
        }
    };

    /**
     * Stays false if the user cancels, is offline, or the remote delete fails.
     */
    public boolean isRecordDeleted() {
        return recordDeleted;
    }
}
