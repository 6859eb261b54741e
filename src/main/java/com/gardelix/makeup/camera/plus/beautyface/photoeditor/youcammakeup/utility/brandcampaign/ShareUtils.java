/*
 * Turns a share request for one social or messaging target into the matching launch path. Callers
 * map a ShareActionType to a Target with targetFor, fill a ShareContent through its builder, then
 * call share, which dispatches on the target. Instagram, Instagram stories and Twitter get an
 * ACTION_SEND intent with text and image, pinned to the installed package. Facebook and U first
 * hand off to the activity's handleShareAction when a name suffix is set; otherwise they, WeChat
 * and Weibo check that the app is installed and share through PhotoEditShareProvider. Email and
 * messages pass the image Uri, with subject and text as query parameters, to PhotoShareProvider.
 * When the app is not found, the target package's store listing opens.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.brandcampaign;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.text.TextUtils;

import com.google.common.collect.ImmutableMap;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.BaseFragmentActivity;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.Globals;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.ShareActionProvider;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.ActionUrlHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupconsultation.ConsultationLogger;
import com.pf.common.utility.FileUriUtils;
import com.pf.common.utility.Log;

import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Share helper. Can be used to launch the share UI of supported SNS
 */

public class ShareUtils {
    private static final String TAG = "ShareUtils";

    /**
     * Each package name is matched as a lower-case prefix of installed activities' package names
     * and also serves as the store listing id. Instagram and Instagram stories share one package,
     * as do WeChat and WeChat moments; each pair differs only in how share dispatches it.
     */
    public enum Target {
        FACEBOOK_ME("com.facebook.katana" /* must be lower case */),
        TWITTER("com.twitter.android" /* must be lower case */),
        INSTAGRAM("com.instagram.android" /* must be lower case */),
        INSTAGRAM_STORIES("com.instagram.android" /* must be lower case */),
        WECHAT("com.tencent.mm" /* must be lower case */),
        WECHAT_MOMENT("com.tencent.mm" /* must be lower case */),
        WEIBO("com.sina.weibo" /* must be lower case */),
        EMAIL("com.android.email" /* must be lower case */),
        MESSAGES("com.android.mms" /* must be lower case */),
        U("xxxxxxxxxxxxxxxxxx" /* must be lower case */),
        /**
         * NONE's empty name would prefix-match any package, but share never reaches a lookup for
         * it.
         */
        NONE("");

        private final String packageName;

        Target(final String packageName) {
            this.packageName = packageName;
        }
    }

    /**
     * Map ShareActionType to Target
     */
    private static final Map<ShareActionProvider.ShareActionType, Target> SHARE_TARGETS =
            ImmutableMap.<ShareActionProvider.ShareActionType, Target>builder()
                    .put(ShareActionProvider.ShareActionType.FACEBOOK, Target.FACEBOOK_ME)
                    .put(ShareActionProvider.ShareActionType.TWITTER, Target.TWITTER)
                    .put(ShareActionProvider.ShareActionType.INSTAGRAM, Target.INSTAGRAM)
                    .put(ShareActionProvider.ShareActionType.INSTAGRAM_STORIES, Target.INSTAGRAM_STORIES)
                    .put(ShareActionProvider.ShareActionType.WECHAT, Target.WECHAT)
                    .put(ShareActionProvider.ShareActionType.WECHAT_MOMENT, Target.WECHAT_MOMENT)
                    .put(ShareActionProvider.ShareActionType.EMAIL, Target.EMAIL)
                    .put(ShareActionProvider.ShareActionType.MESSAGES, Target.MESSAGES)
                    .put(ShareActionProvider.ShareActionType.WEIBO, Target.WEIBO)
                    .put(ShareActionProvider.ShareActionType.U, Target.U)
                    .put(ShareActionProvider.ShareActionType.OTHERS, Target.NONE)

                    .build();

    /**
     * Actions missing from SHARE_TARGETS fall back to NONE, the same target OTHERS maps to.
     */
    public static Target targetFor(final ShareActionProvider.ShareActionType action) {
        final Target value = SHARE_TARGETS.get(action);
        return value == null ? Target.NONE : value;
    }

    /**
     * Has no setters once built; subject and text default to empty strings and the image to an
     * empty Uri rather than null.
     */
    public static class ShareContent {
        private final Target target;
        private final Uri imageUri;
        private String subject = "";
        private String text = "";

        private ShareContent(final ShareContentBuilder builder) {
            this.target = builder.target;
            this.subject = builder.subject;
            this.text = builder.text;
            this.imageUri = builder.imageUri;
        }

        public static class ShareContentBuilder {
            private Target target;
            private String subject = "";
            private String text = "";
            /**
             * Because the default image is an empty Uri, the email and messages paths always have
             * a non-null Uri to read query parameters from.
             */
            private Uri imageUri = new Uri.Builder().build();

            public ShareContentBuilder setTarget(final Target target) {
                this.target = target;
                return this;
            }

