/*
 * Runs the app's consultation mode: it activates a brand by id, loads that brand's settings into
 * static state and answers many app-wide queries from them. Activation goes from
 * showBrandIdDialog, enterConsultationMode or launchConsultation through requestBrandActivation,
 * which applies a ConsultationConfig, may ask the server to activate the device, stores the parsed
 * settings in brandSettingsJson and brandList, and asks for a language; saveConsultationData then
 * persists it all before a restart. getCurrentBrand rebuilds brandList lazily and falls back to an
 * empty default brand. The camera mode decides whether ConsultationBrand getters read brand fields
 * or shade finder settings.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupconsultation;

import android.app.Activity;
import android.content.DialogInterface;
import android.location.Location;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.View;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.BaseFragmentActivity;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.Globals;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.ActivityHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry.SessionEndEvent;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry.SessionStartEvent;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.YMKInitDomainHandler;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.YMKNetworkAPI;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.BrandCheckResponse;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.InitResponse;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.preference.QuickLaunchPreferenceHelper.QuickLaunchSettings2;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.AppVersionHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.networkcache.NetworkRequests;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.LiveCategoryCtrl;
import com.pf.common.android.BuildInfo;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.dialogs.HintInputTextDialog;
import com.pf.common.AppContext;
import com.pf.common.android.PackageUtils;
import com.pf.common.annotation.ConsultationAnnotation;
import com.pf.common.debug.NotAnError;
import com.pf.common.rx.RxCallbacks;
import com.pf.common.rx.hangup.RxHangUpSingle;
import com.pf.common.utility.ActivityUtils;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.EmptyChecker;
import com.pf.common.checks.Checks;
import com.pf.common.utility.Log;
import com.pf.common.utility.PermissionChecker;
import com.pf.common.utility.Toaster;
import io.reactivex.Completable;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import org.json.JSONObject;
import w.dialogs.AlertDialog;
import android.content.Intent;
import com.cyberlink.beautycircle.BaseActivity;
import com.cyberlink.uma.UMAUniqueID;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.TestConfigHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.NetworkTaskManagerProvider;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.requests.RequestBuilderHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.BrandActivationResponse;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.BrandResponse;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.preference.PreferenceHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.preference.QuickLaunchPreferenceHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.sku.SkuManager2;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.status.StatusManager;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.BusySession;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.ActionUrlHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.AppUtils;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.CleanHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupactivity.WebViewerExActivity;
import com.pf.common.restart.RestartService;
import com.pf.common.rx.RxRunnables;
import com.pf.common.futures.FutureUtils;
import com.pf.common.utility.CacheStrategies;
import com.pf.common.utility.TaskExecutor;
import com.pf.heartbeat.location.LocationFetcher;
import io.reactivex.SingleSource;
import io.reactivex.subjects.ReplaySubject;
import io.reactivex.subjects.Subject;
import java.util.concurrent.Callable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.util.Pair;
import com.cyberlink.beautycircle.model.FileMetadata;
import com.cyberlink.beautycircle.model.network.NetworkConfig;
import com.cyberlink.beautycircle.model.network.NetworkFile;
import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry.EventHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.BrandResponseMapper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.utilities.FileDownloadTasks;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.networkcache.CacheProviders;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.networkcache.MakeupItemTreeManager;
import com.pf.common.permission.PermissionRequest;
import com.pf.common.utility.PromisedTask;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.dialogs.DownloadProgressDialog;
import io.reactivex.CompletableSource;
import io.reactivex.functions.Function;
import java.io.File;
import java.net.URI;
import java.util.Collection;
import com.cyberlink.beautycircle.utility.AccountManager;
import com.cyberlink.uma.UMA;
import com.google.common.collect.Lists;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry.CLFlurryAgentHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry.YMKHeartbeatEvent;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.BrandListResponse;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.sku.SkuUnit;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.PeriodicalTaskScheduler;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.VideoConsultationUtility;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.ProductInfoLoader;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.networkcache.request.BrandListRequest;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.networkcache.NetworkRequests.FileRequest;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.networkcache.NetworkRequests.ThemeRequest;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupactivity.LauncherActivity;
import com.pf.common.utility.IdNormalizer;
import com.pf.common.utility.IdParser;
import com.pf.common.utility.ConsultationModeHelper;
import com.pf.ymk.model.BeautyMode;
import io.reactivex.CompletableSource;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import com.google.common.collect.ImmutableMap;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.YmkDatabase;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry.YMKApplyBaseEvent;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry.YMKTryoutEvent;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.YmkDatabaseQuery;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.dataeditcenter.DataEditCenter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.RecommendResponses;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.template.PanelDataCenter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.template.SkuTemplateUtils;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.panel.CameraEyeShadowPanel;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.livemakeup.EditDataHolder;
import com.pf.makeupcam.camera.ApplyEffectCtrl;
import com.pf.makeupcam.camera.EffectManager;
import com.pf.ymk.model.ItemSubType;
import com.pf.ymk.model.YMKFeatures;
import com.pf.ymk.model.YMKPrimitiveData;
import com.pf.ymk.template.TemplateConsts;
import io.reactivex.Single;
import java.util.EnumSet;
import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.os.Build;
import com.cyberlink.beautycircle.controller.activity.MainActivity;
import com.cyberlink.uma.countly.callback.EventCallback;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry.YMKSessionBegin;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.ShareActionProvider;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.RecommendResponses.RecommendProductMisc;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.RecommendResponses.RecommendedProduct;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.viewengine.ViewEngine;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.setting.StoreProvider;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.ShadeFinderUtils;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupactivity.CameraActivity;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupactivity.EditViewActivity;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupactivity.PromotionWebViewerActivity;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.CameraCtrl;
import com.pf.heartbeat.location.LocationFetcher;
import java.util.EnumMap;
import java.util.regex.Pattern;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.sku.VendorInfo;
import com.pf.common.gson.GsonHolder;
import com.pf.common.utility.Log;
import com.pf.common.utility.NumberUtils;
import java.util.Arrays;
import org.json.JSONArray;
import org.json.JSONException;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.template.TemplateUtils;
import java.util.HashMap;
import android.graphics.Color;
import com.google.gson.annotations.SerializedName;
import com.pf.common.utility.ResourceUtils;
import java.util.Locale;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.preference.QuickLaunchPreferenceHelper.QuickLaunchSettings;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.sku.SkuMetadataManager;
import com.pf.common.utility.Log;
import io.reactivex.Observable;
public class ConsultationModeUnit {

    /**
     * Migration stage, starting at 1. checkMigration raises it to 2 once the sunset time is
     * reached, and within this class it is only written and logged there.
     */
    private static volatile int counter = 1;

    /**
     * Set by markInitialized, which completeActivation calls when activateBrandOnLaunch finishes
     * its work; nothing here clears it again.
     */
    private static boolean initialized;

    private static Location location;

    private static boolean pendingCheck;
    /**
     * Settings JSON from the last brand response accepted by applyBrandSettings; null before that
     * and after clearBrandData. buildJsonCache hands it out for persisting, and loadBrandSettings
     * parses it back into brandList.
     */
    @Nullable
    private static JSONObject brandSettingsJson;
    /**
     * Shared formatter whose time zone the static initializer fixes to UTC, so formatted times do
     * not depend on the device's zone.
     */
    public static final DateFormat DATE_FORMAT = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");

    /**
     * Read by isShadeFinderMode. setCameraMode also copies the mode into cameraMode, which the
     * ConsultationBrand getters read, so both are meant to be set together through setCameraMode.
     */
    private static CameraMode sCameraMode = CameraMode.DEFAULT;

    /**
     * One dialog instance shared by every showBrandIdDialog call; its isAdded check keeps a second
     * call from showing it twice, and each call reconfigures its texts and listener.
     */
    private static final HintInputTextDialog sHintInputDialog;

    private static final List<ConsultationBrand> bs;

    private static boolean enabled;

    static {
        // This runs during class initialization, before any code outside the class can read
        // DATE_FORMAT, so no caller ever formats with the device's zone.
        DATE_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
        sHintInputDialog = new HintInputTextDialog();
        bs = new ArrayList<>();
        enabled = true;
    }

    /**
     * Raises counter to 2 when the server time has reached the sunset time or the device clock is
     * past it. Example: server 100, sunset 200, device 250 gives 2 because 250 > 200; server 200
     * also gives 2 because the server check uses >=, while a device time of exactly 200 with an
     * earlier server time does not. The counter never goes back to 1 here.
     */
    public static void checkMigration(long currentTimeMillis, long serverTimeStamp, long sunsetStamp) {

        if (serverTimeStamp >= sunsetStamp || currentTimeMillis > sunsetStamp) {
            counter = 2;
        }
        logInfo("Test_Log", "serverTime: (" + serverTimeStamp + "), sunsetTime: " + sunsetStamp + "(" + sunsetStamp + "), current time:" + currentTimeMillis);
        logInfo("Test_Log", "sMigration: " + counter);
    }

    /**
     * Paired with isInitialized; completeActivation is the caller in this class.
     */
    public static void markInitialized() {
        initialized = true;
    }

    public static boolean isInitialized() {
        return initialized;
    }

    /**
     * DEFAULT makes ConsultationBrand getters read the brand's own settings; SHADE_FINDER makes
     * many of them read the brand's shade finder ConsultationSettings instead.
     */
    public enum CameraMode {
        DEFAULT,
        SHADE_FINDER;
    }

    /**
     * One entry of the "itemList_16x9" array inside "freeJSON"; missing keys become empty strings
     * through optString.
     */
    private static final class CollageItem {
        private final String guid;
        private final String itemType;

        private CollageItem(final JSONObject jsonObject) {
            guid = jsonObject.optString("guid");
            itemType = jsonObject.optString("itemType");
        }

        /**
         * Exact, case-sensitive match, so "collages" does not count; getLiveTags keeps the guids
         * of the items that pass.
         */
        private boolean isCollage() {
            return TextUtils.equals("Collages", itemType);
        }
    }

    /**
     * Gson model for one entry of the capture button config's pattern list. Gson calls the
     * no-argument constructor and then sets the fields found in the JSON, so the empty values
     * below remain only for keys the JSON lacks.
     */
    @ConsultationAnnotation
    public static final class BrandSelection {

        private final String type;
        private final List<String> guidList;

        public BrandSelection() {
            this.type = "";
            this.guidList = Collections.emptyList();
        }

        public String getType() {
            return this.type;
        }

        public String getSkuType() {
            return getType();
        }

        /**
         * Returns a read-only view, so callers such as getDownloadComponents cannot change the
         * parsed list.
         */
        public List<String> getGuidList() {
            return Collections.unmodifiableList(this.guidList);
        }
    }

    /**
     * A caption in one language; CaptureButtonConfig returns the first caption whose lang equals
     * the device locale's language and whose text is non-empty.
     */
    @ConsultationAnnotation
    public static final class LocalizedCaption {
        private final String lang;
        private final String text;

        private LocalizedCaption() {
            this.lang = "";
            this.text = "";
        }
    }

    /**
     * Gson model for the brand's "extraInfo" JSON, built in parseExtraInfo; an empty "extraInfo"
     * leaves this empty default.
     */
    @ConsultationAnnotation
    public static final class ShadeFinderConfig {
        private final Map<String, Object> shadeFinderMapping;

        private ShadeFinderConfig() {
            this.shadeFinderMapping = Collections.emptyMap();
        }
    }

    /**
     * Wraps one "itemSetList" entry of "freeJSON"; getGuidList, and through it getBrandList and
     * isBrandInList, read the guid.
     */
    private static final class GuidHolder {

        private final String guid;

        private GuidHolder(JSONObject brandJson) {
            this.guid = brandJson.optString("guid");
        }

        public String getGuid() {
            return this.guid;
        }
    }

    /**
     * Result of collectCounts: the sum of all download counts for the progress dialog, and only
     * those download tasks whose count was above zero. requireNonNull makes a null task list fail
     * at construction.
     */
    private static final class BrandStatusResult {
        private final int count;
        private final List<CompletableSource> items;

        private BrandStatusResult(final int count, final List<CompletableSource> items) {
            this.count = count;
            this.items = Objects.requireNonNull(items);
        }
    }

    public static class LookButtonInfo {
        @NonNull
        private final String guid;
        @NonNull
        private final String lookButtonType;
        @NonNull
        private final String lookButtonLink;
        @NonNull
        private final String promotionButtonThumbnail;
        @NonNull
        private final String promotionButtonLink;

        /**
         * Package-private, so only parseLookHowTo in this file builds these; a JSON object without
         * any of the keys still yields a complete object of empty strings.
         */
        LookButtonInfo(@NonNull JSONObject json) {
            guid = json.optString("guid");
            lookButtonType = json.optString("lookButtonType");
            lookButtonLink = json.optString("lookButtonLink");
            promotionButtonThumbnail = json.optString("promotionButtonThumbnail");
            promotionButtonLink = json.optString("promotionButtonLink");
        }

        @NonNull
        public String getGuid() {
            return guid;
        }

        @NonNull
        public String getLookButtonType() {
            return lookButtonType;
        }

        @NonNull
        public String getLookButtonLink() {
            return lookButtonLink;
        }

        @NonNull
        public String getPromotionButtonThumbnail() {
            return promotionButtonThumbnail;
        }

        @NonNull
        public String getPromotionButtonLink() {
            return promotionButtonLink;
        }
    }

    /**
     * Writes both mode fields: isShadeFinderMode reads sCameraMode and ConsultationBrand getters
     * read cameraMode, so setting only one would leave the two disagreeing.
     */
    public static void setCameraMode(CameraMode cameraMode) {
        sCameraMode = cameraMode;
        ConsultationModeUnit.cameraMode = cameraMode;
    }

    /**
     * True only in SHADE_FINDER; isShadeFinderAvailable adds the consultation-mode check, while
     * isSkinToneTransitionDisabled uses this alone.
     */
    public static boolean isShadeFinderMode() {
        return CameraMode.SHADE_FINDER == sCameraMode;
    }

    /**
     * Session timing keyed on SessionStartEvent's static start time: 0 means no session, any
     * positive value means one is running. ConsultationSession follows the same rule, so a session
     * started by either class can be ended by either.
     */
    public static final class SessionTimer {
        /**
         * Sends a start event only when no session runs, so repeated calls during one session send
         * no duplicate start events; both the wall-clock and the nano time are recorded.
         */
        public static void start() {
            long sessionStartAt = SessionStartEvent.getStartTime();

            // Check if a new session is started?
            if (sessionStartAt == 0) {
                // A new session is started
                SessionStartEvent.setStartTime(System.currentTimeMillis());
                SessionStartEvent.setStartNanoTime(System.nanoTime());
                // Log a start event
                new SessionStartEvent().send();
            }
        }

        /**
         * The end event is sent while the start time is still set, and only then are both times
         * reset to 0; a call with no running session does nothing.
         */
        public static void stop() {
            long sessionStartAt = SessionStartEvent.getStartTime();

            // Check if this session is running?
            if (sessionStartAt > 0) {
                // This session is running
                // Log a end event
                new SessionEndEvent().send();

                // Reset session timer
                SessionStartEvent.setStartTime(0L);
                SessionStartEvent.setStartNanoTime(0L);
            }
        }
    }

    /**
     * Counts down while no face is seen and ends the session timer when the count runs out. It is
     * a lazily created singleton whose timeout comes from the current brand's idleSeconds at first
     * use, so a brand change later in the same process does not change it.
     */
    public static class NoFaceIdleHelper {

        /**
         * Seconds taken from ConsultationBrand.getTimeoutSeconds; 0 turns the idle check off
         * through isIdleCheckEnabled.
         */
        private final int timeoutSeconds;

        private final Runnable idleTimeoutTask;

        private boolean idle;

        /**
         * Reads getCurrentBrand at the first getInstance call; the idle task is built once so that
         * stop can remove exactly the runnable that start posted.
         */
        private NoFaceIdleHelper() {
            this.timeoutSeconds = ConsultationModeUnit.getCurrentBrand().getTimeoutSeconds();
            idleTimeoutTask = this::onIdleTimeout;
        }

        /**
         * Runs on the Globals handler after the timeout: ends the session through
         * SessionTimer.stop and clears idle so isIdleCheckEnabled allows a new countdown.
         */
        private void onIdleTimeout() {
            SessionTimer.stop();
            ConsultationModeUnit.NoFaceIdleHelper.this.idle = false;
        }

        /**
         * The holder class defers construction, and with it the brand lookup, until the first
         * call; the JVM's class initialization rules make that creation happen once.
         */
        public static NoFaceIdleHelper getInstance() {
            return InstanceHolder.INSTANCE;
        }

        public boolean isIdle() {
            return idle;
        }

        /**
         * True when a timeout is configured and no countdown is running. Example: idleSeconds 30
         * with idle false gives true; idleSeconds 0 gives false whatever idle is.
         */
        public boolean isIdleCheckEnabled() {
            return timeoutSeconds != 0 && !isIdle();
        }

        /**
         * Cancels any pending countdown first so only one timeout is ever queued, then marks idle
         * and posts the task. Example: timeoutSeconds 30 posts it for 30000 ms.
         */
        public void start() {
            new Toaster.Builder().message("NoFaceIdleHelper.start()").shortDuration().build().show();

            stop();
            idle = true;
            Globals.postDelayed(idleTimeoutTask, TimeUnit.SECONDS.toMillis(timeoutSeconds));
        }

        /**
         * Clears idle and removes the posted task, so a countdown stopped before it fires never
         * ends the session.
         */
        public void stop() {
            idle = false;
            Globals.removeCallbacks(idleTimeoutTask);
        }

        private static final class InstanceHolder {

            private static final NoFaceIdleHelper INSTANCE = new NoFaceIdleHelper();
        }
    }

    /**
     * Download progress and dialog callbacks; every method defaults to doing nothing, so
     * implementers override only the events they need. NO_OP overrides the two download events
     * with empty bodies.
     */
    public interface ConsultationCallback {
        ConsultationCallback NO_OP = new ConsultationCallback() {
            @Override
            public void onItemDownloaded() {
            }

            @Override
            public void onDownloadComplete() {
            }
        };

        default void onItemDownloaded() { }

        default void onDownloadComplete() { }

        default void onConfirmed() { }

        default void onDismissed() { }
    }

    /**
     * Carries the activated brand id and the expiry date through the activation chain;
     * handleActivation and saveBrandKey pass key on as the brand id and timestamp as the expiry
     * date.
     */
    private static final class TimedKey {
        private final String key;
        private final long timestamp;

        private TimedKey(final String keyValue, final long timestamp) {
            key = keyValue;
            this.timestamp = timestamp;
        }
    }

    /**
     * Four flags that applyActivationOptions maps onto global state: enabled becomes the
     * from-deep-link flag, debugEnabled becomes the force-refresh flag and the activate argument
     * of Server.setUp, loggingEnabled becomes preview mode, and testBed selects the server.
     * Example: createActivationOptions on production yields debugEnabled true and testBed false,
     * so PRODUCTION is set up and the activation asks the server.
     */
    public static final class ConsultationConfig {

        private final boolean enabled;
        private final boolean loggingEnabled;
        private final boolean testBed;
        private final boolean debugEnabled;

        private ConsultationConfig(ConfigBuilder builder) {
            this.enabled = builder.enabled;
            this.loggingEnabled = builder.loggingEnabled;
            this.testBed = builder.testBed;
            this.debugEnabled = builder.debugEnabled;
        }

        private boolean isEnabled() {
            return enabled;
        }

        private boolean isLoggingEnabled() {
            return this.loggingEnabled;
        }

        /**
         * testBed true selects TEST_BED, otherwise PRODUCTION; NONE is never chosen from a config.
         */
        private Server getServer() {
            return testBed ? Server.TEST_BED : Server.PRODUCTION;
        }

        private boolean getForceRefresh() {
            return this.debugEnabled;
        }

        /**
         * Every flag stays false until its setter is called, so an unset builder yields a config
         * with everything off.
         */
        public static final class ConfigBuilder {
            private boolean enabled;
            private boolean loggingEnabled;
            private boolean testBed;
            private boolean debugEnabled;

            public ConfigBuilder setEnabled(boolean enabledValue) {
                this.enabled = enabledValue;
                return this;
            }

            public ConfigBuilder setLoggingEnabled(boolean loggingEnabledValue) {
                this.loggingEnabled = loggingEnabledValue;
                return this;
            }

            public ConfigBuilder setTestBed(boolean testBedValue) {
                this.testBed = testBedValue;
                return this;
            }

            public ConfigBuilder debugEnabled(boolean debugEnabledValue) {
                this.debugEnabled = debugEnabledValue;
                return this;
            }

            public ConsultationConfig build() {
                return new ConsultationConfig(this);
            }

            /**
             * Writes the same field as debugEnabled, so the two setters are interchangeable and
             * the later call wins.
             */
            public ConfigBuilder setDebugEnabled(final boolean flag) {
                debugEnabled = flag;
                return this;
            }
    }

        private boolean isDebugEnabled() {
            return debugEnabled;
        }

        private boolean getSecondFlag() {
            return this.loggingEnabled;
        }
    }

    /**
     * Shows the preview label only in consultation mode. On the test bed server it follows the
     * stored preview-mode flag; elsewhere it appears once the trial preview period has expired.
     */
    public static void updatePreviewText(View view) {
        boolean visible = YMKNetworkAPI.isTestBedServer() ? isPreviewMode() : isPreviewExpired();
        view.findViewById(R.id.consultation_mode_preview_text)
                .setVisibility(QuickLaunchSettings2.isConsultationModeEnabled() && visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Stores major and minor concatenated as text, so version 5.46 is saved as "546";
     * isVersionChanged compares against the same format.
     */
    private static void saveCurrentVersion() {
        final AppVersionHelper.Version version = AppVersionHelper.parse(BuildInfo.getVersionName());
        QuickLaunchSettings2.setSavedVersion(String.valueOf(version.major) + version.minor);
    }

    /**
     * Empty saved text counts as unchanged, so a first run with nothing saved returns false.
     * Example: saved "545" and current "546" give true.
     */
    private static boolean isVersionChanged() {
        final AppVersionHelper.Version version = AppVersionHelper.parse(BuildInfo.getVersionName());
        String current_version = String.valueOf(version.major) + version.minor;
        String saved_version = QuickLaunchSettings2.getSavedVersion();
        if (!TextUtils.isEmpty(saved_version) && !Checks.isEqual(current_version, saved_version)) {
            return true;
        } else {
            return false;
        }
    }

    public static boolean isFromDeepLink() {
        return QuickLaunchSettings2.isFromDeepLink();
    }

    /**
     * Logs with a NotAnError throwable so the log records the caller's stack trace, then stores
     * the flag.
     */
    public static void setFromDeepLink(final boolean newValue) {
        logInfo("Test_Log", "setFromDeepLink " + newValue, new NotAnError());
        QuickLaunchSettings2.setFromDeepLink(newValue);
    }

    public static boolean isActivated() {
        return QuickLaunchSettings2.isActivated();
    }

    /**
     * Records the activation time only when activating; isPreviewExpired measures the preview
     * period from that time.
     */
    private static void setActivated(final boolean newValue) {
        logInfo("Test_Log", "setActivate " + newValue);
        QuickLaunchSettings2.setActivated(newValue);
        if (newValue) {
            QuickLaunchSettings2.setActivatedTime(System.currentTimeMillis());
        }
    }

    /**
     * Compares by identity with the shared DEFAULT_SETTINGS. parseFreeJson keeps that shared
     * object when "shadeFinder" is empty, so a brand whose shade finder setting was parsed by Gson
     * makes this true.
     */
    public static boolean hasCustomSettings() {
        return ConsultationBrand.DEFAULT_SETTINGS != getCurrentBrand().getSettings();
    }

    /**
     * Expired means the brand is a trial with a positive preview period and the current time is
     * past the activation time plus that many days. Example: 7 days after activation at time T
     * expire after T + 604,800,000 ms.
     */
    private static boolean isPreviewExpired() {
        long periodMillis = TimeUnit.DAYS.toMillis(getCurrentBrand().getPreviewPeriodDays());
        long activatedTime = QuickLaunchSettings2.getActivatedTime();
        return getCurrentBrand().isPreviewPeriodEnabled() && System.currentTimeMillis() > activatedTime + periodMillis;
    }

    public static boolean isPreviewMode() {
        return QuickLaunchSettings2.isPreviewMode();
    }

    public static void setPreviewMode(final boolean newValue) {
        logInfo("Test_Log", "setPreviewMode " + newValue, new NotAnError());
        QuickLaunchSettings2.setPreviewMode(newValue);
    }

    public static boolean isBrandQrCodeEnabled() {
        return QuickLaunchSettings2.isConsultationModeEnabled() && getCurrentBrand().isQrCodeEnabled();
    }

    public static boolean hasLaunchLink() {
        return QuickLaunchSettings2.isConsultationModeEnabled() && !TextUtils.isEmpty(getCurrentBrand().getLaunchLink());
    }

    /**
     * True for launch links whose host is the trylooks host, or whose host is the action host and
     * whose first path segment is the trylooks action, compared ignoring case. An empty link or
     * consultation mode off gives false.
     */
    public static boolean isTrylooksUrl() {
        String url = getCurrentBrand().getLaunchLink();
        if (QuickLaunchSettings2.isConsultationModeEnabled() && !TextUtils.isEmpty(url)) {
            Uri uri = Uri.parse(url);
            String host = uri.getHost();
            List<String> paths = uri.getPathSegments();
            // isActionMode already requires a non-empty path list, which keeps paths.get(0) below
            // from failing.
            boolean isActionMode = Globals.getAppContext().getString(R.string.action).equals(host) &&
                    !CollectionUtils.isEmpty(paths);
            return Globals.getAppContext().getString(R.string.host_trylooks).equals(host) ||
                    (isActionMode && Globals.getAppContext().getString(R.string.a_trylooks).equalsIgnoreCase(paths.get(0)));
        } else {
            return false;
        }
    }

    public static boolean hasBrandExtra() {
        return QuickLaunchSettings2.isConsultationModeEnabled() && !TextUtils.isEmpty(getCurrentBrand().getExtra());
    }

    public static boolean hasUnhandledBrandExtra() {
        return hasBrandExtra() && !isBrandExtraHandled();
    }

    public static boolean isBrandHairColorCamIconShown() {
        return QuickLaunchSettings2.isConsultationModeEnabled() && getCurrentBrand().isHairColorCamIconShown();
    }

    public static boolean isBrandSharePageEnabled() {
        return QuickLaunchSettings2.isConsultationModeEnabled() && getCurrentBrand().isSharePageEnabled();
    }

    public static boolean isBrandSkinAgeShown() {
        return QuickLaunchSettings2.isConsultationModeEnabled() && !getCurrentBrand().isSkinAgeHidden();
    }

    public static boolean isBrandAlwaysShowBrandWall() {
        return QuickLaunchSettings2.isConsultationModeEnabled() && getCurrentBrand().isAlwaysShowBrandWall();
    }

    public static boolean isBrandAccessibilityUiOn() {
        return QuickLaunchSettings2.isConsultationModeEnabled() && getCurrentBrand().isAccessibilityUiOn();
    }

    /**
     * Read by isBrandExtraHandled and so by hasUnhandledBrandExtra; volatile so a write on one
     * thread is seen by readers on another.
     */
    private static volatile boolean brandExtraHandled;

    public static boolean isBrandExtraHandled() {
        return brandExtraHandled;
    }

    private static ConsultationConfig defaultActivationOptions() {
        return createActivationOptions();
    }

    private static void openUrl(Activity activity, String url, boolean newTask) {
        ActivityHelper.openUrl(activity, url, newTask);
    }

    /**
     * The entry URL is the brand's "webpageURL"; openConsultationPage relies on this check before
     * building its link.
     */
    public static boolean isConsultationPageEnabled() {
        return QuickLaunchSettings2.isConsultationModeEnabled() && !TextUtils.isEmpty(getCurrentBrand().getEntryUrl());
    }

    /**
     * Same as isBrandRecommendationEnabled: the stored recommendation switch plus a non-empty
     * "aiRecommend" brand setting.
     */
    public static boolean isRecommendedBrand() {
        return isBrandRecommendationEnabled();
    }

    /** A brand download has started and not finished yet. */
    public static boolean isBrandDownloadPending() {
        // True in consultation mode until completeDownloadFlag sets the download-finished flag;
        // startDownload clears that flag whenever it starts a new download.
        return QuickLaunchSettings2.isConsultationModeEnabled() && !QuickLaunchSettings.isDownloadFinished();
    }

    /** Brand parameters sent with analytics events. */
    public static Map<String, String> getUmaParams() {
        // A fresh map on each call, so callers may change it; version is the brand's "version"
        // text, and both values are empty for the default brand.
        Map<String, String> params = new HashMap<>();
        params.put("brandId", getBrandId());
        params.put("version", getCurrentBrand().version);
        return params;
    }

    /**
     * The list holds the guids of the brand's "itemSetList" entries; an empty list gives false
     * even in consultation mode.
     */
    public static boolean isBrandInList(String guid) {
        List<String> brandList = getCurrentBrand().getBrandList();
        return QuickLaunchSettings2.isConsultationModeEnabled() && !CollectionUtils.isEmpty(brandList) && brandList.contains(guid);
    }

    /**
     * Reads the brand's "isEnableAccessibilityUI" custom property.
     */
    public static boolean isAccessibilityMode() {
        return QuickLaunchSettings2.isConsultationModeEnabled() && getCurrentBrand().isAccessibilityUiEnabled();
    }

    /**
     * Disabled categories are the hidden live categories. In DEFAULT camera mode they start from
     * EXTRA_CATEGORIES, which include HAIR_COLOR, so hair color stays disallowed unless
     * "showLiveCamCategoryItems" lists "hair_dye"; in shade finder mode only legacy names are
     * hidden, so hair color is allowed.
     */
    public static boolean isHairColorAllowed() {
        return QuickLaunchSettings2.isConsultationModeEnabled() && !getCurrentBrand().getDisabledCategories().contains(LiveCategoryCtrl.LiveCategory.HAIR_COLOR);
    }

    /**
     * These pairs store and read text slots in QuickLaunchSettings2 unchanged; getSavedValue7
     * returns the stored brand id and getSavedTime the trial expiration time.
     */
    public static void setSavedValue1(String value) {
        QuickLaunchSettings2.setSavedValue1(value);
    }

    public static String getSavedValue1() {
        return QuickLaunchSettings2.getSavedValue1();
    }

    public static void setSavedValue2(String value) {
        QuickLaunchSettings2.setSavedValue2(value);
    }

    public static String getSavedValue2() {
        return QuickLaunchSettings2.getSavedValue2();
    }

    public static void setSavedValue3(String value) {
        QuickLaunchSettings2.setSavedValue3(value);
    }

    public static String getSavedValue3() {
        return QuickLaunchSettings2.getSavedValue3();
    }

    public static void setSavedValue4(String value) {
        QuickLaunchSettings2.setSavedValue4(value);
    }

    public static String getSavedValue4() {
        return QuickLaunchSettings2.getSavedValue4();
    }

    public static void setSavedValue5(String value) {
        QuickLaunchSettings2.setSavedValue5(value);
    }

    public static String getSavedValue5() {
        return QuickLaunchSettings2.getSavedValue5();
    }

    public static void setSavedValue6(String value) {
        QuickLaunchSettings2.setSavedValue6(value);
    }

    public static String getSavedValue6() {
        return QuickLaunchSettings2.getSavedValue6();
    }

    public static String getSavedValue7() {
        return QuickLaunchSettings2.getBrandId();
    }

    public static long getSavedTime() {
        return QuickLaunchSettings2.getTrialExpirationTime();
    }

    /**
     * Shows nothing when the activity is no longer alive; the listener may be null, as the brand
     * check callbacks pass it.
     */
    public static void showAlreadyEnabledDialog(
            final Activity activity,
            final DialogInterface.OnClickListener onClickListener) {
        // Show error message
        if (ActivityUtils.isAlive(activity)) {
            new AlertDialog.Builder(activity).withoutTitle()
                    .setMessage(R.string.business_error_already_enabled)
                    .setPositiveButton(R.string.dialog_Ok, onClickListener)
                    .show();
        }
    }

    /**
     * Asks for a brand id and starts activation for a new one. The shared dialog is prefilled with
     * the stored id; on OK all whitespace is stripped, and only an id that differs from the stored
     * one is checked with a ProductSearchRequest. A valid answer leads to
     * startConsultationWithDefaults, while an invalid answer or a request error shows the
     * already-enabled dialog.
     */
    public static void showBrandIdDialog(
            final Activity activity,
            final BaseFragmentActivity.Support support) {
        // Read before the dialog opens and used as its default text, so the user edits the current
        // brand id.
        final String defaultText = QuickLaunchSettings2.getBrandId();
        // Each nested check is a precondition for showing a fragment dialog: a passing permission
        // checker, a FragmentActivity, a live fragment manager and no copy of the dialog already
        // added.
        if (PermissionChecker.forActivity(activity).pass()) {
            if (activity instanceof FragmentActivity) {
                FragmentManager manager = ((FragmentActivity) activity).getSupportFragmentManager();
                if (manager != null && !manager.isDestroyed()) {
                    if (!sHintInputDialog.isAdded()) {

                        sHintInputDialog.setHintTextRes(R.string.brand_id_enter_hint);
                        sHintInputDialog.setDefaultText(defaultText);
                        sHintInputDialog.setMaxLength(Integer.MAX_VALUE);
                        sHintInputDialog.setButton1Text(R.string.dialog_Ok);
                        sHintInputDialog.setButton2Text(R.string.dialog_Cancel);
                        sHintInputDialog.setListener(new HintInputTextDialog.InputListener() {
                            @Override
                            public boolean onButton1Click(final View view, final String text) {

                                // Strips every whitespace run, so " ab 12 " becomes "ab12" before
                                // comparing and sending.
                                final String brandId = text.replaceAll("\\s+", "");
                                final String preservedBrandId = QuickLaunchSettings2.getBrandId();

                                // Entering the stored id again sends nothing; the listener still
                                // returns true.
                                if (!TextUtils.equals(brandId, preservedBrandId)) {

                                    // Sends both the stored and the new id; the response is
                                    // handled on the main thread because its handlers open dialogs
                                    // or start activation.
                                    new NetworkRequests.ProductSearchRequest(preservedBrandId, brandId).fetch()
                                            .observeOn(AndroidSchedulers.mainThread())
                                            .subscribe(response -> handleBrandCheck(activity, support, brandId, response),
                                                    error -> handleBrandCheckError(activity, error));
                                }
                                return true;
                            }

                            @Override
                            public boolean onButton2Click(final View view, final String text) {
                                return true;
                            }

                            @Override
                            public boolean onBodyClick(final View view, final String text) {
                                return false;
                            }

                            private void handleBrandCheck(
                                    final Activity activity,
                                    final BaseFragmentActivity.Support support,
                                    final String brandId,
                                    final BrandCheckResponse response
                            ) throws Exception {
                                if (response.isValid()) {
                                    startConsultationWithDefaults(activity, support, brandId);
                                } else {
                                    showAlreadyEnabledDialog(activity, null);
                                }
                            }

                            private void handleBrandCheckError(
                                    final Activity activity,
                                    final Throwable throwable
                            ) throws Exception {
                                showAlreadyEnabledDialog(activity, null);
                            }
                        });

                        // Clears a dismiss listener left by an earlier use of the shared dialog.
                        sHintInputDialog.setDismissListener(null);

                        FragmentTransaction ft = manager.beginTransaction();
                        Fragment prev = manager.findFragmentByTag("HintInputTextDialog");
                        if (prev != null) {
                            ft.remove(prev);
                        }

                        // Skipped once the activity's state is saved, since showing a fragment
                        // after that point makes the FragmentManager throw IllegalStateException.
                        if (!manager.isStateSaved()) {
                            ft.addToBackStack(null);
                            sHintInputDialog.show(manager, "HintInputTextDialog");
                        }
                    }
                }
            }
        }
    }

    /**
     * Throws unless this is a business build and the brand is a trial, and throws again when the
     * trial is still running and the info dialog was already shown, so callers must handle a
     * RuntimeException. An expired trial gets a non-cancelable dialog with a contact button; a
     * running trial gets an info dialog that marks itself shown when displayed.
     */
    public static AlertDialog showTrialDialog(final Activity activity, final DialogInterface.OnDismissListener dismissListener) {
        if (!PackageUtils.isForBusiness() || !getCurrentBrand().isTrial()) {
            throw new RuntimeException("Not a trial");
        }

        // The stored trial expiration time; it is formatted in the device's locale and zone for
        // the message.
        final long stamp = getSavedTime();
        final String date = DateFormat.getDateInstance(DateFormat.MEDIUM).format(new Date(stamp));
        // A current time past the expiration means expired; an equal time still counts as running.
        if (Calendar.getInstance().getTimeInMillis() > stamp) {
            return new AlertDialog.Builder(activity).withoutTitle()
                    .setMessage(AppContext.getContext().getString(R.string.business_trial_expired, date))
                    .setPositiveButton(R.string.business_dialog_contact_us, (dialog, which) -> onContactUsClicked(activity, dialog, which))
                    .setCancelable(false)
                    .setCanceledOnTouchOutside(false)
                    .setOnDismissListener(dismissListener)
                    .create();
        } else {
            if (QuickLaunchSettings2.isTrialInfoShown()) {
                throw new RuntimeException("No need to show the dialog");
            } else {
                final AlertDialog dialog = new AlertDialog.Builder(activity)
                        .setTitle(R.string.business_trial_title)
                        .setMessage(AppContext.getContext().getString(R.string.business_trial_info, date))
                        .setPositiveButton(R.string.dialog_Ok)
                        .setOnDismissListener(dismissListener)
                        .create();
                // Marking happens on show rather than on creation, so a dialog created but never
                // shown does not use up the one-time display.
                dialog.setOnShowListener(di -> onTrialDialogShown(di));
                return dialog;
            }
        }
    }

    /**
     * Gets the country code off the main thread, then opens the contact page on the main thread;
     * the chain is wrapped with RxHangUpSingle bound to the activity's permission checker.
     */
    private static void onContactUsClicked(final Activity activity, final DialogInterface dialog, final int which) {
        Single.fromFuture(YMKNetworkAPI.getCountryCode())
                .subscribeOn(Schedulers.io())
                .compose(RxHangUpSingle.create(PermissionChecker.forActivity(activity)))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(RxCallbacks.onSuccess(country -> openContactPage(activity, country)));
    }

    /**
     * Opens the contact URL from the cached init response only when the response, its business
     * info and the URL are all present; otherwise nothing happens.
     */
    private static void openContactPage(final Activity activity, final String country) throws Exception {
        InitResponse response = YMKInitDomainHandler.getInitResponse();
        if (response != null && response.getBusinessInfo() != null && !TextUtils.isEmpty(response.getBusinessInfo().contactUsUrl)) {
            ActivityHelper.openUrl(activity, response.getBusinessInfo().contactUsUrl, false);
        }
    }

    private static void onTrialDialogShown(final DialogInterface di) {
        QuickLaunchSettings2.markTrialInfoShown();
    }

    /**
     * Test bed: debug false, logging true, test bed true, so runBrandActivation skips the server
     * activation and preview mode is turned on. Production: debug true and logging false, so force
     * refresh is on and the server is asked to activate. enabled is always false, which clears the
     * from-deep-link flag.
     */
    private static ConsultationConfig createActivationOptions() {
        final boolean isTestBed = YMKNetworkAPI.isTestBedServer();
        return new ConsultationConfig.ConfigBuilder()
                .setDebugEnabled(!isTestBed)
                .setEnabled(false)
                .setLoggingEnabled(isTestBed)
                .setTestBed(isTestBed)
                .build();
    }

    /**
     * Passes an empty brand id, which runBrandActivation forwards unchanged to the brand setting
     * request.
     */
    public static Completable enterConsultationMode(final Activity activity) {
        Log.debug("Test_Log", "start enterConsultationModeWithBuildInBrandID");
        return enterConsultationMode(activity, "");
    }

    /**
     * Completes at once when consultation mode is already on; otherwise it activates with the
     * default options and saves the returned key. The returned Completable only does its work on
     * subscription, and errors are logged and passed on.
     */
    public static Completable enterConsultationMode(
            final Activity activity,
            final String brandId) {
        Log.debug("Test_Log", "start enterConsultationModeWithBuildInBrandID");

        // This check runs when the method is called, not when the returned Completable is
        // subscribed.
        if (QuickLaunchSettings2.isConsultationModeEnabled()) {
            Log.debug("Test_Log", "already in Consultation mode");
            return Completable.complete();
        }

        Log.debug("Test_Log", "start get supported country");

        return requestBrandActivation(activity, brandId, createActivationOptions())
                .doOnSuccess(key -> {
                    saveBrandKey(key);
                })
                .onErrorResumeNext(throwable -> toSingleError(throwable))
                .toCompletable();
    }

    /**
     * The TimedKey key is saved as the brand id and its timestamp as the expiry date.
     */
    private static void saveBrandKey(final TimedKey key) throws Exception {
        Log.debug("Test_Log", "finish request brand, start clearAndSetConsultationData");
        saveConsultationData(key.key, key.timestamp);
    }
    private static final String TAG = "ConsultationModeUnit";
    private static final String LANG_TAG = "Test_Log";
    private static final String BRAND_ID_GENERIC = "generic";
    private static final String STR_PROMOTION_WEBVIEWER = "promotionWebViewerActivity";
    private static final String STR_WEBVIEWER_EX = "webViewerExActivity";
    /**
     * Days a trial brand stays usable after saveConsultationData; 30 days are 2,592,000,000 ms.
     */
    private static final int BRAND_EXPIRATION_DAYS = 30;
    /**
     * Selects the migration dialog variant in showMigrationDialog and showMigrationPrompt; it
     * starts at 1.
     */
    private static volatile int consultationState = 1;

    /**
     * Result of the last checkBrandSettingsUpdate comparison; getPreviewMode returns it.
     */
    private static boolean needsUpdate;
    /**
     * Cached by requestLocation; once set, later calls skip fetching, and openConsultationUrl
     * appends it to web URLs.
     */
    private static Location lastLocation;

    /**
     * Public entry that activates brandId with a caller-built ConsultationConfig instead of the
     * default options.
     */
    public static void launchConsultation(
            Activity activity,
            BaseFragmentActivity.Support support,
            String brandId,
            ConsultationConfig config) {
        startConsultationWithOptions(activity, support, brandId, config);
    }

    /**
     * Marks a failure whose message should be shown as is: getErrorMessage returns its message,
     * and handleActivationError offers no retry for it.
     */
    private static final class BrandActivationFailedException extends RuntimeException {
        private BrandActivationFailedException(String detailMessage) {
            super(detailMessage);
        }

        /**
         * Wraps another error, using the current network error text as its message.
         */
        private BrandActivationFailedException(Throwable throwable) {
            super(getNetworkErrorText(), throwable);
        }
    }

    // Turns any other error into a brand activation failure.
    private static SingleSource wrapActivationError(Throwable throwable) throws Exception {
        return Single.just(!(throwable instanceof BrandActivationFailedException)
                ? new BrandActivationFailedException(throwable)
                : throwable);
    }

    /**
     * Uses createActivationOptions, whose flags depend on whether the test bed server is active at
     * call time.
     */
    private static void startConsultationWithDefaults(
            final Activity activity,
            final BaseFragmentActivity.Support support,
            final String brandId) {

        ConsultationConfig config = defaultActivationOptions();
        startConsultationWithOptions(activity, support, brandId, config);
    }

    /**
     * A real brand id is activated over the network and then applied. An empty id, or "generic" in
     * any letter case, skips the request and goes straight to activateBrand with expiry 0, which
     * saveConsultationData treats as clearing the brand.
     */
    private static void startConsultationWithOptions(
            final Activity activity,
            final BaseFragmentActivity.Support support,
            final String brandId, ConsultationConfig config) {
        if (!TextUtils.isEmpty(brandId) && !"generic".equalsIgnoreCase(brandId)) {
            ConsultationLogger.refreshLogger();
            // The busy session is closed in doFinally, so it ends on success, error and disposal
            // alike.
            final BusySession session = support.acquireDefaultSession();
            // The activation runs on the io scheduler and its result is handled on the main
            // thread, where dialogs are shown; the disposable is handed to support.
            support.addDisposable(requestBrandActivation(activity, brandId, config).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).doFinally(session::close).subscribe((TimedKey k) -> {
                handleActivation(activity, support, k);
            }, (Throwable e) -> {
                handleActivationError(activity, support, brandId, e);
            }));
        } else {
            activateBrand(activity, support, brandId, 0L);
        }
    }

    private static void handleActivation(
            final Activity activity, final BaseFragmentActivity.Support support, final TimedKey k) throws Exception {
        activateBrand(activity, support, k.key, k.timestamp);
    }

    /**
     * Resets the stored activation state, then shows an error dialog with the text from
     * getErrorMessage. A BrandActivationFailedException, which carries a server-side reason, gets
     * only a close button; any other error, such as a network failure, also gets a retry button.
     */
    private static void handleActivationError(
            final Activity activity,
            final BaseFragmentActivity.Support support,
            final String brandId,
            Throwable e) throws Exception {
        QuickLaunchPreferenceHelper.QuickLaunchSettings2.resetActivationState();
        ActivationErrorDialog errorDialog = new ActivationErrorDialog(activity, getErrorMessage(e))
                .setCloseListener((d, w) -> {
                    dismissDialog2(d, w);
                });
        if (!(e instanceof ConsultationModeUnit.BrandActivationFailedException)) {
            errorDialog.setRetryListener((d, w) -> {
                retryConsultation(activity, support, brandId, d, w);
            });
        }

        errorDialog.show();
    }

    private static void dismissDialog2(DialogInterface d, int w) {
        d.dismiss();
    }

    private static void retryConsultation(
            final Activity activity,
            final BaseFragmentActivity.Support support,
            final String brandId,
            DialogInterface d, int w) {
        // A retry uses the default options, not the config of the failed attempt.
        ConsultationConfig config = defaultActivationOptions();
        startConsultationWithOptions(activity, support, brandId, config);
    }

    /**
     * These pass through to QuickLaunchSettings2 unchanged.
     */
    public static void clearBrandPreference() {
        QuickLaunchPreferenceHelper.QuickLaunchSettings2.clearBrandPreference();
    }

    public static void clearPreviewPreference() {
        QuickLaunchPreferenceHelper.QuickLaunchSettings2.clearPreviewPreference();
    }

    public static boolean isBrandPreferenceSet() {
        return QuickLaunchPreferenceHelper.QuickLaunchSettings2.isBrandPreferenceSet();
    }

    /**
     * With at most one allowed language it stores that language, or empty text when none, and runs
     * onDone at once on the calling thread. With two or more it shows a list dialog and runs
     * onDone from the dialog's select callback.
     */
    private static void chooseLanguageThen(final Activity activity, final Runnable onDone) {
        List<String> languages = getCurrentBrand().getLanguages();
        if (CollectionUtils.isEmpty(languages) || languages.size() <= 1) {
            final String selectedLanguage;
            if (!CollectionUtils.isEmpty(languages)) {
                selectedLanguage = languages.get(0);
            } else {
                selectedLanguage = "";
            }
            logInfo(LANG_TAG, "finish request brand, save selectedLanguage");
            QuickLaunchPreferenceHelper.QuickLaunchSettings2.setSelectedLanguage(selectedLanguage);
            QuickLaunchPreferenceHelper.QuickLaunchSettings2.setLastSelectedLanguage(selectedLanguage);
            logInfo(LANG_TAG, "finish request brand, finish save selectedLanguage");
            // There is at most one language,
            // so store it and proceed.
            onDone.run();
        } else {
            // The language names themselves are the list items, so the selected text is what gets
            // stored.
            new AlertDialog.Builder(activity).setListMode()
                    .setItems(languages.toArray(new CharSequence[0]))
                    .setMessage(R.string.consultation_language_setting)
                    .setPositiveButton(R.string.dialog_Ok, new AlertDialog.OnSelectListener() {
                        @Override
                        public void onSelect(DialogInterface d, int which, String selection) {
                            // The selection is stored only when the permission check passes, but
                            // onDone runs either way so the activation chain still continues.
                            if (PermissionChecker.forActivity(activity).pass()) {
                                QuickLaunchPreferenceHelper.QuickLaunchSettings2.setSelectedLanguage(selection);
                                QuickLaunchPreferenceHelper.QuickLaunchSettings2.setLastSelectedLanguage(selection);
                            }

                            onDone.run();
                        }
                    }).show();
        }
    }

    /**
     * Completes immediately outside consultation mode or when a location is already cached.
     * Otherwise it waits at most 10 seconds on the io scheduler and caches the result; a timeout
     * or failure completes quietly without a location.
     */
    public static Completable requestLocation() {
        if (!QuickLaunchPreferenceHelper.QuickLaunchSettings2.isConsultationModeEnabled()) {
            return Completable.complete();
        }

        if (lastLocation != null) {
            return Completable.complete();
        }
        LocationFetcher locationFetcher = new LocationFetcher(AppContext.getContext());
        return Single.fromFuture(locationFetcher.requestLocation(), 10, TimeUnit.SECONDS)
                .subscribeOn(Schedulers.io())
                .doOnSuccess((Location location) -> {
                    setLocation(location);
                })
                .toCompletable()
                .onErrorComplete();
    }

    private static void setLocation(Location l) throws Exception {
        lastLocation = l;
    }

    /**
     * Action URLs are started directly by ActionUrlHelper. Other URLs get brandId, plus lng and
     * lat when a location is cached, appended as query parameters and open in WebViewerExActivity.
     * Example: "page?a=1" for brand b1 with a cached location becomes
     * "page?a=1&brandId=b1&lng=121.5&lat=25.0".
     */
    public static void openConsultationUrl(
            final Activity activity, String url, boolean hideTopBar) {
        if (ActionUrlHelper.isActionUrl(url)) {
            try {
                ActionUrlHelper.startActivityByActionUrl(url, activity, new Intent());
                // The status path records which viewer was opened; the web branch below records
                // the other name.
                StatusManager.getInstance().setImagePath(STR_PROMOTION_WEBVIEWER);
            } catch (Throwable t) {
                Log.error(TAG, "ActionUrlHelper.startActivityByActionUrl failed", t);
                ConsultationLogger.logInfo(TAG, "ActionUrlHelper.startActivityByActionUrl failed", t);
                ActionUrlHelper.showErrorDialog(
                        activity,
                        R.string.Message_Dialog_unsupported_deeplink,
                        (d, w) -> {
                            dismissErrorDialog(d, w);
                        });
            }
        } else {
            final String BRAND_ID_PARAM = "brandId";
            final String LAT_PARAM = "lat";
            final String LNG_PARAM = "lng";

            // buildUpon keeps the URL's existing query, so the new parameters are appended after
            // it.
            Uri.Builder builder = Uri.parse(url).buildUpon();
            builder.appendQueryParameter(BRAND_ID_PARAM, getCurrentBrand().getBrandId());
            Location location = lastLocation;
            // Both coordinates are added only with a cached location; without one the page
            // receives brandId alone.
            if (location != null) {
                builder.appendQueryParameter(LNG_PARAM, String.valueOf(location.getLongitude()))
                        .appendQueryParameter(LAT_PARAM, String.valueOf(lastLocation.getLatitude()));
            }
            Uri finalUri = builder.build();

            // Open it in a web viewer
            final String REDIRECT_URL_PARAM = "RedirectUrl";
            final String HIDE_TOP_BAR = "HideTopBar";

            // RedirectUrl carries the final URL and HideTopBar the caller's choice.
            Intent intent = new Intent(activity, WebViewerExActivity.class);
            intent.putExtra(REDIRECT_URL_PARAM, finalUri.toString());
            intent.putExtra(HIDE_TOP_BAR, hideTopBar);
            activity.startActivity(intent);
            StatusManager.getInstance().setImagePath(STR_WEBVIEWER_EX);
        }
    }

    private static void dismissErrorDialog(DialogInterface d, int w) {
        d.dismiss();
    }

    /**
     * Builds the activation Single: the deferred work runs at subscription, a success marks the
     * brand activated, and the language step runs on the main thread before the key is emitted. On
     * failure the flags captured in restoreConfig are applied again.
     */
    private static Single<TimedKey> requestBrandActivation(
            final Activity activity,
            final String brandId,
            ConsultationConfig configBuilder) {
        // Snapshot of the current flags taken when this method is called: force refresh,
        // from-deep-link, preview mode and server. runBrandActivation overwrites them, so
        // doOnError needs this copy to put them back.
        final ConsultationConfig restoreConfig = new ConsultationConfig.ConfigBuilder()
                .debugEnabled(isForceRefresh())
                .setEnabled(isFromDeepLink())
                .setLoggingEnabled(isPreviewMode())
                .setTestBed(YMKNetworkAPI.isTestBedServer())
                .build();
        // Deferred so applyActivationOptions and the server set-up run when the Single is
        // subscribed, on the subscribing thread, not when it is built.
        return Single.defer((Callable<SingleSource<TimedKey>>) () -> {
            return runBrandActivation(configBuilder, brandId);
        })
                .doOnSuccess(k -> {
                    markBrandActivated(k);
                })
                .doOnError(e -> {
                    // Restoring calls applyActivationOptions again, which also sets up the server
                    // once more.
                    restoreAfterFailure(restoreConfig, e);
                })
                .observeOn(AndroidSchedulers.mainThread())
                .flatMap(k -> {
                    // The key is emitted only after the language is chosen.
                    return updateLocaleAfterActivation(activity, k);
                });
    }

    /**
     * An activation failure returns its own message; any other error is reported as no network or
     * as an unstable network, depending on current connectivity.
     */
    public static String getErrorMessage(Throwable e) {
        if (e instanceof ConsultationModeUnit.BrandActivationFailedException) {
            return e.getMessage();
        }
        // It's network error
        if (!YMKNetworkAPI.isNetworkAvailable()) {
            // It's definitely no network
            return AppContext.getContext().getString(R.string.network_not_available);
        } else {
            // We currently have network
            return AppContext.getContext().getString(R.string.network_unstable);
        }
    }

    /**
     * Disables the TaskExecutor for this activity, applies the brand in the background and, on
     * completion, shows the close-app dialog on the main thread, whose OK restarts the app.
     */
    public static void activateBrand(
            Activity activity,
            BaseFragmentActivity.Support support,
            String brandId,
            long expiredDate
    ) {
        TaskExecutor.setEnabled(activity, false);
        prepareBrandActivation(brandId, expiredDate)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(RxRunnables.onComplete(() -> {
                    restartAfterActivation(activity, brandId);
                }));
    }

    private static void restartAfterActivation(Activity activity, String brandId) {
        showCloseAppDialog(activity, brandId);
    }

    public static String getNetworkErrorText() {
        // It's network error
        if (!YMKNetworkAPI.isNetworkAvailable()) {
            // It's definitely no network
            return AppContext.getContext().getString(R.string.network_not_available);
        } else {
            // We currently have network
            return AppContext.getContext().getString(R.string.network_unstable);
        }
    }

    /**
     * Same preparation as activateBrand, but restarts the app directly without asking.
     */
    public static void activateBrandAndRelaunch(Activity activity, String brandId, long expiredDate) {
        prepareBrandActivation(brandId, expiredDate)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(RxRunnables.onComplete(() -> {
                    restartAppWithBrand(activity, brandId);
                }));
    }

    private static void restartAppWithBrand(Activity activity, String brandId) {
        restartApp(activity, brandId);
    }

    /**
     * Saves the activated brand to preferences. Flags, language and event id are read first and
     * written back after both preference clears. An empty or "generic" id turns everything off and
     * clears brand data; any other id restores the flags and, when set, the language. Trials get
     * an expiration 30 days ahead, other brands 0; the preview flag is recomputed and the changes
     * committed, with a failed commit only logged.
     */
    private static void saveConsultationData(String brandId, long expiredDate) {
        boolean fromDeepLink = isFromDeepLink();
        boolean forceRefresh = isForceRefresh();
        boolean debugEnabled = isPreviewMode();
        String languageCode = QuickLaunchPreferenceHelper.QuickLaunchSettings2.getSelectedLanguage();
        String eventId = AppUtils.getEventId();

        // Clear existing setting
        PreferenceHelper.clearAll();
        QuickLaunchPreferenceHelper.clearAll();
        logInfo(LANG_TAG, "clearAndSetConsultationData brand id" + brandId);
        // The same test as startConsultationWithOptions, so those callers land here with expiry 0.
        if (TextUtils.isEmpty(brandId) || BRAND_ID_GENERIC.equalsIgnoreCase(brandId)) {
            setFromDeepLink(false);

            // Clears brandSettingsJson and brandList, so the JSON cache stored below becomes null
            // and getCurrentBrand falls back to the default brand.
            clearBrandData();

            // Force refresh on and preview off make updatePreviewMode disable the preview.
            setForceRefresh(true);
            setPreviewMode(false);

            QuickLaunchPreferenceHelper.QuickLaunchSettings2.setSelectedLanguage("");
            QuickLaunchPreferenceHelper.QuickLaunchSettings2.setLastSelectedLanguage("");
            logInfo(LANG_TAG, "clearAndSetConsultationData set preview mode to false");
        } else {
            setFromDeepLink(fromDeepLink);
            QuickLaunchPreferenceHelper.QuickLaunchSettings2.setBrandId(brandId);

            setForceRefresh(forceRefresh);
            setPreviewMode(debugEnabled);
            // Restore debug flag

            if (!TextUtils.isEmpty(languageCode)) {
                QuickLaunchPreferenceHelper.QuickLaunchSettings2.setSelectedLanguage(languageCode);
                QuickLaunchPreferenceHelper.QuickLaunchSettings2.setLastSelectedLanguage(languageCode);
            }

            logInfo(LANG_TAG, "clearAndSetConsultationData set preview mode to " + debugEnabled + " is from deeplink " + fromDeepLink);
        }

        // create consultation cache
        QuickLaunchPreferenceHelper.QuickLaunchSettings2.setJsonCache(buildJsonCache());

        // Stores the expiry passed in: the server's date on the network path, 0 otherwise.
        QuickLaunchPreferenceHelper.QuickLaunchSettings2.setExpiredDate(expiredDate);

        QuickLaunchPreferenceHelper.QuickLaunchSettings2.setBrandActivated(true);

        // Reads the brand held in memory at this point. Example: a trial brand saved at time T
        // gets T + 2,592,000,000 ms; a non-trial brand stores 0.
        QuickLaunchPreferenceHelper.QuickLaunchSettings2.setExpirationTime(
                getCurrentBrand().isExpirable() ?
                        System.currentTimeMillis() + TimeUnit.DAYS.toMillis(BRAND_EXPIRATION_DAYS) :
                        0);

        // Runs after the flags above are set, since it reads consultation mode, preview mode and
        // force refresh.
        updatePreviewMode();

        // Puts back the event id read before the clears.
        AppUtils.setEventId(eventId);
        logInfo(LANG_TAG, "clearAndSetConsultationData start commit");
        if (!QuickLaunchPreferenceHelper.commit()) {
            logInfo(TAG, "Consultation brand setting save to preference failed!!");
        }

        logInfo(LANG_TAG, "clearAndSetConsultationData finish commit");
    }

    /**
     * Waits for the generic SKUs, then saves the brand and cleans SKUs and caches, then
     * invalidates the JSON and makeup item caches, in that order, on the io scheduler.
     */
    private static Completable prepareBrandActivation(String brandId, long expiredDate) {
        return SkuManager2.getInstance().waitForGenericSku()
                .andThen(Completable.fromRunnable((Runnable) () -> {
                    applyBrandSetting(brandId, expiredDate);
                }))
                .andThen(createRefreshCacheCompletable())
                .subscribeOn(Schedulers.io());
    }

    private static void applyBrandSetting(String brandId, long expiredDate) {
        saveConsultationData(brandId, expiredDate);
        CleanHelper.cleanSkuAndAllCaches();
    }

    /**
     * Preview stays enabled only in consultation mode with preview mode on and force refresh off.
     * Example: a test bed activation sets preview on and force refresh off, so preview is enabled;
     * production sets force refresh on, so it is disabled.
     */
    public static void updatePreviewMode() {
        QuickLaunchPreferenceHelper.setPreviewDisabled(
                !QuickLaunchPreferenceHelper.QuickLaunchSettings2.isConsultationModeEnabled() || !isPreviewMode() || isForceRefresh());
    }

    private static void showCloseAppDialog(Activity activity, String brandId) {
        final AlertDialog dialog = new AlertDialog.Builder(activity)
                .setMessageMode()
                .setMessage(R.string.brand_id_close_app)
                .setPositiveButton(R.string.dialog_Ok, (d, w) -> {
                    onCloseAppConfirmed(activity, brandId, d, w);
                })
                .create();
        // Not cancelable, so the only way out is OK, which restarts the app.
        dialog.setCancelable(false);
        dialog.show();
    }

    private static void onCloseAppConfirmed(Activity activity, String brandId, DialogInterface d, int w) {
        restartApp(activity, brandId);
    }

    /**
     * Calls BaseActivity.releaseAll and finishes every activity, including this one, before asking
     * RestartService to restart; the reason text names the brand id when one is given.
     */
    private static void restartApp(Activity activity, String brandId) {
        BaseActivity.releaseAll();
        Globals.finishAllActivities();

        activity.finish();
        RestartService.restart(
                activity.getApplicationContext(),
                brandId != null && !brandId.isEmpty() ?
                        "Restart with Brand ID: " + brandId :
                        "Restart without Brand ID");
    }

    /**
     * Returns the last brand update check result held in needsUpdate, not the stored preview-mode
     * flag.
     */
    public static boolean getPreviewMode() {
        return needsUpdate;
    }

    /**
     * Applies the options first. With force refresh on and no test-config skip, the server
     * activates the device and the brand settings are loaded with the server's expiry date;
     * otherwise the settings alone are loaded and the expiry is 0.
     */
    private static SingleSource<TimedKey> runBrandActivation(ConsultationConfig activationOptions, String brandId) throws Exception {
        applyActivationOptions(activationOptions);
        boolean skipRefresh = TestConfigHelper.getInstance().isBrandActivationSkipped();
        if (!skipRefresh && (activationOptions.getForceRefresh())) {
            return requestBrandActivationFromNetwork(brandId)
                    .flatMap(r -> {
                        return activateFromResponse(brandId, r);
                    })
                    .map(d -> {
                        return createActivateDataFromNetwork(brandId, d);
                    });
        }

        logInfo(LANG_TAG, "preprocess internal data before request brand setting");
        return requestBrandSetting(brandId, 0L)
                .map(expiredDate -> {
                    return createActivateData(brandId, expiredDate);
                });
    }

    /**
     * Identical to createActivateDataFromNetwork; one serves the local path and the other the
     * network path.
     */
    private static TimedKey createActivateData(String brandId, Long expiredDate) throws Exception {
        logInfo(LANG_TAG, "finish request brand create ActivateData " + brandId);
        return new TimedKey(brandId, expiredDate);
    }

    /**
     * Loads the brand settings, carrying the server's expiry date through as the result.
     */
    private static SingleSource<Long> activateFromResponse(String brandId, BrandActivationResponse brandActivationResponse) throws Exception {
        return requestBrandSetting(brandId, brandActivationResponse.getExpiredDate());
    }

    private static TimedKey createActivateDataFromNetwork(String brandId, Long expiredDate) throws Exception {
        logInfo(LANG_TAG, "finish request brand create ActivateData " + brandId);
        return new TimedKey(brandId, expiredDate);
    }

    /**
     * Runs before the language step, so the activation is recorded even if the language is never
     * chosen.
     */
    private static void markBrandActivated(TimedKey k) throws Exception {
        QuickLaunchPreferenceHelper.QuickLaunchSettings2.onBrandActivated();
    }

    /**
     * Restores the flags captured in requestBrandActivation; the error still reaches the
     * subscriber afterwards.
     */
    private static void restoreAfterFailure(ConsultationConfig activationOptions, Throwable e) throws Exception {
        logInfo(LANG_TAG, "restore internal data before request brand setting");
        applyActivationOptions(activationOptions);
        logInfo(LANG_TAG, "finish restore internal data before request brand setting");
    }

    /**
     * Bridges the callback-based language choice into a Single. A ReplaySubject replays what it
     * received, so the key still arrives when chooseLanguageThen calls back synchronously before
     * firstOrError subscribes, which happens when the brand has at most one language.
     */
    private static SingleSource<TimedKey> updateLocaleAfterActivation(final Activity activity, TimedKey k) throws Exception {
        final Subject<TimedKey> timedKeySubject = ReplaySubject.create(1);
        logInfo(LANG_TAG, "finish request brand, start update locale");
        chooseLanguageThen(activity, () -> {
            notifyLocaleReady(timedKeySubject, k);
        });
        return timedKeySubject.firstOrError();
    }

    /**
     * onNext must come before onComplete; a completed subject without a value would make
     * firstOrError fail with NoSuchElementException.
     */
    private static void notifyLocaleReady(Subject<TimedKey> timedKeySubject, TimedKey k) {
        logInfo(LANG_TAG, "finish request brand, notify update locale ready");
        timedKeySubject.onNext(k);
        timedKeySubject.onComplete();
    }

    /**
     * Maps config flags to global state: enabled to the from-deep-link flag, debug to force
     * refresh, logging to preview mode. The chosen server's setUp future is passed to
     * FutureUtils.get on the current thread.
     */
    private static void applyActivationOptions(ConsultationConfig activationOptions) {
        setFromDeepLink(activationOptions.isEnabled());

        setForceRefresh(activationOptions.getForceRefresh());
        setPreviewMode(activationOptions.getSecondFlag());
        FutureUtils.get(activationOptions.getServer().setUp(activationOptions.getForceRefresh()));
    }

    /**
     * Requests the brand settings on the io scheduler, requires a usable response and then emits
     * the expiry date passed in, not anything from the response.
     */
    private static Single<Long> requestBrandSetting(
            final String brandId, final long expiredDate) {
        logInfo(LANG_TAG, "start request brand setting using id " + brandId);
        return RequestBuilderHelper.createBrandSettingRequest(brandId)
                .execute(NetworkTaskManagerProvider.getInstance(), Schedulers.io())
                .map(r -> {
                    return validateBrandResponse(brandId, r);
                })
                .map(r -> {
                    return returnExpiredDate(expiredDate, r);
                });
    }

    /**
     * An accepted response replaces brandList and the stored JSON cache and passes through. A
     * response with no brands is reported as a not-found activation failure, which the error
     * dialog shows without a retry button.
     */
    private static BrandResponse validateBrandResponse(String brandId, BrandResponse response) throws Exception {
        logInfo(LANG_TAG, "finish request brand setting using id " + brandId);
        if (applyBrandSettings(response)) {
            logInfo(LANG_TAG, "finish request brand before save json cache " + brandId);
            // Construct the JSON cache and save it
            QuickLaunchPreferenceHelper.QuickLaunchSettings2.setJsonCache(buildJsonCache());
            logInfo(LANG_TAG, "finish request brand after save json cache " + brandId);
            return response;
        }

        logInfo(LANG_TAG, "finish request brand setting but failed to set up json cache");
        // Report it as a brand that was not found.
        throw new BrandActivationFailedException(
                BrandActivationResponse.buildErrorMessage(
                        YMKNetworkAPI.ResponseStatus.NOTFOUND, 0L, ""));
    }

    /**
     * The response is only checked for validity upstream; the result here is always the caller's
     * expiry date.
     */
    private static Long returnExpiredDate(long expiredDate, BrandResponse brandResponse) throws Exception {
        logInfo(LANG_TAG, "finish request brand return expiredDate " + expiredDate);
        return expiredDate;
    }

    /**
     * Asks the server to activate this device for brandId, identified by its unique id and the
     * stored app token, always over the network rather than from cache, then checks the reply with
     * checkBrandActivation.
     */
    private static Single<BrandActivationResponse> requestBrandActivationFromNetwork(final String brandId) {
        final String deviceId = UMAUniqueID.getUniqueId(Globals.getAppContext());
        final String currentAppToken = QuickLaunchPreferenceHelper.getAppToken();
        logInfo(LANG_TAG, "start request brand activation from network");
        Single<BrandActivationResponse> brandActivationResponseU =
                checkBrandActivation(
                        new NetworkRequests.BrandActivationRequest(brandId, deviceId, currentAppToken)
                                .cacheStrategy(CacheStrategies.Strategy.ALWAYS_NETWORK)
                                .build()
                );
        return brandActivationResponseU;
    }

    /**
     * Same request without the forced network cache strategy, subscribed immediately and not
     * waited for; activateBrandOnLaunch uses it when the stored activation has not expired.
     */
    private static void requestBrandActivationDelayed(final String brandId) {
        final String deviceId = UMAUniqueID.getUniqueId(Globals.getAppContext());
        final String currentAppToken = QuickLaunchPreferenceHelper.getAppToken();
        logInfo(LANG_TAG, "start request brand activation delay one");
        checkBrandActivation(
                new NetworkRequests.BrandActivationRequest(brandId, deviceId, currentAppToken)
                        .build()
        ).subscribe(RxCallbacks.emptyObserver());
    }

    /**
     * Brands from the last applied settings; index 0 is the current brand. The list object is
     * final and is refilled in place by replaceBrandList.
     */
    private static final List<ConsultationBrand> brandList = new ArrayList<>();

    /**
     * Set by SessionLocationTracker at event end and cleared by checkLocationPermission;
     * shouldCheckLocation reports it in consultation mode.
     */
    private static boolean pendingLocationCheck;

    private static final class TaskBatch {
        private final int index;
        private final List<CompletableSource> tasks;

        private TaskBatch(int index, List<CompletableSource> list) {
            this.index = index;
            tasks = Objects.requireNonNull(list);
        }
    }

    /**
     * Turns the activation reply into stored state or an error. OK and EXPIRED store the server's
     * expiry date and lift the activation block; NOTFOUND, EXCEEDLIMITATION and NOTALLOWED set the
     * block; any other status throws. Then any non-empty error text for the status throws a
     * BrandActivationFailedException, and only a reply that passes both steps marks the app
     * activated.
     */
    private static Single<BrandActivationResponse>
    checkBrandActivation(@NonNull Single<BrandActivationResponse> request) {
        return request
                .map(new Function<BrandActivationResponse, BrandActivationResponse>() {
                    @Override
                    public BrandActivationResponse apply(BrandActivationResponse response) {
                        ConsultationModeUnit.logInfo("Test_Log", "finish request brand activation, start check activation status");
                        checkActivationStatus(response);
                        ConsultationModeUnit.logInfo("Test_Log", "finish request brand activation, start check activation error message") ;
                        checkActivationMessage(response);
                        ConsultationModeUnit.logInfo("Test_Log", "finish request brand activation success");
                        return response;
                    }

                    // Each state is saved before the message check below, so a rejected reply
                    // still leaves its block flag stored.
                    private void checkActivationStatus(@NonNull BrandActivationResponse response) {
                        switch (response.getStatus()) {
                            case OK:
                            case EXPIRED:
                                long data = response.getExpiredDate();
                                ConsultationModeUnit.logInfo("Test_Log", "setExpiredDate:" + data);
                                QuickLaunchPreferenceHelper.QuickLaunchSettings2.setExpiredDate(data);
                                ConsultationModeUnit.logInfo("Test_Log", "setBlockingActivation:false");
                                QuickLaunchPreferenceHelper.QuickLaunchSettings2.setBlockingActivation(false);
                                break;
                            case NOTFOUND:
                            case EXCEEDLIMITATION:
                            case NOTALLOWED:
                                ConsultationModeUnit.logInfo("Test_Log", "setBlockingActivation:true");
                                QuickLaunchPreferenceHelper.QuickLaunchSettings2.setBlockingActivation(true);
                                break;
                            // Unknown statuses fail with StatusErrorException, which is not a
                            // BrandActivationFailedException and so gets a retry button in
                            // handleActivationError.
                            default:
                                throw new YMKNetworkAPI.StatusErrorException();
                        }
                    }

                    // The message is built from status, expiry date and detail; empty text means
                    // the reply is accepted.
                    private void checkActivationMessage(@NonNull BrandActivationResponse response) {
                        String message =
                                BrandActivationResponse.getErrorMessage(response.getStatus(), response.getExpiredDate(), response.getDetail());
                        if (!TextUtils.isEmpty(message)) {
                            throw new BrandActivationFailedException(message);
                        }
                    }
                })
                .map(response -> saveActivatedBrand(response));
    }

    /**
     * Runs only for accepted replies, because the earlier map throws on any failure.
     */
    private static BrandActivationResponse saveActivatedBrand(BrandActivationResponse response) throws Exception {
        setActivated(true);
        ConsultationModeUnit.logInfo("Test_Log", "finish request brand activation success, complete save activate data");
        return response;
    }

    /**
     * Builds a download chain for the current brand; reset makes it check for updates first
     * instead of downloading directly.
     */
    @NonNull
    public static Completable createConsultationCompletable(@NonNull Activity activity,
                                                           @NonNull DownloadProgressDialog dialog,
                                                           boolean reset) {
        return new ConsultationSetupTask(activity, dialog, reset).create();
    }

    /**
     * Refreshes the default network data, always from the network, keeping only completion or
     * error.
     */
    @NonNull
    private static Completable fetchFromNetwork() {
        return new NetworkRequests.DefaultRequest()
                .setCacheStrategy(CacheStrategies.Strategy.ALWAYS_NETWORK)
                .build()
                .ignoreElement();
    }

    /**
     * Deferred, so the flag is read when the Single is subscribed.
     */
    @NonNull
    private static SingleSource<Boolean> checkLastDownloadStatus() {
        return Single.fromCallable(ConsultationModeUnit::getLastDownloadStatus);
    }

    private static Boolean getLastDownloadStatus() throws Exception {
        ConsultationModeUnit.logInfo("Test_Log", "start check last download status");
        return QuickLaunchPreferenceHelper.QuickLaunchSettings2.getLastDownloadStatus();
    }

    /**
     * Fetches the stored brand's settings and compares the first brand's lastModified with the
     * current one. Example: server 1700 against local 1600 sets needsUpdate true and replaces
     * files and settings; 1600 against 1600 gives false. An empty stored brand id gives an error
     * Single.
     */
    @NonNull
    private static Single<Boolean> checkBrandSettingsUpdate() {
        ConsultationModeUnit.logInfo("Test_Log", "start check brand setting for update");
        String brandId = QuickLaunchPreferenceHelper.QuickLaunchSettings2.getBrandId();
        if (!TextUtils.isEmpty(brandId)) {
            ConsultationModeUnit.logInfo("Test_Log", "start getBrandSettingsTaskBuilder");
            return RequestBuilderHelper.loadBrandResponse(brandId)
                    .build(NetworkTaskManagerProvider.getInstance(), io.reactivex.schedulers.Schedulers.io())
                    .map(rb -> {
                        ConsultationModeUnit.logInfo("Test_Log", "finish getBrandSettingsTaskBuilder");
                        List<ConsultationBrand> cbList = rb.getBrands();
                        // A response without brands never counts as an update.
                        if (!CollectionUtils.isEmpty(cbList)) {
                            // an update is needed when the server's brand is newer than the stored one
                            needsUpdate = cbList.get(0).getUpdateTime() > getCurrentBrand().getUpdateTime();
                            ConsultationModeUnit.logInfo("Test_Log", "finish check brand setting update , need update " + needsUpdate);
                            return Pair.create(needsUpdate, rb);
                        } else {
                            ConsultationModeUnit.logInfo("Test_Log", "finish check brand setting update , need update false");
                            return Pair.create(false, rb);
                        }
                    })
                    .flatMap(pair -> handleUpdateCheck(pair));

        } else {
            return Single.error(new RuntimeException("Brand Id is empty!"));
        }
    }

    /**
     * On an update the old files go first and the new settings are saved after, emitting true;
     * otherwise false is emitted without side effects.
     */
    private static SingleSource handleUpdateCheck(final Pair<Boolean, BrandResponse> pair) throws Exception {
        boolean needUpdate = Objects.requireNonNull(pair.first);
        BrandResponse response = pair.second;
        if (needUpdate) {
            ConsultationModeUnit.logInfo("Test_Log", " need update start delete old files");
            return createDeleteOldFilesCompletable()
                    .andThen(Completable.fromRunnable(() -> saveBrandSettings(response)))
                    .toSingleDefault(true);
        } else {
            ConsultationModeUnit.logInfo("Test_Log", "don't need update");
            return Single.just(false);
        }
    }

    /**
     * Applies the response and stores the JSON under the brand-settings key that loadBrandSettings
     * reads; a null response leaves both as they were.
     */
    private static void saveBrandSettings(BrandResponse response) {
        ConsultationModeUnit.logInfo("Test_Log", "after delete old files, start save brand setting to json");
        if (!(response == null)) {
            applyBrandSettings(response);
            // Stored after applyBrandSettings so buildJsonCache returns the new JSON; if the
            // response had no brands, the previous JSON is stored again.
            QuickLaunchPreferenceHelper.QuickLaunchSettings2.setBrandSettingsJson(buildJsonCache());
        }
        ConsultationModeUnit.logInfo("Test_Log", "finish save brand setting to json");
    }

    /**
     * Runs eight clean-up and refresh completables together; Completable.merge subscribes to all
     * of them at once and fails as a whole if any fails. The current brand's look guids are
     * gathered first and passed to ConsultationLookHowToUnit.deleteLooks.
     */
    @NonNull
    private static Completable createDeleteOldFilesCompletable() {
        // Read before any settings change, so the guids are those of the brand being replaced.
        List<ConsultationModeUnit.LookButtonInfo> addLooksItems = getCurrentBrand().getLookButtonInfos();

        Collection<String> headerUrl = new ArrayList<>();

        for (ConsultationModeUnit.LookButtonInfo item : addLooksItems) {

            headerUrl.add(item.getGuid());
        }

        ConsultationModeUnit.logInfo("Test_Log", "create delete file completable");
        return Completable.merge(
                ImmutableList.of(
                        CollageDownloader.updateCollageTemplates(),
                        WebPageManager.downloadAllWebPages(),
                        ConsultationLookHowToUnit.deleteLooks(headerUrl),
                        BannerUnit.deleteBanners(),
                        PromotionPageManager.downloadCachedPages(),
                        CustomerLogoUnit.deleteCustomerLogos(),
                        BrandStoreSettingDownloader.clearFilterCache(),
                        createRefreshCacheCompletable()));
    }

    @NonNull
    private static Completable createRefreshCacheCompletable() {
        return Completable.fromRunnable(ConsultationModeUnit::clearCaches);
    }

    /**
     * Invalidates the JSON status cache and clears the makeup item tree so the next reads rebuild
     * them.
     */
    private static void clearCaches() {
        CacheProviders.JSONCacheProviders.INSTANCE.statusHelper.getCache().invalidate();
        MakeupItemTreeManager.INSTANCE.clear();
    }

    /**
     * Returns false and keeps all state when the response has no brands; otherwise the JSON and
     * the brand list are replaced together.
     */
    public static boolean applyBrandSettings(@NonNull BrandResponse response) {
        if (response.getBrands().isEmpty()) {
            return false;
        }
        brandSettingsJson = response.getSettingsJson();
        replaceBrandList(response.getBrands());
        return true;
    }

    /**
     * Leaves an empty list, so getCurrentBrand tries the stored JSON next and otherwise returns
     * the default brand.
     */
    private static void clearBrandData() {
        brandSettingsJson = null;
        replaceBrandList(Collections.emptyList());
    }

    /**
     * Returns the in-memory JSON object itself; null when no brand was applied.
     */
    @Nullable
    private static JSONObject buildJsonCache() {
        return brandSettingsJson;
    }

    /**
     * Clears and refills the same list object that getCurrentBrand reads.
     */
    private static void replaceBrandList(@NonNull List<ConsultationBrand> newList) {
        brandList.clear();
        brandList.addAll(newList);
    }

    /**
     * Runs only when brandList is empty. It prefers the in-memory JSON, then the stored
     * brand-settings text; no stored text, or text that is not valid JSON, leaves the list empty
     * so getCurrentBrand uses the default brand.
     */
    private static void loadBrandSettings() {
        if (brandList.isEmpty()) {
            JSONObject json = buildJsonCache();
            if (json == null) {
                String stored = QuickLaunchPreferenceHelper.QuickLaunchSettings2.getBrandSettingsJson();
                if (TextUtils.isEmpty(stored)) {
                    return;
                }
                try {
                    json = new JSONObject(stored);
                } catch (JSONException e) {
                    logError(TAG, "stored brand settings are not valid JSON", e);
                    return;
                }
            }
            // If the JSON parses to no brands the list stays empty and the next getCurrentBrand
            // call tries again.
            replaceBrandList(ConsultationBrand.fromJson(json));
        }
    }

    /**
     * Every call first makes sure brandList is loaded, then returns its first brand or the shared
     * empty default brand.
     */
    public static ConsultationBrand getCurrentBrand() {
        loadBrandSettings();
        return brandList.isEmpty() ? ConsultationBrand.INSTANCE : brandList.get(0);
    }

    /** The id of the brand the consultation runs for; empty without one. */
    public static String getBrandId() {
        return getCurrentBrand().getBrandId();
    }

    /**
     * Identity test: only the shared default instance counts, not a parsed brand with empty
     * values.
     */
    public static boolean isDefaultBrand(ConsultationBrand brand) {
        return brand == ConsultationBrand.INSTANCE;
    }

    /**
     * Uploads a local file and completes the future with the uploaded file's URL. The file type
     * follows the brand's photo retention days, for example 7 days gives TTL7. A file that cannot
     * be prepared, a null result or an error code fail the future with IllegalStateException.
     */
    public static ListenableFuture<Uri> uploadFile(String originalFilePath) {
        final SettableFuture<Uri> future = SettableFuture.create();
        NetworkFile.UploadFile file = NetworkFile.prepareUpload(originalFilePath, new FileMetadata());
        if (file == null) {
            future.setException(new IllegalStateException("file is null"));
            return future;
        }

        NetworkFile.uploadFile("", getCurrentBrand().getFileType(), file).then(new PromisedTask<NetworkFile.UploadFileResult, Void, NetworkFile.UploadFileResult>() {
            @Override
            public NetworkFile.UploadFileResult run(NetworkFile.UploadFileResult uploadFileResult) {
                if (uploadFileResult == null) {
                    future.setException(new IllegalStateException("result is null"));
                    return null;
                }
                Log.debug("ConsultationModeUnit", "uploadFile#success, url:" + uploadFileResult.originalUrl);
                future.set(uploadFileResult.originalUrl);
                return uploadFileResult;
            }

            @Override
            public void onError(int code) {
                super.onError(code);
                Log.error("ConsultationModeUnit", "uploadFile#onError, code: " + code);
                future.setException(new IllegalStateException("has error code" + code));
            }
        });
        return future;
    }

    /**
     * Downloads through FileDownloadRequest and turns the mapped response URL into a Uri.
     */
    @NonNull
    public static Single<Uri> fetchFileUri(@NonNull File file) {
        return new NetworkRequests.FileDownloadRequest(file)
                .build()
                .map(ConsultationModeUnit::parseUri);
    }

    private static Uri parseUri(BrandResponseMapper r) throws Exception {
        return Uri.parse(r.getUrl());
    }

    /**
     * Asks the configured QR code endpoint for a code image pointing at uri and completes the
     * future with the local path of the downloaded file. Missing QR configuration fails the future
     * at once.
     */
    public static ListenableFuture<Uri> queryPhotoQrCode(long timeout, Uri uri) {
        final SettableFuture<Uri> future = SettableFuture.create();
        if (NetworkConfig.misc == null || NetworkConfig.misc.qrCode == null) {
            future.setException(new IllegalStateException("misc or misc.qrCode is null"));
            return future;
        }

        // The photo URI is appended as the url query value exactly as its string form reads.
        URI requestUri = URI.create(NetworkConfig.misc.qrCode + "?url=" + uri);

        YMKNetworkAPI.ThumbnailRequest request;
        request = new YMKNetworkAPI.ThumbnailRequest(timeout, "photo_qrcode", requestUri);
        new FileDownloadTasks.WrappedApiDownloadTask(request)
                .fetchFile()
                .subscribe(file -> onPhotoQrCodeDownloaded(future, file),
                        e -> onPhotoQrCodeFailed(future, e));

        return future;
    }

    private static void onPhotoQrCodeDownloaded(SettableFuture future, File file) throws Exception {
        Log.debug("ConsultationModeUnit", "queryAndDownloadPhotoQrCode#success, path: " + file.getPath());
        future.set(Uri.parse(file.getPath()));
    }

    private static void onPhotoQrCodeFailed(SettableFuture future, Throwable e) throws Exception {
        Log.error("ConsultationModeUnit", "queryAndDownloadPhotoQrCode#onFailure", e);
        future.setException(e);
    }

    /**
     * Only with a running session: stops a pending idle countdown first so it cannot fire after
     * the session ended, then ends the session.
     */
    public static void stopConsultationTimers() {
        if (SessionStartEvent.getStartTime() > 0L) {
            if (NoFaceIdleHelper.getInstance().isIdle()) {
                NoFaceIdleHelper.getInstance().stop();
            }
            SessionTimer.stop();
        }
    }

    /**
     * Needs the brand's share page switch and a share page file that exists on disk.
     */
    public static boolean isQrCodeReady() {
        return
                getCurrentBrand().sharePageEnabled
                        && WebPageManager.getSharePageFile() != null && WebPageManager.getSharePageFile().exists();
    }

    public static void setPendingLocationCheck(boolean pendingLocationCheck) {
        ConsultationModeUnit.pendingLocationCheck = pendingLocationCheck;
    }

    /**
     * Both consultation mode and a pending check are required; the flag alone is not enough.
     */
    public static boolean shouldCheckLocation() {
        return
                QuickLaunchPreferenceHelper.QuickLaunchSettings2.isConsultationModeEnabled() && pendingLocationCheck;
    }

    /**
     * Clears the pending check once the activity passes the permission checker, and warns with a
     * dialog when fine location permission is missing; it does not request the permission.
     */
    public static void checkLocationPermission(Activity activity) {
        if (!PermissionChecker.forActivity(activity).pass()) {
            return;
        }
        setPendingLocationCheck(false);
        if (!PermissionRequest.hasPermissions(activity, Collections.singleton("android.permission.ACCESS_FINE_LOCATION"))) {
            new AlertDialog.Builder(activity)
                    .applyDefaults()
                    .setMessage(R.string.location_permission_fail)
                    .setPositiveButton(R.string.dialog_Ok)
                    .show();
        }
    }

    /**
     * Starts or stops a session only for the photo makeup camera type in consultation mode; other
     * camera types are left alone.
     */
    public static void startPhotoMakeupTimers() {
        if (QuickLaunchPreferenceHelper.QuickLaunchSettings2.isConsultationModeEnabled() && EventHelper.getCamType() == EventHelper.CamType.PHOTO_MAKEUP) {
            SessionTimer.start();
        }
    }

    public static void stopPhotoMakeupTimers() {
        if (QuickLaunchPreferenceHelper.QuickLaunchSettings2.isConsultationModeEnabled() && EventHelper.getCamType() == EventHelper.CamType.PHOTO_MAKEUP) {
            SessionTimer.stop();
        }
    }

    /**
     * Does nothing outside consultation mode or when the permission check fails. When the brand's
     * "url" is an action or web URL, the brand's idle return link is started, and a failure shows
     * the unsupported-link dialog; without such a URL the activity goes back to the launcher.
     */
    public static void openConsultationDeepLink(Activity activity) {
        if (!QuickLaunchPreferenceHelper.QuickLaunchSettings2.isConsultationModeEnabled() || !PermissionChecker.forActivity(activity).pass()) {
            return;
        }
        if (getCurrentBrand().hasActionUrl()) {
            try {
                ActionUrlHelper.startActivityByActionUrl(getCurrentBrand().getActionUrl(), activity, new Intent());
            } catch (Throwable t) {
                Log.debug("ConsultationModeUnit", "ActionUrlHelper.startActivityByActionUrl failed", t);
                ConsultationLogger.logInfo("ConsultationModeUnit", "ActionUrlHelper.startActivityByActionUrl failed", t);
                ActionUrlHelper.showErrorDialog(activity, R.string.Message_Dialog_unsupported_deeplink, ConsultationModeUnit::dismissDialog);
            }
        } else {
            ActivityHelper.backToLauncher(activity);
        }
    }

    private static void dismissDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    // Tracks the start and end of a consultation session for analytics.
    public static final class ConsultationSession {
        public static void start() {
            // Uses the same SessionStartEvent start time as SessionTimer, so either class can end
            // a session the other began; start does nothing while a session runs and end does
            // nothing when none does.
            if (SessionStartEvent.getStartTime() == 0L) {
                SessionStartEvent.setStartTime(System.currentTimeMillis());
                SessionStartEvent.setStartNanoTime(System.nanoTime());
                new SessionStartEvent().send();
            }
        }

        public static void end() {
            if (SessionStartEvent.getStartTime() > 0L) {
                new SessionEndEvent().send();
                SessionStartEvent.setStartTime(0L);
                SessionStartEvent.setStartNanoTime(0L);
            }
        }
    }

    private static final class ItemTypeInfo {
        private final String guid;
        private final String itemType;

        private ItemTypeInfo(JSONObject object) {
            guid = object.optString("guid");
            itemType = object.optString("itemType");
        }

        private boolean isCollage() {
            return TextUtils.equals("Collages", itemType);
        }
    }

    /**
     * Immutable launch flags built by Builder; getServer maps testBed to TEST_BED or PRODUCTION.
     */
    public static final class LaunchOptions {
        private final boolean activate;
        private final boolean forceRefresh;
        private final boolean testBed;
        private final boolean quickLaunch;

        private LaunchOptions(Builder builder) {
            activate = builder.activate;
            forceRefresh = builder.forceRefresh;
            testBed = builder.testBed;
            quickLaunch = builder.quickLaunch;
        }

        private boolean isActivate() {
            return activate;
        }

        private boolean isForceRefresh() {
            return forceRefresh;
        }

        private Server getServer() {
            return testBed ? Server.TEST_BED : Server.PRODUCTION;
        }

        private boolean isQuickLaunch() {
            return quickLaunch;
        }

        public static final class Builder {
            private boolean activate;
            private boolean forceRefresh;
            private boolean testBed;
            private boolean quickLaunch;

            public Builder activate(boolean value) {
                activate = value;
                return this;
            }

            public Builder forceRefresh(boolean value) {
                forceRefresh = value;
                return this;
            }

            public Builder testBed(boolean value) {
                testBed = value;
                return this;
            }

            public Builder quickLaunch(boolean value) {
                quickLaunch = value;
                return this;
            }

            public LaunchOptions build() {
                return new LaunchOptions(this);
            }
        }
    }

    private static final class BrandTime {
        private final String brandId;
        private final long time;

        private BrandTime(String brandId, long time) {
            this.brandId = brandId;
            this.time = time;
        }
    }

    /**
     * Returns true whenever the page is enabled and the permission check passes, even when it only
     * shows the offline dialog; false means nothing was shown. The page URL gets the unique device
     * id and the recommendation state as query parameters.
     */
    public static boolean openConsultationPage(Activity activity) {
        if (PermissionChecker.forActivity(activity).pass() && isConsultationPageEnabled()) {
            if (YMKNetworkAPI.isNetworkAvailable()) {
                openUrl(activity,
                        Uri.parse(getCurrentBrand().getEntryUrl()).buildUpon()
                        .appendQueryParameter("umaId", UMAUniqueID.getUniqueId(AppContext.getContext()))
                        .appendQueryParameter("isActive", Boolean.toString(isRecommendedBrand())).build().toString(), true);
                // Only a LauncherActivity is finished here; other callers stay open below the
                // page.
                if (activity instanceof LauncherActivity) {
                    activity.finish();
                }
            } else {
                // Offline, a dialog offers a retry that dismisses it and runs this method again,
                // so each retry without network shows the dialog again.
                new AlertDialog.Builder(activity).withoutTitle()
                        .setMessage(R.string.network_not_available)
                        .setPositiveButton(R.string.more_retry,
                        (di, which) -> onRetryClicked(activity, di, which)).show();
            }
            return true;
        }
        return false;
    }

    private static void onRetryClicked(Activity activity, DialogInterface di, int which) {
        di.dismiss();
        openConsultationPage(activity);
    }

    /**
     * Requires consultation mode and a QR code page reported by WebPageManager.
     */
    public static boolean isQuickLaunchReady() {
        return QuickLaunchPreferenceHelper.QuickLaunchSettings2.isConsultationModeEnabled() && WebPageManager.hasQrCodePage();
    }

    public static boolean isBrandActivated() {
        return QuickLaunchPreferenceHelper.QuickLaunchSettings2.isConsultationModeEnabled()
                && getCurrentBrand().isActivated();
    }

    /**
     * Configured means consultation mode, a non-empty brand id and a non-empty store id, which
     * checkDeviceStatusPath returns.
     */
    public static boolean isQuickLaunchConfigured() {
        return QuickLaunchPreferenceHelper.QuickLaunchSettings2.isConsultationModeEnabled()
                && getCurrentBrand().isValid()
                && !TextUtils.isEmpty(ConsultationStatus.checkDeviceStatusPath());
    }

    /**
     * An expiry of 0 means none. Example: expiry 1000 with the time at 1500 is expired; at 900 it
     * is not.
     */
    public static boolean isQuickLaunchExpired() {
        return QuickLaunchPreferenceHelper.QuickLaunchSettings2.getExpiryTime() > 0L
                && System.currentTimeMillis() > QuickLaunchPreferenceHelper.QuickLaunchSettings2.getExpiryTime();
    }

    public static boolean isQuickLaunchExpiredOrFlagged() {
        return isQuickLaunchExpired() || QuickLaunchPreferenceHelper.QuickLaunchSettings2.isRelaunchRequired();
    }

    /**
     * Falls back to the default target when no target brand id is stored.
     */
    public static String getQuickLaunchTarget() {
        final String target = QuickLaunchPreferenceHelper.QuickLaunchSettings2.getTargetBrandId();

        if (TextUtils.isEmpty(target)) {
            return QuickLaunchPreferenceHelper.QuickLaunchSettings2.getDefaultTargetBrandId();
        }

        return target;
    }

    /**
     * Sends the message to the regular log, the consultation log and the video consultation log;
     * logError below skips the video log.
     */
    public static void logInfo(String tag, String message) {
        Log.info(tag, message);
        ConsultationLogger.logInfo(tag, message);
        VideoConsultationUtility.VideoConsultationLogger.info(tag, message);
    }

    /**
     * The video log gets the throwable appended to the message as text.
     */
    public static void logInfo(String tag, String message, Throwable throwable) {
        Log.info(tag, message, throwable);
        ConsultationLogger.logInfo(tag, message, throwable);
        VideoConsultationUtility.VideoConsultationLogger.info(tag, message + ":" + throwable);
    }

    public static void logError(String tag, String message, Throwable throwable) {
        Log.error(tag, message, throwable);
        ConsultationLogger.logError(tag, message, throwable);
    }

    /**
     * Set by applyActivationOptions and saveConsultationData; read by updatePreviewMode,
     * shouldPreferCache and the restore snapshot in requestBrandActivation. Volatile so writes
     * from io threads are seen on the main thread.
     */
    private static volatile boolean forceRefresh;
    /**
     * Written by updatePeriod; volatile for reads from other threads.
     */
    private static volatile boolean inConsultationPeriod;

    /** Whether the next brand activation must skip the caches and ask the server again. */
    public static boolean isForceRefresh() {
        return forceRefresh;
    }

    /** SKU requests may answer from the cache unless a refresh was asked for. */
    public static boolean shouldPreferCache() {
        return !forceRefresh;
    }

    public static void setForceRefresh(boolean value) {
        forceRefresh = value;
    }

    /**
     * Logs the failure and passes the same error on unchanged.
     */
    private static <T> Single<T> toSingleError(Throwable throwable) {
        logError(TAG, "brand activation failed", throwable);
        return Single.error(throwable);
    }

    /**
     * Records whether now lies in the consultation period from startMillis to endMillis; an end
     * of 0 means the period has no end.
     */
    public static void updatePeriod(long nowMillis, long endMillis, long startMillis) {
        // Example: start 100, end 0 and now 150 give true because 0 means no end; end 120 gives
        // false; now exactly 100 is inside because both bounds are inclusive.
        inConsultationPeriod = nowMillis >= startMillis && (endMillis == 0L || nowMillis <= endMillis);
        logInfo(TAG, "updatePeriod start=" + startMillis + ", end=" + endMillis + ", inPeriod=" + inConsultationPeriod);
    }

    // Names other classes use for members of this class.

    public static ConsultationBrand getSettings() {
        return getCurrentBrand();
    }

    public static ConsultationBrand getBrandSetting() {
        return getCurrentBrand();
    }

    /**
     * The store id under another name; getPageTitleWithStore and the download brand info use it.
     */
    public static String getFeatureSubType() {
        return getStoreId();
    }

    public static void log(String tag, String message) {
        logInfo(tag, message);
    }

    public static void libraryLogInfo(String tag, String message) {
        logInfo(tag, message);
    }

    public static boolean isActive() {
        return isRecommendedBrand();
    }

    /**
     * Same as isConsultationMode.
     */
    public static boolean isEnabled() {
        return isConsultationMode();
    }

    public static String getLocaleTag() {
        return QuickLaunchSettings2.getLocaleTag();
    }

    public static String getBrandLocale() {
        return QuickLaunchSettings2.getLocaleTag();
    }

    public static String getPatternName(SkuUnit.Pattern2 pattern) {
        return getShadeLabel(pattern);
    }

    public static String getPaletteName(BeautyMode mode, SkuUnit.Palette palette) {
        return getSkuLabel(mode, palette);
    }

    /** Consultation mode is switched on for this install. */
    public static boolean isConsultationMode() {
        return QuickLaunchSettings2.isConsultationModeEnabled();
    }

    /** The store the device was set up for; empty when none is chosen. */
    public static String getStoreId() {
        return QuickLaunchSettings2.getStoreId();
    }

    /** The id this device was registered under for its store; empty when none. */
    public static String getDeviceId() {
        return QuickLaunchSettings2.getDeviceId();
    }

    public static String getStoreName() {
        return QuickLaunchSettings2.getStoreName();
    }

    /** The beauty guide is the device registered for the store. */
    public static String getGuideId() {
        return getDeviceId();
    }

    public static String getConsultantName() {
        return getStoreName();
    }

    public static void clearStoreInfo() {
        QuickLaunchSettings2.clearStoreInfo();
    }

    /** Stops the running consultation timers before the store is changed. */
    public static Completable prepareStoreChange() {
        return Completable.fromAction(ConsultationModeUnit::stopConsultationTimers);
    }

    /**
     * Opens the consultation settings screen and finishes the current activity.
     */
    public static void launchStoreSetup(Activity activity) {
        activity.startActivity(new Intent(activity,
                com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupactivity.ConsultationSettingActivity.class));
        activity.finish();
    }

    /**
     * Only a BaseFragmentActivity can show the dialog, since it supplies the Support object; other
     * activities do nothing.
     */
    public static void changeBrandId(Activity activity, com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.BusySessionProvider busySessionProvider) {
        if (activity instanceof BaseFragmentActivity) {
            showBrandIdDialog(activity, ((BaseFragmentActivity) activity).getSupport());
        }
    }

    public static void setupPreviewText(View view) {
        updatePreviewText(view);
    }

    public static void setPreviewText(View view) {
        updatePreviewText(view);
    }

    /** The launcher's promotion is the current brand's action link. */
    public static ConsultationBrand getPromotion() {
        return getCurrentBrand();
    }

    /**
     * True for a non-null activity in consultation mode when the current brand's "url" is an
     * action or web URL.
     */
    public static boolean isPromotionHandled(FragmentActivity activity) {
        return activity != null && isConsultationMode() && getPromotion().hasActionUrl();
    }

    /** The camera opening in consultation mode starts a consultation session. */
    public static void checkSession(Activity activity) {
        if (isConsultationMode()) {
            ConsultationSession.start();
        }
    }

    public static ConsultationBrand getInstance() {
        return getCurrentBrand();
    }

    /**
     * Needs both consultation mode and the shade finder camera mode.
     */
    public static boolean isShadeFinderAvailable() {
        return isConsultationMode() && isShadeFinderMode();
    }

    public static boolean isSkinToneTransitionDisabled() {
        return isShadeFinderMode();
    }

    public static boolean isAlwaysShowBrandWall() {
        return getCurrentBrand().alwaysShowBrandWall;
    }

    public static boolean hidesBackButton() {
        return isConsultationMode() && getCurrentBrand().isLocked();
    }

    public static boolean isMultiBrandVendorsShown() {
        return isAlwaysShowBrandWall();
    }

    /** A video consultation call is in progress. */
    public static boolean isVideoConsultationActive() {
        return VideoConsultationUtility.isVideoConsultation();
    }

    /**
     * Marks the unit initialized when an activation attempt at launch ends.
     */
    private static void completeActivation() {
        markInitialized();
    }

    /**
     * Goes straight to the store page, the same action as the migration prompt's download button.
     */
    private static void launchWithSupport(Activity activity, BaseFragmentActivity.Support support) {
        onPromptDownloadClicked(activity, null, 0);
    }

    /**
     * Normalizes each item set guid of the current brand. With none, the single consultation key
     * is returned in an immutable set, so callers must not add to the result.
     */
    public static Collection<String> getBrandNames() {
        List<String> brandIds = getCurrentBrand().getBrandIds();
        Collection<String> result = Lists.newArrayList();

        for (String brandId : brandIds) {
            result.add(IdNormalizer.normalize(IdParser.parse(brandId)));
        }

        if (CollectionUtils.isEmpty(result)) {
            result = Collections.singleton(ConsultationModeHelper.getConsultationKey());
        }

        return result;
    }

    /**
     * Custom palettes have no product entry, so their label is empty; others use the product name
     * loaded for the mode and palette id.
     */
    public static String getSkuLabel(BeautyMode mode, SkuUnit.Palette palette) {
        if (!palette.isCustom()) {
            return ProductInfoLoader.load(mode, palette.getId()).getName();
        } else {
            return "";
        }
    }

    /**
     * Looks the pattern id up in the brand's "patternName" map; an unknown id or an empty map
     * gives empty text.
     */
    public static String getShadeLabel(SkuUnit.Pattern2 pattern) {
        String result = "";
        Map<String, String> shadeNames = getCurrentBrand().getShadeNames();

        if (!CollectionUtils.isEmpty(shadeNames)) {
            if (shadeNames.containsKey(pattern.getId())) {
                result = shadeNames.get(pattern.getId());
            }
        }

        return result;
    }

    /**
     * A missing local file yields empty text instead of an error; otherwise the upload's file URL
     * is returned.
     */
    public static Single<String> uploadFileForAi(String localPath) {
        File file = new File(localPath);
        if (!file.exists()) {
            Log.info(TAG, "UploadForAI localPath file doesn't exist");
            return Single.just("");
        }
        return new FileRequest(file).build().map(BrandResponseMapper::toFileUrl);
    }

    /**
     * Completes at once without a brand id, a locale or network. Otherwise it refreshes the theme
     * for that brand and locale from the network, and errors are swallowed.
     */
    public static Completable refreshBrandCache() {
        String brandId = getBrandId();
        String locale = QuickLaunchSettings2.getLocaleTag();

        if (TextUtils.isEmpty(brandId) ||
                TextUtils.isEmpty(locale) ||
                !YMKNetworkAPI.isNetworkAvailable()) {
            return Completable.complete();
        }

        return new ThemeRequest(brandId, locale)
                .cacheStrategy(CacheStrategies.Strategy.ALWAYS_NETWORK)
                .build()
                .ignoreElement()
                .onErrorComplete();
    }

    /**
     * Nothing happens without a brand id, with recommendation off or while a download is pending.
     * An expired or flagged activation is renewed over the network and the activity restarts
     * whether that succeeds or fails; otherwise a background activation is sent. Both paths mark
     * the unit initialized, and the returned Completable does not fail on activation errors.
     */
    public static Completable activateBrandOnLaunch(Activity activity) {
        final String brandId = getBrandId();

        if (TextUtils.isEmpty(brandId)
                || !isRecommendedBrand() || isBrandDownloadPending()) {
            return Completable.complete();
        }

        logInfo("Test_Log", "activateBrandAtLaunch");

        if (isQuickLaunchExpiredOrFlagged()) {
            // observeOn the main thread comes before the callbacks so the restart runs there; the
            // later switch moves doFinally back to io.
            return requestBrandActivationFromNetwork(brandId)
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnError(err -> onActivationFailed(activity, err))
                    .doOnSuccess((Consumer<BrandActivationResponse>) activationResponse -> onActivationSucceeded(activity, activationResponse))
                    .observeOn(Schedulers.io())
                    .doFinally((Action) ConsultationModeUnit::completeActivation)
                    .toCompletable()
                    .onErrorComplete();
        }

        // Sent when this method is called, not when the returned Completable is subscribed; the
        // Completable only marks initialization and does not wait for this request.
        requestBrandActivationDelayed(brandId);

        return Completable.fromAction(ConsultationModeUnit::completeActivation)
                .subscribeOn(Schedulers.io());
    }

    private static void onActivationFailed(Activity activity, Throwable err) throws Exception {
        BaseFragmentActivity.Support.restart(activity);
    }

    private static void onActivationSucceeded(Activity activity, BrandActivationResponse activationResponse) throws Exception {
        BaseFragmentActivity.Support.restart(activity);
    }

    /**
     * Reads the current brand on the main thread and queues an ActionUrlHandler with TaskExecutor,
     * passing the brand's idleSeconds as the task's priority value.
     */
    public static Completable refreshBrandInBackground() {
        return Completable.fromRunnable(ConsultationModeUnit::syncBrandData)
                .subscribeOn(AndroidSchedulers.mainThread());
    }

    private static void syncBrandData() {
        ConsultationBrand consultationBrand = getCurrentBrand();
        TaskExecutor.execute(new TaskExecutor.TaskConfig.TaskConfigBuilder()
                .setPriority(consultationBrand.idleSeconds)
                .setCallback(new ActionUrlHandler(consultationBrand))
                .build());
    }

    /**
     * Switches the analytics API key first and then registers the periodic tasks, in that order.
     */
    public static CompletableSource setupConsultationSession() {
        return Completable.fromAction(ConsultationModeUnit::resetApiKey)
                .andThen(Completable.fromAction(ConsultationModeUnit::registerPeriodicalTasks));
    }

    private static void resetApiKey() throws Exception {
        Log.info(TAG, "Api key changed because of enter CM");
        CLFlurryAgentHelper.switchApiKey();
    }

    /**
     * Registers two periodic tasks as activity lifecycle callbacks: an analytics flush every
     * flushDelayInterval milliseconds from the brand settings, and a device status check every
     * interval minutes taken from the test configuration.
     */
    private static void registerPeriodicalTasks() throws Exception {
        Log.info(TAG, "register PeriodicalEventSender");

        Globals.getInstance().registerActivityLifecycleCallbacks(
                new PeriodicalTaskScheduler.PeriodicalTaskRegistrar(
                        new PeriodicalTaskScheduler.PeriodicalTask("PeriodicalEventSender",
                                ConsultationModeUnit::flushAnalyticsEvents),
                        getCurrentBrand().getRefreshIntervalMillis(),
                        TimeUnit.MILLISECONDS)
                        .buildAndStart());

        Globals.getInstance().registerActivityLifecycleCallbacks(
                new PeriodicalTaskScheduler.PeriodicalTaskRegistrar(
                        new PeriodicalTaskScheduler.PeriodicalTask("PeriodicalDeviceStatusChecking",
                                StatusMonitor::checkDeviceStatus),
                        Integer.valueOf(TestConfigHelper.getInstance().getDeviceCheckIntervalMinutes()),
                        TimeUnit.MINUTES)
                        .buildAndStart());
    }

    /**
     * Sends a FLUSH heartbeat with the brand parameters, waits 500 ms, then flushes UMA; an
     * interrupted or failed sleep is only logged and the flush still runs.
     */
    private static void flushAnalyticsEvents() {
        Log.info("PeriodicalEventSender", "UMA.flush");
        new YMKHeartbeatEvent.Builder(YMKHeartbeatEvent.Operation.FLUSH)
                .setUmaParams(ConsultationModeUnit.getUmaParams())
                .send();
        try {
            TimeUnit.MILLISECONDS.sleep(500L);
        } catch (Throwable tr) {
            Log.error(TAG, "PeriodicalEventSender sleep before flush event error", tr);
        }
        UMA.flush();
    }

    /**
     * Only when the migration target app is missing and consultation mode is on. State 1 shows the
     * dialog once ever, remembered in preferences when shown, with a next-time button; state 2
     * shows a non-cancelable dialog with only a download button on every call; other states show
     * nothing.
     */
    public static void showMigrationDialog(Activity activity) {
        if (!PackageUtils.isMigrationTargetInstalled() && QuickLaunchPreferenceHelper.QuickLaunchSettings2.isConsultationModeEnabled()) {
            DialogInterface.OnClickListener listener = (di, which) -> onDownloadClicked(activity, di, which);
            switch (consultationState) {
                case 1:
                    if (!isMigrationDialogShown()) {
                        AlertDialog dialog = new AlertDialog.Builder(activity)
                                .setTitle(R.string.migration_dialog_title)
                                .setPositiveButton(R.string.common_download_now, listener)
                                .setNegativeButton(R.string.common_next_time,
                                (di, which) -> onMigrationNextTimeClicked(di, which))
                                .setMessage(R.string.migration_dialog_message_during)
                                .setCancelable(false).create();
                        // Marking on show means a dialog created but never shown can still appear
                        // later.
                        dialog.setOnShowListener(di -> onMigrationDialogShown(di));
                        dialog.show();
                    }
                    break;
                case 2:
                    {
                        new AlertDialog.Builder(activity).withoutTitle()
                                .setPositiveButton(R.string.common_download_now, listener)
                                .setMessage(R.string.migration_dialog_message_after_launcher)
                                .setCancelable(false).show();
                        break;
                    }
                default:
                    break;
            }
            return;
        }
    }

    private static void onDownloadClicked(Activity activity, DialogInterface di, int which) {
        PackageUtils.openStore(activity, "xxxxxxxxxxxxxx", "", "");
    }

    private static void onMigrationDialogShown(DialogInterface di) {
        markMigrationDialogShown();
    }

    /**
     * Preference key that limits the state-1 migration dialog to one display.
     */
    private static final String KEY_MIGRATION_DIALOG_SHOWN = "CONSULTATION_MIGRATION_DIALOG_SHOWN";

    private static boolean isMigrationDialogShown() {
        return PreferenceHelper.getBoolean(KEY_MIGRATION_DIALOG_SHOWN, false);
    }

    private static void markMigrationDialogShown() {
        PreferenceHelper.putBoolean(KEY_MIGRATION_DIALOG_SHOWN, true);
    }

    private static void onMigrationNextTimeClicked(DialogInterface di, int which) {
        di.dismiss();
    }

    /**
     * Unlike showMigrationDialog this does not check consultation mode. State 0 opens the store
     * directly; states 1 and 2 show the same dialog on every call.
     */
    public static void showMigrationPrompt(Activity activity, BaseFragmentActivity.Support support) {
        if (PackageUtils.isMigrationTargetInstalled()) {
            return;
        }
        switch (consultationState) {
            case 0:
                launchWithSupport(activity, support);
                break;
            case 1:
            case 2:
                {
                    new AlertDialog.Builder(activity)
                            .setTitle(R.string.migration_dialog_title)
                            .setPositiveButton(R.string.common_download_now,
                            (di, which) -> onPromptDownloadClicked(activity, di, which))
                            .setMessage(R.string.migration_dialog_message_during)
                            .show();
                    break;
                }
            default:
                break;
        }
    }

    private static void onPromptDownloadClicked(Activity activity, DialogInterface di, int which) {
        PackageUtils.openStore(activity, "xxxxxxxxxxxxxx", "", "");
    }

    // Writes an HTML page listing the account's brands with entry links and returns its file URL.
    public static Single<String> buildBrandListPage() {
        // Requires a logged-in account with a unique id; otherwise the Single fails. The brand
        // list is written as an HTML table in the cache directory and the file URL is emitted, or
        // empty text when the account has no brands.
        if (AccountManager.getAccountInfo() != null && !EmptyChecker.isEmpty(AccountManager.getAccountInfo().uniqueId)) {
            return new BrandListRequest(AccountManager.getAccountInfo().uniqueId)
                    .fetch().map(new Function() {
                @Override
                public Object apply(Object input) throws Exception {
                    return writePage((BrandListResponse) input);
                }

                // Deep link for the brand on the chosen server, with Activate set to false and a
                // required app version.
                private Uri buildConsultationUri(String brandId, boolean production) {
                    return new Uri.Builder()
                            .scheme(AppContext.getContext().getString(R.string.appscheme))
                            .authority(AppContext.getContext().getString(R.string.host_consultation))
                            .appendQueryParameter("BrandId", brandId)
                            .appendQueryParameter("Server", production ? "production" : "testbed")
                            .appendQueryParameter("Activate", "false").appendQueryParameter("requiredAppVer", "5.46.0")
                            .build();
                }

                private void writeHeaderRow(Writer writer) throws IOException {
                    writer.append("<tr>\n");
                    writer.append("<td style=\"width: 20%;\">\n");
                    writer.append("<h1><span style=\"font-size:36px;\"><strong><span style=\"color: #800000;\">Brand Id</span></strong></span></h1>\n");
                    writer.append("</td>\n");
                    writer.append("<td style=\"width: 40%;\">\n");
                    writer.append("<h1><span style=\"font-size:36px;\"><strong><span style=\"color: #800000;\">Description</span></strong></span></h1>\n");
                    writer.append("</td>\n");
                    writer.append("<td style=\"width: 20%; text-align: center;\">\n");
                    writer.append("<h1><span style=\"font-size:36px;\"><strong><span style=\"color: #800000;\">Test Server</span></strong></span></h1>\n");
                    writer.append("</td>\n");
                    writer.append("<td style=\"width: 20%; text-align: center;\">\n");
                    writer.append("<h1><span style=\"font-size:36px;\"><strong><span style=\"color: #800000;\">Production</span></strong></span></h1>\n");
                    writer.append("</td>\n");
                    writer.append("</tr>\n");
                }

                // The test server and production columns get an Enter link only when the brand is
                // available there, otherwise N/A.
                private void writeBrandRow(Writer writer, BrandListResponse.BrandEntry brand) throws IOException {
                    writer.append("<tr>\n");
                    writer.append("<td style=\"width: 20%;\">\n");
                    writer.append(String.format("<h1>%s</h1>", brand.brandId));
                    writer.append("</td>\n");
                    writer.append("<td style=\"width: 40%;\">\n");
                    writer.append(String.format("<h1>%s</h1>", brand.description));
                    writer.append("</td>\n");
                    writer.append("<td style=\"width: 20%; text-align: center;\">\n");
                    if (brand.testbed) {
                        writer.append(String.format("<h1><a href=\"%s\">Enter</a></h1>\n",
                                buildConsultationUri(brand.brandId, false).toString()));
                    } else {
                        writer.append("<h1>N/A</h1>\n");
                    }
                    writer.append("</td>\n");
                    writer.append("<td style=\"width: 20%; text-align: center;\">\n");
                    if (brand.production) {
                        writer.append(String.format("<h1><a href=\"%s\">Enter</a></h1>\n",
                                buildConsultationUri(brand.brandId, true).toString()));
                    } else {
                        writer.append("<h1>N/A</h1>\n");
                    }
                    writer.append("</td>\n");
                    writer.append("</tr>\n");
                }

                // The file is deleted and created again on each call, so it holds only the latest
                // list.
                public String writePage(BrandListResponse response) throws Exception {
                    if (response != null && !CollectionUtils.isEmpty((Collection) response.getBrands())) {
                        File file = new File(AppContext.getContext().getCacheDir().getPath() + File.separator
                                + "cm_secret.html");
                        if (file.exists()) {
                            file.delete();
                        }
                        file.createNewFile();
                        BufferedWriter writer = new BufferedWriter(new FileWriter(file));
                        writer.append("<!doctype html>\n");
                        writer.append("<html>\n");
                        writer.append("<head><title></title></head>");
                        writer.append("<body>\n");
                        writer.append("<table border=\"1\" style=\"border-collapse: collapse; width: 100%;\">\n");
                        writer.append("<tbody>\n");
                        List<BrandListResponse.BrandEntry> brands = response.getBrands();
                        writeHeaderRow(writer);
                        for (BrandListResponse.BrandEntry brand : brands) {
                            writeBrandRow(writer, brand);
                        }
                        writer.append("</tbody>\n");
                        writer.append("</table>\n");
                        writer.append("</body>\n");
                        writer.append("</html>\n");
                        writer.close();
                        // The emitted text is a file URL of the absolute path.
                        return "file://" + file.getAbsolutePath();
                    }
                    return "";
                }
            });
        }
        return Single.error(new RuntimeException("BC account not logged in!"));
    }

    private static boolean legacyLifecycleFlag = false;

    /**
     * Read by ConsultationBrand getters; setCameraMode keeps it equal to sCameraMode.
     */
    private static CameraMode cameraMode = CameraMode.DEFAULT;

    /**
     * Maps AI recommendation results onto live camera categories, caches recommended SKU and item
     * guids, and applies recommended palettes and patterns to an EffectManager.
     */
    public static class AiRecommendHelper {

        /**
         * Keyed by XML sku type names; eyelash and mascara are missing because both use "eye_lash"
         * and are resolved by categoryForLashOrMascara instead.
         */
        private static final Map<String, LiveCategoryCtrl.LiveCategory> liveCategoryBySkuType = ImmutableMap.<String, LiveCategoryCtrl.LiveCategory>builder()
                .put(SkuTypeName.EYE_SHADOW.skuTypeXMLName, LiveCategoryCtrl.LiveCategory.EYE_SHADOW)
                .put(SkuTypeName.EYE_LINE.skuTypeXMLName, LiveCategoryCtrl.LiveCategory.EYE_LINER)
                .put(SkuTypeName.LIPSTICK.skuTypeXMLName, LiveCategoryCtrl.LiveCategory.LIP_COLOR)
                .put(SkuTypeName.BLUSH.skuTypeXMLName, LiveCategoryCtrl.LiveCategory.BLUSH)
                .put(SkuTypeName.EYE_CONTACT.skuTypeXMLName, LiveCategoryCtrl.LiveCategory.EYE_CONTACT)
                .put(SkuTypeName.SKIN_TONER.skuTypeXMLName, LiveCategoryCtrl.LiveCategory.FOUNDATION)
                .put(SkuTypeName.EYE_BROW.skuTypeXMLName, LiveCategoryCtrl.LiveCategory.EYE_BROW)
                .build();

        /**
         * Only these modes survive filterRecommendedCategories.
         */
        public static final List<BeautyMode> SUPPORTED_MODES = ImmutableList.of(BeautyMode.EYE_SHADOW, BeautyMode.LIP_STICK, BeautyMode.BLUSH);
        private static final Gson gson = new GsonBuilder().create();
        /**
         * Current recommendation result; starts EMPTY and is replaced by setCachedResult, which
         * cacheRecommendation calls only for locked brands.
         */
        private static RecommendResult SETTING = RecommendResult.EMPTY;

        /**
         * Keeps in categories only those that some recommended product maps to; empty JSON leaves
         * categories unchanged. Example: products of type lipstick and blush reduce the list to
         * LIP_COLOR and BLUSH, removing EYE_SHADOW if it was there.
         */
        public static void retainRecommendedCategories(Collection<LiveCategoryCtrl.LiveCategory> categories, String recommendJson) {
            if (TextUtils.isEmpty(recommendJson)) {
                return;
            }

            final List<RecommendResponses.RecommendedProduct> recs = parseRecommendation(recommendJson).products;
            final Collection<LiveCategoryCtrl.LiveCategory> filterSet = EnumSet.noneOf(LiveCategoryCtrl.LiveCategory.class);

            for (RecommendResponses.RecommendedProduct rp :
                    recs) {
                String title = rp.getSkuType();
                String skuName = rp.getSkuTypeName();
                LiveCategoryCtrl.LiveCategory category;
                // Eyelash and mascara products are told apart by their display name, since their
                // XML type is shared.
                if (SkuTypeName.EYE_LASH.matchesSkuType(skuName) || SkuTypeName.MASCARA.matchesSkuType(skuName)) {
                    category = categoryForLashOrMascara(skuName);
                } else {
                    category = AiRecommendHelper.liveCategoryBySkuType.get(title);
                }

                if (category != null) {
                    filterSet.add(category);
                }
            }

            // Products with an unknown type add nothing, so a recommendation holding only such
            // products empties categories.
            categories.retainAll(filterSet);
        }

        // Eyelashes and mascara share one XML sku type, so the loaded sub types decide the category.
        private static LiveCategoryCtrl.LiveCategory categoryForLashOrMascara(String skuName) {
            final boolean isLashRec = SkuTypeName.EYE_LASH.matchesSkuType(skuName);

            final String modeId = BeautyMode.EYE_LASHES.getFeatureType().toString();
            final boolean eyelashesLoaded = !SkuManager2.getInstance()
                    .getSkus(modeId, new ItemSubType[]{ItemSubType.EYELASHES}).isEmpty();
            final boolean mascaraLoaded = !SkuManager2.getInstance()
                    .getSkus(modeId, new ItemSubType[]{ItemSubType.MASCARA}).isEmpty();

            // Example: an eyelash product with eyelash SKUs loaded gives EYELASHES; an eyelash
            // product with only mascara SKUs loaded gives MASCARA; a mascara product gives MASCARA
            // when mascara SKUs are loaded and EYELASHES otherwise.
            if (isLashRec && eyelashesLoaded) {
                return LiveCategoryCtrl.LiveCategory.EYELASHES;
            } else if (isLashRec && mascaraLoaded) {
                return LiveCategoryCtrl.LiveCategory.MASCARA;
            } else if (mascaraLoaded) {
                return LiveCategoryCtrl.LiveCategory.MASCARA;
            } else {
                return LiveCategoryCtrl.LiveCategory.EYELASHES;
            }
        }

        /**
         * Uses the cached SETTING rather than JSON. Categories are reduced to those of supported
         * modes among the unique products, and ALL is put first when more than one category is in
         * the filter. Example: eye shadow and lipstick products give ALL followed by EYE_SHADOW
         * and LIP_COLOR in their original list order.
         */
        public static void filterRecommendedCategories(List<LiveCategoryCtrl.LiveCategory> categories) {
            final List<RecommendResponses.RecommendedProduct> rps = SETTING.getUniqueProducts();
            final Collection<LiveCategoryCtrl.LiveCategory> filterSet =
                    EnumSet.noneOf(LiveCategoryCtrl.LiveCategory.class);

            for (RecommendResponses.RecommendedProduct rp :
                    rps) {
                final String skuType = rp.getSkuType();
                final LiveCategoryCtrl.LiveCategory category =
                        AiRecommendHelper.liveCategoryBySkuType.get(skuType);
                final BeautyMode mode = SkuTemplateUtils.toBeautyMode(skuType);
                if (category != null && SUPPORTED_MODES.contains(mode)) {
                    filterSet.add(category);
                }
            }

            categories.retainAll(filterSet);

            // Counts the filter set, not the remaining list, so two filtered categories add ALL
            // even when the list held only one of them.
            if (filterSet.size() > 1) {
                categories.add(0, LiveCategoryCtrl.LiveCategory.ALL);
            }
        }

        /**
         * Stores the raw JSON, caches a RecommendResult only for locked brands, then rebuilds the
         * SKU and item guid sets from scratch. Empty JSON changes nothing.
         */
        public static void cacheRecommendation(String recommendJson) {
            if (TextUtils.isEmpty(recommendJson)) {
                return;
            }

            QuickLaunchPreferenceHelper.QuickLaunchSettings2.setRecommendationJson(recommendJson);

            final RecommendData recommendData = parseRecommendation(recommendJson);

            if(getCurrentBrand().locked) {
                AiRecommendHelper.setCachedResult(new RecommendResult(
                        recommendData.products, recommendData.misc, recommendData.photoURL));
            }

            final List<RecommendResponses.RecommendedProduct> recs = recommendData.products;

            // All three guid sets are cleared before refilling, so guids from an older
            // recommendation do not remain.
            SkuUnit.clearSkuGuids();
            SkuUnit.clearItemGuids();
            SkuUnit.clearAltItemGuids();

            for (RecommendResponses.RecommendedProduct rp :
                    recs) {
                final String sku = rp.getSkuGuid();
                final String itemGuid = rp.getItemGuid();
                final String skuType = rp.getSkuType();

                // Each SKU guid is added once even if several products list it.
                if (!TextUtils.isEmpty(sku) && !SkuUnit.hasSkuGuid(sku)) {
                    SkuUnit.addSkuGuid(sku);
                }

                // Item guids need both a type and a guid; applySkuSelection chooses which set they
                // go to.
                if (!TextUtils.isEmpty(skuType) && !TextUtils.isEmpty(itemGuid)) {
                    applySkuSelection(skuType, itemGuid);
                }
            }
        }


        /**
         * Needs the recommendation switch on and a stored recommendation JSON.
         */
        public static boolean isRecommendationAvailable() {
            return QuickLaunchPreferenceHelper.QuickLaunchSettings2.isRecommendationEnabled() &&
                    !TextUtils.isEmpty(QuickLaunchPreferenceHelper.QuickLaunchSettings2.getRecommendationJson());
        }

        /**
         * Reads the stored recommendation and, on the io scheduler, sets palette, pattern, colors,
         * effect and shade info on effectManager for each sku type, then applies that mode.
         * Without stored JSON it completes at once.
         */
        public static io.reactivex.Completable prefetchRecommendedPalettes(final EffectManager effectManager) {
            final String recJson = QuickLaunchPreferenceHelper.QuickLaunchSettings2.getRecommendationJson();

            if (TextUtils.isEmpty(recJson)) {
                return io.reactivex.Completable.complete();
            }

            return io.reactivex.Completable.fromRunnable(new Runnable() {
                @Override
                public void run() {
                    List<RecommendResponses.RecommendedProduct> recProducts =
                            parseRecommendation(recJson).products;
                    Collection<String> skuTypes = new ArrayList<>();

                    for (RecommendResponses.RecommendedProduct rp : recProducts) {
                        rp.getSkuGuid();
                        final String itemGuid = rp.getItemGuid();
                        final String skuType = rp.getSkuType();

                        // Only the first product of each sku type with both type and item guid is applied.
                        boolean applyDefault = TextUtils.isEmpty(skuType) || TextUtils.isEmpty(itemGuid);
                        // A skipped product does not claim its type, so a later product of the
                        // same type with both values can still be used.
                        if (applyDefault || skuTypes.contains(skuType)) {
                            continue;
                        }

                        skuTypes.add(skuType);

                        final BeautyMode mode = SkuTemplateUtils.toBeautyMode(skuType);
                        String paletteId = SkuTemplateUtils.getPaletteId(skuType, itemGuid, "");
                        String patternId = SkuTemplateUtils.getPatternId(skuType, itemGuid, "");

                        // A palette without a pattern takes the first pattern stored for it, or
                        // the default pattern id; a pattern without a palette takes the first
                        // stored palette, or the default palette id. With both empty the palette
                        // is never set, yet the steps below still run with empty ids.
                        if (!TextUtils.isEmpty(paletteId)) {
                            effectManager.setPaletteGuid(mode, paletteId);
                            if (TextUtils.isEmpty(patternId)) {
                                patternId = getPatternByPalette(paletteId);
                            }
                            effectManager.setPatternGuid(mode, patternId);
                        } else if (!TextUtils.isEmpty(patternId)){
                            effectManager.setPatternGuid(mode, patternId);
                            if (TextUtils.isEmpty(paletteId)) {
                                paletteId = getPaletteByPattern(patternId);
                            }
                            effectManager.setPaletteGuid(mode, paletteId);
                        }

                        Log.debug("AiRecommendHelper", "paletteId: " + paletteId);
                        Log.debug("AiRecommendHelper", "patternId: " + patternId);

                        // Color ids for the pair are written onto the palette's color primitives
                        // starting at index 0.
                        final List<Integer> colorIDs = PanelDataCenter.getColorIds(patternId, paletteId);
                        final List<YMKPrimitiveData.ColorPrimitive> cpList = getColorPrimitives(paletteId);

                        TemplateConsts.ColorUtils.applyColorIds(cpList, colorIDs, 0);
                        effectManager.setColors(mode, cpList);

                        // set effect request
                        if (BeautyMode.LIP_STICK.getFeatureType().toString().equalsIgnoreCase(skuType)) {
                            // Only lipstick and eye shadow get an effect request; other types are
                            // applied without one.
                            ApplyEffectCtrl.ApplyEffectInput request = new ApplyEffectCtrl.Builder()
                                    .setBeautyMode(mode)
                                    .setPaletteGuid(paletteId)
                                    .setPatternGuid(patternId)
                                    .build();

                            effectManager.setEffect(mode, PanelDataCenter.getSettings(request));
                        } else if (BeautyMode.EYE_SHADOW.getFeatureType().toString().equalsIgnoreCase(skuType)) {
                            effectManager.setEffect(
                                    mode,
                                    CameraEyeShadowPanel.createEffectRequest(
                                            patternId,
                                            paletteId,
                                            cpList,
                                            Collections.emptyList()));
                        }
                        effectManager.setPatternGuid(mode, patternId);

                        // Shade info is looked up by the mode's feature type and the item guid,
                        // filtered by the current shade filter.
                        EditDataHolder.setShadeInfo(mode, SkuManager2.getInstance()
                                .getShadeInfo(mode.getFeatureType().toString(), itemGuid,
                                        SkuUnit.getShadeFilter()));

                        effectManager.apply(mode);
                    }
                }

                // Returns the first pattern id stored for the palette, or the default pattern id
                // when none is stored.
                private String getPatternByPalette(String paletteId) {
                    List<String> patterns = YmkDatabaseQuery.LipstickDao.getPatternIds(
                            YmkDatabase.readableDatabase(), paletteId, null);
                    Log.debug("AiRecommendHelper", "getPatternByPalette " +
                            "paletteId: " + paletteId +
                            " has patternIds: " + (!CollectionUtils.isEmpty(patterns)));
                    return !CollectionUtils.isEmpty(patterns) ?
                            patterns.get(0) : YMKPrimitiveData.PatternPrimitive.DEFAULT.getId();
                }

                // Returns the first palette id stored for the pattern, or the default palette id
                // when none is stored.
                private String getPaletteByPattern(String patternId) {
                    List<String> paletteIds = YmkDatabaseQuery.LipstickDao.getPaletteIds(
                            YmkDatabase.readableDatabase(), patternId, null);
                    Log.debug("AiRecommendHelper", "getPaletteByPattern " +
                            "patternId: " + patternId +
                            " has paletteIds: " + (!CollectionUtils.isEmpty(paletteIds)));
                    return !CollectionUtils.isEmpty(paletteIds) ?
                            paletteIds.get(0) : YMKPrimitiveData.PalettePrimitive.DEFAULT.getId();
                }

                // An empty result is replaced by an immutable empty list before the colors are
                // used.
                private  List<YMKPrimitiveData.ColorPrimitive> getColorPrimitives(String paletteId) {
                    List<YMKPrimitiveData.ColorPrimitive> colorPrimitives =
                            PanelDataCenter.getColors(PanelDataCenter.getPalette(paletteId));
                    return CollectionUtils.isEmpty(colorPrimitives) ?
                            Collections.<YMKPrimitiveData.ColorPrimitive>emptyList() : colorPrimitives;
                }
            }).subscribeOn(io.reactivex.schedulers.Schedulers.io());
        }


        /**
         * One tryout event per applied live mode, each built and sent on the analytics scheduler
         * without waiting.
         */
        public static void sendTryoutEvents(EffectManager effectManager) {
            for (BeautyMode mode : ApplyEffectCtrl.LIVE_MODES) {
                if (!effectManager.isApplied(mode)) {
                    continue;
                }

                Single.fromCallable((Callable<YMKTryoutEvent>)() -> buildTryoutEvent(mode))
                        .subscribeOn(CLFlurryAgentHelper.SCHEDULER)
                        .subscribe(RxCallbacks.emptyObserver());
            }
        }

        /**
         * Builds a live-cam tryout event, fills in the applied item when the mode has edit data,
         * resets the tryout flags to false and sends it.
         */
        private static YMKTryoutEvent buildTryoutEvent(BeautyMode mode) throws Exception {
            YMKFeatures.EventFeature ef = mode.getEventFeature();

            YMKTryoutEvent event = new YMKTryoutEvent(ef, YMKTryoutEvent.Page.LIVE_CAM);

            DataEditCenter.DataEditor editor = getFeatureDataFor(mode);
            if (editor != null) {
                YMKApplyBaseEvent.applyItem(ef, editor, event);
            }

            YMKTryoutEvent.setFlags(false, false);
            event.send().commit();

            return event;
        }


        /**
         * Modes not listed return null, and their events go out without item details.
         */
        private static DataEditCenter.DataEditor getFeatureDataFor(BeautyMode mode) {

            switch (mode) {
                case EYE_SHADOW:
                    return EditDataHolder.getEyeShadowData();
                case EYE_LINES:
                    return EditDataHolder.getEyeLinerData();
                case EYE_LASHES:
                    return EditDataHolder.getEyelashData();
                case BLUSH:
                    return EditDataHolder.getBlushData();
                case LIP_STICK:
                    return EditDataHolder.getLipstickData();
                case EYE_BROW:
                    return EditDataHolder.getEyebrowData();
                case EYE_CONTACT:
                    return EditDataHolder.getEyeContactData();
                case SKIN_TONER:
                    return EditDataHolder.getFoundationData();
                case HAIR_DYE:
                    return EditDataHolder.getHairDyeData();
                default:
                    return null;
            }
        }

        /**
         * An input that Gson maps to null gives an empty RecommendData with no products, so
         * callers never get null.
         */
        private static RecommendData parseRecommendation(String recommendJson) {
            TypeToken<RecommendData> recommendTypeToken =
                    new TypeToken<RecommendData>() {
                    };

            RecommendData recommendData = gson.fromJson(recommendJson, recommendTypeToken.getType());

            if (recommendData == null) {
                recommendData = new RecommendData();
            }

            return recommendData;
        }

        /**
         * Modes that use pattern guids record the item in the alternate guid set, others in the
         * item guid set; each guid is added once.
         */
        private static void applySkuSelection(String skuType, String itemGuid) {
            final BeautyMode mode = SkuTemplateUtils.toBeautyMode(skuType);
            if (SkuTemplateUtils.usesPatternGuid(mode)) {
                if (!SkuUnit.hasAltItemGuid(itemGuid)) {
                    SkuUnit.addAltItemGuid(itemGuid);
                }
            } else {
                if (!SkuUnit.hasItemGuid(itemGuid)) {
                    SkuUnit.addItemGuid(itemGuid);
                }
            }
        }


        public static final List<BeautyMode> SUPPORTED_BEAUTY_MODES = SUPPORTED_MODES;

        public static RecommendResult getPerfectColorModeResponse() {
            return getSettings();
        }

        public static RecommendResult getSettings() {
            return SETTING;
        }

        public static void setCachedResult(RecommendResult result) {
            if (result == null) {
                SETTING = RecommendResult.EMPTY;
            } else {
                SETTING = result;
            }
        }

        public static void resetSettings() {
            SETTING = RecommendResult.EMPTY;
        }

        /**
         * Gson model of the stored recommendation JSON; the constructor's empty values stay for
         * missing keys.
         */
        @ConsultationAnnotation
        private static class RecommendData {

            private RecommendData() {
                photoURL = "";
                products = Collections.emptyList();
                misc = new RecommendResponses.RecommendProductMisc();
            }

            private final String photoURL;
            private final List<RecommendResponses.RecommendedProduct > products;
            private final RecommendResponses.RecommendProductMisc misc;
    }

        /**
         * Pairs each XML sku type with its display name. MASCARA shares "eye_lash" with EYE_LASH
         * and EYE_BROW_3D shares "eye_brow" with EYE_BROW, so only the display name tells them
         * apart.
         */
        private enum SkuTypeName {
            BLUSH("blush", "Blush"),
            EARRINGS("earrings", "Earrings"),
            EYE_BROW("eye_brow", "Eyebrows"),
            EYE_CONTACT("eye_contact", "Eye Color"),
            EYE_LASH("eye_lash", "Eyelashes"),
            EYE_LINE("eye_line", "Eye Liner"),
            EYE_SHADOW("eye_shadow", "Eye Shadow"),
            EYE_WEAR("eye_wear", "Eyewear"),
            FACE_CONTOUR("face_contour_pattern", "Face Contour"),
            HAIR_BAND("hair_band", "Headband"),
            HAIR_DYE("hair_dye", "Hair Color"),
            LIPSTICK("lipstick", "Lip Color"),
            MASCARA("eye_lash", "Mascara"),
            NECKLACE("necklace", "Necklace"),
            SKIN_TONER("skin_toner", "Foundation"),
            WIG("wig", "Hair Style"),
            EYE_LID("eye_lid", "EyeLid"),
            FACE_ART("face_art", "FaceArt"),
            MUSTACHE("mustache", "Mustache"),
            EYE_BROW_3D("eye_brow", "Eyebrows 3D");

            private final String skuTypeXMLName;
            private final String skuType;

            private SkuTypeName(String skuTypeName, String skuType) {
                this.skuTypeXMLName = skuTypeName;
                this.skuType = skuType;
            }

            /**
             * Compares the display name, ignoring case, so "mascara" matches MASCARA.
             */
            boolean matchesSkuType(String guessSkuType) {
                return skuType.equalsIgnoreCase(guessSkuType);
            }


        }
        private static RecommendResult cachedResult = RecommendResult.EMPTY;

        /**
         * Recommendation result with null-safe fields; getUniqueProducts drops SKUs already listed
         * for the same beauty mode.
         */
        public static class RecommendResult {

            public static RecommendResult EMPTY =
                    new RecommendResult(
                            Collections.<RecommendedProduct>emptyList(),
                            new RecommendProductMisc(),
                            "");

            private final List<RecommendedProduct> products;
            /**
             * Starts empty and nothing in this class adds to it; getSeenNames hands out the list
             * itself.
             */
            private final List<String> seenNames;
            private final RecommendProductMisc misc;
            private final String photoUrl;

            /**
             * Null or empty products become an empty list, a null misc a new empty misc and a null
             * photo URL empty text.
             */
            private RecommendResult(
                    List<RecommendedProduct> products, RecommendProductMisc misc, String photoUrl) {
                this.seenNames = new ArrayList<>();
                this.products =
                        CollectionUtils.isEmpty(products)
                                ? Collections.<RecommendedProduct>emptyList()
                                : products;
                this.misc = misc != null ? misc : new RecommendProductMisc();
                this.photoUrl = photoUrl != null ? photoUrl : "";
            }

            /** Returns the products with SKUs already listed for the same beauty mode removed. */
            public List<RecommendedProduct> getUniqueProducts() {
                // Example: lipstick products A [s1, s2], B [s2, s3] and C [s1] give A [s1, s2] and
                // B [s3], and C is dropped. Products that are null or lack SKUs or a type are
                // skipped. New product copies are returned and the stored products stay unchanged.
                if (CollectionUtils.isEmpty(products)) {
                    return Collections.emptyList();
                }

                List<RecommendedProduct> result = new ArrayList<>();
                Map<BeautyMode, List<String>> seenSkuMap = new EnumMap<>(BeautyMode.class);

                for (RecommendedProduct recommendedProduct : products) {
                    if (recommendedProduct == null
                            || CollectionUtils.isEmpty(recommendedProduct.getSkuGuids())
                            || TextUtils.isEmpty(recommendedProduct.getSkuType())) {
                        continue;
                    }

                    final BeautyMode beautyMode =
                            SkuTemplateUtils.toBeautyMode(recommendedProduct.getSkuType());
                    // A mode seen for the first time starts with a new list.
                    List<String> seenIdList = seenSkuMap.get(beautyMode);
                    if (seenIdList == null) {
                        seenIdList = new ArrayList<>();
                    }

                    List<String> newSkuList = new ArrayList<>();
                    for (String sku : recommendedProduct.getSkuGuids()) {
                        if (!seenIdList.contains(sku)) {
                            seenIdList.add(sku);
                            newSkuList.add(sku);
                        }
                    }

                    if (newSkuList.isEmpty()) {
                        continue;
                    }

                    // The map is updated only when the product adds at least one new SKU.
                    seenSkuMap.put(beautyMode, seenIdList);
                    RecommendedProduct result4Mode =
                            new RecommendedProduct(
                                    recommendedProduct.getProductId(),
                                    recommendedProduct.getSkuType(),
                                    recommendedProduct.getProductName(),
                                    recommendedProduct.getBrandName(),
                                    recommendedProduct.getImageUrl(),
                                    recommendedProduct.getProductUrl(),
                                    recommendedProduct.getPrice(),
                                    recommendedProduct.getColorName(),
                                    recommendedProduct.getColorCode(),
                                    recommendedProduct.getDescription(),
                                    newSkuList,
                                    recommendedProduct.getExtraInfo());
                    result.add(result4Mode);
                }
                return result;
            }

            public RecommendProductMisc getMisc() {
                return misc;
            }

            public RecommendProductMisc getRecommendProductMisc() {
                return getMisc();
            }

            public List<String> getAppliedIds() {
                return getSeenNames();
            }

            public String getPhotoDownloadUrl() {
                return getPhotoUrl();
            }

            public List<RecommendedProduct> getRecommendProducts() {
                return getUniqueProducts();
            }

            public List<RecommendedProduct> getProducts() {
                return getUniqueProducts();
            }

            /** The ids of the recommended items that were applied. */
            public List<String> getRecommendedItemGuids() {
                return getAppliedIds();
            }

            public String getPhotoUrl() {
                return photoUrl;
            }

            public List<String> getSeenNames() {
                return seenNames;
            }
        }
    }

    private static void ignoreDialogClick(DialogInterface dialog, int which) {
        // do nothing
    }

    /**
     * Needs the stored recommendation switch and a brand whose "aiRecommend" setting is non-empty.
     */
    public static boolean isBrandRecommendationEnabled() {
        return QuickLaunchPreferenceHelper.QuickLaunchSettings2.isRecommendationEnabled() && getCurrentBrand().isRecommendationSupported();
    }

    /**
     * Analytics event callback for consultation sessions. At event start it requests a location
     * and sends a session-begin event with it, or with a timeout reason; at event end it marks a
     * location permission check as pending unless StoreProvider.CURRENT reports China.
     */
    public static class SessionLocationTracker implements EventCallback {

        private LocationFetcher locationProvider;

        @Override
        public void onEventStart(String category, String eventName) {
            requestLocation();
        }

        @Override
        public void onEventEnd(String category, String eventName) {
            ConsultationModeUnit.setPendingLocationCheck(!StoreProvider.CURRENT.isChina());
        }

        private void requestLocation() {
            // Only when location is enabled in settings and both location permissions are granted;
            // otherwise no session-begin event is sent at all.
            if (shouldRequestLocation()) {
                locationProvider = new LocationFetcher(AppContext.getContext());
                // Give up on the location after ten seconds
                io.reactivex.Single.fromFuture(locationProvider.requestLocation(), 10L, TimeUnit.SECONDS)
                        .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                        .subscribe(this::onLocationReceived, this::onLocationError);
            }
        }

        /**
         * Any failure, including the 10-second timeout, is reported as REQUEST_TIMEOUT.
         */
        private void onLocationError(Throwable error) throws Exception {
            sendSessionEvent(null);
        }

        private void onLocationReceived(Location location) throws Exception {
            sendSessionEvent(location);
        }

        private boolean shouldRequestLocation() {
            return QuickLaunchPreferenceHelper.Settings.isLocationEnabled() && hasLocationPermission();
        }

        private void sendSessionEvent(Location location) {
            if (location != null) {
                new YMKSessionBegin(location).send();
            } else {
                new YMKSessionBegin(YMKSessionBegin.FailReason.REQUEST_TIMEOUT).send();
            }
            Log.debug(
                    "ConsultationModeUnit",
                    "SessionEventHelper sendEventIfPass "
                            + (location != null ? location.toString() : "location is null"));
        }

        /**
         * Below API 23 permissions are granted at install time, so this returns true; from 23 on,
         * both fine and coarse location must be granted.
         */
        static boolean hasLocationPermission() {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                ImmutableList<String> permissions =
                        ImmutableList.of(
                                Manifest.permission.ACCESS_FINE_LOCATION,
                                Manifest.permission.ACCESS_COARSE_LOCATION);

                for (String permission : permissions) {
                    if (Globals.getAppContext().checkSelfPermission(permission)
                            != PackageManager.PERMISSION_GRANTED) {
                        return false;
                    }
                }
            }

            return true;
        }
    }

    /**
     * One brand's settings parsed from a "brandList" entry of the settings JSON; the no-argument
     * constructor builds the empty default INSTANCE. Fields with initializers get those values
     * before the constructor body runs, wherever they are declared, and parsing fills the rest.
     * Many getters return shade finder settings instead of brand fields when the camera mode is
     * SHADE_FINDER.
     */
    public static class ConsultationBrand {
        /**
         * Old category names whose categories are added to liveCategories rather than hidden.
         */
        private static final Map<String, LiveCategoryCtrl.LiveCategory> LEGACY_CATEGORY_BY_NAME = ImmutableMap.<String, LiveCategoryCtrl.LiveCategory>builder()
                .put("eye_lash", LiveCategoryCtrl.LiveCategory.EYELASHES)
                .build();

        /**
         * The empty default brand returned by getCurrentBrand when no brand is loaded.
         */
        private static final ConsultationBrand INSTANCE = new ConsultationBrand();

        private final String brandId;
        /**
         * The brand's "url" value; hasActionUrl checks it.
         */
        private final String source;
//源
        private final boolean detailPageEnabled;
        private final boolean perfectVendorVisible;
        private final boolean ecLinkShown;
        private final boolean luxury;
        private final String makeupCamDeepLink;
        private final boolean printEnabled;
        /**
         * Seconds without a face before the idle timeout ("idleSeconds"); 0 disables the idle
         * check in NoFaceIdleHelper.
         */
        private final int idleSeconds;
        /**
         * The "idleReturnLink" value, used as the action URL by openConsultationDeepLink,
         * ActionUrlHandler and openWebViewer.
         */
        private final String actionUrl;
        private final boolean qrCodeEnabled;
        private final List<VendorInfo> customers;
        private final String waterMark;
        private final boolean skipEditRoom;
        private final boolean enterCollagePage;
        private final boolean shareEnabled;
        private final List<ShareActionProvider.ShareActionType> shareTypes;
        private final String version;
        private final String mailSubject;
        private final String mailContent;
        private final boolean hideLiveCamCategory;
        private final List<LiveCategoryCtrl.LiveCategory> hiddenLiveCategories;
        private final String shopInfoUrl;
        private final String webpageUrl;
        private final boolean showColorNumber;
        private final String captureButtonDeepLink;
        private final boolean uiWebPage;
        private final String uiWebPageZipUrl;
        private final String coBrandingLogoUrl;
        private final String sharedCollageResult;
        private final long lastModified;
        private final boolean detailButtonInMakeupCam;
        private final List<String> extraItems;
        private final long flushDelayInterval;
//执行间隔
        private final String webPageForGetPhotoUrl;
        private final String s3Region;
        private final String aiUserUploadUrl;
        private List<String> makeupItemGuids = Collections.emptyList();
        private int toleranceTime;
        private int photoOnSrvDays;
        private boolean flipCamButtonDisabled;
        private boolean beautifySettingHidden;
        private String virtualTryonFilterUrl;
        private boolean colorChipsEnabled;
        /**
         * Holds the "testIdAfterDaysShowWatermark" custom property, read back as preview period
         * days.
         */
        private int retryCount;
        private boolean hairColorCamIconShown;
        private String ecLinkParameter = "";
        private String collageOrientation = "Portrait";
        private Rect printBorderRect = new Rect();
        private boolean storeFilterEnabled;
        private boolean accessibilityUiEnabled;
        private boolean alwaysShowBrandWall;
        private boolean trialBrand;
        /**
         * Visible categories in DEFAULT mode; only names found in LEGACY_CATEGORY_BY_NAME are
         * added to it.
         */
        private final List<LiveCategoryCtrl.LiveCategory> liveCategories = new ArrayList<>();
//实时分类
        private boolean facialRecognitionEnabled;
        private TextButtonStyle customCameraButton = new TextButtonStyle();
//按键
        private CompareModeConfig compareModeConfig = new CompareModeConfig();
//配置状态
        private boolean testing;
        private boolean camera2ApiEnabled;
        private String productLine = "";
        private String shareUrl = "";
        private String liveHintUrl = "";
        private String liveDataUrl = "";
        private String liveDeepLink = "";
        private String qrCodeUrl = "";
        private String ibonUrl = "";
        private String uiType = "";
        private String title = "";
        private String shareText = "";
        private String purQrWithStoreInfoUrl = "";
        private long expireTime;
        private boolean compareAllowed;
        private boolean showPromo;
        private boolean showTutorial;
        private boolean showTips;
        private boolean sharePageEnabled;
        private boolean prefetched;
        private boolean hideSkinAge;
        private boolean aiRecommendEnabled;
        private CaptureButtonConfig aiRecommendConfig = new CaptureButtonConfig();
        private List<String> allowLangs = Collections.emptyList();
        private Map<String, String> shadeNames = Collections.emptyMap();

        /**
         * Every value is empty, zero or false, so the default brand reports every feature as off.
         */
        private ConsultationBrand() {//构造函数
            brandId = "";
            source = "";
            detailPageEnabled = false;
            perfectVendorVisible = false;
            ecLinkShown = false;
            luxury = false;
            makeupCamDeepLink = "";
            printEnabled = false;
            idleSeconds = 0;
            actionUrl = "";
            qrCodeEnabled = false;
            customers = Collections.emptyList();
            waterMark = "";
            skipEditRoom = false;
            enterCollagePage = false;
            shareEnabled = false;
            shareTypes = Collections.emptyList();
            version = "";
            mailSubject = "";
            mailContent = "";
            hideLiveCamCategory = false;
            hiddenLiveCategories = Collections.emptyList();
            shopInfoUrl = "";
            webpageUrl = "";
            showColorNumber = false;
            captureButtonDeepLink = "";
            uiWebPage = false;
            uiWebPageZipUrl = "";
            coBrandingLogoUrl = "";
            sharedCollageResult = "";
            lastModified = 0L;
            detailButtonInMakeupCam = false;
            extraItems = Collections.emptyList();
            storeFilterEnabled = false;
            accessibilityUiEnabled = false;
            alwaysShowBrandWall = false;

            flushDelayInterval = 0L;

            webPageForGetPhotoUrl = "";
            s3Region = "";
            aiUserUploadUrl = "";

            makeupItemGuids = Collections.emptyList();

            customCameraButton = new TextButtonStyle();
            compareModeConfig = new CompareModeConfig();

            camera2ApiEnabled = false;
            link = "";
            products = Collections.emptyList();
            thumbnailUrl = "";
            collageEnabled = false;
            qrCodeText = "";
        }

        /**
         * Missing keys give empty text, false or 0 through the opt calls. The helpers below fill
         * lists and nested values; a Gson parse error or a cast failure thrown from them ends this
         * constructor, and parseBrandList catches it.
         */
        private ConsultationBrand(JSONObject json) {//构造
            brandId = json.optString("brandId");
            source = json.optString("url");//源
            detailPageEnabled = json.optBoolean("detailPage");
            perfectVendorVisible = json.optBoolean("showPerfect");
            ecLinkShown = json.optBoolean("showECLink");//展示状态
            luxury = json.optBoolean("luxury");
            makeupCamDeepLink = json.optString("makeupCamDeepLink");
            printEnabled = json.optBoolean("enablePrintFunction");
            idleSeconds = json.optInt("idleSeconds");//获取闲置状态下的秒数
            actionUrl = json.optString("idleReturnLink");//获取闲置状态下的returnLink
            qrCodeEnabled = json.optBoolean("qrcode");//获取二维码状态
            // A missing "customerList" gives an empty list; a JSONException part way keeps the
            // entries read so far.
            customers = parseCustomerList(json);
            waterMark = json.optString("waterMark");

            skipEditRoom = json.optBoolean("skipEditRoom");
            enterCollagePage = json.optBoolean("enterCollagePage");
            // The same array decides both whether sharing is on and which targets are offered.
            final JSONArray shareTo = json.optJSONArray("shareTo");
            shareEnabled = hasShareTo(shareTo);
            shareTypes = parseShareTo(shareTo);

            version = json.optString("version");
            mailSubject = json.optString("mailSubject");
            mailContent = json.optString("mailContent");
            hideLiveCamCategory = json.optBoolean("hideLiveCamCategory");
            hiddenLiveCategories = parseHideLiveCamCategories(json);

            shopInfoUrl = json.optString("shopInfoURL");
            webpageUrl = json.optString("webpageURL");
            showColorNumber = json.optBoolean("showColorNumber");
            captureButtonDeepLink = json.optString("captureButtonDeepLink");
            uiWebPage = json.optBoolean("uiWebPage");
            uiWebPageZipUrl = json.optString("uiWebPageZipURL");
            coBrandingLogoUrl = json.optString("coBrandingLogoURL");
            sharedCollageResult = json.optString("sharedCollageResult");
            lastModified = json.optLong("lastModified");
            detailButtonInMakeupCam = json.optBoolean("detailButtonInMakeupCam", false);
            extraItems = parseExtraItems(json);
            testing = json.optBoolean("testing", false);
            flushDelayInterval = json.optLong("flushDelayInterval");

            webPageForGetPhotoUrl = json.optString("webPageForGetPhotoURL");
            s3Region = json.optString("s3Region");
            aiUserUploadUrl = json.optString("aiUserUploadURL");
            productLine = json.optString("productLine");
            shareUrl = json.optString("shareURL");
            liveHintUrl = json.optString("liveHintURL");
            liveDataUrl = json.optString("liveDataURL");
            liveDeepLink = json.optString("liveDeepLink");
            qrCodeUrl = json.optString("qrCodeURL");
            ibonUrl = json.optString("ibonURL");
            uiType = json.optString("uiType");
            title = json.optString("title");
            expireTime = json.optLong("expireTime");
            compareAllowed = json.optBoolean("compareAllowed");
            showPromo = json.optBoolean("showPromo");
            showTutorial = json.optBoolean("showTutorial");
            showTips = json.optBoolean("showTips");
            sharePageEnabled = json.optBoolean("sharePageEnabled");
            allowLangs = parseAllowLangs(json);

            // A missing "makeupItemGUIDs" array makes the helper's loop throw on null, which it
            // catches, leaving an empty list.
            final JSONArray jsonArray = json.optJSONArray("makeupItemGUIDs");
            makeupItemGuids = parseMakeupItemGuids(jsonArray);

            // The order of these calls matters. Custom properties edit lists built above, such as
            // hiddenLiveCategories. Later calls overwrite fields such as customCameraButton.
            parseCustomProperties(json);

            // Reads the compare settings from "customProperties" a second time, separately from
            // parseCustomProperties.
            compareModeConfig = CompareModeConfig.parse(json);

            parseFreeJson(json);

            parseExtraInfo(json);

            link = json.optString("link");
            // products and customers are the same list object.
            products = customers;
            thumbnailUrl = json.optString("thumbnailURL");
            collageEnabled = json.optBoolean("enableCollage");
            qrCodeText = json.optString("qrCodeText");
        }

        private static List<VendorInfo> parseCustomerList(JSONObject json) {
            final List<VendorInfo> customerList = new ArrayList<>();
            try {
                final JSONArray jsonArray = json.getJSONArray("customerList");
                for (int i = 0; i < jsonArray.length(); ++i) {
                        final JSONObject eachJson = (JSONObject) jsonArray.get(i);

                        // The customer's image URL is stored as the vendor's name.
                        VendorInfo vendorInfo = new VendorInfo.VendorInfoBuilder()
                                .withId(eachJson.optLong("customerId"))
                                .withName(eachJson.optString("imgURL")).build();
                        customerList.add(vendorInfo);
                    }
            } catch (JSONException ex) {
                Log.error("ConsultationModeUnit", "parseCustomerList exception", ex);
            }
            return customerList;
        }

        /**
         * An empty array counts as no sharing, even though parseShareTo then offers every target.
         */
        private static boolean hasShareTo(JSONArray shareTo) {//检测目标
            return shareTo != null && shareTo.length() > 0;
        }

        /**
         * Keeps only known names, in array order. An empty or missing array yields every known
         * target. Example: ["Email", "Fax"] gives EMAIL alone.
         */
        private static List<ShareActionProvider.ShareActionType> parseShareTo(JSONArray shareTo) {//解析目标
            final List<ShareActionProvider.ShareActionType> shareToList = new ArrayList<>();
            try {
                final int length = shareTo != null ? shareTo.length() : 0;
                for (int i = 0; i < length; ++i) {
                    final String sharedTo = shareTo.getString(i);
                    final ShareActionProvider.ShareActionType shareType = SHARE_TYPE_BY_NAME.get(sharedTo);
                    if (shareType != null) {
                        shareToList.add(shareType);
                    }
                }

                if (length == 0) {
                    shareToList.addAll(SHARE_TYPE_BY_NAME.values());
                }
            } catch (JSONException ex) {
                Log.error("ConsultationModeUnit", "parseShareTo exception", ex);
            }

            return shareToList;
        }

        /**
         * Starts from EXTRA_CATEGORIES, so eyebrow, contour, highlight and hair color are hidden
         * by default. Each listed name found in CATEGORY_BY_NAME is hidden too, while a legacy
         * name goes to liveCategories. Example: ["lipstick", "eye_lash"] hides the four extras
         * plus LIP_COLOR and makes EYELASHES visible.
         */
        private List<LiveCategoryCtrl.LiveCategory> parseHideLiveCamCategories(JSONObject json) {//解析隐藏类别
            final JSONArray hideLiveCamCategoryItems = json.optJSONArray("hideLiveCamCategoryItems");
            // A fresh ArrayList, so showLiveCamCategoryItems can later remove entries from it.
            final List<LiveCategoryCtrl.LiveCategory> categories = new ArrayList<>(EXTRA_CATEGORIES);

            try {
                final int length = hideLiveCamCategoryItems != null ? hideLiveCamCategoryItems.length() : 0;
                for (int i = 0; i < length; ++i) {
                    final String name = hideLiveCamCategoryItems.getString(i);
                    if (!TextUtils.isEmpty(name)) {
                        final LiveCategoryCtrl.LiveCategory legacyCategory = LEGACY_CATEGORY_BY_NAME.get(name);
                        if (legacyCategory != null) {
                            liveCategories.add(legacyCategory);
                        }
                    }
                    final LiveCategoryCtrl.LiveCategory category = CATEGORY_BY_NAME.get(name);

                    if (category != null) {
                        categories.add(category);
                    }
                }
            } catch (JSONException ex) {
                Log.error("ConsultationModeUnit", "parseHideLiveCamCategoryItems exception", ex);
            }
            return categories;
        }

        /**
         * A null array throws inside the try and is logged, giving an empty list; entries that are
         * not text are stored in their text form.
         */
        private static List<String> parseMakeupItemGuids(JSONArray  jsonArray) {//解析妆容
            final List<String> result = new ArrayList<>();
            try {
                    for (int i = 0; i < jsonArray.length(); i++) {
                        String ids = jsonArray.optString(i);
                        result.add(ids);
                    }
            } catch (Throwable ex) {
                Log.error("ConsultationModeUnit", "parseMakeupItemGUIDs exception", ex);
            }
            return result;
        }

        /**
         * Applies each "customProperties" entry in order; a later entry with the same name
         * overwrites an earlier one.
         */
        private void parseCustomProperties(JSONObject json) {//设置属性
            final JSONArray properties = json.optJSONArray("customProperties");
            final int length = properties != null ? properties.length() : 0;
            for (int i = 0; i < length; ++i) {
                try {
                    final JSONObject property = properties.getJSONObject(i);

                    parseCustomProperty(property);
                } catch (JSONException ex) {
                    Log.error("ConsultationModeUnit", "parseCustomProperties exception", ex);
                    // stop at the first malformed property
                    break;
                }
            }
        }

        /**
         * Sets the brand field named by the property's "name" from its "value"; unnamed and
         * unknown names are ignored. Comma lists are split without trimming, and an empty value
         * gives a list with one empty string.
         */
        private void parseCustomProperty(JSONObject property) {
            final String name = property.optString("name");
            if (TextUtils.isEmpty(name)) {
                return;
            }

            switch (name) {
                case "hairColorCamIsShowIcon":
                    hairColorCamIconShown = property.optBoolean("value");
                    break;
                case "isAlwaysShowBrandWall":
                    alwaysShowBrandWall = property.optBoolean("value");
                    break;
                case "brandWallStyle":
                    // A missing value falls back to 2, the field's initial value.
                    brandWallStyle = property.optInt("value", 2);
                    break;
                case "parameterOfECLink":
                    ecLinkParameter = property.optString("value");
                    break;
                case "isTrialBrandID":
                    trialBrand = property.optBoolean("value");
                    break;
                case "isDisableFlipCamBtn":
                    flipCamButtonDisabled = property.optBoolean("value");
                    break;
                case "expiredPageURL":
                    // The "expiredPageURL" value is stored in shareText and read back by
                    // getExpiredBrandUrl.
                    shareText = property.optString("value");
                    break;
                case "purQRwithStoreInfoURL":
                    purQrWithStoreInfoUrl = property.optString("value");
                    break;
                case "isUseCamera2API":
                    camera2ApiEnabled = property.optBoolean("value");
                    break;
                case "beautifySettingIsEnableSkinSmooth":
                    skinSmoothEnabled = property.optBoolean("value");
                    break;
                case "beautifySettingCameraTimer":
                    cameraTimer = parseCameraTimer(property.optString("value"));
                    break;
                case "beautifySettingSkinSmootherIntensity":
                    skinSmootherIntensity = property.optInt("value");
                    break;
                case "virtualTryonFilterURL":
                    virtualTryonFilterUrl = property.optString("value");
                    break;
                case "beautifySettingFaceReShape":
                    // Both beauty values fall back to -1000, their initial values, when the
                    // property has no number.
                    faceReshape = property.optInt("value", -1000);
                    break;
                case "beautifySettingEyeEnlarger":
                    eyeEnlarger = property.optInt("value", -1000);
                    break;
                case "isEnableStoreFilter":
                    storeFilterEnabled = property.optBoolean("value");
                    break;
                case "removeAutoApplyByCategory":
                    autoApplyRemovedCategories = Arrays.asList(property.optString("value").split(","));
                    break;
                case "enableKissTryCategoryItems":
                    kissTryCategoryItems = Arrays.asList(property.optString("value").split(","));
                    break;
                case "isHideBeautifySetting":
                    beautifySettingHidden = property.optBoolean("value");
                    break;
                case "testIdAfterDaysShowWatermark":
                    retryCount = property.optInt("value");
                    break;
                case "enableProductNameTwoRow":
                    productNameTwoRowItems = Arrays.asList(property.optString("value").split(","));
                    break;
                case "printSize":
                    // Printed size as "WxH"; see parsePrintSize.
                    final String value = property.optString("value");
                    parsePrintSize(value);
                    break;
                case "sharedCollageResultOrientation":
                    collageOrientation = property.optString("value", "Portrait");
                    break;
                case "printBorderArea":
                    printBorderRect = parsePrintBorderArea(property.optString("value"));
                    break;
                case "showLiveCamCategoryItems":
                    try {
                        // Removes each named category from hiddenLiveCategories. remove drops one
                        // occurrence, so a category both in EXTRA_CATEGORIES and in
                        // "hideLiveCamCategoryItems" stays hidden once. Example: "hair_dye"
                        // unhides hair color.
                        List<String> showList = Arrays.asList(property.optString("value").split(","));
                            if (CollectionUtils.isEmpty(showList)) {
                                break;
                            }
                            for (int i = 0; i < showList.size(); i++) {
                            String s = showList.get(i);
                            LiveCategoryCtrl.LiveCategory liveCategory = CATEGORY_BY_NAME.get(s);
                            if (liveCategory != null) {
                                hiddenLiveCategories.remove(liveCategory);
                            }
                        }
                    } catch (Throwable ex) {
                        Log.report("ConsultationModeUnit","" +ex);
                    }
                    break;
                case "toleranceTime":
                    toleranceTime = property.optInt("value");
                    break;
                case "photoOnSrvDays":
                    photoOnSrvDays = property.optInt("value");
                    break;
                case "isEnableAccessibilityUI":
                    accessibilityUiEnabled = property.optBoolean("value");
                    break;
                case "ymkOrientation":
                    // The same value feeds isPortrait through ymkOrientation and isLandscape
                    // through orientation.
                    ymkOrientation = property.optString("value");
                    orientation = ymkOrientation;
                    break;
                case "isEnableColorChips":
                    colorChipsEnabled = property.optBoolean("value");
                    break;
                case "isEnableFacialRecognition":
                    facialRecognitionEnabled = property.optBoolean("value");
                    break;
                case "uiModeForEyebrowMakeupCam":
                    eyebrowMakeupCamUiMode = property.optString("value");
                    break;
            }
        }

        /**
         * Accepts "WxH" with either case of x. Example: "4x6" or "4 X 6" sets width 4 and height
         * 6; "4x6x8" or "46" changes nothing.
         */
        private void parsePrintSize(String value) {
            if (TextUtils.isEmpty(value)) {
                return;
            }

            final String[] sizes = value.split("[xX]");
            if (sizes.length == 2) {
                width = NumberUtils.parseInt(sizes[0].trim());
                height = NumberUtils.parseInt(sizes[1].trim());
            }
        }

        private static int parseCameraTimer(String timerValue) {
            if (TextUtils.isEmpty(timerValue) || "off".equalsIgnoreCase(timerValue)) {
                return 0;
            }

            // Every non-digit run is stripped before parsing, so "5s" and "5 sec" both become 5.
            // "off", empty text, a digitless value and any number not in CameraCtrl.SUPPORTED_TIMER_SECONDS
            // all give 0.
            final String timerInSeconds = timerValue.replaceAll("\\D+", "");
            final int timerValueInt = NumberUtils.parseInt(timerInSeconds, 0);

            if (!CameraCtrl.SUPPORTED_TIMER_SECONDS.contains(timerValueInt)) {
                return 0;
            }

            return timerValueInt;
        }

        /**
         * Example: "10,20,30,40" gives left 40, top 10, right 30, bottom 20. Values past the
         * fourth are ignored, missing ones stay 0, and empty text gives an empty Rect.
         */
        private static Rect parsePrintBorderArea(String value) {
            if (TextUtils.isEmpty(value)) {
                return new Rect();
            }

            final Integer[] values = new Integer[4];
            Arrays.fill(values, 0);

            final List<String> borderAreas = Arrays.asList(value.split(","));

            for (int i = 0, length = borderAreas.size() > values.length ? values.length : borderAreas.size(); i < length; ++i) {
                values[i] = NumberUtils.parseInt(borderAreas.get(i).trim());
            }

            // values are given as top, bottom, right, left
            return new Rect(values[3], values[0], values[2], values[1]);
        }

        /**
         * Reads the nested "freeJSON" object in one try block, so a missing "freeJSON" leaves
         * every field below at its initial value and a JSONException part way stops the rest. Gson
         * errors are not JSONExceptions and leave the constructor instead.
         */
        private void parseFreeJson(JSONObject json) {
            try {
                final JSONObject freeJson = json.getJSONObject("freeJSON");
                lookButtons = parseLookHowTo(freeJson);
                shadeNames = parsePatternNames(freeJson);
                chooseGuideWebpageUrl = freeJson.optString("chooseGuideWebpageURL");
                lookUrl = freeJson.optString("itemPurchaseRedirect");

                tags = parseCollagesList(freeJson);
                collageItems = parseCollageItems(freeJson);
                guidItems = parseItemSetList(freeJson);

                final String aiRecommend = freeJson.optString("aiRecommend");
                this.aiRecommendEnabled = !TextUtils.isEmpty(aiRecommend);

                // An empty "aiRecommend" disables recommendation and keeps an empty config;
                // otherwise the text is parsed as a CaptureButtonConfig.
                aiRecommendConfig = !aiRecommendEnabled ? new CaptureButtonConfig() :
                        GsonHolder.GSON.fromJson(aiRecommend, CaptureButtonConfig.class);

                hasTryout = parseTryout(freeJson);
                parseSkinCare(freeJson);
                parseBrandWall(freeJson);

                final String jsonCameraBtn = freeJson.optString("customCameraBtn");
                customCameraButton = TextUtils.isEmpty(jsonCameraBtn) ? new TextButtonStyle() :
                        GsonHolder.GSON.fromJson(jsonCameraBtn, TextButtonStyle.class);
                final String jsonShadeSetting = freeJson.optString("shadeFinder");
                // An empty "shadeFinder" keeps the shared DEFAULT_SETTINGS object, which
                // hasCustomSettings checks by identity.
                settings = TextUtils.isEmpty(jsonShadeSetting) ? DEFAULT_SETTINGS : GsonHolder.GSON.fromJson(jsonShadeSetting, ConsultationSettings.class);
            } catch (JSONException ex) {
                Log.error("ConsultationModeUnit", "parseFreeJson exception", ex);
            }
        }

        /**
         * An empty "extraInfo" gives an empty config; Gson errors are not caught here.
         */
        private void parseExtraInfo(JSONObject json) {
            final String jsonShadeFinder = json.optString("extraInfo");
            shadeFinder = TextUtils.isEmpty(jsonShadeFinder) ? new ShadeFinderConfig() :
                    GsonHolder.GSON.fromJson(jsonShadeFinder, ShadeFinderConfig.class);
        }

        /**
         * A missing "brandWall" or "cmsIdList" throws inside the try and leaves the timestamps
         * empty; values that are not numbers become 0 through optLong.
         */
        private void parseBrandWall(JSONObject freeJson) {
            try {
                List<Long> timestamps = new ArrayList<>();
                final JSONObject brandWall = freeJson.optJSONObject("brandWall");
                final JSONArray jsonArray = brandWall.optJSONArray("cmsIdList");
                for (int i = 0; i < jsonArray.length(); i++) {
                    timestamps.add(jsonArray.optLong(i));
                }
                this.timestamps = timestamps;
            } catch (Throwable ex) {
                Log.error("ConsultationModeUnit", "parseBrandWall exception", ex);
            }
        }

        /**
         * A missing "skinCare" object keeps the skin age shown.
         */
        private void parseSkinCare(JSONObject freeJson) {
            try {
                final JSONObject skinCareJson = freeJson.getJSONObject("skinCare");
                hideSkinAge = skinCareJson.optBoolean("isHideSkinAge");
            } catch (JSONException ex) {
                Log.error("ConsultationModeUnit", "parseSkinCare exception", ex);
            }
        }

        /**
         * Keeps non-empty entries in order; a missing array gives an empty list.
         */
        private static List<String> parseCollagesList(JSONObject json) {
            final List<String> collageList = new ArrayList<>();
            final JSONArray collagesList = json.optJSONArray("collagesList");
            if (collagesList != null) {
                for (int i = 0; i < collagesList.length(); ++i) {
                    final String url = collagesList.optString(i);
                    if (!TextUtils.isEmpty(url)) {
                        collageList.add(url);
                    }
                }
            }

            return collageList;
        }


        /**
         * Any entry that is not an object discards the whole list, not just that entry.
         */
        private static List<GuidHolder> parseItemSetList(JSONObject freeJson) {
            final JSONArray itemSetList = freeJson.optJSONArray("itemSetList");
            if (itemSetList == null) {
                return Collections.emptyList();
            }

            final List<GuidHolder> guidItems = new ArrayList<>();
            for (int i = 0; i < itemSetList.length(); ++i) {
                try {
                    final JSONObject itemSet = itemSetList.getJSONObject(i);
                    final GuidHolder guidItem = new GuidHolder(itemSet);

                    guidItems.add(guidItem);
                } catch (Throwable ex) {
                    return Collections.emptyList();
                }
            }

            return guidItems;
        }

        /**
         * Category names used in "hideLiveCamCategoryItems" and "showLiveCamCategoryItems";
         * "eye_lash" is not here but in LEGACY_CATEGORY_BY_NAME.
         */
        private static final Map<String, LiveCategoryCtrl.LiveCategory> CATEGORY_BY_NAME =
                ImmutableMap.<String, LiveCategoryCtrl.LiveCategory>builder()
                        .put("eye_shadow", LiveCategoryCtrl.LiveCategory.EYE_SHADOW)
                        .put("eyelashes", LiveCategoryCtrl.LiveCategory.EYELASHES)
                        .put("mascara", LiveCategoryCtrl.LiveCategory.MASCARA)
                        .put("eye_line", LiveCategoryCtrl.LiveCategory.EYE_LINER)
                        .put("look", LiveCategoryCtrl.LiveCategory.LOOKS)
                        .put("lipstick", LiveCategoryCtrl.LiveCategory.LIP_COLOR)
                        .put("blush", LiveCategoryCtrl.LiveCategory.BLUSH)
                        .put("eye_contact", LiveCategoryCtrl.LiveCategory.EYE_CONTACT)
                        .put("skin_toner", LiveCategoryCtrl.LiveCategory.FOUNDATION)
                        .put("eye_brow", LiveCategoryCtrl.LiveCategory.EYE_BROW)
                        .put("contour", LiveCategoryCtrl.LiveCategory.CONTOUR)
                        .put("highlight", LiveCategoryCtrl.LiveCategory.HIGHLIGHT)
                        .put("hair_dye", LiveCategoryCtrl.LiveCategory.HAIR_COLOR)
                        .build();

        /**
         * Share target names from "shareTo"; matching is exact and case-sensitive.
         */
        private static final Map<String, ShareActionProvider.ShareActionType> SHARE_TYPE_BY_NAME =
                ImmutableMap.<String, ShareActionProvider.ShareActionType>builder()
                        .put("BeautyCircle", ShareActionProvider.ShareActionType.BEAUTY_CIRCLE)
                        .put("Facebook", ShareActionProvider.ShareActionType.FACEBOOK)
                        .put("Whatsapp", ShareActionProvider.ShareActionType.WHATS_APP)
                        .put("Instagram", ShareActionProvider.ShareActionType.INSTAGRAM)
                        .put(
                                "Instagram stories",
                                ShareActionProvider.ShareActionType.INSTAGRAM_STORIES)
                        .put("Email", ShareActionProvider.ShareActionType.EMAIL)
                        .put("WeChat", ShareActionProvider.ShareActionType.WECHAT)
                        .put(
                                "WeChat moments",
                                ShareActionProvider.ShareActionType.WECHAT_MOMENT)
                        .put("Line", ShareActionProvider.ShareActionType.LINE)
                        .put("U", ShareActionProvider.ShareActionType.U)
                        .put("Twitter", ShareActionProvider.ShareActionType.TWITTER)
                        .put("Message", ShareActionProvider.ShareActionType.MESSAGES)
                        .put("Weibo", ShareActionProvider.ShareActionType.WEIBO)
                        .build();
        /**
         * Shared empty shade finder settings; identity with it means no custom shade finder
         * settings were parsed.
         */
        private static final ConsultationSettings DEFAULT_SETTINGS =
                new ConsultationSettings();

        /**
         * Categories hidden by default in DEFAULT mode and shown by default in the shade finder's
         * visible list.
         */
        private static final List<LiveCategoryCtrl.LiveCategory> EXTRA_CATEGORIES =
                ImmutableList.of(
                        LiveCategoryCtrl.LiveCategory.EYE_BROW,
                        LiveCategoryCtrl.LiveCategory.CONTOUR,
                        LiveCategoryCtrl.LiveCategory.HIGHLIGHT,
                        LiveCategoryCtrl.LiveCategory.HAIR_COLOR);
        /**
         * Compared by isLandscape; "ymkOrientation" overwrites it.
         */
        private String orientation = "Portrait";
        private int width;
        private int height;
        private String pageTitle = "";
        private boolean skinSmoothEnabled = true;
        private int cameraTimer = 0;
        private int faceReshape = -1000;
        private int eyeEnlarger = -1000;
        private String ymkOrientation = "";
        private String chooseGuideWebpageUrl = "";
        private String lookUrl = "";
        private List<String> tags = Collections.emptyList();

        private boolean hasTryout;

        private List<CollageItem> collageItems = Collections.emptyList();

        private List<GuidHolder> guidItems = Collections.emptyList();

        private CaptureButtonConfig cache = new CaptureButtonConfig();

        private int skinSmootherIntensity = 70;

        private List<String> productNameTwoRowItems = new ArrayList<>();

        private List<String> autoApplyRemovedCategories = Collections.emptyList();

        private int brandWallStyle = 2;

        private String eyebrowMakeupCamUiMode = "";

        private List<String> kissTryCategoryItems = Collections.emptyList();

        private ShadeFinderConfig shadeFinder = new ShadeFinderConfig();

        private ConsultationSettings fallbackState =
                DEFAULT_SETTINGS;

        private String description = "";

        private List<LookButtonInfo> lookButtons = new ArrayList<>();

        private Map<String, String> extras = Collections.emptyMap();

        private List<Long> timestamps = Collections.emptyList();

        private List<String> keys = Collections.emptyList();
        private boolean loading;
        private boolean visible;
        private boolean locked;
        private static final ConsultationBrand DEFAULT_BRAND = new ConsultationBrand();

        /**
         * Shade finder settings; stays DEFAULT_SETTINGS unless "shadeFinder" is non-empty.
         */
        private ConsultationSettings settings = ConsultationBrand.DEFAULT_SETTINGS;
        private final String link;
        private final List<VendorInfo> products;
        private final String thumbnailUrl;
        private final boolean collageEnabled;
        private final String qrCodeText;

        /**
         * Any entry that fails to parse discards the whole list; a missing array gives an empty
         * list.
         */
        private static List<CollageItem> parseCollageItems(JSONObject o) {
            JSONArray itemList = o.optJSONArray("itemList_16x9");
            if (itemList != null) {
                List<CollageItem> collageItems = new ArrayList<>();
                for (int i = 0; i < itemList.length(); i++) {
                    try {
                        collageItems.add(new CollageItem(itemList.getJSONObject(i)));
                    } catch (Throwable e) {
                        return Collections.emptyList();
                    }
                }
                return collageItems;
            } else {
                return Collections.emptyList();
            }
        }

        /**
         * Maps pattern guid to display name; entries without both a guid and a name are skipped,
         * and a later duplicate guid replaces the earlier name.
         */
        private static Map<String, String> parsePatternNames(JSONObject o) {
            JSONArray patternsArray = o.optJSONArray("patternName");
            Map<String, String> patternNames = new HashMap<>();
            if (patternsArray == null) {
                return patternNames;
            }

            for (int i = 0; i < patternsArray.length(); i++) {
                JSONObject patternsNameObj = patternsArray.optJSONObject(i);
                if (patternsNameObj == null) {
                    continue;
                }

                String id = patternsNameObj.optString("guid");
                String name = patternsNameObj.optString("name");

                if (TextUtils.isEmpty(id) || TextUtils.isEmpty(name)) {
                    continue;
                }

                patternNames.put(id, name);
            }
            return patternNames;
        }

        /**
         * A missing "lookHowto" array is logged and gives an empty list.
         */
        private static List<LookButtonInfo> parseLookHowTo(JSONObject o) {
            List<LookButtonInfo> list = new ArrayList<>();
            try {
                JSONArray mLookHowToLinkArray = o.getJSONArray("lookHowto");
                for (int i = 0; i < mLookHowToLinkArray.length(); i++) {
                    JSONObject jsonObject = (JSONObject) mLookHowToLinkArray.get(i);
                    list.add(new LookButtonInfo(jsonObject));
                }
            } catch (JSONException e) {
                Log.error("ConsultationModeUnit", "parseLookHowTo exception", e);
            }
            return list;
        }

        /** The non-empty strings of the "extraItems" array. */
        private static List<String> parseExtraItems(JSONObject o) {
            List<String> items = new ArrayList<>();
            JSONArray array = o.optJSONArray("extraItems");
            if (array != null) {
                for (int i = 0; i < array.length(); i++) {
                    String item = array.optString(i);
                    if (!TextUtils.isEmpty(item)) {
                        items.add(item);
                    }
                }
            }
            return items;
        }

        /** The settings offer try-out when they carry a non-empty "tryout" value. */
        private static boolean parseTryout(JSONObject o) {
            return !TextUtils.isEmpty(o.optString("tryout"));
        }

        /**
         * Keeps the non-empty language entries in order; chooseLanguageThen asks the user only
         * when two or more remain.
         */
        private static List<String> parseAllowLangs(JSONObject o) {
            List<String> langs = new ArrayList<>();
            JSONArray langArray = o.optJSONArray("allowLangs");
            if (langArray != null) {
                for (int i = 0; i < langArray.length(); i++) {
                    String lang = langArray.optString(i);
                    if (!TextUtils.isEmpty(lang)) {
                        langs.add(lang);
                    }
                }
            }
            return langs;
        }

        /**
         * Builds one brand per "brandList" entry. A null root gives an empty list; a missing array
         * or any failing entry stops parsing, and brands built before the failure are kept.
         */
        public static List<ConsultationBrand> parseBrandList(JSONObject root) {
            List<ConsultationBrand> brandSettings = new ArrayList<>();
            if (root == null) {
                return brandSettings;
            }
            try {
                JSONArray brandList = root.getJSONArray("brandList");
                for (int i = 0; i < brandList.length(); i++) {
                    JSONObject jsonObject = (JSONObject) brandList.get(i);
                    brandSettings.add(new ConsultationBrand(jsonObject));
                }
            } catch (Throwable e) {
                Log.error("ConsultationModeUnit", "parseBrandSetting exception", e);
            }
            return brandSettings;
        }

        public String getBrandId() {
            return brandId;
        }

        public String getSource() {
            return source;
        }

        public boolean hasSource() {
            return !TextUtils.isEmpty(source);
        }

        /**
         * True when the "url" value is an action URL or a web URL.
         */
        public boolean hasActionUrl() {
            return ActionUrlHelper.isActionUrl(getSource()) || ActionUrlHelper.isWebUrl(getSource());
        }

        public boolean isDetailPageEnabled() {
            return detailPageEnabled;
        }

        /**
         * Returns the "showPerfect" value, the same field as isPerfectVendorVisible.
         */
        public boolean isFromDeepLink() {
            return perfectVendorVisible;
        }

        public boolean isEcLinkShown() {
            return ecLinkShown;
        }

        public String getMakeupCamDeepLink() {
            return makeupCamDeepLink;
        }

        /**
         * Reads the "enablePrintFunction" switch.
         */
        public boolean isTryoutAvailable() {
            return printEnabled;
        }

        public boolean isLuxury() {
            return luxury;
        }

        public List<VendorInfo> getProducts() {
            return products;
        }

        public String getThumbnailUrl() {
            return thumbnailUrl;
        }

        /**
         * Getters that switch on cameraMode like this one return the shade finder settings in
         * SHADE_FINDER mode and the brand's own field otherwise.
         */
        public boolean isSkipEditRoom() {
            switch (cameraMode) {
                case SHADE_FINDER:
                    return settings.skipEditRoom;
                default:
                    return skipEditRoom;
            }
        }

        public boolean isEnterCollagePage() {
            return enterCollagePage;
        }

        public boolean isCollageEnabled() {
            return collageEnabled;
        }

        public List<ShareActionProvider.ShareActionType> getShareTypes() {
            return shareTypes;
        }

        public String getQrCodeText() {
            return qrCodeText;
        }

        public String getProductLine() {
            return productLine;
        }

        public boolean isHideLiveCamCategory() {
            switch (cameraMode) {
                case SHADE_FINDER:
                    return settings.hideLiveCamCategory;
                default:
                    return hideLiveCamCategory;
            }
        }

        /**
         * In DEFAULT mode only legacy names from "hideLiveCamCategoryItems" end up here.
         */
        public List<LiveCategoryCtrl.LiveCategory> getVisibleLiveCategories() {
            switch (cameraMode) {
                case SHADE_FINDER:
                    return settings.getVisibleLiveCategories();
                default:
                    return liveCategories;
            }
        }

        /**
         * In DEFAULT mode these start from EXTRA_CATEGORIES and may be trimmed by
         * "showLiveCamCategoryItems"; in shade finder mode only legacy names count.
         */
        public List<LiveCategoryCtrl.LiveCategory> getHiddenLiveCategories() {
            switch (cameraMode) {
                case SHADE_FINDER:
                    return settings.getHiddenLiveCategories();
                default:
                    return hiddenLiveCategories;
            }
        }

        public String getShareUrl() {
            return shareUrl;
        }

        public String getLiveHintUrl() {
            return liveHintUrl;
        }

        public String getLiveDataUrl() {
            return liveDataUrl;
        }

        public String getLiveDeepLink() {
            return liveDeepLink;
        }

        public boolean isCompareAllowed() {
            return compareAllowed;
        }

        public String getWebPageUrl() {
            return webpageUrl;
        }

        public int getToleranceTime() {
            switch (cameraMode) {
                case SHADE_FINDER:
                    return settings.toleranceTime;
                default:
                    return toleranceTime;
            }
        }

        /**
         * In shade finder mode the border is parsed from its text on every call.
         */
        public Rect getPrintBorderRect() {
            switch (cameraMode) {
                case SHADE_FINDER:
                    return parsePrintBorderArea(settings.printBorderArea);
                default:
                    return printBorderRect;
            }

        }

        /**
         * Photo retention days: the "photoOnSrvDays" property, or the shade finder value.
         */
        public int getMode() {
            switch (cameraMode) {
                case SHADE_FINDER:
                    return settings.getPhotoOnSrvDays();
                default:
                    return photoOnSrvDays;
            }
        }

        /**
         * Example: 7 days gives TTL7; any value other than 1, 3, 7 or 30, such as 0 or 5, gives
         * Share.
         */
        public NetworkFile.FileType getFileType() {
            switch (this.getMode()) {
                case 1:
                    return NetworkFile.FileType.TTL1;
                case 3:
                    return NetworkFile.FileType.TTL3;
                case 7:
                    return NetworkFile.FileType.TTL7;
                case 30:
                    return NetworkFile.FileType.TTL30;
                default:
                    return NetworkFile.FileType.Share;
            }
        }

        // the {storeID} placeholder is matched case-insensitively
        public String getPageTitleWithStore() {
            // Replaces every "{storeID}" in the page title, in any letter case, with the store id.
            String placeHolder = "\\{storeID\\}";
            return Pattern.compile(placeHolder, Pattern.CASE_INSENSITIVE).matcher(pageTitle)
                    .replaceAll(ConsultationModeUnit.getFeatureSubType());
        }

        public String getPageSubtitle() {
            return ecLinkParameter;
        }

        /**
         * Zero when no valid print size was given.
         */
        public int getWidth() {
            switch (cameraMode) {
                case SHADE_FINDER:
                    return settings.getPrintWidth();
                default:
                    return width;
            }
        }

        public int getHeight() {
            switch (cameraMode) {
                case SHADE_FINDER:
                    return settings.getPrintHeight();
                default:
                    return height;
            }
        }

        /**
         * A size counts only when both sides are positive, so "0x6" is no size.
         */
        public boolean hasSize() {
            switch (cameraMode) {
                case SHADE_FINDER:
                    return settings.getPrintWidth() > 0 && settings.getPrintHeight() > 0;
                default:
                    return width > 0 && height > 0;
            }
        }

        public boolean isDisableFlipCamBtn() {
            switch (cameraMode) {
                case SHADE_FINDER:
                    return settings.isDisableFlipCamBtn;
                default:
                    return flipCamButtonDisabled;
            }
        }

        public boolean isHideBeautifySetting() {
            switch (cameraMode) {
                case SHADE_FINDER:
                    return settings.isHideBeautifySetting;
                default:
                    return beautifySettingHidden;
            }
        }

        public boolean isBeautifySkinSmooth() {
            switch (cameraMode) {
                case SHADE_FINDER:
                    return settings.beautifySettingIsEnableSkinSmooth;
                default:
                    return skinSmoothEnabled;
            }
        }

        /**
         * Camera timer seconds; 0 means no timer.
         */
        public int getOffset() {
            switch (cameraMode) {
                case SHADE_FINDER:
                    return settings.getCameraTimerSeconds();
                default:
                    return cameraTimer;
            }
        }

        public int getFaceReShape() {
            switch (cameraMode) {
                case SHADE_FINDER:
                    return settings.beautifySettingFaceReShape;
                default:
                    return faceReshape;
            }
        }

        public int getEyeEnlarger() {
            switch (cameraMode) {
                case SHADE_FINDER:
                    return settings.beautifySettingEyeEnlarger;
                default:
                    return eyeEnlarger;
            }
        }

        public List<LookButtonInfo> getLookButtons() {
            return lookButtons;
        }

        public int getSkinSmootherIntensity() {
            switch (cameraMode) {
                case SHADE_FINDER:
                    return settings.beautifySettingSkinSmootherIntensity;
                default:
                    return skinSmootherIntensity;
            }
        }

        public boolean isShowPromo() {
            return showPromo;
        }

        public List<String> getPendingIds() {
            return productNameTwoRowItems;
        }

        public boolean isShowTutorial() {
            return showTutorial;
        }

        public boolean isShowTips() {
            return showTips;
        }

        public List<String> getSelectedIds() {
            return autoApplyRemovedCategories;
        }

        public List<String> getCompareCategories() {
            return compareModeConfig.compareCategories;
        }

        public List<String> getExcludedIds() {
            return kissTryCategoryItems;
        }

        public boolean isLoading() {
            return loading;
        }

        public int getPageSize() {
            return brandWallStyle;
        }

        /**
         * Exact, case-sensitive match of "Advanced".
         */
        public boolean isAdvanced() {
            return !TextUtils.isEmpty(uiType) && "Advanced".equals(uiType);
        }

        /**
         * Exact, case-sensitive match of "Landscape", while isPortrait ignores case.
         */
        public boolean isLandscape() {
            return !TextUtils.isEmpty(orientation) && "Landscape".equals(orientation);
        }

        public int getFaceCount() {
            return toleranceTime;
        }

        public boolean isDirty() {
            return hairColorCamIconShown;
        }

        public int getLandscapeFlag() {
            return isLandscape() ? 1 : 0;
        }

        public String getLookUrl() {
            return lookUrl;
        }

        public long getExpireTime() {
            return expireTime;
        }

        /**
         * Collage list entries first, then the guids of "Collages" items.
         */
        public List<String> getAllTags() {
            return ImmutableList.<String>builder()
                    .addAll(getTagList())
                    .addAll(getLiveTags())
                    .build();
        }

        public List<String> getTagList() {
            return tags;
        }

        // guids of the items whose type is "Collages"
        public List<String> getLiveTags() {
            List<String> tags = new ArrayList<>();
            for (CollageItem item : collageItems) {
                if (item.isCollage()) {
                    tags.add(item.guid);
                }
            }
            return tags;
        }

        public List<Long> getTimestamps() {
            return Collections.unmodifiableList(timestamps);
        }

        /**
         * Needs both the idle return link and a title. Example: link L, title t, store s1 and
         * locale en_US open L/t/s1/en_US in the web viewer with the top bar hidden.
         */
        public void openWebViewer(Activity activity) {
            if (!TextUtils.isEmpty(actionUrl) && !TextUtils.isEmpty(title)) {
                String redirectUrl = actionUrl + "/" + title + "/" + ConsultationModeUnit.getStoreId() + "/" + QuickLaunchSettings2.getLocaleTag();
                Intent intent = new Intent(activity, WebViewerExActivity.class);
                intent.putExtra("RedirectUrl", redirectUrl);
                intent.putExtra("HideTopBar",true);
                activity.startActivity(intent);
                StatusManager.getInstance().setImagePath("webViewerExActivity");
            }
        }

        public String getQrCodeUrl() {
            return qrCodeUrl;
        }

        public String getIbonUrl() {
            return ibonUrl;
        }

        public String getLookTitle() {
            return virtualTryonFilterUrl;
        }

        /**
         * Empty text means every switch is on; otherwise each switch needs its word inside the
         * text, so "photoOnly,CoBrandingLogo" turns on photo only and the logo but not product
         * detail.
         */
        public boolean isPhotoOnly() { //Default value is true
            switch (cameraMode) {
                case SHADE_FINDER:
                    return TextUtils.isEmpty(settings.sharedCollageResult) ||
                            settings.sharedCollageResult.contains("photoOnly");
                default:
                    return TextUtils.isEmpty(sharedCollageResult) ||
                            sharedCollageResult.contains("photoOnly");
            }
        }

        public boolean isCoBrandingLogoAllowed() {
            switch (cameraMode) {
                case SHADE_FINDER:
                    return TextUtils.isEmpty(settings.sharedCollageResult) ||
                            settings.sharedCollageResult.contains("CoBrandingLogo");
                default:
                    return TextUtils.isEmpty(sharedCollageResult) ||
                            sharedCollageResult.contains("CoBrandingLogo");
            }
        }

        public boolean isProductDetailAllowed() {
            switch (cameraMode) {
                case SHADE_FINDER:
                    return TextUtils.isEmpty(settings.sharedCollageResult) ||
                            settings.sharedCollageResult.contains("ProductDetail");
                default:
                    return TextUtils.isEmpty(sharedCollageResult) ||
                            sharedCollageResult.contains("ProductDetail");
            }
        }

        /**
         * Case-insensitive, unlike isLandscape; an empty "ymkOrientation" gives false.
         */
        public boolean isPortrait() {
            return "Portrait".equalsIgnoreCase(ymkOrientation);
        }

        public boolean hasWatermark() {
            return !TextUtils.isEmpty(waterMark);
        }

        public List<String> getAllowLangs() {
            return allowLangs;
        }

        /**
         * In DEFAULT mode the value comes from CompareModeConfig, parsed from "customProperties".
         */
        public boolean isCompareModeEnabled() {
            switch (cameraMode) {
                case SHADE_FINDER:
                    return settings.isEnableCompareMode;
                default:
                    return compareModeConfig.compareModeEnabled;
            }
        }

        /**
         * In shade finder mode only the exact text "up" counts as up.
         */
        public boolean isCompareLocationUp() {
            switch (cameraMode) {
                case SHADE_FINDER:
                    return CompareModeConfig.directionUp.equals(settings.compareModeLocation);
                default:
                    return compareModeConfig.isLocationUp();
            }
        }

        public String getCompareText() {
            switch (cameraMode) {
                case SHADE_FINDER:
                    return settings.compareModeText;
                default:
                    return compareModeConfig.getText();
            }
        }

        public String getShareText() {
            return shareText;
        }

        public Map<String, String> getExtras() {
            return extras;
        }

        public List<String> getKeysUnmodifiable() {
            return Collections.unmodifiableList(keys);
        }

        public TextButtonStyle getTextButtonStyle() {
            return customCameraButton;
        }

        public boolean isAutoSave() {
            return colorChipsEnabled;
        }

        public boolean isLocked() {
            return locked;
        }

        public boolean isAccessibilityUiEnabled() {
            return accessibilityUiEnabled;
        }

        public CaptureButtonConfig getCaptureButtonConfig() {
            return aiRecommendConfig;
        }

        public CaptureButtonConfig getAiRecommend() {
            return getCaptureButtonConfig();
        }

        /**
         * One download component per non-empty guid in the aiRecommend pattern list, typed by its
         * selection's category.
         */
        public List<TemplateUtils.DownloadComponent> getDownloadComponents() {
            List<TemplateUtils.DownloadComponent> downloadComponentList = new ArrayList<>();

            for (BrandSelection brandSelection : getCaptureButtonConfig().getPatterns()) {
                for (String guid : brandSelection.getGuidList()) {
                    if (!TextUtils.isEmpty(guid)) {
                        downloadComponentList.add(
                                new TemplateUtils.DownloadComponent(guid,
                                        TemplateUtils.DownloadComponent.Type.ID_SYSTEM,
                                        TemplateConsts.toCategoryType(brandSelection.getType()),
                                        YMKPrimitiveData.SourceType.DOWNLOAD));
                    }
                }
            }
            return downloadComponentList;
        }

        /**
         * A new list on each call, in item set order.
         */
        public List<String> getGuidList() {
            List<String> list = new ArrayList<>();
            for (GuidHolder item : guidItems) {
                list.add(item.getGuid());
            }

            return list;
        }

        public String getActionUrl() {
            return actionUrl;
        }

        // Names other classes use for members of this class.

        public String getEmailBody() {
            return getEmailContent();
        }

        public List<ShareActionProvider.ShareActionType> getShareActionTypes() {
            return getShareTypes();
        }

        public List<LiveCategoryCtrl.LiveCategory> getHiddenCategories() {
            return getHiddenLiveCategories();
        }

        public List<LiveCategoryCtrl.LiveCategory> getVisibleCategories() {
            return getVisibleLiveCategories();
        }

        public List<LiveCategoryCtrl.LiveCategory> getDisabledCategories() {
            return getHiddenLiveCategories();
        }

        public int getPrintWidth() {
            return getWidth();
        }

        public int getPrintHeight() {
            return getHeight();
        }

        public boolean hasPrintSize() {
            return hasSize();
        }

        public boolean isLandscapeRequired() {
            return isLandscape();
        }

        public boolean isPortraitLayout() {
            return isPortrait();
        }

        public List<String> getSkuSetIds() {
            return getGuidList();
        }

        public String getExpiredBrandUrl() {
            return getShareText();
        }

        public String getVirtualTryonUrl() {
            return getLookTitle();
        }

        public List<String> getLanguages() {
            return getAllowLangs();
        }

        public List<LookButtonInfo> getLookButtonInfos() {
            return getLookButtons();
        }

        public static List<ConsultationBrand> fromJson(JSONObject root) {
            return parseBrandList(root);
        }

        public List<String> getCollageIds() {
            return getAllTags();
        }

        public List<String> getFilterGuids() {
            return getTagList();
        }

        public String getPurchaseRedirectUrl() {
            return getLookUrl();
        }

        public long getUpdateTime() {
            return getLastModified();
        }

        /**
         * The launch link is the brand's "makeupCamDeepLink".
         */
        public String getLaunchLink() {
            return getMakeupCamDeepLink();
        }

        /**
         * Only trial brands get the 30-day expiration in saveConsultationData.
         */
        public boolean isExpirable() {
            return isTrial();
        }

        /** Shade names by pattern guid, from the brand's "patternName" list. */
        public Map<String, String> getShadeNames() {
            return shadeNames;
        }

        public ConsultationSettings getSettings() {
            return settings;
        }

        public boolean isTrial() {
            return trialBrand;
        }

        /** How often, in milliseconds, queued analytics events are flushed. */
        public long getRefreshIntervalMillis() {
            return flushDelayInterval;
        }

        /**
         * Any non-empty brand id counts as valid; the default brand is never valid.
         */
        public boolean isValid() {
            return !TextUtils.isEmpty(brandId);
        }

        public long getLastModified() {
            return lastModified;
        }

        /** Guids of the looks (makeup items) the brand offers. */
        public List<String> getLookGuids() {
            return makeupItemGuids;
        }

        public String getCoBrandingLogoUrl() {
            return coBrandingLogoUrl;
        }

        public String getEmailSubject() {
            return mailSubject;
        }

        public String getEmailContent() {
            return mailContent;
        }

        public String getRegion() {
            return s3Region;
        }

        public String getWatermarkUrl() {
            return waterMark;
        }

        public String getPhotoWebPageUrl() {
            return webPageForGetPhotoUrl;
        }

        public boolean isShareEnabled() {
            return shareEnabled;
        }

        public int getDisplayRotation() {
            return getConsultationMode();
        }

        /** The display rotation index (1: 90 degrees, 3: 270 degrees). */
        public int getOrientation() {
            // Returns 1 when orientation is "Landscape" and 0 otherwise.
            return getDisplayRotation();
        }

        /** Brand id and settings version, shown in error dialogs of test builds. */
        public String getDebugInfo() {
            return "brandId: " + brandId + ", version: " + version;
        }

        public static List<ConsultationBrand> parseBrands(JSONObject root) {
            return parseBrandList(root);
        }

        /** A trial brand is valid only until its expiry time. */
        public boolean hasValidSubscription() {
            // Example: a trial with expireTime 5000 is valid at 4000 and not at 5000; a non-trial
            // brand only needs a brand id.
            return isValid() && (!isTrial() || System.currentTimeMillis() < expireTime);
        }

        public boolean isConsultationEnabled() {
            return isAiRecommendEnabled();
        }

        public boolean isActive() {
            return isValid();
        }

        public boolean isSkuHintEnabled() {
            return showTips;
        }

        public boolean isSerialNumberEnabled() {
            return showColorNumber;
        }

        public boolean isSelectedMarkEnabled() {
            return accessibilityUiEnabled;
        }

        public boolean hasLookDetail() {
            return isProductDetailAllowed();
        }

        public boolean hasLogo() {
            return isCoBrandingLogoAllowed() && !TextUtils.isEmpty(coBrandingLogoUrl);
        }

        public boolean isSinglePhotoMode() {
            return isPhotoOnly();
        }

        /** The print switch of the brand settings ("enablePrintFunction"). */
        public boolean isPrintEnabled() {
            return isTryoutAvailable();
        }

        public boolean isGetPhotoEnabled() {
            return !TextUtils.isEmpty(webPageForGetPhotoUrl);
        }

        public String getPrintOption() {
            return collageOrientation;
        }

        public boolean isCategoryHidden() {
            return isHideLiveCamCategory();
        }

        /** GUIDs of the brands this consultation brand offers. */
        public List<String> getBrandList() {
            return getGuidList();
        }

        public List<String> getBrandIds() {
            return getBrandList();
        }

        public boolean supportsLooks() {
            return !CollectionUtils.isEmpty(getLookGuids());
        }

        public boolean isFeatureTabEnabled() {
            return isAdvanced();
        }

        public boolean isEyebrowTabEnabled() {
            return isAdvanced();
        }

        public boolean isSimpleEffectEnabled() {
            return !isAdvanced();
        }

        /** 1 lays vendors out in the wide grid. */
        public int getVendorLayout() {
            return isAdvanced() ? 1 : 0;
        }

        public int getConsultationMode() {
            return getLandscapeFlag();
        }

        /** Days an uploaded photo stays on the server. */
        public int getTtl() {
            return getMode();
        }

        public int requestLocation() {
            return getTtl();
        }

        public String getPromotionUrl() {
            return shopInfoUrl;
        }

        public boolean isAiRecommendEnabled() {
            return aiRecommendEnabled;
        }

        /** Seconds without a face before the idle page returns. */
        public int getTimeoutSeconds() {
            return idleSeconds;
        }

        public List<VendorInfo> getCustomerLogos() {
            return customers;
        }

        public ConsultationSettings getShadeFinderSetting() {
            return settings;
        }

        public boolean isPrefetched() {
            return prefetched;
        }

        /**
         * Fixed at five minutes, 300,000 ms, whatever the brand settings say.
         */
        public long getIdleTimeoutMillis() {
            return TimeUnit.MINUTES.toMillis(5);
        }

        /** Trial days before the watermark shows ("testIdAfterDaysShowWatermark"). */
        public int getPreviewPeriodDays() {
            return retryCount;
        }

        /**
         * Needs a trial brand and a positive day count.
         */
        public boolean isPreviewPeriodEnabled() {
            return isTrial() && retryCount > 0;
        }

        public boolean isQrCodeEnabled() {
            return qrCodeEnabled;
        }

        /**
         * Joins the extra items with commas: ["a", "b"] gives "a,b"; none gives empty text.
         */
        public String getExtra() {
            return TextUtils.join(",", extraItems);
        }

        public boolean isHairColorCamIconShown() {
            return hairColorCamIconShown;
        }

        public boolean isSharePageEnabled() {
            return sharePageEnabled;
        }

        public boolean isSkinAgeHidden() {
            return hideSkinAge;
        }

        public boolean isAlwaysShowBrandWall() {
            return alwaysShowBrandWall;
        }

        public boolean isAccessibilityUiOn() {
            return accessibilityUiEnabled;
        }

        public String getEntryUrl() {
            return getWebPageUrl();
        }

        public boolean isActivated() {
            return isActive();
        }

        public boolean isRecommendationSupported() {
            return isAiRecommendEnabled();
        }

        /**
         * Reads skipEditRoom directly, whatever the camera mode, unlike isSkipEditRoom.
         */
        public boolean isLauncherBlocked() {
            return skipEditRoom;
        }

        public List<String> getStoreFilterGuids() {
            return getFilterGuids();
        }

        /** JSON "showPerfect": the built-in perfect vendor is listed. */
        public boolean isPerfectVendorVisible() {
            return perfectVendorVisible;
        }

        /** The brand's vendors: its customer list. */
        public List<VendorInfo> getVendors() {
            return customers;
        }

        /**
         * A new list of the customer ids in list order.
         */
        public List<Long> getVendorIds() {
            final List<Long> ids = new ArrayList<>();
            for (VendorInfo vendor : customers) {
                ids.add(vendor.id);
            }
            return ids;
        }
    }

    /**
     * TaskExecutor task that opens the brand's idle return link from the current activity. It
     * first checks whether the activity already shows the target, then adjusts the target page,
     * may finish the camera, clears caches and starts the link as a new task.
     */
    private static class ActionUrlHandler implements TaskExecutor.TaskCallback {

        private static final Pattern ACTION_URL_PATTERN =
                Pattern.compile("^ymk://action_makeupcam(?:(/\\??))?$");

        final ConsultationBrand data;

        ActionUrlHandler(ConsultationBrand data) {
            this.data = data;
        }

        @Override
        public void run(Activity activity) {

            // Returning early skips the disable below, so TaskExecutor stays enabled.
            if (!shouldHandleUrl(activity)) {
                return;
            }
            // Disabled while this activity hands over; the blocked-launcher branch below enables
            // it again and runs the next task.
            TaskExecutor.setEnabled(activity, false);

            final String actionUrl = data.actionUrl;

            final String actionPage;
            // From the camera, a try-looks link becomes the live look page.
            if (actionUrl.contains("ymk://action_trymakeupcamlooks") && activity instanceof CameraActivity) {
                // Set the actionPage as living look page
                actionPage = "ymk://action_makeupcam/look";
            } else {
                actionPage = actionUrl;
            }

            final Uri uri = ActionUrlHelper.toActionUri(Uri.parse(actionPage));
            final Intent intent = new Intent(Intent.ACTION_VIEW, uri);

            // The launcher opens on its ADD tab.
            if (actionPage.contains("ymk://launcher")) {
                intent.putExtra("TabPage", MainActivity.TabPage.ADD);
            }

            // Opening looks ends the running session timers.
            if (actionPage.contains("ymk://action_trymakeupcamlooks")
                    || actionPage.contains("ymk://action_makeupcam/look")) {
                ConsultationModeUnit.stopConsultationTimers();
            }

            // The camera finishes when the plain makeup link is opened from the hair camera, or
            // the hair camera link from a non-hair camera.
            boolean shouldFinishCameraActivity = false;
            if (activity instanceof CameraActivity) {

                if (ACTION_URL_PATTERN.matcher(actionUrl).matches()) {
                    if (CameraCtrl.isHairCam(activity.getIntent())) {
                        shouldFinishCameraActivity = true;
                    }
                }
                if (actionUrl.contains("ymk://action/haircam")) {
                    if (!CameraCtrl.isHairCam(activity.getIntent())) {
                        shouldFinishCameraActivity = true;
                    }
                }
            }

            // From a promotion page of a brand that blocks the launcher, launcher links are not
            // opened; the page closes and the executor moves on.
            if (!canOpenUrl(activity, actionPage)) {
                dismissPromotion(activity);
                TaskExecutor.setEnabled(activity, true);
                TaskExecutor.executeNext(activity);
                return;
            }

            if (activity instanceof EditViewActivity) {
                ConsultationModeUnit.stopPhotoMakeupTimers();
            }
            clearViewEngineCache();

            // NEW_TASK with CLEAR_TASK replaces the whole task with the target.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

            // Shade finder state is reset only in consultation mode.
            if (ConsultationModeUnit.isEnabled()) {
                ShadeFinderUtils.reset();
            }

            activity.startActivity(intent);

            if (shouldFinishCameraActivity) {
                activity.finish();
            }
        }

        private boolean shouldHandleUrl(Activity activity) {

            final String actionUrl = data.actionUrl;

            if (actionUrl.contains("ymk://launcher")) {
                return !(activity instanceof LauncherActivity
                        && ((LauncherActivity) activity).isOnMainPage());
            }

            if (actionUrl.contains("ymk://action_makeupcam/look")
                    || actionUrl.contains("ymk://action_trymakeupcamlooks")) {
                return !(activity instanceof CameraActivity
                        && ((CameraActivity) activity).isLooksCategory());
            }

            if (ACTION_URL_PATTERN.matcher(actionUrl).matches() && activity instanceof CameraActivity) {
                return CameraCtrl.isHairCam(activity.getIntent());
            }
            if (actionUrl.contains("ymk://action/haircam") && activity instanceof CameraActivity) {
                return !CameraCtrl.isHairCam(activity.getIntent());
            }
            return true;
        }

        private static void clearViewEngineCache() {
            ViewEngine.getInstance().clearCache(-10L);
            ViewEngine.getInstance().clearCache(-11L);
        }

        private static boolean canOpenUrl(Activity activity, String actionPage) {
            return !(activity instanceof PromotionWebViewerActivity
                    && ConsultationModeUnit.getCurrentBrand().isLauncherBlocked()
                    && actionPage.contains("ymk://launcher"));
        }

        private static void dismissPromotion(Activity activity) {
            if (activity instanceof PromotionWebViewerActivity) {
                ((PromotionWebViewerActivity) activity).closePage();
            }
        }
    }
    private static final HintInputTextDialog hintInputDialog = null;

    public interface Callback {
        Callback NONE = new Callback() {
            @Override
            public void onComplete() {
            }

            @Override
            public void onCancel() {
            }
        };

        default void onComplete() { }

        default void onCancel() { }

        default void onSuccess() { }

        default void onFailure() { }
    }
    private static volatile int pendingVersion = 1;
    private static final HintInputTextDialog hintInputTextDialog = null;

    @ConsultationAnnotation
    public static final class TextButtonStyle {
        // Placeholder meaning that no text button was configured
        private static final TextButtonStyle.TextButtonData EMPTY_TEXT_BUTTON = new TextButtonStyle.TextButtonData();
        private final TextButtonStyle.TextButtonData textBtn = EMPTY_TEXT_BUTTON;

        private TextButtonStyle() {}

        public boolean hasText() {
            return this.textBtn != null
                    && this.textBtn != EMPTY_TEXT_BUTTON
                    && !TextUtils.isEmpty(this.getText());
        }

        public int getTextColor() {
            return this.parseColorOrDefault(this.textBtn.textColor, Color.TRANSPARENT);
        }

        public int getBgColor() {
            return this.parseColorOrDefault(this.textBtn.bgColor, Color.TRANSPARENT);
        }

        public String getText() {
            String consultationKey = ConsultationModeHelper.getConsultationKey();
            return this.textBtn.getLocalizedText(consultationKey);
        }

        private int parseColorOrDefault(String colorStr, int defaultColor) {
            try {
                return Color.parseColor(colorStr);
            } catch (Throwable expt) {
                return defaultColor;
            }
        }

        @ConsultationAnnotation
        static final class TextButtonData {
            private final String bgColor;
            private final String textColor;
            private final List<LocalizedLabel> textList;

            private TextButtonData() {
                this.bgColor = "";
                this.textColor = "";
                this.textList = Collections.emptyList();
            }

            private String getLocalizedText(String key) {
                if (!CollectionUtils.isEmpty(this.textList)) {
                    final Locale locale = IdParser.parseLocale(key);
                    for (LocalizedLabel localizedLabel : this.textList) {
                        if (localizedLabel != null) {
                            if (TextUtils.equals(locale.getLanguage(), localizedLabel.lang)) {
                                return localizedLabel.text;
                            }
                        }
                    }
                }
                return "";
            }
        }

        @ConsultationAnnotation
        static final class LocalizedLabel {
            private final String text;
            private final String lang;

            private LocalizedLabel() {
                this.lang = "";
                this.text = "";
            }
        }
    }

    @ConsultationAnnotation
    public static final class CaptureButtonConfig {
        private final String captureBtnStyle;
        private final List<LocalizedCaption> captureBtnText;
        private final List<BrandSelection> patternList;

        public List<BrandSelection> getPatterns() {
            return Collections.unmodifiableList(this.patternList);
        }

        public CaptureButtonConfig() {
            this.patternList = Collections.emptyList();
            this.captureBtnStyle = "";
            this.captureBtnText = Collections.emptyList();
        }

        public boolean hasTextCaptureButton() {
            return ("text".equals(this.captureBtnStyle)) && !TextUtils.isEmpty(this.getCaptureButtonText());
        }

        public String getCaptureButtonText() {
            String consultationKey = ConsultationModeHelper.getConsultationKey();
            if (!CollectionUtils.isEmpty(this.captureBtnText)) {
                final Locale locale = IdParser.parseLocale(consultationKey);
                for (LocalizedCaption localizedCaption : this.captureBtnText) {
                    if (localizedCaption != null
                            && TextUtils.equals(locale.getLanguage(), localizedCaption.lang)
                            && !TextUtils.isEmpty(localizedCaption.text)) {
                        return localizedCaption.text;
                    }
                }
            }

            return ResourceUtils.getString(R.string.ai_recommend_see_product_details);
        }
    }

    @ConsultationAnnotation
    public static final class ConsultationSettings {

        public final boolean isEnableSurveyForm;
        public final String enableSurveyForm;
        public final boolean isEnableDetectSkinToneInLiveCam;
        public final boolean isDisableCaptureBtnWOMakeupEffect;
        public final String captureBtnStyle;
        private final List<LocalizedCaption> captureBtnText;
        public final boolean isDisableFlipCamBtn;
        public final boolean isHideBeautifySetting;
        private final String beautifySettingCameraTimer;
        public final boolean beautifySettingIsEnableSkinSmooth;
        public final int beautifySettingFaceReShape;
        public final int beautifySettingEyeEnlarger;
        public final int beautifySettingSkinSmootherIntensity;
        public final boolean hideLiveCamCategory;
        private final List<String> hideLiveCamCategoryItems;
        public final boolean isHideEffectPanelBtn;
        public final boolean isRemoveCategoryName;
        public final boolean skipEditRoom;
        public final int toleranceTime;
        public final boolean isEnableCompareMode;
        @SerializedName(value = "compareMode_EffectArea")
        public final String compareModeEffectArea;
        public final boolean isEnableCompareModeDefault;
        @SerializedName(value = "compareMode_Location")
        public final String compareModeLocation;
        @SerializedName(value = "compareMode_Text")
        public final String compareModeText;
        public final boolean isHideFlashLightBtn;
        public final String sharedCollageResult;
        public final String getPhotoTitle;
        public final String getPhotoBody;
        private final List<Object> getPhotoEmail;
        private final String printSize;
        public final String printBorderArea;
        private final String photoOnSrvDays;
        private final List<Object> customApplyLook;

        public int getPhotoOnSrvDays() {

            try {
                return Integer.parseInt(this.photoOnSrvDays);
            } catch (NumberFormatException expt) {
                return 0;
            }
        }


        public int getPrintWidth() {
            if (TextUtils.isEmpty(this.printSize)) {
                return 0;
            }

            String[] sizes = this.printSize.split("[xX]");

            if (sizes.length != 2) {
                return 0;
            } else {
                return NumberUtils.parseInt(sizes[0].trim());
            }
        }

        public int getPrintHeight() {
            if (TextUtils.isEmpty(this.printSize)) {
                return 0;
            }

            String[] sizes = this.printSize.split("[xX]");

            if (sizes.length != 2) {
                return 0;
            } else {
                return NumberUtils.parseInt(sizes[1].trim());
            }
        }

        private int getCameraTimerSeconds() {
            if (!TextUtils.isEmpty(this.beautifySettingCameraTimer)
                    && !"off".equalsIgnoreCase(this.beautifySettingCameraTimer)) {
                String secondsStr = this.beautifySettingCameraTimer.replaceAll("\\D+", "");
                int seconds = NumberUtils.parseInt(secondsStr, 0);
                // Only timer values the camera supports are accepted
                return !CameraCtrl.SUPPORTED_TIMER_SECONDS.contains(seconds) ? 0 : seconds;
            } else {
                return 0;
            }
        }

        private List<LiveCategoryCtrl.LiveCategory> getVisibleLiveCategories() {
            final List<LiveCategoryCtrl.LiveCategory> visibleCategories = new ArrayList<>(ConsultationBrand.EXTRA_CATEGORIES);
            int itemCount = CollectionUtils.isEmpty(this.hideLiveCamCategoryItems) ? 0 : this.hideLiveCamCategoryItems.size();
            for (int i = 0; i < itemCount; ++i) {
                final String itemName = this.hideLiveCamCategoryItems.get(i);
                if (TextUtils.isEmpty(itemName)) {
                    continue;
                }
                final LiveCategoryCtrl.LiveCategory brandCategory = (LiveCategoryCtrl.LiveCategory) ConsultationBrand.CATEGORY_BY_NAME.get(itemName);
                if (brandCategory != null) {
                    visibleCategories.add(brandCategory);
                }
            }
            return visibleCategories;
        }

        private List<LiveCategoryCtrl.LiveCategory> getHiddenLiveCategories() {
            final List<LiveCategoryCtrl.LiveCategory> hiddenCategories = new ArrayList<>();
            int itemCount = CollectionUtils.isEmpty(this.hideLiveCamCategoryItems) ? 0 : this.hideLiveCamCategoryItems.size();
            for (int i = 0; i < itemCount; ++i) {
                final String itemName = this.hideLiveCamCategoryItems.get(i);
                if (TextUtils.isEmpty(itemName)) {
                    continue;
                }
                final LiveCategoryCtrl.LiveCategory brandCategory = (LiveCategoryCtrl.LiveCategory) ConsultationBrand.LEGACY_CATEGORY_BY_NAME.get(itemName);
                if (brandCategory != null) {
                    hiddenCategories.add(brandCategory);
                }
            }
            return hiddenCategories;
        }

        public ConsultationSettings() {
            this.isEnableSurveyForm = false;
            this.enableSurveyForm = "";
            this.isEnableDetectSkinToneInLiveCam = false;
            this.isDisableCaptureBtnWOMakeupEffect = false;
            this.captureBtnStyle = "";
            this.captureBtnText = Collections.emptyList();
            this.isDisableFlipCamBtn = false;
            this.isHideBeautifySetting = false;
            this.beautifySettingCameraTimer = "";
            this.beautifySettingIsEnableSkinSmooth = false;
            this.beautifySettingFaceReShape = 0;
            this.beautifySettingEyeEnlarger = 0;
            this.beautifySettingSkinSmootherIntensity = 0;
            this.hideLiveCamCategory = false;
            this.hideLiveCamCategoryItems = Collections.emptyList();
            this.isHideEffectPanelBtn = false;
            this.isRemoveCategoryName = false;
            this.skipEditRoom = false;
            this.toleranceTime = 0;
            this.isEnableCompareMode = false;
            this.compareModeEffectArea = CompareModeConfig.defaultEffectArea;
            this.isEnableCompareModeDefault = false;
            this.compareModeLocation = CompareModeConfig.defaultLocation;
            this.compareModeText = "";
            this.isHideFlashLightBtn = false;
            this.sharedCollageResult = "";
            this.getPhotoTitle = "";
            this.getPhotoBody = "";
            this.getPhotoEmail = Collections.emptyList();
            this.printSize = "";
            this.printBorderArea = "";
            this.photoOnSrvDays = "0";
            this.customApplyLook = Collections.emptyList();
        }
    }

    public static final class CompareModeConfig {

        public static String directionLeft = "left";
        public static String directionRight = "right";
        public static String defaultEffectArea = directionRight;
        public static String directionUp = "up";
        public static String directionDown = "down";
        public static String defaultLocation = directionDown;

        private boolean compareModeEnabled;
        private String effectArea = defaultEffectArea;
        private String compareText = "";
        private String location = defaultLocation;
        private List<String> compareCategories = Collections.emptyList();

        private CompareModeConfig() {}

        String getText() {
            return this.compareText;
        }

        boolean isLocationUp() {
            return directionUp.equals(this.location);
        }

        static CompareModeConfig parse(JSONObject jsonObject) {
            final CompareModeConfig config = new CompareModeConfig();
            try {
                final JSONArray customPropertiesJson = jsonObject.optJSONArray("customProperties");
                int propertyCount = customPropertiesJson != null ? customPropertiesJson.length() : 0;
                for (int i = 0; i < propertyCount; ++i) {
                    final JSONObject propertyJson = customPropertiesJson.getJSONObject(i);
                    final String name = propertyJson.optString("name");
                    if (TextUtils.isEmpty(name)) {
                        continue;
                    }
                    switch (name) {
                        case "isEnableCompareMode": {
                            config.compareModeEnabled = propertyJson.optBoolean("value");
                            break;
                        }
                        case "turnOnComparedModeCategory": {
                            config.compareCategories = Arrays.asList(propertyJson.optString("value").split(","));
                            break;
                        }
                        case "compareMode_EffectArea": {
                            config.effectArea = propertyJson.optString("value");
                            if (!directionLeft.equals(config.effectArea) && !directionRight.equals(config.effectArea)) {
                                config.effectArea = defaultEffectArea;
                            }
                            break;
                        }
                        case "compareMode_Location": {
                            config.location = propertyJson.optString("value");
                            if (!directionUp.equals(config.location) && !directionDown.equals(config.location)) {
                                config.location = defaultLocation;
                            }
                            break;
                        }
                        case "compareMode_Text": {
                            config.compareText = propertyJson.optString("value");
                            if (TextUtils.isEmpty(config.compareText)) {
                                config.compareText = "";
                            }
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            } catch (JSONException exception) {
                Log.error("ConsultationModeUnit", "parseCustomProperties exception", exception);
            }
            return config;
        }
    }
    private static volatile int status = 1;
    private static boolean downloading;

    /** Where the device status is checked: the store the device is bound to ("" when none). */
    private static final class ConsultationStatus {
        private ConsultationStatus() {
        }

        static String checkDeviceStatusPath() {
            return getFeatureSubType();
        }
    }

    /** Runs one consultation download: a fresh one, or an update check when checkUpdate is set. */
    private static final class ConsultationSetupTask {
        private final ConsultationDownloader downloader;

        ConsultationSetupTask(Activity activity, DownloadProgressDialog dialog, boolean checkUpdate) {
            downloader = new ConsultationDownloader(activity, dialog, checkUpdate);
        }

        Completable create() {
            return downloader.buildDownloadChain();
        }
    }

    private static final class ConsultationDownloader {
        private final Activity activity;
        private final DownloadProgressDialog progressDialog;
        private final boolean checkUpdate;
        private final ConsultationSkuManager skuManager = new ConsultationSkuManager();
        private final LookDownloadUnit lookUnit = new LookDownloadUnit();
        private final ConsultationCallback callback = new ConsultationCallback() {
            private int count;

            @Override
            public void onItemDownloaded() {
                this.count++;

                runOnUi(this::reportProgress);
            }

            private void reportProgress() {
                progressDialog.setProgress(count);
            }

            @Override
            public void onDownloadComplete() {
                // no op
            }
        };

        private ConsultationDownloader(final Activity activity,
                                       final DownloadProgressDialog progressDialog,
                                       final boolean checkUpdate) {
            this.activity = Objects.requireNonNull(activity);
            this.progressDialog = Objects.requireNonNull(progressDialog);
            this.checkUpdate = checkUpdate;
        }

        private Completable buildDownloadChain() {
            // @formatter:off
            return Observable
            // check consultation enabled first
            .fromCallable(ConsultationDownloader::isConsultationEnabled)

            // If consultation is enabled, check if there's update or download new content
            .flatMapCompletable((final Boolean enabled) -> {
                if (!enabled) {
                    logInfo("Test_Log", "consultation didn't enable abort downloadSkuAndCustomerLogos");
                    return Completable.complete();
                }

                logInfo("Test_Log", "need check update before download " + checkUpdate);
                final String brandGuid = ConsultationModeUnit.getBrandId();
                final String brandSubType = ConsultationModeUnit.getFeatureSubType();
                if(!TextUtils.isEmpty(brandGuid) && !TextUtils.isEmpty(brandSubType)) {
                    SkuManager2.getInstance().setCurrentBrand(SkuMetadataManager.createBrandInfo(brandGuid, brandSubType));
                }

                if (checkUpdate) {
                    return checkCondition();
                } else {
                    return startDownload(false);
                }
            }, true)

            .doOnComplete(() -> {
                completeDownloadFlag();
            })
            .doFinally(ConsultationDownloader::resetDownloading)
            .subscribeOn(Schedulers.io());
            // @formatter:on
        }

        private static Boolean isConsultationEnabled() throws Exception {
            logInfo("Test_Log", "downloadSkuAndCustomerLogos check consultation enabled");
            return QuickLaunchSettings.isConsultationEnabled();
        }

        private CompletableSource checkCondition() {
            return checkForUpdates()
                    .flatMapCompletable((final Boolean brandSettingChanged) -> {
                        logInfo("Test_Log", "finish check setting, sku and collage for update, start download sku and others");

                        return startDownload(brandSettingChanged);
                    });
        }

        private CompletableSource startDownload(final boolean brandSettingChanged) {
            final boolean finished = QuickLaunchSettings.isDownloadFinished();
            if (!brandSettingChanged && finished) {
                // nothing changed and the last download finished, only init the local cache
                logInfo("Test_Log", "no need to download, begin init sku local cache");
                return ConsultationSkuManager.initLocalCache();
            } else {
                // any condition from above is not met, reset flag to false;
                QuickLaunchSettings.clearDownloadFinished();

                // or any one is met, need download
                logInfo("Test_Log", "start get download counts");
                return fetchDownloadCounts();
            }
        }

        private static void completeDownloadFlag() throws Exception {
            logInfo("Test_Log", "download complete, set finish");
            QuickLaunchSettings.setDownloadFinished();
            if (!QuickLaunchSettings.isFirstDownloadDone()) {
                QuickLaunchSettings.setFirstDownloadDone();
            }
        }

        private static void resetDownloading() throws Exception {
            downloading = false;
        }

        private CompletableSource fetchDownloadCounts() {
            // @formatter:off
            return Single
            .zip(countTasks(), sumCounts())
            .observeOn(AndroidSchedulers.mainThread())
            .map(this::applyTotalCount)
            .observeOn(Schedulers.io())
            .flatMapCompletable(this::downloadAll);
            // @formatter:on
        }

        private BrandStatusResult applyTotalCount(final BrandStatusResult item) throws Exception {
            logInfo("Test_Log", "set total counts to progress dialog");

            progressDialog.setTotal(item.count);
            return item;
        }

        private CompletableSource downloadAll(final BrandStatusResult item) throws Exception {
            return Completable.defer(() -> {
                return downloadCompletable(item);
            });
        }

        private CompletableSource downloadCompletable(final BrandStatusResult item) throws Exception {
            // @formatter:off
            return Completable.merge(item.items)
                    .doOnComplete(this::completeDownload);
            // @formatter:on
        }

        private void completeDownload() throws Exception {
            logInfo("Test_Log", "complete download completable");

            callback.onDownloadComplete();
        }

        private Single<Boolean> checkForUpdates() {
            if (!YMKNetworkAPI.isNetworkAvailable()) {
                logInfo("Test_Log", "no network, skip brand setting checking");
                return Single.just(false);
            }
            return ConsultationModeUnit.fetchFromNetwork()
                    .andThen(ConsultationModeUnit.checkBrandSettingsUpdate())
                    .onErrorReturn(ConsultationDownloader::onCheckFailed)
                    .flatMap(this::onBrandSettingChecked);
        }

        private static Boolean onCheckFailed(final Throwable error) throws Exception {
            return false;
        }

        private SingleSource<Boolean> onBrandSettingChecked(final Boolean brandSettingChanged) throws Exception {
            logInfo("Test_Log", "finish check brand setting for update");
            if (brandSettingChanged) {
                QuickLaunchSettings.clearDownloadFinished();
                return Single.just(true);
            }
            logInfo("Test_Log", "setting didn't change, start check collage and sku");
            return Single.zip(CollageDownloader.checkCollageUpdate(),
                    skuManager.checkSkuUpdate(), ConsultationModeUnit.checkLastDownloadStatus(),
                    ConsultationDownloader::combineUpdateStatus)
                    .flatMap(ConsultationDownloader::deleteOldFilesIfNeeded);
        }

        // an update is needed when collages or SKUs changed or the last download did not finish
        private static Boolean combineUpdateStatus(final Boolean collageChanged, final Boolean skuChanged,
                                                   final Boolean lastDownloadFinished) throws Exception {
            logInfo("Test_Log", "finish check sku and collage update status");
            return collageChanged || skuChanged || !lastDownloadFinished;
        }

        private static SingleSource<Boolean> deleteOldFilesIfNeeded(final Boolean needUpdate) throws Exception {
            logInfo("Test_Log", "finish check setting, sku and collage for update");
            if (needUpdate) {
                logInfo("Test_Log", "need update sku ot collages, delete old files");
                return ConsultationModeUnit.createDeleteOldFilesCompletable().andThen(Single.just(true));
            }
            return Single.just(needUpdate);
        }

        private List<CompletableSource> downloadTasks() {
            // @formatter:off
            return ImmutableList.of(
                    skuManager.downloadSkus(activity, callback),
                    CustomerLogoUnit.downloadCustomerLogos(callback),
                    BrandWatermarkDownloader.downloadBrandWatermark(callback),
                    WebPageManager.downloadWebPages(callback),
                    CollageDownloader.downloadCollagePage(callback),
                    ConsultationLookHowToUnit.download(callback),
                    BannerUnit.downloadBanners(callback),
                    CoBrandingLogoDownloader.downloadCoBrandingLogo(callback),
                    PromotionPageManager.downloadPromotionPages(callback),
                    BrandStoreSettingDownloader.downloadBrandStoreSetting(callback),
                    lookUnit.downloadLooks(activity, callback));
            // @formatter:on
        }

        private Function<Object[], BrandStatusResult> sumCounts() {
            return ConsultationDownloader.this::collectCounts;
        }

        private BrandStatusResult collectCounts(final Object[] itemCounts) throws Exception {
            int total = 0;
            int downloads = 0;
            final List<CompletableSource> tasks = new ArrayList<>();
            final List<CompletableSource> list = downloadTasks();
            for (final Object item : itemCounts) {
                final Integer count = (Integer) item;
                total += count;
                if (count > 0) {
                    tasks.add(list.get(downloads));
                }
                downloads++;
            }
            logInfo("Test_Log", "finish get download counts, total " + total);
            return new BrandStatusResult(total, tasks);
        }

        private List<Single<Integer>> countTasks() {
            // @formatter:off
            return ImmutableList.of(
                    skuManager.countSkuDownloads(),
                    CustomerLogoUnit.getCustomerLogoCount(),
                    BrandWatermarkDownloader.hasWatermarkCount(),
                    WebPageManager.countWebPageDownloads(),
                    CollageDownloader.createCollageDownloadCount(),
                    ConsultationLookHowToUnit.countDownloads(),
                    BannerUnit.getBannerCount(),
                    CoBrandingLogoDownloader.countCoBrandingLogos(),
                    PromotionPageManager.countPageDownloads(),
                    BrandStoreSettingDownloader.countBrandFilters(),
                    lookUnit.getLookDownloadCount());
            // @formatter:on
        }

        private void runOnUi(final Runnable runnable) {
            if (PermissionChecker.forActivity(activity).pass()) {
                activity.runOnUiThread(runnable);
            }
        }
    }

    public enum Server {
        PRODUCTION("production") {
            @Override
            public boolean isTestBed() {
                return false;
            }

            @Override
            public boolean useTestBed() {
                return false;
            }

            @Override
            public ListenableFuture<String> setUp(final boolean activate) {
                setTestBed(isTestBed());
                return super.setUp(true);
            }
        },
        TEST_BED("testbed") {
            @Override
            public boolean isTestBed() {
                return true;
            }

            @Override
            public boolean useTestBed() {
                return true;
            }

            @Override
            public ListenableFuture<String> setUp(final boolean activate) {
                setTestBed(isTestBed());
                return super.setUp(activate);
            }
        },
        NONE("") {
            @Override
            public ListenableFuture<String> setUp(final boolean activate) {
                setTestBed(isTestBed());
                return super.setUp(activate);
            }
        };

        public static Server fromName(final String server) {
            for (final Server s : values()) {
                if (s.name.equals(server)) {
                    return s;
                }
            }
            return NONE;
        }

        final String name;

        Server(final String server) {
            name = server;
        }

        public ListenableFuture<String> setUp(final boolean activate) {
            logInfo("Test_Log", "set up server to " + name + " activate is " + activate);
            setActivated(activate);
            return YMKNetworkAPI.requestInit();
        }

        public boolean isTestBed() {
            return YMKNetworkAPI.isTestBedServer();
        }

        public boolean useTestBed() {
            return YMKNetworkAPI.isTestBedServer();
        }

        void setTestBed(boolean testBed) {
            com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.TestConfigHelper.getInstance().setTestServer(testBed);
        }
    }
}
