/*
 * Builds the list of apps a saved photo or video can be sent to, and carries out the send once the
 * user picks one. A concrete provider fixes the MIME type, an ordered list of built-in
 * ShareActionType entries and a package list. queryShareTargets puts the available built-in
 * entries first, then appends every other app that accepts a send intent for that type, sorted by
 * label. A ShareTarget either launches an explicit send intent itself (OTHERS) or hands off to its
 * ShareActionType, whose final share method logs analytics before running the type-specific
 * shareContent. Static state shared across instances is the Facebook callbackManager and
 * pendingLookBuilder, which ShareLookInfo turns into a deep link for Instagram Stories shares.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;

import com.cyberlink.beautycircle.Intents;
import com.cyberlink.beautycircle.model.FileMetadata;
import com.cyberlink.beautycircle.model.network.NetworkFile;
import com.cyberlink.beautycircle.utility.AccountManager;
import com.cyberlink.beautycircle.utility.PointActionSetting;
import com.cyberlink.beautycircle.utility.PointHelper;
import com.cyberlink.beautycircle.utility.ShareUtils;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareContent;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.model.ShareVideo;
import com.facebook.share.model.ShareVideoContent;
import com.facebook.share.widget.ShareDialog;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.BaseFragmentActivity;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.Globals;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry.CrossType;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry.YMKAfterSavePhotoEvent;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry.YMKShareToEvent;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.dataeditcenter.DataEditCenter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.YMKNetworkAPI;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.requests.ConfigCheckRequest;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.preference.PreferenceHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.preference.QuickLaunchPreferenceHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.status.StatusManager;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.template.PanelDataCenter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.template.TemplateUtils;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.BusySession;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.CameraRedirectPageUnit;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.ViewOptions;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.DownloadHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupactivity.EditViewActivityForIntent;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupactivity.IbonWebViewActivity;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.CameraCtrl;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupconsultation.ConsultationModeUnit;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupconsultation.WebPageManager;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelaccess.KernelAccess;
import com.pf.common.AppContext;
import com.pf.common.android.PackageUtils;
import com.pf.common.futures.FutureCallback2;
import com.pf.common.futures.FutureUtils;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.EmptyChecker;
import com.pf.common.checks.Checks;
import com.pf.common.utility.FileUriUtils;
import com.pf.common.utility.FileUtils2;
import com.pf.common.utility.PermissionChecker;
import com.pf.common.utility.ResourceUtils;
import com.pf.common.utility.Toaster;
import com.pf.makeupcam.camera.CameraSession;

import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Action;
import io.reactivex.functions.BiFunction;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import w.dialogs.AlertDialog;

public abstract class ShareActionProvider {
    /**
     * Read once, in the static initializer, when the class is first loaded, so
     * Globals.getInstance() must already return a live application object with resources by then.
     */
    public static final String wechatAppId = Globals.getInstance().getResources().getString(com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R.string.share_wechat_app_id);

    /**
     * Used to start every share intent and to show dialogs. The I_BON and Instagram Stories flows
     * cast it to BaseFragmentActivity, so those types fail with a ClassCastException for any other
     * activity.
     */
    private final Activity activity;
    private final String mimeType;
    /**
     * Filled from getTargetPackages() and only exposed through getPackageNames();
     * queryShareTargets does not consult it when building the list.
     */
    private final String[] packageNames;
    /**
     * Order matters: getAvailableTargets walks this list front to back, so it fixes the order of
     * the built-in entries at the top of the share list.
     */
    protected final List<ShareActionType> shareTypes;

    /**
     * One CallbackManager for the whole process; each FACEBOOK share registers its new ShareDialog
     * on it. The Facebook SDK delivers results through CallbackManager.onActivityResult, so the
     * hosting activity has to pass its activity results there for the share future to complete.
     */
    public static final CallbackManager callbackManager = CallbackManager.Factory.create();

    /**
     * The three abstract getters are called from this superclass constructor, which runs before
     * any subclass field initializer. Overrides must therefore compute their values without
     * reading subclass instance fields, which would still hold default values at this point.
     */
    public ShareActionProvider(Activity activity) {
        this.activity = activity;
        this.mimeType = getMimeType();
        this.shareTypes = getShareTypes();
        this.packageNames = getTargetPackages();
    }

    /**
     * Subclasses supply these three values once, at construction. The MIME type decides which
     * activities resolve, whether Facebook builds photo or video content, and how BEAUTY_CIRCLE
     * tags its media.
     */
    protected abstract String getMimeType();
    protected abstract List<ShareActionType> getShareTypes();
    protected abstract String[] getTargetPackages();

    /**
     * Returns the built-in targets that report themselves available, in shareTypes order, followed
     * by every other activity that accepts the send intent, sorted by label. The other apps are
     * not checked against the built-in ones, so an app with a built-in entry is listed twice
     * unless its package is in excludeAppPackageNames. That array must not be null, because it is
     * iterated for each resolved activity.
     */
    public List<ShareTarget> queryShareTargets(int fileCount, String[] excludeAppPackageNames) {
        Intent intent = new Intent();
        intent.setType(mimeType);
        // The action must match what will later be sent. For example, fileCount 3 queries
        // ACTION_SEND_MULTIPLE handlers, while 0 or 1 queries ACTION_SEND, so apps that accept
        // only single files drop out of multi-file lists.
        if (fileCount > 1) {
            intent.setAction(Intent.ACTION_SEND_MULTIPLE);
        } else {
            intent.setAction(Intent.ACTION_SEND);
        }
        PackageManager pm = Globals.getInstance().getPackageManager();
        // MATCH_DEFAULT_ONLY keeps only activities that declare CATEGORY_DEFAULT, the ones an
        // implicit startActivity could actually reach.
        List<ResolveInfo> queryResults = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

        List<ShareTarget> otherApps = new ArrayList<>();
        List<ShareTarget> installedApps = getAvailableTargets();
        if (!queryResults.isEmpty()) {
            for (ResolveInfo queryInfo : queryResults) {
                boolean isExclude = false;
                // Both sides are lower-cased with Locale.US so that the comparison does not depend
                // on the device locale, where case mapping of letters such as 'I' can differ. For
                // example, an exclude entry "Com.WhatsApp" still matches "com.whatsapp".
                String packageNameLowerCase = queryInfo.activityInfo.packageName.toLowerCase(Locale.US);
                for (String exclude : excludeAppPackageNames) {
                    if (packageNameLowerCase.equals(exclude.toLowerCase(Locale.US))) {
                        isExclude = true;
                        break;
                    }
                }
                // While consultation mode is enabled, no resolved app is added at all, so the list
                // holds only the built-in entries.
                if (!isExclude && !QuickLaunchPreferenceHelper.QuickLaunchSettings2.isConsultationModeEnabled()) {
                    ShareTarget shareTarget = new ShareTarget(queryInfo, ShareActionType.OTHERS, queryInfo.loadLabel(pm));
                    otherApps.add(shareTarget);
                }
            }
        }
        // Only the appended apps are sorted; the built-in entries keep the order of shareTypes and
        // stay at the front.
        Collections.sort(otherApps, new ShareItemComparator());
        // installedApps is a new list built by getAvailableTargets, so appending to it leaves
        // shareTypes untouched.
        installedApps.addAll(otherApps);
        return installedApps;
    }

    /**
     * Filters shareTypes through each type's isAvailable check. The ActivityInfo stored may be
     * null for types that resolve nothing, such as BEAUTY_CIRCLE and I_BON, so callers must not
     * assume a target has a package.
     */
    private List<ShareTarget> getAvailableTargets() {
        List<ShareTarget> resultList = new ArrayList<>();
        for (ShareActionType shareType : shareTypes) {
            if (shareType.isAvailable(this)) {
                ShareTarget shareTarget = new ShareTarget(shareType.resolveActivityInfo(this), shareType);
                resultList.add(shareTarget);
            }
        }
        return resultList;
    }

    /**
     * Sends with the provider's own MIME type and tags the launch with CrossType.YMK_SHARE through
     * shareToComponent.
     */
    public void shareToActivity(ActivityInfo activityInfo, List<Uri> fileUris) {
        shareToComponent(activityInfo.packageName, activityInfo.name, mimeType, fileUris);
    }

    public void shareToComponent(String pkg, String cls, String type, List<Uri> fileUris) {
        shareWithCrossType(pkg, cls, type, fileUris, CrossType.YMK_SHARE);
    }

    /**
     * Builds an explicit intent for one component. More than one URI selects ACTION_SEND_MULTIPLE
     * with an ArrayList extra: the caller's list is reused when it already is an ArrayList, and
     * copied otherwise. A single URI selects ACTION_SEND after conversion with toShareableUri. An
     * empty list fails at get(0) inside the try, so the user sees the failure dialog instead of a
     * crash.
     */
    public void shareWithCrossType(String pkg, String cls, String type, List<Uri> fileUris, CrossType crossType) {
        try {
            Intent shareIntent = new Intent();
            shareIntent.setType(type);
            shareIntent.setClassName(pkg, cls);
            if (fileUris.size() > 1) {
                shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
                ArrayList<Uri> arrayList;
                if (fileUris instanceof ArrayList) {
                    arrayList = (ArrayList<Uri>)fileUris;
                }else {
                    arrayList = new ArrayList<>(fileUris);
                }
                shareIntent.putExtra(Intent.EXTRA_STREAM, arrayList);

            } else {
                shareIntent.setAction(Intent.ACTION_SEND);
                shareIntent.putExtra(Intent.EXTRA_STREAM, FileUriUtils.toShareableUri(fileUris.get(0)));
                // For the single-file branch only, two known packages also receive an EXTRA_TEXT
                // line built from a string resource prefixed with "/"; every other target gets the
                // stream alone.
                if (Checks.isEqual(pkg, "com.twitter.android")) {
                    shareIntent.putExtra(Intent.EXTRA_TEXT, "/" + activity.getResources().getString(com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R.string.share_created_by));
                } else if (Checks.isEqual(pkg, "com.sina.weibo") || Checks.isEqual(pkg, "com.weico.international")) {
                    shareIntent.putExtra(Intent.EXTRA_TEXT, "/" + activity.getResources().getString(com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R.string.share_created_4_weibo));
                }
            }

            // Every intent launched from here carries the cross type, so the receiver can tell
            // which entry point started it (YMK_SHARE by default, YMK_RESULT_PAGE from the edit
            // entry).
            shareIntent.putExtra("CrossType", crossType.getType());
            // Without the read grant, a receiving app could not open content URIs that belong to
            // this app.
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            activity.startActivity(shareIntent);

        } catch (Throwable t) {
            Log.e("ShareActionProvider", "Something wrong when sharing: " + t);
            new AlertDialog.Builder(activity)
                .withDefaultStyle()
                .setMessage(com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R.string.fail_to_share)
                .setPositiveButton(com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R.string.dialog_Ok).show()
                .setCancelable(false);
        }
    }

    public String[] getPackageNames(){
        return packageNames;
    }

    /**
     * A raw Comparator that casts both arguments to ShareTarget. It is only applied to otherApps,
     * whose targets are all built with the three-argument constructor, so label is always set when
     * it is compared.
     */
    static class ShareItemComparator implements Comparator {

        /**
         * Collator.getInstance() takes the default locale at the moment the comparator is created,
         * so the sort follows that language's alphabet rather than raw char codes.
         */
        private final Collator collator = Collator.getInstance();

        ShareItemComparator() {
            // PRIMARY strength ignores case and accents, so "Écran" and "ecran"
            // compare as equal.
            collator.setStrength(Collator.PRIMARY);
        }

        public final int compareLabels(ShareTarget share1, ShareTarget share2) {
            return collator.compare(
                share1.label.toString(), share2.label.toString());
        }

        @Override
        public int compare(Object share, Object share1) {
            return compareLabels((ShareTarget)share, (ShareTarget)share1);
        }
    }

    /**
     * Inner class, so each target is bound to the provider that created it; icon and label lookups
     * use that enclosing provider. The first constructor describes an app resolved from the system
     * (OTHERS). The second describes a built-in type, where resolveInfo and label stay null and
     * activityInfo may be null.
     */
    public final class ShareTarget {
        public ShareTarget(ResolveInfo resolveInfo, ShareActionType type, CharSequence label) {
            this.resolveInfo = resolveInfo;
            this.activityInfo = resolveInfo.activityInfo;
            this.type = type;
            this.label = label;
        }

        public ShareTarget(ActivityInfo activityInfo, ShareActionType type) {
            this.activityInfo = activityInfo;
            this.type = type;
        }

        private ResolveInfo resolveInfo;
        private final ActivityInfo activityInfo;
        private final ShareActionType type;
        private CharSequence label;

        /**
         * A resolved app supplies its own icon through the package manager, and a built-in type
         * supplies its own. The base enum implementation may return null when nothing resolves.
         */
        public Drawable getIcon() {
            if (type == ShareActionType.OTHERS) {
                return activityInfo.loadIcon(Globals.getInstance().getPackageManager());
            } else {
                return type.getIcon(ShareActionProvider.this);
            }
        }

        public CharSequence getLabel() {
            if (type == ShareActionType.OTHERS) {
                return label;
            } else {
                return type.getLabel(ShareActionProvider.this);
            }
        }

        /**
         * The provider passed here, not the enclosing one, is the one that performs the send. For
         * OTHERS, the intent is fired directly and an already-completed future is returned after
         * the share-photo point action is recorded, so the caller does not wait on the other app.
         */
        public final Future<?> share(ShareActionProvider shareActionProvider, List<Uri> fileUris) {
            if (type == ShareActionType.OTHERS) {
                shareActionProvider.shareToActivity(activityInfo, fileUris);

                SettableFuture settableFuture = SettableFuture.create();
                settableFuture.set(null);

                PointHelper.INSTANCE.recordAction(PointActionSetting.SharePhoto, System.currentTimeMillis(), false);

                return settableFuture;
            }

            // BEAUTY_CIRCLE records no point action here, and FACEBOOK records it in its onResult
            // callback only after the SDK reports success. Every other built-in type records it
            // immediately, before its share runs.
            if(type != ShareActionType.BEAUTY_CIRCLE &&
                    type != ShareActionType.FACEBOOK){
                PointHelper.INSTANCE.recordAction(PointActionSetting.SharePhoto, System.currentTimeMillis(), false);
            }
            return type.share(shareActionProvider, fileUris);
        }

        /**
         * Only resolved apps are re-checked, because a listed app may have been uninstalled since
         * the list was built. Built-in types, and targets without an ActivityInfo, count as
         * installed without any package-manager query.
         */
        public boolean isInstalled(){
            if(type != ShareActionType.OTHERS || activityInfo == null){
                return true;
            }

            return PackageUtils.isInstalled(Globals.getInstance(), activityInfo.packageName);
        }
    }

    /**
     * Photo provider whose built-in entries come from the current consultation brand, so the set
     * and order of entries can change with the active brand.
     */
    public static class PhotoShareProvider extends ShareActionProvider{
        public PhotoShareProvider(Activity activity) {
            super(activity);
        }

        @Override
        protected String getMimeType() {
            return "image/*";
        }

        @Override
        protected List<ShareActionType> getShareTypes() {
            return ConsultationModeUnit.getCurrentBrand().getShareActionTypes();
        }

        @Override
        protected String[] getTargetPackages() {
            return new String[]{
                "com.facebook.katana",
                "com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup",
                "xxxxxxxxxxxxxx",
                "com.tencent.mm" ,
                "com.sina.weibo",
                "xxxxxxxxxxxxxx",
                "xxxxxxxxxxxxxx",
                "com.whatsapp",
                "com.instagram.android",
                "jp.naver.line.android",
                "com.twitter.android",
                "com.android.email",
                "com.google.android.gm",
                "com.android.mms",
            };
        }
    }

    /**
     * Video provider with a fixed list of built-in entries. The video/mp4 type makes each
     * resolveActivityInfo look up video-capable activities, makes FACEBOOK build video content,
     * and makes BEAUTY_CIRCLE tag its media as "video".
     */
    public static class VideoShareProvider extends ShareActionProvider{
        public VideoShareProvider(Activity activity) {
            super(activity);
        }

        @Override
        protected String getMimeType() {
            return "video/mp4";
        }

        @Override
        protected List<ShareActionType> getShareTypes() {
            return Arrays.asList(
                ShareActionType.BEAUTY_CIRCLE,
                ShareActionType.FACEBOOK,
                ShareActionType.WHATS_APP,
                ShareActionType.INSTAGRAM,
                ShareActionType.INSTAGRAM_STORIES,
                ShareActionType.WECHAT,
                ShareActionType.WECHAT_MOMENT,
                ShareActionType.LINE,
                ShareActionType.U);
        }

        @Override
        protected String[] getTargetPackages() {
            return new String[]{
                "com.facebook.katana",
                "com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup",
                "xxxxxxxxxxxxxx",
                "com.tencent.mm" ,
                "com.sina.weibo",
                "xxxxxxxxxxxxxx",
                "xxxxxxxxxxxxxx",
                "com.whatsapp",
                "com.instagram.android",
                "jp.naver.line.android"
            };
        }
    }

    /**
     * Photo provider used from the edit flow. Its fixed list includes entries that only appear
     * under conditions: I_BON needs a stored URL, YOU_CAM_PERFECT_EDIT never reports available,
     * and YOU_CAM_PERFECT_COLLAGE is hidden inside EditViewActivityForIntent.
     */
    public static class PhotoEditShareProvider extends ShareActionProvider{

        public PhotoEditShareProvider(Activity activity) {
            super(activity);
        }

        @Override
        protected String getMimeType() {
            return "image/*";
        }

        @Override
        protected List<ShareActionType> getShareTypes() {
            return Arrays.asList(
 ShareActionType.BEAUTY_CIRCLE,
 ShareActionType.I_BON,
 ShareActionType.FACEBOOK,
 ShareActionType.WHATS_APP,
 ShareActionType.INSTAGRAM,
 ShareActionType.INSTAGRAM_STORIES,
 ShareActionType.WECHAT,
 ShareActionType.WECHAT_MOMENT,
 ShareActionType.LINE,
 ShareActionType.U,
 ShareActionType.WEIBO,
 ShareActionType.YOU_CAM_PERFECT_EDIT,
 ShareActionType.YOU_CAM_PERFECT_COLLAGE);
        }

        @Override
        protected String[] getTargetPackages() {
            return new String[]{
                "com.facebook.katana",
                "com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup",
                "xxxxxxxxxxxxxx",
                "com.tencent.mm" ,
                "com.sina.weibo",
                "xxxxxxxxxxxxxx",
                "xxxxxxxxxxxxxx",
                "com.whatsapp",
                "com.instagram.android",
                "jp.naver.line.android"
            };
        }
    }

    /**
     * One constant per built-in destination. Each decides whether it appears in the list, which
     * activity it resolves to, its icon and label, and how it sends. The default getIcon and
     * getLabel derive from resolveActivityInfo and return null when nothing resolves, which is why
     * some constants override them.
     */
    public enum ShareActionType {
        BEAUTY_CIRCLE {
            @Override
            public boolean isAvailable(ShareActionProvider shareActionProvider) {
                return true;
            }

            @Override
            public ActivityInfo resolveActivityInfo(ShareActionProvider shareActionProvider) {
                return null;
            }

            @Override
            public Drawable getIcon(ShareActionProvider shareActionProvider) {
                return Globals.getInstance().getResources().getDrawable(com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R.drawable.ico_share_youcam_blk);
            }

            @Override
            public CharSequence getLabel(ShareActionProvider shareActionProvider) {
                return Globals.getInstance().getText(com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R.string.youcam_community);
            }

            @Override
            ListenableFuture<?> shareContent(ShareActionProvider shareActionProvider, List<Uri> fileUris) {
                Intent intent = new Intent().addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK)
                    .addCategory(Intent.CATEGORY_DEFAULT)
                    .setAction(Intent.ACTION_SEND)
                    .setType(shareActionProvider.mimeType)
                    .putExtra(Intent.EXTRA_STREAM, FileUriUtils.toShareableUri(fileUris.get(0)))
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    .putExtra("SOURCE_APP", "ymk")
                    .putExtra("media", "image/*".equals(shareActionProvider.mimeType) ? "photo" : "video");

                ShareUtils.share(shareActionProvider.activity, intent);
                // Returns a fresh pending future; this method completes nothing when the send
                // finishes.
                return SettableFuture.create();
            }

            @Override
            void trackShareEvent(ShareActionProvider shareActionProvider) {
                new YMKAfterSavePhotoEvent(YMKAfterSavePhotoEvent.FeatureName.BeautyCircle).send();
                new YMKShareToEvent(YMKShareToEvent.Operation.SHARE, "Beauty Circle").send();
            }
        },
        I_BON {
            @Override
            public boolean isAvailable(ShareActionProvider shareActionProvider) {
                // Listed only while a non-empty URL is stored in preferences.
                return !TextUtils.isEmpty(PreferenceHelper.getIbonUrl());
            }

            @Override
            public ActivityInfo resolveActivityInfo(ShareActionProvider shareActionProvider) {
                return null;
            }

            @Override
            public Drawable getIcon(ShareActionProvider shareActionProvider) {
                return Globals.getInstance().getResources().getDrawable(com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R.drawable.icon_share_ibon);
            }

            @Override
            public CharSequence getLabel(ShareActionProvider shareActionProvider) {
                return Globals.getInstance().getResources().getText(com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R.string.share_list_title_ibon);
            }

            @Override
            ListenableFuture<?> shareContent(final ShareActionProvider shareActionProvider, List<Uri> fileUris) {
                // Acquires the busy indicator before the downloads start. The doFinally below
                // closes it on success, on error and on dispose, including a dispose triggered by
                // back press.
                final BusySession busySession = ((BaseFragmentActivity) shareActionProvider.activity).acquireDefaultSession();
                // Waits for both the page download and the collage-template fetch. The zipper
                // keeps only the page string, so the template list matters here only because a
                // failure in either source fails the whole share.
                final Disposable disposable = Single.zip(
 WebPageManager.downloadIbonPage(PreferenceHelper.getIbonUrl()),
                    ConfigCheckRequest.fetchCollageTemplates(),
                        new BiFunction<String, List<File>, String>() {
                            @Override
                            public String apply(String ibonPage, List<File> collageTemplates) throws Exception {
                                return ibonPage;
                            }
                        })
                        .timeout(30L, TimeUnit.SECONDS)
                        .doFinally(new Action() {
                            @Override
                            public void run() throws Exception {
                                busySession.close();
                            }
                        })
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Consumer<String>() {
                            @Override
                            public void accept(String ibonPage) throws Exception {
                                Log.d("ShareActionProvider", "download page finish.");
                                // When the status manager reports image id -7 and the current
                                // image is not ready, the user is routed to the camera redirect
                                // page instead of the web view. On dismissal, the beautifier is
                                // told the current image id.
                                if(StatusManager.getInstance().getImageId() == -7
                                    && !KernelAccess.statusManager.getCurrentImageState().isReady()){
                                    CameraRedirectPageUnit.Page cameraPage = CameraRedirectPageUnit.Page.fromIntent(shareActionProvider.activity.getIntent());
                                    DialogInterface.OnDismissListener dismissListener = new DialogInterface.OnDismissListener(){
                                        @Override
                                        public void onDismiss(DialogInterface dialog) {
                                            BeautifierManager.getInstance().onImageIdChanged(KernelAccess.statusManager.getImageId());
                                        }};

                                    // Camera launches use the overload that passes the camera
                                    // redirect source; other launches use the plain one.
                                    if(CameraCtrl.isLaunchedFromCamera(shareActionProvider.activity.getIntent())){
                                        CameraRedirectPageUnit.show(cameraPage, shareActionProvider.activity, CameraSession.REDIRECT_SOURCE, true, dismissListener);
                                    } else{
                                        CameraRedirectPageUnit.show(cameraPage, shareActionProvider.activity, dismissListener);
                                    }
                                } else {
                                    // The web view is pointed at WebPageManager.getIbonPageUrl(),
                                    // not at the downloaded content or the preference URL, and is
                                    // told to hide its top bar and finish on back.
                                    Intent intent = new Intent(shareActionProvider.activity, IbonWebViewActivity.class)
                                        .putExtra(shareActionProvider.activity.getResources().getString(com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R.string.BACK_TARGET_FINISH), true)
                                        .putExtra("HideTopBar", true)
                                        .putExtra("RedirectUrl", WebPageManager.getIbonPageUrl());
                                    shareActionProvider.activity.startActivity(intent);
                                }
                            }
                        }, new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable throwable) throws Exception {
                                // Only timeouts produce a dialog; any other failure is only
                                // printed, so the user sees nothing beyond the busy indicator
                                // closing.
                                if (throwable instanceof TimeoutException) {
                                    new AlertDialog.Builder(shareActionProvider.activity)
                                        .withDefaultStyle()
                                        .setMessage(com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R.string.bc_error_network_off)
                                        .setPositiveButton(com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R.string.dialog_Ok).show();
                                }
                                throwable.printStackTrace();
                            }
                        });
                ((BaseFragmentActivity) shareActionProvider.activity).addDisposable(disposable);

                // The busy session is treated as ViewOptions so that back press can be wired to
                // it. Pressing back disposes the download, and returning false leaves the rest of
                // back handling to the dialog.
                ViewOptions vo = (ViewOptions) (busySession);
                vo.setCancelable(true);
                vo.setDialog(new w.dialogs.OnBackPressedListener() {
                    @Override
                    public boolean onBackPressed() {
                        disposable.dispose();
                        return false;
                    }
                });

                return SettableFuture.create();
            }

            @Override
            void trackShareEvent(ShareActionProvider shareActionProvider) {

            }
        },
        FACEBOOK {
            @Override
            public boolean isAvailable(ShareActionProvider shareActionProvider) {
                // Availability is decided by whether the SDK dialog can show photo content, even
                // in the video provider.
                return ShareDialog.canShow(SharePhotoContent.class);
            }

            @Override
            public ActivityInfo resolveActivityInfo(ShareActionProvider shareActionProvider) {
                return PackageUtils.findActivity(Globals.getInstance().getPackageManager(), "com.facebook.katana", Intent.ACTION_SEND, Intent.CATEGORY_DEFAULT, shareActionProvider.mimeType );
            }

            @Override
            public Drawable getIcon(ShareActionProvider shareActionProvider) {
                return Globals.getInstance().getResources().getDrawable(com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R.drawable.icon_share_fb);
            }

            @Override
            public CharSequence getLabel(ShareActionProvider shareActionProvider) {
                return Globals.getInstance().getText(com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R.string.share_Facebook) + getNameSuffix();
            }

            @Override
            public String getNameSuffix() {
                // Appends a note to the label only when the configured provider authority is a
                // suffix of the fixed string below; any other authority gets the empty base
                // suffix.
                String facebookProviderAuth = Globals.getInstance().getResources().getString(com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R.string.share_facebook_provider_authorities);
                if ("com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupbeta.no.facebook".endsWith(facebookProviderAuth)) {
                    return " (malfunction on beta)";
                }
                return super.getNameSuffix();
            }

            @Override
            ListenableFuture<?> shareContent(final ShareActionProvider shareActionProvider, List<Uri> fileUris) {
                // This future is the only completion signal for the Facebook flow. When the
                // activity is a BaseFragmentActivity, a busy session is opened and closed from the
                // onComplete of the callback attached to the future.
                final SettableFuture future = SettableFuture.create();
                if(shareActionProvider.activity instanceof BaseFragmentActivity){
                    BusySession bs = ((BaseFragmentActivity) shareActionProvider.activity).acquireDefaultSession();
                    FutureUtils.addCallback(future, new FutureCallback2<Sharer.Result>() {
                        @Override
                        public void onSuccess(Sharer.Result result) {
                        }

                        @Override
                        public void onComplete() {
                            bs.close();
                        }
                    });
                }

                // With no network, a toast is shown and the future is cancelled before any dialog
                // is created; that cancellation also reaches the busy-session callback above.
                if (!YMKNetworkAPI.isNetworkAvailable()) {
                    new Toaster.Builder().withDefaultStyle()
                        .message(AppContext.getContext().getResources().getText(com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R.string.network_not_available))
                        .show();
                    future.cancel(false);
                    return future;
                }

                ShareDialog shareDialog = new ShareDialog(shareActionProvider.activity);
                // Registers on the shared static callbackManager. Success records the point action
                // and then sets the result, cancel cancels the future, and an error fails the
                // future with the SDK exception.
                shareDialog.registerCallback(callbackManager, new FacebookCallback<Sharer.Result>() {
                    @Override
                    public void onSuccess(Sharer.Result result) {
                        onResult(result);
                    }

                    public void onResult(Sharer.Result result) {
                        PointHelper.INSTANCE.recordAction(PointActionSetting.SharePhoto, System.currentTimeMillis(), false);

                        future.set(result);
                    }

                    @Override
                    public void onCancel() {
                        future.cancel(false);
                    }

                    @Override
                    public void onError(FacebookException error) {
                        future.setException(error);
                    }
                });

                ShareContent content = shareActionProvider.mimeType.equals("image/*") ? buildPhotoContent(fileUris).build() : buildVideoContent(fileUris).build();
                shareDialog.show(content);
                return future;
            }

            // Adds one SharePhoto per URI, in list order, each referencing the URI as its image
            // location.
            private SharePhotoContent.Builder buildPhotoContent(List<Uri> fileUris){
                SharePhotoContent.Builder builder = new SharePhotoContent.Builder();
                for(Uri uri : fileUris){
                    builder.addPhoto(new SharePhoto.Builder().setImageUrl(uri).build());
                }
                return builder;
            }

            private ShareVideoContent.Builder buildVideoContent(List<Uri> fileUris){
                ShareVideoContent.Builder builder = new ShareVideoContent.Builder();
                builder.setVideo(new ShareVideo.Builder().setLocalUrl(fileUris.get(0)).build());
                return builder;
            }

            @Override
            void trackShareEvent(ShareActionProvider shareActionProvider) {
                new YMKAfterSavePhotoEvent(YMKAfterSavePhotoEvent.FeatureName.Share).send();
 new YMKShareToEvent(YMKShareToEvent.Operation.SHARE, "Facebook").send();
            }
        },
        WHATS_APP {
            @Override
            public boolean isAvailable(ShareActionProvider shareActionProvider) {
                // Listed only when the package is installed and it also exposes an ACTION_SEND
                // activity for this MIME type. LINE, WEIBO, TWITTER and MESSAGES follow the same
                // two-step check with their own packages.
                return PackageUtils.isInstalled(Globals.getInstance(), "com.whatsapp") && resolveActivityInfo(shareActionProvider) != null;
            }

            @Override
            public ActivityInfo resolveActivityInfo(ShareActionProvider shareActionProvider) {
                return PackageUtils.findActivity(Globals.getInstance().getPackageManager(), "com.whatsapp", Intent.ACTION_SEND, Intent.CATEGORY_DEFAULT, shareActionProvider.mimeType);
            }

            @Override
            ListenableFuture<?> shareContent(ShareActionProvider shareActionProvider, List<Uri> fileUris) {
                // Routing through shareToActivity means a failed launch shows the shared failure
                // dialog, and the intent is tagged with CrossType.YMK_SHARE.
                shareActionProvider.shareToActivity(resolveActivityInfo(shareActionProvider), fileUris);
                return SettableFuture.create();
            }

            @Override
            void trackShareEvent(ShareActionProvider shareActionProvider) {
                new YMKShareToEvent(YMKShareToEvent.Operation.SHARE, "WhatsApp").send();
            }
        },
        INSTAGRAM {
            @Override
            public boolean isAvailable(ShareActionProvider shareActionProvider) {
                return PackageUtils.isInstalled(Globals.getInstance(), "com.instagram.android") && resolveActivityInfo(shareActionProvider) != null;
            }

            @Override
            public ActivityInfo resolveActivityInfo(ShareActionProvider shareActionProvider) {
                return PackageUtils.findActivity(Globals.getInstance().getPackageManager(), "com.instagram.android", Intent.ACTION_SEND, Intent.CATEGORY_DEFAULT, shareActionProvider.mimeType);
            }

            @Override
            ListenableFuture<?> shareContent(ShareActionProvider shareActionProvider, List<Uri> fileUris) {
                shareActionProvider.shareToActivity(resolveActivityInfo(shareActionProvider), fileUris);
                return SettableFuture.create();
            }

            @Override
            void trackShareEvent(ShareActionProvider shareActionProvider) {
                new YMKShareToEvent(YMKShareToEvent.Operation.SHARE, "Instagram").send();
            }
        },
        INSTAGRAM_STORIES {
            @Override
            public boolean isAvailable(ShareActionProvider shareActionProvider) {
                // No separate install check: resolving an activity for the stories action is
                // enough, because it only succeeds when such an activity exists.
                return resolveActivityInfo(shareActionProvider) != null;
            }

            @Override
            public ActivityInfo resolveActivityInfo(ShareActionProvider shareActionProvider) {
                return PackageUtils.findActivity(Globals.getInstance().getPackageManager(), "com.instagram.android", "com.instagram.share.ADD_TO_STORY", Intent.CATEGORY_DEFAULT, shareActionProvider.mimeType);
            }

            @Override
            public CharSequence getLabel(ShareActionProvider shareActionProvider) {
                return ResourceUtils.getString(com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R.string.share_instagram_stories);
            }

            @Override
            ListenableFuture<?> shareContent(ShareActionProvider shareActionProvider, List<Uri> fileUris) {
                SettableFuture future = SettableFuture.create();
                // Needs exactly one file and a URI with a non-empty path; anything else returns a
                // pending future without a message.
                if (fileUris.size() != 1) return future;

                Uri uri = fileUris.get(0);
                if (uri == null || TextUtils.isEmpty(uri.getPath())) return future;
                String path = uri.getPath();
                File f = new File(path);
                // A missing local file is reported only for images; a video path is passed on
                // without an existence check.
                if (!f.exists() && "image/*".equals(shareActionProvider.getMimeType())) {
                    Toaster.show((CharSequence) (AppContext.getContext().getString(com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R.string.Message_Dialog_File_Not_Found) + " path=" + path));
                    return future;
                }
                // The actual launch is asynchronous, because a look deep link may first have to be
                // built, so the returned future does not track it.
                shareToInstagramStories(shareActionProvider.activity, uri, shareActionProvider.mimeType);

                return future;

            }

            @Override
            void trackShareEvent(ShareActionProvider shareActionProvider) {

            }
        },
        WECHAT {
            @Override
            public boolean isAvailable(ShareActionProvider shareActionProvider) {
                return PackageUtils.isInstalled(Globals.getInstance(), "com.tencent.mm") && resolveActivityInfo(shareActionProvider) != null;
            }

            @Override
            public ActivityInfo resolveActivityInfo(ShareActionProvider shareActionProvider) {
                return PackageUtils.findActivity(Globals.getInstance().getPackageManager(), "com.tencent.mm", Intent.ACTION_SEND, Intent.CATEGORY_DEFAULT, shareActionProvider.mimeType);
            }

            @Override
            public CharSequence getLabel(ShareActionProvider shareActionProvider) {
                return Globals.getInstance().getText(com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R.string.share_wechat);
            }

            @Override
            ListenableFuture<?> shareContent(ShareActionProvider shareActionProvider, List<Uri> fileUris) {
                SettableFuture future = SettableFuture.create();
                // WeChat sends a single file. Images go through shareImageFile and videos go
                // straight to the helper; the false flag selects a chat send, as opposed to true
                // for moments.
                if (fileUris.size() != 1) return future;

                if (shareActionProvider.mimeType.equals("image/*")) {
                    shareImageFile(shareActionProvider, fileUris.get(0));
                } else {
                    WeChatShareHelper.shareVideo(shareActionProvider.activity, fileUris.get(0), false);
                }
                return future;
            }

            private void shareImageFile(ShareActionProvider shareActionProvider, Uri fileUris) {
                // FileUtils2 maps the URI to a filesystem path. Null is replaced so that File can
                // be constructed, since new File(null) throws.
                String path = FileUtils2.getPath(shareActionProvider.activity, fileUris);
                if (path == null) {
                    path = "";
                }
                File f = new File(path);
                if (!f.exists()) {
                    Toaster.show((CharSequence) (shareActionProvider.activity.getString(com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R.string.Message_Dialog_File_Not_Found) + " path = " + path));
                }

                WeChatShareHelper.shareImage(shareActionProvider.activity, fileUris, false);
            }

            @Override
            void trackShareEvent(ShareActionProvider shareActionProvider) {
                new YMKAfterSavePhotoEvent(YMKAfterSavePhotoEvent.FeatureName.Share).send();
                new YMKShareToEvent(YMKShareToEvent.Operation.SHARE, "WeChat").send();
            }
        },
        WECHAT_MOMENT {
            @Override
            public boolean isAvailable(ShareActionProvider shareActionProvider) {
                // Moments and chat share one availability rule, so the two entries appear or
                // disappear together.
                return WECHAT.isAvailable(shareActionProvider);
            }

            @Override
            public ActivityInfo resolveActivityInfo(ShareActionProvider shareActionProvider) {
                return PackageUtils.findActivity(Globals.getInstance().getPackageManager(), "com.tencent.mm", Intent.ACTION_SEND, Intent.CATEGORY_DEFAULT, shareActionProvider.mimeType);
            }

            @Override
            public Drawable getIcon(ShareActionProvider shareActionProvider) {
                return Globals.getInstance().getResources().getDrawable(com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R.drawable.icon_share_wechat_moment);
            }

            @Override
            public CharSequence getLabel(ShareActionProvider shareActionProvider) {
                return Globals.getInstance().getText(com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R.string.share_Wechat_Moment);
            }

            @Override
            ListenableFuture<?> shareContent(ShareActionProvider shareActionProvider, List<Uri> fileUris) {
                SettableFuture future = SettableFuture.create();
                if (fileUris.size() != 1) return future;

                String path = FileUtils2.getPath(shareActionProvider.activity, fileUris.get(0));
                if (path == null) {
                    path = "";
                }

                File f = new File(path);
                // Unlike the chat entry, a missing file here stops the share after the toast.
                if (!f.exists()) {
                    Toaster.show((CharSequence) (shareActionProvider.activity.getString(com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R.string.Message_Dialog_File_Not_Found) + " path = " + path));
                    return future;
                }

                if (shareActionProvider.mimeType.equals("image/*")) {
                    // The true flag selects a moments post rather than a chat send, for both
                    // images and video.
                    WeChatShareHelper.shareImage(shareActionProvider.activity, fileUris.get(0), true);
                } else {
                    WeChatShareHelper.shareVideo(shareActionProvider.activity, fileUris.get(0), true);
                }
                return future;
            }

            @Override
            void trackShareEvent(ShareActionProvider shareActionProvider) {
                new YMKAfterSavePhotoEvent(YMKAfterSavePhotoEvent.FeatureName.Share).send();
                new YMKShareToEvent(YMKShareToEvent.Operation.SHARE, "WeChatMoment").send();
            }
        },
        LINE {
            @Override
            public boolean isAvailable(ShareActionProvider shareActionProvider) {
                return PackageUtils.isInstalled(Globals.getInstance(), "jp.naver.line.android") && resolveActivityInfo(shareActionProvider) != null;
            }

            @Override
            public ActivityInfo resolveActivityInfo(ShareActionProvider shareActionProvider) {
                return PackageUtils.findActivity(Globals.getInstance().getPackageManager(), "jp.naver.line.android", Intent.ACTION_SEND, Intent.CATEGORY_DEFAULT, shareActionProvider.mimeType);
            }

            @Override
            ListenableFuture<?> shareContent(ShareActionProvider shareActionProvider, List<Uri> fileUris) {
                shareActionProvider.shareToActivity(resolveActivityInfo(shareActionProvider), fileUris);
                return SettableFuture.create();
            }

            @Override
            void trackShareEvent(ShareActionProvider shareActionProvider) {
                new YMKShareToEvent(YMKShareToEvent.Operation.SHARE, "Line").send();
            }
        },
        /**
         * Always listed, even when no handling app is installed; the icon then falls back to a
         * bundled drawable.
         */
        U {
            @Override
            public boolean isAvailable(ShareActionProvider shareActionProvider) {
                return true;
            }

            @Override
            public ActivityInfo resolveActivityInfo(ShareActionProvider shareActionProvider) {
                // Tries a first package lookup and, when that finds nothing, a second one with the
                // same action, category and type.
                ActivityInfo uInfo = PackageUtils.findActivity(Globals.getInstance().getPackageManager(), "xxxxxxxxxxxxxxxxxx", Intent.ACTION_SEND, Intent.CATEGORY_DEFAULT, shareActionProvider.mimeType);
                if(uInfo == null) {
                    uInfo = PackageUtils.findActivity(Globals.getInstance().getPackageManager(), "xxxxxxxxxxxxxxxxxx", Intent.ACTION_SEND, Intent.CATEGORY_DEFAULT, shareActionProvider.mimeType);
                }
                return uInfo;
            }

            @Override
            public Drawable getIcon(ShareActionProvider shareActionProvider) {
                ActivityInfo activityInfo = resolveActivityInfo(shareActionProvider);
                return activityInfo != null ? activityInfo.loadIcon(Globals.getInstance().getPackageManager()) :
                    Globals.getInstance().getResources().getDrawable(com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R.drawable.icon_share_u);
            }

            @Override
            public CharSequence getLabel(ShareActionProvider shareActionProvider) {
                return Globals.getInstance().getText(com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R.string.share_list_title_U);
            }

            @Override
            ListenableFuture<?> shareContent(ShareActionProvider shareActionProvider, List<Uri> fileUris) {
                // When an activity resolves, the first URI is sent to it directly with a read
                // grant and a product extra. When nothing resolves, the store page is opened
                // instead, so tapping the entry never fails silently.
                ActivityInfo dInfo = resolveActivityInfo(shareActionProvider);
                if (dInfo != null) {
                    String pkg = dInfo.packageName;
                    String cls = dInfo.name;

                    Intent intent = new Intent();
                    intent.setClassName(pkg, cls);
                    intent.setType(shareActionProvider.mimeType);
                    intent.setAction(Intent.ACTION_SEND);
                    if(fileUris != null && !fileUris.isEmpty()) {
                        intent.putExtra(Intent.EXTRA_STREAM, FileUriUtils.toShareableUri(fileUris.get(0)));
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    }
                    intent.putExtra("ProductName", "ddCropMakeup");
                    shareActionProvider.activity.startActivity(intent);
                } else {
 DownloadHelper.openMarket(shareActionProvider.activity, "xxxxxxxxxxxxxxxxxx", "ymk", "share");
                }
                return SettableFuture.create();
            }

            @Override
            void trackShareEvent(ShareActionProvider shareActionProvider) {
 new YMKAfterSavePhotoEvent(YMKAfterSavePhotoEvent.FeatureName.U).send();
 new YMKShareToEvent(YMKShareToEvent.Operation.SHARE, "U").send();
            }
        },
        WEIBO {
            @Override
            public boolean isAvailable(ShareActionProvider shareActionProvider) {
                return PackageUtils.isInstalled(Globals.getInstance(), "com.sina.weibo") && resolveActivityInfo(shareActionProvider) != null;
            }

            @Override
            public ActivityInfo resolveActivityInfo(ShareActionProvider shareActionProvider) {
                return PackageUtils.findActivity(Globals.getInstance().getPackageManager(), "com.sina.weibo", Intent.ACTION_SEND, Intent.CATEGORY_DEFAULT, shareActionProvider.mimeType);
            }

            @Override
            ListenableFuture<?> shareContent(ShareActionProvider shareActionProvider, List<Uri> fileUris) {
 // Only the first URI is passed, as a string, together with the provider's MIME type.
 Intents.shareToWeibo(shareActionProvider.activity, shareActionProvider.mimeType, fileUris.get(0).toString());
                return SettableFuture.create();
            }

            @Override
            void trackShareEvent(ShareActionProvider shareActionProvider) {
 new YMKAfterSavePhotoEvent(YMKAfterSavePhotoEvent.FeatureName.Share).send();
 new YMKShareToEvent(YMKShareToEvent.Operation.SHARE, "Weibo").send();
            }
        },
        YOU_CAM_PERFECT_EDIT {
            @Override
            public boolean isAvailable(ShareActionProvider shareActionProvider) {
                // Never available, so getAvailableTargets never lists it, even though
                // PhotoEditShareProvider includes it. It is reached only through code that calls
                // it directly.
                return false; }

            @Override
            public ActivityInfo resolveActivityInfo(ShareActionProvider shareActionProvider) {
                return PackageUtils.findActivity(Globals.getInstance().getPackageManager(), "xxxxxxxxxxxxxxxxxx", "xxxxxxxxxxxxxxxxxx.action.EDIT", Intent.CATEGORY_DEFAULT);
            }

            @Override
            public Drawable getIcon(ShareActionProvider shareActionProvider) {
                return Globals.getInstance().getResources().getDrawable(com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R.drawable.btn_share_ycp_edit_n);
            }

            @Override
            public CharSequence getLabel(ShareActionProvider shareActionProvider) {
                return Globals.getInstance().getText(com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R.string.share_ycp_edit);
            }

            @Override
            ListenableFuture<?> shareContent(ShareActionProvider shareActionProvider, List<Uri> fileUris) {
                ActivityInfo dInfo = resolveActivityInfo(shareActionProvider);
                if (dInfo == null) {
 DownloadHelper.openMarket(shareActionProvider.activity, "xxxxxxxxxxxxxxxxxx", "ymk", "share");
                } else {
                    // Unlike most entries, this one tags the launch with CrossType.YMK_RESULT_PAGE
                    // instead of YMK_SHARE.
                    shareActionProvider.shareWithCrossType(dInfo.packageName, dInfo.name, shareActionProvider.mimeType, fileUris, CrossType.YMK_RESULT_PAGE);
                }
                return SettableFuture.create();
            }

            @Override
            void trackShareEvent(ShareActionProvider shareActionProvider) {//Do Nothing
            }
        },
        YOU_CAM_PERFECT_COLLAGE {
            @Override
            public boolean isAvailable(ShareActionProvider shareActionProvider) {
                // Hidden when no provider is given or when the provider's activity is
                // EditViewActivityForIntent, and shown everywhere else.
                return (shareActionProvider == null || (shareActionProvider.activity instanceof EditViewActivityForIntent))? false : true;
            }

            @Override
            public ActivityInfo resolveActivityInfo(ShareActionProvider shareActionProvider) {
                return PackageUtils.findActivity(Globals.getInstance().getPackageManager(), "xxxxxxxxxxxxxxxxxx", "xxxxxxxxxxxxxxxxxx.action.COLLAGE", Intent.CATEGORY_DEFAULT);
            }

            @Override
            public Drawable getIcon(ShareActionProvider shareActionProvider) {
                return Globals.getInstance().getResources().getDrawable(com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R.drawable.btn_share_ycp_collage_n);
            }

            @Override
            public CharSequence getLabel(ShareActionProvider shareActionProvider) {
                return Globals.getInstance().getText(com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R.string.share_ycp_collage);
            }

            @Override
            ListenableFuture<?> shareContent(ShareActionProvider shareActionProvider, List<Uri> fileUris) {
                ActivityInfo dInfo = resolveActivityInfo(shareActionProvider);
                if (dInfo == null) {
 DownloadHelper.openMarket(shareActionProvider.activity, "xxxxxxxxxxxxxxxxxx", "ymk", "share");
                } else {
                    // Goes through shareToComponent, so the launch is tagged with
                    // CrossType.YMK_SHARE. When nothing resolves, the store page is opened
                    // instead.
                    shareActionProvider.shareToComponent(dInfo.packageName, dInfo.name, shareActionProvider.mimeType, fileUris);
                }

                return SettableFuture.create();
            }


            @Override
            void trackShareEvent(ShareActionProvider shareActionProvider) {
 new YMKAfterSavePhotoEvent(YMKAfterSavePhotoEvent.FeatureName.ddCropMakeupCollage).send();
 new YMKShareToEvent(YMKShareToEvent.Operation.SHARE, "Makeup Camera Plus ").send();
            }
        },
        TWITTER {
            @Override
            public boolean isAvailable(ShareActionProvider shareActionProvider) {
                return PackageUtils.isInstalled(Globals.getInstance(), "com.twitter.android") && resolveActivityInfo(shareActionProvider) != null;
            }

            @Override
            public ActivityInfo resolveActivityInfo(ShareActionProvider shareActionProvider) {
                return PackageUtils.findActivity(Globals.getInstance().getPackageManager(), "com.twitter.android", Intent.ACTION_SEND, Intent.CATEGORY_DEFAULT, shareActionProvider.mimeType);
            }

            @Override
            ListenableFuture<?> shareContent(ShareActionProvider shareActionProvider, List<Uri> fileUris) {
                shareActionProvider.shareToActivity(resolveActivityInfo(shareActionProvider), fileUris);
                return SettableFuture.create();
            }

            @Override
            void trackShareEvent(ShareActionProvider shareActionProvider) {

            }
        },
        EMAIL {
            @Override
            public boolean isAvailable(ShareActionProvider shareActionProvider) {
                // Listed when some activity handles mailto and its package is still reported
                // installed.
                ActivityInfo activityInfo = resolveActivityInfo(shareActionProvider);
                return activityInfo != null && PackageUtils.isInstalled(Globals.getInstance(), activityInfo.packageName);
            }

            @Override
            public ActivityInfo resolveActivityInfo(ShareActionProvider shareActionProvider) {
                return findEmailActivity();
            }

            // Asks which activities handle ACTION_SENDTO with a mailto URI and takes the first
            // match, so the package manager's ordering decides which mail app is used when several
            // are installed.
            private ActivityInfo findEmailActivity() {
                Intent intentFilter = new Intent(Intent.ACTION_SENDTO);
                Uri uri = Uri.parse("mailto:");
                intentFilter.setData(uri);

                ActivityInfo ret = null;
                PackageManager pkgManager = Globals.getInstance().getPackageManager();
                if (pkgManager != null) {
                    List<ResolveInfo> list = pkgManager.queryIntentActivities(intentFilter, PackageManager.GET_RESOLVED_FILTER);
                    if (!CollectionUtils.isEmpty(list)) {
                        ret = list.get(0).activityInfo;
                    }
                }
                return ret;
            }

            @Override
            ListenableFuture<?> shareContent(ShareActionProvider shareActionProvider, List<Uri> fileUris) {
                // Subject and body travel as query parameters on the file URI itself. For example,
                // "...?EMAIL_SUBJECT=Hi&EMAIL_CONTENT=A%0AB" yields subject "Hi" and a body of "A"
                // and "B" on separate lines.
                Uri fileUri = fileUris.get(0);
                String subject = fileUri.getQueryParameter("EMAIL_SUBJECT");
                String bodyTxt = fileUri.getQueryParameter("EMAIL_CONTENT");
                String[] recipients = {""};

                ActivityInfo dInfo = resolveActivityInfo(shareActionProvider);
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setClassName(dInfo.packageName, dInfo.name);
                intent.setData(Uri.parse("mailto:"));
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_EMAIL, recipients);
                intent.putExtra(Intent.EXTRA_SUBJECT, TextUtils.isEmpty(subject) ? "" : subject);
                // Newlines become <br /> before Html.fromHtml, so line breaks survive the HTML
                // parse, while any markup in the body is reduced to plain text.
                intent.putExtra(Intent.EXTRA_TEXT, EmptyChecker.isEmpty(bodyTxt) ? "" : Html.fromHtml(bodyTxt.replace("\n", "<br />" )).toString());
                intent.putExtra(Intent.EXTRA_STREAM, FileUriUtils.toShareableUri(fileUri));
                // NEW_TASK with CLEAR_TASK starts the mail activity in a fresh task, clearing any
                // task already running for it. The read grant lets it open the attachment.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);

                shareActionProvider.activity.startActivity(intent);
                return SettableFuture.create();
            }

            @Override
            void trackShareEvent(ShareActionProvider shareActionProvider) {

            }
        },
        MESSAGES {
            @Override
            public boolean isAvailable(ShareActionProvider shareActionProvider) {

                return PackageUtils.isInstalled(Globals.getInstance(), "com.android.mms") && resolveActivityInfo(shareActionProvider) != null;
            }

            @Override
            public ActivityInfo resolveActivityInfo(ShareActionProvider shareActionProvider) {
                return PackageUtils.findActivity(Globals.getInstance().getPackageManager(), "com.android.mms", Intent.ACTION_SEND, Intent.CATEGORY_DEFAULT, shareActionProvider.mimeType);
            }

            @Override
            ListenableFuture<?> shareContent(ShareActionProvider shareActionProvider, List<Uri> fileUris) {
                ActivityInfo dInfo = resolveActivityInfo(shareActionProvider);
                Uri fileUri = fileUris.get(0);
                String subject = fileUri.getQueryParameter("EMAIL_SUBJECT");
                String bodyTxt = fileUri.getQueryParameter("EMAIL_CONTENT");
                Intent intent = new Intent(Intent.ACTION_SEND);
                // When the resolved entry is an activity alias, targetActivity names the real
                // class, so it is preferred over the alias name.
                intent.setClassName("com.android.mms", dInfo.targetActivity != null ? dInfo.targetActivity : dInfo.name);
                intent.setType("vnd.android-dir/mms-sms");
                // The messaging app reads recipient, subject and body from these plain extras; the
                // body is prepared the same way as in EMAIL.
                intent.putExtra("address", "");
                intent.putExtra("subject", TextUtils.isEmpty(subject) ? "" : subject);
                intent.putExtra("sms_body", EmptyChecker.isEmpty(bodyTxt) ? "" : Html.fromHtml(bodyTxt .replace("\n", "<br />")).toString());
                intent.putExtra(Intent.EXTRA_STREAM, FileUriUtils.toShareableUri(fileUri));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);

                shareActionProvider.activity.startActivity(intent);
                return SettableFuture.create();
            }

            @Override
            void trackShareEvent(ShareActionProvider shareActionProvider) {

            }
        },
        OTHERS {
            @Override
            public boolean isAvailable(ShareActionProvider shareActionProvider) {
                // Never listed through getAvailableTargets. Every other method throws, because
                // ShareTarget handles OTHERS itself and never reaches these overrides.
                return false;
            }

            @Override
            public ActivityInfo resolveActivityInfo(ShareActionProvider shareActionProvider) {
                throw new UnsupportedOperationException("OTHERS type is not support this function");
            }

            @Override
            public Drawable getIcon(ShareActionProvider shareActionProvider) {
                throw new UnsupportedOperationException("OTHERS type is not support this function");
            }

            @Override
            public CharSequence getLabel(ShareActionProvider shareActionProvider) {
                throw new UnsupportedOperationException("OTHERS type is not support this function");
            }

            @Override
            ListenableFuture<?> shareContent(ShareActionProvider shareActionProvider, List<Uri> fileUris) {
                throw new UnsupportedOperationException("OTHERS type is not support this function");
            }

            @Override
            void trackShareEvent(ShareActionProvider shareActionProvider) {
                throw new UnsupportedOperationException("OTHERS type is not support this function");
            }
        };

        public abstract boolean isAvailable(ShareActionProvider shareActionProvider);
        public abstract ActivityInfo resolveActivityInfo(ShareActionProvider shareActionProvider);

        /**
         * Default icon comes from the resolved activity, or null when nothing resolves.
         */
        public Drawable getIcon(ShareActionProvider shareActionProvider) {
            ActivityInfo ai = resolveActivityInfo(shareActionProvider);
            if(ai == null){
                return null;
            }else{
                return ai.loadIcon(Globals.getInstance().getPackageManager());
            }
        }

        /**
         * Default label follows the same rule, returning the resolved activity's label or null.
         */
        public CharSequence getLabel(ShareActionProvider shareActionProvider) {
            ActivityInfo ai = resolveActivityInfo(shareActionProvider);
            if(ai == null){
                return null;
            }else{
                return ai.loadLabel(Globals.getInstance().getPackageManager());
            }
        }

        public String getNameSuffix(){
            return "";
        }

        /**
         * Analytics fire before shareContent runs, so an event is logged even when shareContent
         * then stops early, for example on a wrong file count.
         */
        public final ListenableFuture<?> share(ShareActionProvider shareActionProvider, List<Uri> fileUris){
            trackShareEvent(shareActionProvider);
            return shareContent(shareActionProvider, fileUris);
        }

        abstract ListenableFuture<?> shareContent(ShareActionProvider shareActionProvider, List<Uri> fileUris);
        abstract void trackShareEvent(ShareActionProvider shareActionProvider);
    }

    /**
     * Carries the source screen and the look being shared. It is turned into the deep link that an
     * Instagram Stories share attaches as content_url.
     */
    public static class ShareLookInfo {
        public static class Builder {
            final ShareSource source;
            private DataEditCenter look;
            public Builder(ShareSource source) {
                this.source = source;
            }

            public Builder setLook(DataEditCenter look) {
                this.look = look;
                return this;
            }

            public ShareLookInfo build() {
                return new ShareLookInfo(this);
            }
        }

        /**
         * Each source pairs a base deep link for predefined looks with a name used as editMode in
         * user-made share links.
         */
        public enum ShareSource {
            EDIT_ROOM("https://m.looks.example/ap/ymk/action/trylooks/?appName=ymk&bts=1&SourceType=ig_stories", "Edit"),
            MAKEUP_CAM("https://m.looks.example/ap/ymk/action/trymakeupcamlooks/?appName=ymk&bts=1&SourceType=ig_stories", "Live");

            final String deeplink;
            final String sourceName;
            ShareSource(String deeplink, String sourceName) {
                this.deeplink = deeplink;
                this.sourceName = sourceName;
            }
        }

        private final ShareSource source;
        private final DataEditCenter look;

        ShareLookInfo(Builder builder) {
            source = builder.source;
            look = builder.look;
        }

        /**
         * A look counts as original when its guid is empty or equals the fixed default identifier,
         * compared without case.
         */
        private static boolean isOriginalLook(String guid){
            return  TextUtils.isEmpty(guid) || "default_original_looks".equalsIgnoreCase(guid);
        }

        private static boolean isUserMadeLook(String guid){
            return PanelDataCenter.getLookType(guid) == PanelDataCenter.LookType.USERMADE;
        }

        /**
         * Wraps the info in a Single and resolves the link in flatMap, subscribed on the io
         * scheduler, so the zip building and upload never run on the caller's thread. Both info
         * and shareLookInfo refer to the same object.
         */
        static Single<String> createLookObservable(final Activity activity, final ShareLookInfo info) {
            return Single.just(info)
                .flatMap((Function) new Function<ShareLookInfo, SingleSource>() {
                    @Override
                    public SingleSource apply(final ShareLookInfo shareLookInfo) throws Exception {
                        return resolveLookShareLink(info, activity, shareLookInfo);
                    }
                })
                .subscribeOn(Schedulers.io());
        }

        private static SingleSource resolveLookShareLink(final ShareLookInfo info, final Activity activity,
            final ShareLookInfo shareLookInfo) throws Exception {
            // Three cases: an original look yields no link, a user-made look is zipped and
            // uploaded first, and any other look gets the source deep link with a Guid parameter.
            // For example, guid "abc" appends Guid=abc to the source's base link.
            if (isOriginalLook(info.look.getLookGuid())) {
                // The original look has no share link.
                Log.d("ShareActionProvider", "Look is original");
                return Single.just("");
            } else if (isUserMadeLook(info.look.getLookGuid())) {
                Log.d("ShareActionProvider", "Look is user-made, LookGuid: " + info.look.getLookGuid());
                return createUserMadeLookObservable(activity, info);
            } else {// For the predefined look, output the deeplink URL directly
                String deeplinkURL = Uri.parse(info.source.deeplink).buildUpon()
                    .appendQueryParameter("Guid", info.look.getLookGuid())
                    .build().toString();
                Log.d("ShareActionProvider", "Look share deeplink: " + deeplinkURL);
                return Single.just(deeplinkURL);
            }
        }

        /**
         * Builds the look's content archive for all modes and returns the string the upload step
         * consumes.
         */
        private static String getLookContent(ShareLookInfo info) throws Exception {
            return TemplateUtils.createContentZip(info.look, PanelDataCenter.SupportMode.ALL, null);

        }

        /**
         * Runs in order: build the archive, upload it, then map the upload result to a share link.
         * A failure at any step ends the Single with an error.
         */
        private static Single<String> createUserMadeLookObservable(final Activity activity, final ShareLookInfo info) {
            return Single.fromCallable(
                new Callable<String>() {
                    @Override
                    public String call() throws Exception {
                        return getLookContent(info);
                    }
                })
                .flatMap((Function) new Function<String, SingleSource>() {
                    @Override
                    public SingleSource apply(String contentZip) throws Exception {
                        return uploadContentZip(activity, contentZip);
                    }
                })
                .map(new Function<NetworkFile.UploadFileResult, String>() {
                    @Override
                    public String apply(NetworkFile.UploadFileResult result) throws Exception {
                        return buildUserMadeShareLink(info, result);
                    }
                })
                .subscribeOn(Schedulers.io());
        }

        private static SingleSource uploadContentZip(Activity activity, String contentZip) throws Exception {
            Log.d("ShareActionProvider", "contentZip: " + contentZip);
            NetworkFile.UploadFile source = NetworkFile.prepareUpload(contentZip, new FileMetadata());
            // Fails the chain with IllegalArgumentException when the upload cannot be prepared or
            // the activity's permission check does not pass; that error ends in logShareError and
            // no story intent is started.
            if(source == null || !PermissionChecker.forActivity(activity).pass()) {
                throw new IllegalArgumentException("The contentZip is null or activity has been destroyed");
            }
            return NetworkFile.uploadFile(
                AccountManager.getAccountToken(),
                NetworkFile.FileType.Share, source).toSingle();
        }

        /**
         * Adds template version, guid, uploaded file URL and editMode to a fixed base link. The
         * URL goes through Uri.encode and is then encoded again by appendQueryParameter, so a ':'
         * appears as %253A and a reader must decode twice. A missing upload URL leaves the
         * parameter blank.
         */
        private static String buildUserMadeShareLink(ShareLookInfo info, NetworkFile.UploadFileResult result) throws Exception {
            String deeplinkURL = Uri.parse("https://m.looks.example/ap/ymk/action_getShareLook/?appName=ymk&bts=1&SourceType=ig_stories").buildUpon()
                .appendQueryParameter("version", String.valueOf(TemplateUtils.TEMPLATE_VERSION))
                .appendQueryParameter("guid", info.look.getLookGuid())
                .appendQueryParameter("downloadurl", result.originalUrl != null ? Uri.encode(result.originalUrl.toString()) : "")
                .appendQueryParameter("editMode", info.source.sourceName)
                .build().toString();
            Log.d("ShareActionProvider", "The user-made share look, deeplink: " + deeplinkURL);
            return deeplinkURL;
        }
    }

    /**
     * Static, so it is shared by every activity and stays set until reassigned. It is read only
     * for image shares to Instagram Stories; when it is null, no deep link is built.
     */
    public static ShareLookInfo.Builder pendingLookBuilder;

    private static void shareToInstagramStories(final Activity activity, final Uri fileUri, final String mimeType) {
        final BaseFragmentActivity baseFragmentActivity = (BaseFragmentActivity) activity;
        final BusySession bs = baseFragmentActivity.acquireDefaultSession();

        baseFragmentActivity.addDisposable((pendingLookBuilder != null && "image/*".equals(mimeType)
            ? ShareLookInfo.createLookObservable(activity, pendingLookBuilder.build())
            : Single.just(""))
            .observeOn(AndroidSchedulers.mainThread())
            .doFinally(new Action() {
                @Override
                public void run() throws Exception {
                    bs.close();
                }
            })
            .subscribe(new Consumer<String>() {
                @Override
                public void accept(String deeplinkURL) throws Exception {
                    startInstagramStoryIntent(fileUri, mimeType, activity, deeplinkURL);
                }
            }, new Consumer<Throwable>() {
                @Override
                public void accept(Throwable throwable) throws Exception {
                    logShareError(throwable);
                }
            }));
    }

    /**
     * setFlags replaces any existing flags with the read grant alone. The content_url extra is
     * added only when a deep link exists, and the request code 0 is passed to
     * startActivityForResult.
     */
    private static void startInstagramStoryIntent(Uri fileUri, String mimeType, final Activity activity, String deeplinkURL) throws Exception {
        Uri uri = FileUriUtils.toShareableUri(fileUri);
        Intent intent = new Intent("com.instagram.share.ADD_TO_STORY");
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.setDataAndType(uri, mimeType);
        if (!TextUtils.isEmpty(deeplinkURL)) {
            Toaster.showDebug(deeplinkURL);
            intent.putExtra("content_url", deeplinkURL);
        }
        activity.startActivityForResult(intent, 0);
    }

    private static void logShareError(Throwable throwable) throws Exception {
        Log.d("ShareActionProvider", "Something wrong happened, throwable: " + throwable);
    }
}