            public ShareContentBuilder setSubject(final String subject) {
                this.subject = subject;
                return this;
            }

            public ShareContentBuilder setText(final String text) {
                this.text = text;
                return this;
            }

            public ShareContentBuilder setImageUri(final Uri imageUri) {
                this.imageUri = imageUri;
                return this;
            }

            public ShareContent build() {
                return new ShareContent(this);
            }
        }
    }

    /**
     * Dispatches on the target; NONE falls to the default branch and does nothing, not even
     * opening a store listing.
     */
    public static void share(final Activity activity, final ShareContent shareContent) {
        switch (shareContent.target) {
            case FACEBOOK_ME:
                ShareUtils.shareToFacebook(activity, shareContent);
                break;

            case INSTAGRAM:
            case INSTAGRAM_STORIES:
            case TWITTER:
                ShareUtils.shareToPackage(activity, shareContent);
                break;

            case WECHAT:
            case WECHAT_MOMENT:
                ShareUtils.shareToWeChat(activity, shareContent);
                break;

            case WEIBO:
                ShareUtils.shareToWeibo(activity, shareContent);
                break;

            case EMAIL:
                ShareUtils.shareByEmail(activity, shareContent);
                break;

            case MESSAGES:
                ShareUtils.shareByMessages(activity, shareContent);
                break;

            case U:
                ShareUtils.shareToPlatformU(activity, shareContent);
                break;

            default:
                break;
        }
    }

    private static void shareByEmail(final Activity activity, final ShareContent shareContent) {
        final ShareActionProvider.PhotoShareProvider provider = new ShareActionProvider.PhotoShareProvider(activity);

        final Uri uri = shareContent.imageUri.getQueryParameter("EMAIL_SUBJECT") == null ?
                shareContent.imageUri.buildUpon().appendQueryParameter("EMAIL_SUBJECT", shareContent.subject)
                        .appendQueryParameter("EMAIL_CONTENT", shareContent.text).build() :
                shareContent.imageUri;

        ShareActionProvider.ShareActionType.EMAIL.share(provider, Collections.singletonList(uri));
    }

    /**
     * Uses the same query parameters as email, under the same EMAIL_ keys, and hands them to the
     * MESSAGES action.
     */
    private static void shareByMessages(final Activity activity, final ShareContent shareContent) {
        final ShareActionProvider.PhotoShareProvider provider = new ShareActionProvider.PhotoShareProvider(activity);

        final Uri uri = shareContent.imageUri.getQueryParameter("EMAIL_SUBJECT") == null ?
                shareContent.imageUri.buildUpon().appendQueryParameter("EMAIL_SUBJECT", shareContent.subject)
                        .appendQueryParameter("EMAIL_CONTENT", shareContent.text).build() :
                shareContent.imageUri;

        ShareActionProvider.ShareActionType.MESSAGES.share(provider, Collections.singletonList(uri));
    }

    private static void shareToWeChat(final Activity activity, final ShareContent shareContent) {
        // This probe only decides whether a WeChat package can receive image sends; the share
        // itself goes through the provider below.
        final Intent it = new Intent(Intent.ACTION_SEND);
        it.addCategory(Intent.CATEGORY_DEFAULT);
        it.setType("image/*");
        if (ShareUtils.findTargetActivity(it, shareContent) == null) { // wechat not found
            ShareUtils.openStoreListing(activity, shareContent);
            return;
        }

        final ShareActionProvider.PhotoEditShareProvider provider = new ShareActionProvider.PhotoEditShareProvider(activity);

        switch (shareContent.target) {
            case WECHAT:
                ShareActionProvider.ShareActionType.WECHAT.share(provider, Collections.singletonList(shareContent.imageUri));
                break;

            case WECHAT_MOMENT:
                ShareActionProvider.ShareActionType.WECHAT_MOMENT.share(provider, Collections.singletonList(shareContent.imageUri));
                break;

            // Not reachable from share, which sends only the two WeChat targets here; any other
            // target would post to moments.
            default:
                ShareActionProvider.ShareActionType.WECHAT_MOMENT.share(provider, Collections.singletonList(shareContent.imageUri));
                break;

        }
    }

    /**
     * Shares the image to Weibo, or opens its store listing when it is not installed.
     *
     * @param activity activity context
     * @param shareContent content to share
     */
    private static void shareToWeibo(final Activity activity, final ShareContent shareContent) {
        final Intent it = new Intent(Intent.ACTION_SEND);
        it.addCategory(Intent.CATEGORY_DEFAULT);
        it.setType("image/*");
        if (ShareUtils.findTargetActivity(it, shareContent) == null) { // weibo not found
            ShareUtils.openStoreListing(activity, shareContent);
            return;
        }

        ShareActionProvider.PhotoEditShareProvider provider = new ShareActionProvider.PhotoEditShareProvider(activity);

        ShareActionProvider.ShareActionType.WEIBO.share(provider, Collections.singletonList(shareContent.imageUri));
    }

