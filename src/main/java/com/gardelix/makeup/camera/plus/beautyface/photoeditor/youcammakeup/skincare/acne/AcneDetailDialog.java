/*
 * Shows one saved acne record in a dialog with three face views, indexed 0 left, 1 front and 2
 * right. onCreate binds views and grades, then asks Glide for the three result images; each lands
 * in faceBitmaps, and the image and arrows are set up only after all three exist. The arrows and
 * horizontal flings move currentFace between 0 and 2, rebinding the per-face pimple, blackhead and
 * pigmented-mark grades while the GEA grade stays fixed. Deleting first reloads the one-day
 * records to find a server uid: without one the record is cleared and saved as deleted locally,
 * and with one a remote delete runs.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.skincare.acne;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.cyberlink.beautycircle.model.network.NetworkUser;
import com.cyberlink.beautycircle.utility.AccountManager;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.ActivityCameraHost;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.skincare.AcneCameraCtrl;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.skincare.unit.AcneDaily;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.skincare.unit.SkinCareDaily;
import com.pf.common.AppContext;
import com.pf.common.utility.ClickDebouncer;
import com.pf.common.utility.DateUtils;
import com.pf.common.utility.NetworkUtils;
import com.pf.common.utility.PromisedTask;

import java.io.File;
import java.util.Date;
import java.util.TreeMap;

import io.reactivex.functions.Consumer;
import w.dialogs.AlertDialog;
import w.dialogs.BaseDialog;

public class AcneDetailDialog extends BaseDialog implements DialogInterface.OnShowListener {
    /**
     * Context for Glide, the gesture detector and the tip bubble.
     */
    private final Activity hostActivity;
    private final AcneDaily.AcneRecord record;
    private ImageView detailImage;
    private View backButton, deleteButton, previousButton, nextButton, gradeTipAnchor;
    private final ActivityCameraHost cameraHost;
    /**
     * Set once a delete has been carried out locally or sent to the server; never reset. Callers
     * read it through isDataChanged.
     */
    private boolean dataChanged;
    private final ClickDebouncer loader = new ClickDebouncer();

    /**
     * One holder per AcneDaily.Score value, indexed by ordinal in bindGrades; only the first
     * holder gets a true flag in onCreate.
     */
    private final AcneDaily.GradeViewHolder[] gradeViews = new AcneDaily.GradeViewHolder[4];
    private TextView sampleGradeText, timeText;
    /**
     * Filled asynchronously by loadFaceImage at index 0 left, 1 front and 2 right; entries stay
     * null until Glide delivers them.
     */
    private final Bitmap[] faceBitmaps = new Bitmap[3];
    private int currentFace = 1;
    private GestureDetector gestureDetector;


    public AcneDetailDialog(Activity activity, ActivityCameraHost cameraHost, AcneDaily.AcneRecord record, int curFace) {
        super(activity, R.layout.dialog_acne_detail);
        this.hostActivity = activity;
        this.record = record;
        this.cameraHost = cameraHost;
        // Not range-checked; for a value outside 0 to 2, bindGrades sets only the GEA grade.
        this.currentFace = curFace;
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        backButton = findViewById(R.id.backBtn);
        deleteButton = findViewById(R.id.deleteBtn);
        detailImage = (ImageView) findViewById(R.id.detail_image);
        // Every touch goes to the gesture detector. Returning true keeps the image view receiving
        // the rest of the gesture, which onFling needs.
        detailImage.setOnTouchListener((view, event) -> onTouch(view, event));
        previousButton = findViewById(R.id.switchPrevious);
        nextButton = findViewById(R.id.switchNext);


        for (int idx = 0; idx < gradeViews.length; ++idx) {
            gradeViews[idx] = new AcneDaily.GradeViewHolder(findViewById(AcneCameraCtrl.skinCareIds[idx]), idx == 0);
        }

        sampleGradeText = (TextView) findViewById(R.id.gradeTextSample);
        // The sample text gets its styling from AcneCameraCtrl, and its laid-out size is then
        // copied to the real grade views.
        AcneCameraCtrl.setGradeText(sampleGradeText);

        sampleGradeText.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {

                // Removed on the first call, so the size is copied once and not on every later
                // layout.
                sampleGradeText.removeOnLayoutChangeListener(this);

                // Resize grade text
                final float textSize = sampleGradeText.getTextSize();
                for (AcneDaily.GradeViewHolder viewHolder : gradeViews) {
                    viewHolder.setTextSize(textSize);
                }



            }
        });


        backButton.setOnClickListener(view -> onBackClicked(view));
        deleteButton.setOnClickListener(loader.wrap(deleteClickListener));
        previousButton.setOnClickListener(view -> onPreviousClicked(view));
        nextButton.setOnClickListener(view -> onNextClicked(view));

        timeText = (TextView) this.findViewById(R.id.acneDetailTime);
        // The record's date and time, joined by a space.
        String info = DateUtils.formatDate(record.date)+" "+DateUtils.formatTime(record.date);
        timeText.setText(info);

        gradeTipAnchor = findViewById(R.id.gradeTip);
        gradeTipAnchor.setOnClickListener(view -> showGradeTip(view));
        // Grades are bound before the images load, so they show while the bitmaps are still
        // pending.
        bindGrades();

        gestureDetector = new GestureDetector(hostActivity, gestureListener);
        // The three loads can complete in any order; onResourceReady waits for all of them.
        loadFaceImage(0, record.leftFaceResultImg);
        loadFaceImage(1, record.frontFaceResultImg);
        loadFaceImage(2, record.rightFaceResultImg);
    }

    private boolean onTouch(final View v, final MotionEvent event) {
        gestureDetector.onTouchEvent(event);
        return true;
    }

    private void onBackClicked(final View view) { dismiss(); }

    private void onPreviousClicked(final View view) { showPreviousFace(); }

    private void onNextClicked(final View view) { showNextFace(); }

    private void showGradeTip(final View view) {
        final int[] pos = new int[2];
        gradeTipAnchor.getLocationInWindow(pos);
        // x is the anchor's horizontal centre and y its top edge, both in window coordinates;
        // AcneTipBubbleDialog positions itself from these.
        new AcneTipBubbleDialog(hostActivity, pos[0] + gradeTipAnchor.getWidth() / 2, pos[1]).show();
    }

    @Override
    public void onShow(final DialogInterface dialogInterface) { }

    private void bindGrades() {
        // GEA is one grade for the whole record; the other three depend on currentFace.
        gradeViews[AcneDaily.Score.GEA.ordinal()].setGrade(record.geaGrade);
        switch (currentFace) {
            case 0:
                gradeViews[AcneDaily.Score.PIMPLE.ordinal()].setGrade(record.leftFacePimple);
                gradeViews[AcneDaily.Score.BLACKHEAD.ordinal()].setGrade(record.leftFaceBlackhead);
                gradeViews[AcneDaily.Score.PIGMENTEDMARK.ordinal()].setGrade(record.leftFacePigmentedMark);
                break;
            case 1:
                gradeViews[AcneDaily.Score.PIMPLE.ordinal()].setGrade(record.frontFacePimple);
                gradeViews[AcneDaily.Score.BLACKHEAD.ordinal()].setGrade(record.frontFaceBlackhead);
                gradeViews[AcneDaily.Score.PIGMENTEDMARK.ordinal()].setGrade(record.frontFacePigmentedMark);
                break;
            case 2:
                gradeViews[AcneDaily.Score.PIMPLE.ordinal()].setGrade(record.rightFacePimple);
                gradeViews[AcneDaily.Score.BLACKHEAD.ordinal()].setGrade(record.rightFaceBlackhead);
                gradeViews[AcneDaily.Score.PIGMENTEDMARK.ordinal()].setGrade(record.rightFacePigmentedMark);
                break;
        }
    }

    @SuppressLint("CheckResult")
    private void loadFaceImage(final int index, final String url) {
        final com.bumptech.glide.request.target.SimpleTarget<Bitmap> target = new com.bumptech.glide.request.target.SimpleTarget<Bitmap>() {
            @Override
            public void onResourceReady(final Bitmap bitmap, final com.bumptech.glide.request.transition.Transition<? super Bitmap> transition) {
                faceBitmaps[index] = bitmap;
                // Nothing is shown until all three bitmaps exist, so the last arrival sets the
                // image for currentFace. At 0 the previous arrow is hidden, and at 2 the next
                // arrow is hidden.
                if (faceBitmaps[0]!=null && faceBitmaps[1]!=null && faceBitmaps[2]!=null) {
                    detailImage.setImageBitmap(faceBitmaps[currentFace]);
                    switch (currentFace) {
                        case 0:
                            previousButton.setVisibility(View.INVISIBLE);
                            nextButton.setVisibility(View.VISIBLE);
                            break;
                        case 1:
                            previousButton.setVisibility(View.VISIBLE);
                            nextButton.setVisibility(View.VISIBLE);
                            break;
                        case 2:
                            previousButton.setVisibility(View.VISIBLE);
                            nextButton.setVisibility(View.INVISIBLE);
                            break;
                    }
                }
            }
        };
        Glide.with(hostActivity).asBitmap().load(url).into(target);
    }

    /**
     * Wrapped by the debouncer in onCreate; it shows a confirmation, and only the positive button
     * deletes.
     */
    private final View.OnClickListener deleteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View view) {
            new AlertDialog.Builder(getActivity()).withDefaultStyle().setPositiveButton(R.string.action_delete, new DialogInterface.OnClickListener() {
                @SuppressLint("CheckResult")
                @Override
                public void onClick(final DialogInterface dialog, final int which) {

                    // Reloads the one-day period as a map keyed by date, so the dialog's record
                    // can be matched by its date to the stored copy.
                    AcneDaily.loadRecords(SkinCareDaily.Period.TITLE_1D).subscribe(new Consumer<TreeMap<Date, AcneDaily.AcneRecord>>() {
                        @Override
                        public void accept(TreeMap<Date, AcneDaily.AcneRecord> data) throws Exception {

                            //Ensure the record hold server generated uid
                            final AcneDaily.AcneRecord record_in_list = data.get(record.date);
                            // A matching stored record supplies the uid; without a match the
                            // record keeps its own uid.
                            if(!data.isEmpty() && record_in_list != null)
                                record.uid = record_in_list.uid;

                            // An empty or null uid takes the local path; otherwise the server copy
                            // is deleted.
                            if(TextUtils.isEmpty(record.uid)) {
                                //Empty means: this record hasn't upload yet, it must be a local record
                                deleteLocalImages(record);
                                // deleteLocalImages removed the original and thumbnail files; all
                                // nine path fields, result images included, are now blanked.
                                record.frontFaceOriImg = "";
                                record.frontFaceThumbnail = "";
                                record.frontFaceResultImg = "";
                                record.leftFaceOriImg = "";
                                record.leftFaceThumbnail = "";
                                record.leftFaceResultImg = "";
                                record.rightFaceOriImg = "";
                                record.rightFaceThumbnail = "";
                                record.rightFaceResultImg = "";
                                // The record is kept and saved with isDeleted set instead of being
                                // removed, and then the list is reloaded and synced.
                                record.isDeleted = true;
                                AcneDaily.saveRecord(record);

                                //Reload list
                                AcneDaily.reloadRecords();
                                AcneDaily.sync();

                                dataChanged = true;

                                // Local deletion closes the dialog at once, with dataChanged
                                // already true.
                                dismiss();
                            } else
                            {
                                // With no network an alert is shown and the method returns,
                                // leaving the dialog open and dataChanged unchanged.
                                if (!NetworkUtils.isNetworkAvailable(AppContext.getContext())) {
                                    new AlertDialog.Builder(getActivity()).withDefaultStyle().setPositiveButton(R.string.dialog_Ok)
                                            .setMessage(R.string.network_not_available)
                                            .show();
                                    return;
                                }
                                deleteRemoteRecord(record.uid);

                                // Set as soon as the request is sent; the dialog closes only when
                                // deleteRemoteRecord's callback reports success.
                                dataChanged = true;
                            }
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) throws Exception {
                            // The records could not be reloaded; the dialog stays open and
                            // nothing is deleted.
                        }
                    });
                }
            }).setNegativeButton(R.string.common_Cancel, null).setMessage(R.string.delete_acne_photo).show();
        }
    };

    private void deleteRemoteRecord(final String uid) {

        // Deletes by uid under the "Acne" record type, using the current account token.
        NetworkUser.deleteRecord(AccountManager.getAccountToken(), "Acne", uid
        ).done(new PromisedTask.Callback() {

            @Override protected void onDone(final Object result) {
                // The result is passed on as Void, and the dialog is dismissed only on success.
                onDeleted((Void) result);
            }

            protected void onDeleted(final Void arg) {
                dismiss();
            }

            // Errors reach only the base callback, so the dialog stays open.
            @Override protected void onError(int errorCode) {
                super.onError(errorCode);
            }
        });
    }

    private void deleteLocalImages(final AcneDaily.AcneRecord record) {
        // A null record deletes nothing.
        if (record == null) return;
        deleteFile(record.frontFaceOriImg);
        deleteFile(record.leftFaceOriImg);
        deleteFile(record.rightFaceOriImg);
        deleteFile(record.frontFaceThumbnail);
        deleteFile(record.leftFaceThumbnail);
        deleteFile(record.rightFaceThumbnail);
    }

    private void deleteFile(final String path) {
        // Files that do not exist are skipped, and the result of delete() is ignored.
        File file = new File(path);
        if (file.exists()) {
            file.delete();
        }
    }

    final private GestureDetector.OnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

            // A negative x velocity means the finger moved left, which shows the next face. Zero
            // velocity changes nothing, and the fling is always reported as consumed.
            if (velocityX < 0) { // Swipe Left
                showNextFace();
            } else if (velocityX > 0) { // Swipe Right
                showPreviousFace();
            }
            return true;
        }

        @Override
        public boolean onDown(MotionEvent event) {
            return false;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            return false;
        }
    };

    public boolean isDataChanged() {
        return dataChanged;
    }

    public AcneDaily.AcneRecord getRecord() {
        return record;
    }

    private void showPreviousFace() {
        // Steps down first; below 0 the index is restored to 0 without rebinding. For example, at
        // 0 a press gives -1, then 0, and the previous arrow stays hidden.
        currentFace--;
        if (currentFace >= 0) {
            bindGrades();
            nextButton.setVisibility(View.VISIBLE);
            detailImage.setImageBitmap(faceBitmaps[currentFace]);
        } else {
            currentFace = 0;
        }
        if (currentFace == 0) {
            previousButton.setVisibility(View.INVISIBLE);
        } else {
            previousButton.setVisibility(View.VISIBLE);
        }
    }

    private void showNextFace() {
        // Steps up and rebinds before the bound check. At 2 a press gives 3, bindGrades then sets
        // only GEA, and the index is clamped back to 2 with the next arrow hidden.
        currentFace++;
        bindGrades();
        if (currentFace < faceBitmaps.length) {
            previousButton.setVisibility(View.VISIBLE);
            detailImage.setImageBitmap(faceBitmaps[currentFace]);
        } else {
            currentFace = faceBitmaps.length - 1;
        }
        if (currentFace == faceBitmaps.length - 1) {
            nextButton.setVisibility(View.INVISIBLE);
        } else {
            nextButton.setVisibility(View.VISIBLE);
        }
    }

}
