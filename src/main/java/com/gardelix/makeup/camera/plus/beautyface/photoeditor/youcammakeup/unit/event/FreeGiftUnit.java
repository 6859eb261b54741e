/*
 * Shares a look as a free-gift event post by reusing BcContestUnit.ContestAccountCallback with
 * three steps overridden. It requests the account token directly, with no busy session and no
 * contest-info fetch. The export step first checks permissions, and the upload decision ignores
 * whether a contest event is present. The final post carries the event id in place of a contest
 * id, and it does not ask to return to the launcher.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.event;

import android.app.Activity;
import android.net.Uri;
import android.text.TextUtils;

import com.cyberlink.beautycircle.Intents;
import com.cyberlink.beautycircle.controller.activity.ShareInActivity;
import com.cyberlink.beautycircle.model.FileMetadata;
import com.cyberlink.beautycircle.model.network.NetworkFile;
import com.cyberlink.beautycircle.utility.AccountManager;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.BaseFragmentActivity;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelaccess.KernelAccess;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.template.LookExporter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.template.PanelDataCenter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.BusySession;
import com.pf.common.futures.FutureCallback2;
import com.pf.common.futures.FutureUtils;
import com.pf.common.utility.Log;
import com.pf.common.utility.PermissionChecker;
import com.pf.common.utility.PromisedTask;

import java.util.ArrayList;

public class FreeGiftUnit {
    /**
     * Starts straight from the token request. Export, upload and share then follow from
     * FreeGiftAccountCallback.onSuccess in the base class.
     */
    public static void shareLook(Activity activity, String lookGuid, PanelDataCenter.LookType lookType) {
        FreeGiftAccountCallback callback = new FreeGiftAccountCallback(activity, lookGuid, lookType);
        AccountManager.requestAccountToken(activity, callback);
    }

    static class FreeGiftAccountCallback extends BcContestUnit.ContestAccountCallback {

        /**
         * Private, so instances are created only through shareLook.
         */
        private FreeGiftAccountCallback(Activity activity, String lookGuid, PanelDataCenter.LookType lookType) {
            super(activity, lookGuid, lookType);
        }

        @Override
        protected void fetchLookTemplate() {
            // Bails out before acquiring the session, so a failed permission check leaves no
            // session to close.
            if (!PermissionChecker.forActivity(activity).pass())
                return;

            BusySession session = ((BaseFragmentActivity) activity).acquireDefaultSession();
            FutureUtils.addCallback(LookExporter.exportLook(lookGuid, lookType, activity, KernelAccess.currentEditResult()),
                    PermissionChecker.wrap(PermissionChecker.forActivity(activity), new FutureCallback2<LookExporter.ExportResult>() {
                @Override
                public void onSuccess(LookExporter.ExportResult result) {
                    onTemplateExported(result);
                }

                @Override
                public void onFailure(Throwable throwable) {
                    Log.error("FreeGiftUnit", "makeLookPost", throwable);
                }

                @Override
                public void onComplete() {
                    session.close();
                }

                public void onTemplateExported(LookExporter.ExportResult result) {
                    lookTemplate = result;
                    // Unlike the base class, an active contest event here does not force a
                    // file-less share. Only the original look or a default look skips the upload.
                    if (BcContestUnit.isLookShareEnabled() || BcContestUnit.isDefaultLook(lookGuid)) {
                        shareToContest(null);
                    } else {
                        uploadLookFile();
                    }
                }
            }));
        }

        /**
         * Same steps as the base version: a null upload request stops the flow, and a non-null
         * upload result calls this class's shareToContest with its originalUrl.
         */
        @Override
        protected void uploadLookFile() {
            FileMetadata fileMetadata = new FileMetadata();
            NetworkFile.UploadFile req = NetworkFile.prepareUpload(lookTemplate.templatePath, fileMetadata);
            if (req == null)
                return;

            NetworkFile.uploadFile(accountToken, NetworkFile.FileType.LookEffect, req)
                    .then(new PromisedTask<NetworkFile.UploadFileResult, Void, NetworkFile.UploadFileResult>() {
                        @Override
                        public NetworkFile.UploadFileResult run(NetworkFile.UploadFileResult result) {
                            if (result != null) {
                                shareToContest(result.originalUrl);
                            }
                            return result;
                        }

                        @Override
                        public void onError(int progress) {
                            super.onError(progress);
                        }
                    });
        }

        /**
         * Reads the same intent extras as the base class through literal keys that equal its
         * private constants.
         */
        @Override
        protected void shareToContest(Uri lookFileUri) {
            EventUnit.Event event = EventUnit.getEventExtra(activity.getIntent());
            String contestImage = activity.getIntent().getStringExtra("ImageURI");
            String contestTitle = activity.getIntent().getStringExtra("ContestTitle");
            String contestDescription = activity.getIntent().getStringExtra("ContestDescription");

            ShareInActivity.ShareInParam param = new ShareInActivity.ShareInParam();
            param.title = TextUtils.isEmpty(contestTitle) ? event.getTitle() : contestTitle;
            param.description = contestDescription;
            param.imageUri = TextUtils.isEmpty(contestImage) ? lookTemplate.previewUri : contestImage;
            param.subImageUriList = new ArrayList();
            param.postType = "NORMAL";

            try {
                // "42" sets eventId to 42. A non-numeric or null id is only logged, and eventId
                // keeps whatever value ShareInParam starts with.
                param.eventId = Integer.parseInt(event.getEventId());
            } catch (Exception e) {
                Log.error("FreeGiftUnit", "eventID =" + event.getEventId() + " parse to int failed");
            }

            if (lookFileUri != null) {
                addSubImage(param, lookTemplate.lookDetailsPath);
                addSubImage(param, lookTemplate.productDetailsPath);
                param.extLookUrl = buildLookUrl(lookFileUri);
                param.postType = "YMK_LOOK";
            }
            // No contestId is set on this path; the post is tied to the event through eventId
            // alone.
            param.categoryType = "SELFIE";

            param.noResizeSubPost = true;
            Intents.startShareIn(activity, null, param);
        }
    }
}