    /**
     * Shares the image to Facebook, or opens its store listing when it is not installed.
     *
     * @param activity activity context
     * @param shareContent content to share
     */
    private static void shareToFacebook(final Activity activity, final ShareContent shareContent) {
        // With a name suffix set, the share is handed to the hosting activity without an
        // installed-app check; the cast requires activity to be a BaseFragmentActivity.
        if (!TextUtils.isEmpty(ShareActionProvider.ShareActionType.FACEBOOK.getNameSuffix())) {
            ((BaseFragmentActivity) activity).handleShareAction(ShareActionProvider.ShareActionType.FACEBOOK.getNameSuffix());
            return;
        }
        // Unlike the WeChat and Weibo probes, no category is added, but MATCH_DEFAULT_ONLY in
        // findTargetActivity still limits results to activities that accept CATEGORY_DEFAULT.
        final Intent it = new Intent(Intent.ACTION_SEND);
        it.setType("image/*");

        if (ShareUtils.findTargetActivity(it, shareContent) == null) { // facebook not found
            ShareUtils.openStoreListing(activity, shareContent);
            return;
        }

        ShareActionProvider.PhotoEditShareProvider provider = new ShareActionProvider.PhotoEditShareProvider(activity);

        ShareActionProvider.ShareActionType.FACEBOOK.share(provider, Collections.singletonList(shareContent.imageUri));
    }

    /**
     * Shares the image to the U target, or opens its store listing when it is not installed.
     *
     * @param activity activity context
     * @param shareContent content to share
     */
    private static void shareToPlatformU(final Activity activity, final ShareContent shareContent) {
        // Same hand-off as Facebook: a set suffix routes to the activity's handleShareAction and
        // skips the lookup below.
        if (!TextUtils.isEmpty(ShareActionProvider.ShareActionType.U.getNameSuffix())) {
            ((BaseFragmentActivity) activity).handleShareAction(ShareActionProvider.ShareActionType.U.getNameSuffix());
            return;
        }
        final Intent it = new Intent(Intent.ACTION_SEND);
        it.setType("image/*");

        if (ShareUtils.findTargetActivity(it, shareContent) == null) { // target app not found
            ShareUtils.openStoreListing(activity, shareContent);
            return;
        }

        ShareActionProvider.PhotoEditShareProvider provider = new ShareActionProvider.PhotoEditShareProvider(activity);

        ShareActionProvider.ShareActionType.U.share(provider, Collections.singletonList(shareContent.imageUri));
    }

    /**
     * Sends the text and image directly to the target app, or opens its store listing when it is not installed.
     * @param activity context
     * @param shareContent content to share
     */
    private static void shareToPackage(final Activity activity, final ShareContent shareContent) {
        // EXTRA_STREAM carries the shareable form of the image Uri, and the read grant lets the
        // receiving app open it.
        final Intent it = new Intent(Intent.ACTION_SEND);
        it.putExtra(Intent.EXTRA_TEXT, shareContent.text);
        it.putExtra(Intent.EXTRA_STREAM, FileUriUtils.toShareableUri(shareContent.imageUri));
        it.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        it.setType("image/*");

        ResolveInfo ri = ShareUtils.findTargetActivity(it, shareContent);
        if (ri != null) {
            // Restricts the intent to the matched package, so no other app can receive it.
            it.setPackage(ri.activityInfo.packageName);
            activity.startActivity(it);
            return;
        }

        ShareUtils.openStoreListing(activity, shareContent);
    }

    /**
     * Returns the first matching activity whose package name starts with the target's package, or
     * null when none does. The name is lower-cased with Locale.US, so the device locale cannot
     * change its letters. Because it is a prefix test, com.twitter.android.lite would also match
     * TWITTER.
     */
    private static ResolveInfo findTargetActivity(final Intent it, final ShareContent shareContent) {
        List<ResolveInfo> resInfo = Globals.getAppContext().getPackageManager().queryIntentActivities(it, PackageManager.MATCH_DEFAULT_ONLY);
        for (ResolveInfo ri : resInfo) {
            if (ri.activityInfo.packageName.toLowerCase(Locale.US).startsWith(shareContent.target.packageName)) {
                return ri;
            }
        }
        return null;
    }

    private static void openStoreListing(final Activity activity, final ShareContent shareContent) {
        final String shareeIntentUri = "market://details?id=" + shareContent.target.packageName;
        try {
            ActionUrlHelper.startActivityByActionUrl(shareeIntentUri, activity, new Intent());
        } catch (Throwable t) {
            Log.debug(TAG, "ActionUrlHelper.startActivityByActionUrl failed", t);
            ConsultationLogger.logInfo(TAG, "ActionUrlHelper.startActivityByActionUrl failed", t);
            ActionUrlHelper.showErrorDialog(activity, R.string.Message_Dialog_unsupported_deeplink, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int which) {
                    dialog.dismiss();
                }
            });
        }
    }
}
