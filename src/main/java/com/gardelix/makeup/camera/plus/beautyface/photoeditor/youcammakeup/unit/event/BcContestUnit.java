/*
 * Shares a makeup look as a contest post. The activity's intent carries the event and the contest
 * extras, and it is the state the steps share. shareLookToContest fetches the contest info for
 * that event and copies its post description back into the intent. It then either opens a collage
 * share dialog, for an active BC_CONTEST event, or requests an account token.
 * ContestAccountCallback takes the token, exports the current look, and either shares at once
 * without a look file or first uploads the exported template. shareToContest then builds a
 * ShareInParam from the intent extras and the export result and opens the share screen.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.event;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

import com.cyberlink.beautycircle.Intents;
import com.cyberlink.beautycircle.controller.activity.ShareInActivity;
import com.cyberlink.beautycircle.model.Contest;
import com.cyberlink.beautycircle.model.FileMetadata;
import com.cyberlink.beautycircle.model.network.NetworkContest;
import com.cyberlink.beautycircle.model.network.NetworkFile;
import com.cyberlink.beautycircle.utility.AccountManager;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.BaseFragmentActivity;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelaccess.KernelAccess;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.template.LookExporter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.template.PanelDataCenter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.template.TemplateUtils;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.BusySession;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.BusySessionProvider;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.dialogs.SaveMyLookCollageShareDialog;
import com.pf.common.android.ActivityObserver;
import com.pf.common.futures.FutureCallback2;
import com.pf.common.futures.FutureUtils;
import com.pf.common.futures.FutureCallback2;
import com.pf.common.utility.Log;
import com.pf.common.utility.PermissionChecker;
import com.pf.common.utility.PromisedTask;

import java.util.ArrayList;

public class BcContestUnit {
    /**
     * Holds a busy session for the whole contest-info fetch and closes it in onComplete, after the
     * next step has been started. When the event has an empty contest id, fetchEventContestInfo
     * calls onFailure and then onComplete directly, so sharing still goes ahead.
     */
    public static void shareLookToContest(final Activity activity, final String lookGuid, final PanelDataCenter.LookType lookType) {
        final BusySession session = ((BusySessionProvider)activity).acquireSession(0, 0);
        fetchEventContestInfo(activity, new FutureCallback2<Contest.ContestInfoResult>() {
            @Override
            public void onSuccess(Contest.ContestInfoResult data) {
                applyDescription(data);
            }

            @Override
            public void onFailure(Throwable throwable) { }

            @Override
            public void onComplete() {
                // Starting the share before closing the session keeps the busy state continuous,
                // because showContestShare acquires its own session first.
                showContestShare(activity, lookGuid, lookType);
                session.close();
            }

            // Builds a new Intent holding all of the current extras plus the description, then
            // swaps it in, so shareToContest later reads it under KEY_CONTEST_DESCRIPTION. A null
            // result or a null inner result leaves the intent untouched.
            public void applyDescription(Contest.ContestInfoResult result) {
                if (result == null || result.result == null) {
                    return;
                }
                Intent in = new Intent();
                in.putExtras(activity.getIntent()).putExtra(KEY_CONTEST_DESCRIPTION, result.result.descriptionForPost);
                activity.setIntent(in);
            }
        });
    }

    /**
     * Picks the share path. An event that is both BC_CONTEST and active gets a refreshed event
     * list and the collage dialog in BC_CONTEST mode, and the collage is cleared when the dialog
     * is dismissed. Every other case goes through the account-token upload path.
     */
    private static void showContestShare(Activity activity, String lookGuid, PanelDataCenter.LookType lookType) {
        BusySession session = ((BusySessionProvider)activity).acquireSession(0, 0);
        if (isBcContestEvent(activity)) {
            EventUnit.refreshEvents();
            EventUnit.showCollageShareDialog(activity, lookType, SaveMyLookCollageShareDialog.Mode.BC_CONTEST, new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    EventUnit.clearCollage();
                }
            });
        } else {
            requestAccountThenShare(activity, lookGuid, lookType);
        }
        session.close();
    }

    /**
     * FreeGiftUnit reads these same extras through equal string literals, so renaming a key here
     * must be mirrored there.
     */
    private static final String KEY_CONTEST_IMAGE = "ImageURI";
    private static final String KEY_CONTEST_TITLE = "ContestTitle";
    private static final String KEY_CONTEST_DESCRIPTION = "ContestDescription";

    /**
     * The session acquired here is closed only when the observer reports that the activity has
     * finished, and the observer then unregisters itself. The rest of the flow is driven by the
     * token callback.
     */
    public static void requestAccountThenShare(final Activity activity, final String lookGuid, final PanelDataCenter.LookType lookType) {
        final BusySession session = ((BusySessionProvider)activity).acquireSession(0, 0);
        new ActivityObserver(activity) {
            @Override
            protected void onActivityFinished() {
                unregister();
                session.close();
            }
        };

        AccountManager.requestAccountToken(activity, new ContestAccountCallback(activity, lookGuid, lookType));
    }

    /**
     * True only when the intent's event has type BC_CONTEST and is active. Any other type, or an
     * inactive event, returns false.
     */
    private static boolean isBcContestEvent(Activity activity) {
        EventUnit.Event event = EventUnit.getEventExtra(activity.getIntent());
        return event.getType() == EventUnit.Event.Type.BC_CONTEST && event.isActive();
    }

    /**
     * Reports whether the current edit result is the original look. Both share flows use it to
     * skip uploading a look file.
     */
    public  static boolean isLookShareEnabled() {
        return KernelAccess.currentEditResult().isOriginalLook();
    }

    /**
     * Null, an empty string, or "default_original_looks" in any letter case counts as default, so
     * "Default_Original_Looks" returns true.
     */
    public static boolean isDefaultLook(final String lookGuid) {
        return TextUtils.isEmpty(lookGuid) || "default_original_looks".equalsIgnoreCase(lookGuid);
    }

    /**
     * Runs the same contest-info future as the event path, but checks permissions against the
     * fragment before the callback is delivered.
     */
    public static void fetchContestInfo(Fragment fragment, long contestId, FutureCallback2<Contest.ContestInfoResult> callback) {
        FutureUtils.addCallback(fetchContestInfoFuture(contestId), PermissionChecker.wrap(PermissionChecker.forFragment(fragment), callback));
    }

    /**
     * Stateful chain: onSuccess stores accountToken before exporting, and the export stores
     * lookTemplate. uploadLookFile, shareToContest and buildLookUrl read both fields, so they must
     * run only after the export has finished. The members are protected so FreeGiftUnit can
     * override individual steps.
     */
    public static class ContestAccountCallback implements AccountManager.AccountTokenCallback {
        protected final Activity activity;
        protected final String lookGuid;
        protected final PanelDataCenter.LookType lookType;

        protected String accountToken;
        protected LookExporter.ExportResult lookTemplate;

        protected ContestAccountCallback(Activity activity, String lookGuid, PanelDataCenter.LookType lookType) {
            this.activity = activity;
            this.lookGuid = lookGuid;
            this.lookType = lookType;
        }

        @Override
        public void onSuccess(String token) {
            accountToken = token;
            fetchLookTemplate();
        }

        @Override
        public void onFail() {
            // A failed or cancelled token request is only logged, and no share screen opens.
            Log.debug("BCContestUnit", "Get AccountToken Fail");
        }

        @Override
        public void onCancel() {
            Log.info("BCContestUnit", "Get AccountToken Cancel");
        }

        /**
         * Exports the look from the current edit result under the activity's default busy session,
         * which onComplete closes. The callback is wrapped in the activity permission checker.
         */
        protected void fetchLookTemplate() {
            BusySession session = ((BaseFragmentActivity) activity).acquireDefaultSession();
            FutureUtils.addCallback(LookExporter.exportLook(lookGuid, lookType, activity, KernelAccess.currentEditResult()),
                    PermissionChecker.wrap(PermissionChecker.forActivity(activity), new FutureCallback2<LookExporter.ExportResult>() {
                @Override
                public void onSuccess(LookExporter.ExportResult result) {
                    onTemplateExported(result);
                }

                @Override
                public void onFailure(Throwable throwable) {
                    Log.error("BCContestUnit", "makeLookPost", throwable);
                }

                @Override
                public void onComplete() {
                    session.close();
                }

                public void onTemplateExported(LookExporter.ExportResult result) {
                    lookTemplate = result;
                    // An active contest event, the original look, or a default look is shared as a
                    // plain post with no uploaded file (shareToContest(null)). Any other look
                    // uploads its template first, so the post can link to it.
                    if (isBcContestEvent(activity) || isLookShareEnabled() || isDefaultLook(lookGuid)) {
                        shareToContest(null);
                    } else {
                        uploadLookFile();
                    }
                }
            }));
        }

        /**
         * Uploads the exported template as a LookEffect file using the stored token. If
         * prepareUpload returns null the flow stops without sharing. A non-null upload result
         * shares with its originalUrl.
         */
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
         * Fills the post from the intent extras, falling back to the event title when the title
         * extra is empty and to the export's preview URI when the image extra is empty. Passing a
         * non-null lookFileUri turns the post into YMK_LOOK, with the detail images attached and a
         * link built from the URI.
         */
        protected void shareToContest(Uri lookFileUri) {
            EventUnit.Event event = EventUnit.getEventExtra(activity.getIntent());
            String contestImage = activity.getIntent().getStringExtra(KEY_CONTEST_IMAGE);
            String contestTitle = activity.getIntent().getStringExtra(KEY_CONTEST_TITLE);
            String contestDescription = activity.getIntent().getStringExtra(KEY_CONTEST_DESCRIPTION);

            ShareInActivity.ShareInParam param = new ShareInActivity.ShareInParam();
            param.title = TextUtils.isEmpty(contestTitle) ? event.getTitle() : contestTitle;
            param.description = contestDescription;
            param.imageUri = TextUtils.isEmpty(contestImage) ? lookTemplate.previewUri : contestImage;
            param.subImageUriList = new ArrayList();
            param.postType = "NORMAL";
            if (lookFileUri != null) {
                addSubImage(param, lookTemplate.lookDetailsPath);
                addSubImage(param, lookTemplate.productDetailsPath);
                param.extLookUrl = buildLookUrl(lookFileUri);
                param.postType = "YMK_LOOK";
            }
            param.categoryType = "SELFIE";
            // Catching Throwable covers a non-numeric id as well as a missing contest, so "123"
            // gives 123 and "abc" gives 0.
            try {
                param.contestId = Long.valueOf(event.getContest().getId()).longValue();
            } catch (Throwable e) {
                param.contestId = 0L;
            }

            param.noResizeSubPost = true;
            // Only this contest version asks the share screen to return to the launcher; the
            // free-gift override does not set this flag.
            param.backToLauncher = true;
            Intents.startShareIn(activity, null, param);
        }

        /**
         * Empty or null paths are skipped, so the list holds only the detail images the export
         * actually produced.
         */
        protected static void addSubImage(ShareInActivity.ShareInParam param, String imageFile) {
            if (!TextUtils.isEmpty(imageFile))
                param.subImageUriList.add(Uri.parse(imageFile).toString());
        }

        protected String buildLookUrl(Uri downloadUri) {
            String longUrl;
            if (lookTemplate.purchased) {
                longUrl = "ymk://action/tryMKCollection?";
                // With no purchaseId the guid parameter is left out, and the string goes straight
                // from "?" to LkGuid.
                if (!TextUtils.isEmpty(lookTemplate.purchaseId))
                    longUrl += "guid=" + lookTemplate.purchaseId + "&";
            } else {
                longUrl = "ymk://action_getShareLook/?version=" + TemplateUtils.TEMPLATE_VERSION + "&guid=" + lookGuid + "&downloadurl=" + Uri.encode(downloadUri.toString());
                return longUrl;
            }

            longUrl += "LkGuid=" + lookGuid + "&MkVer=" + TemplateUtils.TEMPLATE_VERSION + "&CoVer=4.0";
            if (downloadUri != null) {
                longUrl += "&DlUrl=" + Uri.encode(downloadUri.toString());
            }
            return longUrl;
        }
    }

    /**
     * This bridges the PromisedTask to a ListenableFuture. onResult sets the future and onError fails it.
     */
    private static ListenableFuture<Contest.ContestInfoResult> fetchContestInfoFuture(long contestId) {
        final SettableFuture<Contest.ContestInfoResult> future = SettableFuture.create();
        NetworkContest.getContestInfo(Long.valueOf(contestId)).done(new PromisedTask.Callback<Contest.ContestInfoResult>() {
            @Override
            protected void onDone(Contest.ContestInfoResult result) {
                setResult(result);
            }

            protected void setResult(Contest.ContestInfoResult result) {
                future.set(result);
            }

            @Override
            public void onError(int errorCode) {
                // The numeric error code goes into the message, for example "getContestInfo error:
                // 500", and the future fails with it.
                future.setException(new Exception("getContestInfo error: " + errorCode));
            }
        });
        return future;
    }

    /**
     * An empty contest id fails and completes the callback synchronously, so callers always reach
     * onComplete. Otherwise the id must parse as a long, and the callback runs only if the
     * activity permission check passes.
     */
    private static void fetchEventContestInfo(Activity activity, FutureCallback2<Contest.ContestInfoResult> callback) {
        EventUnit.Event event = EventUnit.getEventExtra(activity.getIntent());
        if (TextUtils.isEmpty(event.getContest().getId())) {
            callback.onFailure(new Throwable("activity no Event or no contest id"));
            callback.onComplete();
        } else {
            FutureUtils.addCallback(BcContestUnit.fetchContestInfoFuture(Long.parseLong(event.getContest().getId())),
                    PermissionChecker.wrap(PermissionChecker.forActivity(activity), callback));
        }
    }
}
