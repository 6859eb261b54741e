/*
 * Runs the launcher page as a post-list fragment: a main header and a camera header are added
 * above a feed list, and tiles in them each open another screen or a web page. A rotating top
 * banner, a rotating dfp tile, a one-on-one consultation tile and optional cards fill the headers,
 * and tile state is decided from server config, account status and cached flags. onActivityCreated
 * finds and wires the views and sets viewsBound; after that onTabSelected and onResume load cards,
 * ads and tiles. onPause and onTabUnselected cancel pending rotation checks and set the load
 * flags, so the next resume or selection loads again. The tileBusy flag and setTilesClickable are
 * shared by most click handlers so only one navigation starts at a time, and visibility trackers
 * with static event helpers send each show event once per visible period.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupactivity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.OvershootInterpolator;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.cyberlink.beautycircle.controller.activity.MainActivity;
import com.cyberlink.beautycircle.BaseActivity;
import com.cyberlink.beautycircle.BaseArcMenuActivity;
import com.cyberlink.beautycircle.Intents;
import com.cyberlink.beautycircle.controller.adapter.FollowingPostAdapter;
import com.cyberlink.beautycircle.controller.adapter.HoroscopeAdapter;
import com.cyberlink.beautycircle.controller.adapter.PfBasePostListAdapter;
import com.cyberlink.beautycircle.controller.clflurry.BcTrendingEvent;
import com.cyberlink.beautycircle.controller.clflurry.PageSource;
import com.cyberlink.beautycircle.controller.fragment.DailyHoroscopeFragment;
import com.cyberlink.beautycircle.controller.fragment.PostListFragment;
import com.cyberlink.beautycircle.controller.launcher.cards.LiveBrandScheduleCard;
import com.cyberlink.beautycircle.controller.launcher.cards.LiveScheduleCard;
import com.cyberlink.beautycircle.model.Post;
import com.cyberlink.beautycircle.model.Tags;
import com.cyberlink.beautycircle.model.network.BrandWallInfo;
import com.cyberlink.beautycircle.utility.AccountManager;
import com.cyberlink.beautycircle.utility.RefreshManager;
import com.cyberlink.beautycircle.utility.doserver.DoNetworkBA;
import com.cyberlink.beautycircle.utility.doserver.DoNetworkBrand;
import com.cyberlink.beautycircle.utility.doserver.DoNetworkManager;
import com.cyberlink.beautycircle.utility.doserver.DoNetworkMisc;
import com.cyberlink.beautycircle.view.widgetpool.common.ObservableRelativeLayout;
import com.cyberlink.uma.countly.callback.EventCallback;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.ActivityHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.ActivityProvider;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.DisposableHost;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.Globals;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.Meri_Add_Wali_Class;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.abtest.ABTestController;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry.YMKDailyHoroscopeEvent;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry.YMKLauncherBannerEvent;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry.YMKLauncherCardEvent;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry.YMKLauncherEvent;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry.YMKLauncherPromoteTileEvent;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry.YMKLauncherTileClicksEvent;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry.YMKOneToOneConsultationEvent;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry.YMKSkincareLivecam;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.core.VenusModelInitializer;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.debug.DebugLog;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.Camera;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.LiveDemoConfigHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.TestConfigHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.NetworkManager;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.NetworkTaskManagerProvider;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.RetryPolicy;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.YMKNetworkAPI;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.requests.LauncherBannerRequest;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.DownloadResponse;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.state.NewBadgeState;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.utilities.DownloadFolderHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.preference.PreferenceHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.preference.PreferenceStore;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.preference.QuickLaunchPreferenceHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.sku.SkuRequester;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.status.StatusManager;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.viewengine.ViewEngine;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.pages.moreview.LiveShowCardUnit;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.pages.moreview.LoadingState;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.session.SessionManager;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.setting.PhotoQuality;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.setting.StoreProvider;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.skincare.unit.AcneDaily;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.BusySession;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.ResultPageBCActionUnit;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.sku.SkuSetUnit;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.sku.SkuUnit;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.ActionUrlHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.LauncherUtility;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.LowMemoryRestriction;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.PermissionHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.PurchaseHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.SessionUtils;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.VideoConsultationUtility;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.ViewVisibilityTracker;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.ad.AdConfig;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.ad.AdController;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.ad.AdListener;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.ad.NativeAdTileController;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.banner.BannerPrototype;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.banner.BannerUtils;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.banner.RotatingBanner;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.iap.CheckPurchaseTask;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.iap.IAPInfo;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.networkcache.NetworkRequests;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.videoconsultation.BAChatMenuActivity;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.videoconsultation.VideoConsultationUserActivity;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.CameraCtrl;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.CameraFeatureFlags;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupconsultation.ConsultationLogger;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupconsultation.ConsultationModeUnit;
import com.perfectcorp.model.network.account.UserInfo;
import com.pf.common.AppContext;
import com.pf.common.android.BuildInfo;
import com.pf.common.android.DeviceUtils;
import com.pf.common.checks.Checks;
import com.pf.common.futures.FutureCallback2;
import com.pf.common.database.KeyValueStore;
import com.pf.common.downloader.UnzipHelper;
import com.pf.common.gles.GlInfo;
import com.pf.common.glide.module.GlideApp;
import com.pf.common.network.DownloadTasks;
import com.pf.common.network.result.NetworkResult;
import com.pf.common.permission.PermissionRequest;
import com.pf.common.rx.RxSchedulers;
import com.pf.common.rx.hangup.RxHangUpSingle;
import com.pf.common.rx.RxSchedulers;
import com.pf.common.utility.ActivityUtils;
import com.pf.common.utility.BaiduAutoUpdateUtils;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.AnalyticsTracker;
import com.pf.common.utility.Log;
import com.pf.common.utility.NetworkUtils;
import com.pf.common.utility.PermissionChecker;
import com.pf.common.utility.PromisedTask;
import com.pf.common.utility.ResourceUtils;
import com.pf.common.utility.Toaster;
import com.pf.makeupcam.utility.CameraUtils;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.MakeupMode;

import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.Observable;
import io.reactivex.SingleSource;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import w.HorizontalScrollView;
import w.IndicatorView;
import w.ScrollView;
import w.TileScrollTouchListener;
import w.dialogs.AlertDialog;

public class LauncherFragment extends PostListFragment implements BaseArcMenuActivity.TabPage, NetworkManager.NetworkListener {
    /**
     * Created in onCreateView from the hosting activity, so a new instance comes with each new
     * view.
     */
    Meri_Add_Wali_Class meraAD;
    /**
     * Built once per fragment instance with this fragment. onActivityCreated attaches it to the
     * native ad tile, onLauncherShown refreshes it, and onDestroyView or hideNativeAdTile release
     * it.
     */
    private final NativeAdTileController adManager = NativeAdTileController.create(this);
    private ObservableRelativeLayout dfpTile;
    private ObservableRelativeLayout nativeAdTile;
    /**
     * Static, so the count outlives a recreated fragment. refreshBanner adds one each time banner
     * ads are enabled, and updateAdEnabled compares it with adMaxShowsLimit.
     */
    private static int adRequestCount = 0;
    /**
     * Static as well. onCreateView sets it to true, the callback class below clears it when its
     * event ends, and refreshBanner overwrites it with its refreshAd argument before
     * updateAdEnabled reads it.
     */
    private static boolean adFirstRequest = true;
    /**
     * onActivityCreated may already have run onLauncherShown through onTabSelected. So the first
     * onResume while this is the current tab only clears this flag, and later resumes do the show
     * work.
     */
    private boolean skipNextResume = true;
    private boolean adRequestedBefore = false;
    /**
     * Result of updateAdEnabled, passed to LauncherBannerRequest.setup so the top banner knows
     * whether it may include the ad page.
     */
    private boolean adEnabled;

    /**
     * Static guard set at the start of checkSystemUpdate. The device check and its dialog
     * therefore run at most once per process, even when no dialog was needed.
     */
    private static boolean huaweiDialogShown = false;
    /**
     * Random per process. It is passed with the image id resets in onResume and onActivityResult
     * so the status manager can tell which caller set them.
     */
    public static final UUID SESSION_TAG = UUID.randomUUID();
    /**
     * One second, the length of the cards slide-in animation in showCards.
     */
    private static final long ANIMATION_DURATION = TimeUnit.SECONDS.toMillis(1);
    /**
     * Static, so only the first cards slide-in of the process uses the overshoot interpolator;
     * showCards clears it after starting that animation.
     */
    private static boolean overshootPending = true;


    private ViewPager bannerViewPager;
    /**
     * Transparent pager laid over the banner pager. onActivityCreated sets the banner pager as its
     * delegate so touches reach both.
     */
    private LiveViewPager liveOverlayPager;
    /**
     * Controller returned by LauncherBannerRequest.setup in requestBanner. refreshBanner destroys
     * the old one before making a new one, and stop or tab changes cancel or reset it.
     */
    private LauncherBannerRequest.ViewPagerCtrl bannerRequest;
    private IndicatorView bannerIndicator;
    private View makeupCamBtn;
    TextView tryMoreCamBtn;
    private ImageView bannerTileImage;
    private View extraBtn;
    private View settingBtn;
    private ObservableRelativeLayout skinCareTile;
    private View skinCareCamBtn;
    private ObservableRelativeLayout promoteTile1;
    private ObservableRelativeLayout promoteTile2;
    private ObservableRelativeLayout brandWallBtn;
    private ObservableRelativeLayout naturalMakeupBtn;
    private ObservableRelativeLayout oneOnOneBtn;
    private ObservableRelativeLayout oneOnOneBaBtn;
    private ImageView oneToOneImage;
    private ImageView oneToOneBackground;
    private TextView oneToOneTitle;
    private SessionManager appIndexSession;
    private SessionManager.Session appIndexSessionItem;
    private boolean activityCreated;
    private boolean showEventPending;
    private boolean tilesBound;
    private ViewVisibilityTracker tileTracker;
    private ViewVisibilityTracker mainTracker;
    private HorizontalScrollView horizontalScroll;
    /**
     * Set by the tile click handlers before they navigate, and cleared by onResume or when a
     * dialog or permission request ends the attempt. While it is true, later tile taps return at
     * once.
     */
    boolean tileBusy;
    /**
     * Counts onResume calls. Only the first resume sends the launcher show event with isFromResume
     * set to false.
     */
    private int resumeCount;
    /**
     * True while netReceiver is registered. Both unregister paths clear it first, so onDestroy
     * does not unregister a receiver that already removed itself.
     */
    private boolean receiverRegistered;
    /**
     * Last value given to setUserVisibleHint. It decides whether onStart refreshes the banner and
     * whether onPause sends leave events.
     */
    private boolean userVisible;
    private DailyHoroscopeFragment horoscopeFragment;
    /**
     * Set when the horoscope loads or its empty case is handled with a network. While true,
     * onTabSelected and onNetworkAvailable no longer call addCardsHeader.
     */
    boolean horoscopeShown;
    private boolean horoscopeDismissed;
    private LinearLayout cardsLayout;
    private View horoscopeView;
    private View noNetworkView;
    /**
     * Starting vertical offset of the cards header, read from launcher_bottom_space in setupCards.
     * showCards animates it from this offset to zero.
     */
    private float bottomSpace;
    private LiveScheduleCard liveScheduleCard;
    private LiveBrandScheduleCard liveBrandCard;
    private ResultPageBCActionUnit resultPageUnit;
    private View mainHeader;
    private View cameraHeader;
    private View liveShowCardView;
    private LiveShowCardUnit liveShowUnit;
    /**
     * Cleared by onLauncherShown and set by trackFirstShow, so the trending show event goes out at
     * most once per launcher show.
     */
    private boolean trackedShow;
    private ListView listView;
    private PfBasePostListAdapter feedAdapter;
    private Observable<Boolean> nativeAdState;

    /**
     * Posted after each banner's rotation period and also run directly by updateTileBanners.
     * onPause and onTabUnselected remove pending posts.
     */
    private final Runnable dfpRefresh = () -> checkDfpRotation();
    private final Runnable oneOnOneRefresh = () -> checkOneOnOneRotation();
    /**
     * Added in onPause and onTabUnselected, removed in onTabSelected and onDestroy. Follow changes
     * made on other screens therefore reach the feed while the launcher is not showing.
     */
    private final RefreshManager.Listener followListener = new RefreshManager.Listener() {
        @Override
        public void onEvent(Bundle event) {
            if (event != null) {
                boolean isFollow = event.getBoolean("followFlag");
                long userId =  event.getLong("userId");

                // Only users already in the adapter's follow map are updated. The notify below
                // runs whenever an adapter exists, even for users not in the map.
                if (feedAdapter != null && feedAdapter.followMap != null && feedAdapter.followMap.get(userId) != null)
                    feedAdapter.updateFollow(userId, isFollow);

                if (feedAdapter != null)
                    feedAdapter.notifyChanged();
            }
        }
    };

    /**
     * Registered by showCards when the cards open without a network. On the first broadcast that
     * finds a network it unregisters itself through the application context and calls
     * onNetworkAvailable, which rebuilds the cards header if the horoscope has not yet been shown.
     */
    private BroadcastReceiver netReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (NetworkUtils.isNetworkAvailable() && context != null) {
                receiverRegistered = false;
                NetworkUtils.unregisterReceiver(context.getApplicationContext(), this);
                onNetworkAvailable();
            }
        }
    };


    private final AdListener adListener = new AdListener() {};
    /**
     * Told by LauncherBannerRequest when its banner cache changes. It rebuilds the top banner only
     * when the cache reports that a refresh is needed.
     */
    private final LauncherBannerRequest.ShowCallback bannerCallback = new LauncherBannerRequest.ShowCallback() {

        @Override
        public void onCacheUpdated(boolean needRefresh) {
            Log.debug("LauncherFragment", "needRefresh:" + needRefresh);

            if (!needRefresh) return;

            final LauncherActivity activity = (LauncherActivity) getActivity();
            if (activity != null) {
                // Waits 200 ms, then checks readiness on the UI thread. By then the activity may
                // have been paused, which refreshIfReady checks through isResumed.
                AppContext.runOnUiThreadDelayed(() -> refreshIfReady(activity), 200L);
            }
        }

        private void refreshIfReady(LauncherActivity activity) {
            // All four checks must hold: permissions granted, banner preload on, a banner
            // controller already built, and the fragment resumed. Otherwise the update is dropped
            // and the next onStart or tab selection builds the banner again.
            if (PermissionChecker.forActivity(activity).pass() && activity.isBannerPreloadEnabled() && bannerRequest != null && isResumed()) {
                Log.debug("LauncherFragment", "refresh launcher banner");
                LauncherBannerRequest.resetBanners(bannerRequest);
                refreshBanner(adFirstRequest);
            }
        }
    };
    /**
     * Opens the brand wall URL in a web page. A missing context returns before the click event is
     * sent, and unlike most tiles this one does not finish the activity.
     */
    private final View.OnClickListener brandWallClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (tileBusy || getContext() == null) {
                return;
            }
            onBrandWallClicked();
        }

        private void onBrandWallClicked() {
            new YMKLauncherEvent.Builder(YMKLauncherEvent.TileType.BRAND_WALL, YMKLauncherEvent.Operation.CLICK).send();
            tileBusy = true;
            setTilesClickable(false);

            String brandWallUrl = LauncherUtility.getBrandWallUrl();
            ActivityHelper.openWebPage(getContext(), brandWallUrl, null, null);
        }
    };

    /**
     * Gives the natural makeup tile a listener that does nothing. setTilesClickable still toggles
     * the tile, but a tap starts nothing.
     */
    private final View.OnClickListener noopClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {}
    };

    /**
     * Attached to the beauty adviser tile. When the app is older than appMinVersion it shows the
     * update dialog; otherwise it asks for the consultation permissions and opens the chat menu.
     */
    private final View.OnClickListener oneOnOneClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (tileBusy) {
                return;
            }
            tileBusy = true;
            setTilesClickable(false);
            // appMinVersion is null until checkOneOnOneEligibility has read the server config.
            if (VideoConsultationUtility.isUpdateRequired(appMinVersion)) {
                // Closing the dialog lets the tiles work again, since no screen was opened.
                VideoConsultationUtility.showUpdateDialog(getActivity(), (di, i)-> onUpdateDialogClosed(di, i));
            } else {

                new YMKLauncherEvent.Builder(YMKLauncherEvent.TileType.BEAUTY_ADVISER, YMKLauncherEvent.Operation.CLICK).send();
                PermissionRequest request = VideoConsultationUtility.permissionBuilder(getActivity()).build();
                request.requestPermissions()
                        .subscribe(new PermissionRequest.PermissionCallback(request){
                                    @Override
                                    public void onPermissionGranted() {
                                        Intent intent = new Intent(getAppContext(), BAChatMenuActivity.class);
                                        // CLEAR_TOP together with finishActivity leaves the chat
                                        // menu as the only launcher-started screen on the stack.
                                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                        startActivity(intent);
                                        finishActivity();
                                    }
                                },
                                e1->onPermissionError(e1));
            }
        }
        private void onUpdateDialogClosed(DialogInterface di, int i) {
            tileBusy = false;
            setTilesClickable(true);
        }
        private void onPermissionError(Throwable e) throws Exception {
            tileBusy = false;
            setTilesClickable(true);
        }
    };

    /**
     * Opens the looks screen and finishes the launcher. The badge check runs before the click
     * event is built, so that event carries the new-badge flag when the extras badge was showing.
     */
    private final View.OnClickListener templatesClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (tileBusy) {
                return;
            }
            tileBusy = true;
            setTilesClickable(false);

            new YMKLauncherTileClicksEvent(YMKLauncherTileClicksEvent.LauncherTileName.Templates).send();
            NetworkManager networkManager = NetworkManager.getInstance();
            if (networkManager != null && networkManager.getNewBadgeState().hasNewBadge(NewBadgeState.BadgeItemType.ExtrasItem)) {
                YMKLauncherEvent.setHasNewBadge(true);
            }
            new YMKLauncherEvent.Builder(YMKLauncherEvent.TileType.LOOKS, YMKLauncherEvent.Operation.CLICK).send();

            Intent moreMakeupIntent = new Intent(getAppContext(), MoreMakeupActivity.class);
            startActivity(moreMakeupIntent);
            finishActivity();
        }
    };
    /**
     * Runs the action held by the tile listener for the left promote tile. bindTileListeners
     * installs it through LauncherUtility.setupPromoteTile.
     */
    private final LauncherUtility.TileClickListener leftCardClick = new LauncherUtility.TileClickListener() {
        @Override
        public void onClick(View v) {
            if (tileBusy) {
                return;
            }
            tileBusy = true;
            setTilesClickable(false);
            getAction().perform(getActivity());
        }
    };
    /**
     * Same as the left card listener, for the right promote tile. onActivityCreated also sets it
     * directly on promoteTile2.
     */
    private final LauncherUtility.TileClickListener rightCardClick = new LauncherUtility.TileClickListener() {
        @Override
        public void onClick(View v) {
            if (tileBusy) {
                return;
            }
            tileBusy = true;
            setTilesClickable(false);
            getAction().perform(getActivity());
        }
    };
    /**
     * Dims the camera button to 25% while it is pressed and restores it on up or cancel. Because
     * this listener always returns true the view never sees the touch for its own click handling,
     * so a click is made by hand when the finger lifts inside the view's bounds.
     */
    private final View.OnTouchListener makeupCamTouch = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            int actionCode = event.getActionMasked();
            switch (actionCode) {
                case MotionEvent.ACTION_DOWN :
                    String logMsg = "ACTION_DOWN";
                    Log.debug("YMK173022-0001", logMsg);
                    doAnimation(v, false);
                    logMsg = "ACTION_DOWN after doAnimation";
                    Log.debug("YMK173022-0001", logMsg);
                    break;
                case MotionEvent.ACTION_UP :
                    logMsg = "ACTION_UP";
                    Log.debug("YMK173022-0001", logMsg);
                    float x = event.getX();
                    float y = event.getY();
                    // Bounds are in the view's own coordinates. For a 200 by 100 view, lifting at
                    // (210, 50) gives x past the width: no click, only the alpha restore.
                    boolean hit = x >= 0 && x <= v.getWidth() && y >= 0 && y <= v.getHeight();
                    if (hit) {
                        logMsg = "ACTION_UP performClick start";
                        Log.debug("YMK173022-0001", logMsg);
                        v.performClick();
                        logMsg = "ACTION_UP performClick end";
                        Log.debug("YMK173022-0001", logMsg);
                        this.doAnimation(v, true);
                    } else {
                        doAnimation(v, true);
                    }
                    logMsg = "ACTION_UP after doAnimation";
                    Log.debug("YMK173022-0001", logMsg);
                    break;
                case MotionEvent.ACTION_CANCEL :
                    logMsg = "ACTION_CANCEL";
                    Log.debug("YMK173022-0001", logMsg);
                    doAnimation(v, true);
                    logMsg = "ACTION_CANCEL after doAnimation";
                    Log.debug("YMK173022-0001", logMsg);
                    break;
            }

            // Returning true consumes every event, including the synthetic cancel sent from
            // onResume, so the button's alpha is always reset here.
            return true;
        }

        private void doAnimation(View v, boolean enabled) {
            v.setAlpha(enabled ? 1F : 0.25F);
        }
    };
    /**
     * Shared with launchCamera, so a camera-tab tap and a tile tap run the same code.
     */
    private final View.OnClickListener makeupCamClick = new MakeupCamTileClickListener(this);
    /**
     * Opens the settings screen and finishes the launcher. As with the looks tile, the badge flag
     * is set before the click event is sent.
     */
    private final View.OnClickListener settingClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (tileBusy) {
                return;
            }
            tileBusy = true;
            setTilesClickable(false);

            new YMKLauncherTileClicksEvent(YMKLauncherTileClicksEvent.LauncherTileName.Setting).send();
            NetworkManager networkManager = NetworkManager.getInstance();
            if (networkManager != null && networkManager.getNewBadgeState().hasNewBadge(NewBadgeState.BadgeItemType.LauncherSettingItem)) {
                YMKLauncherEvent.setHasNewBadge(true);
            }
            new YMKLauncherEvent.Builder(YMKLauncherEvent.TileType.SETTING, YMKLauncherEvent.Operation.CLICK).send();

            Intent settingIntent = new Intent(getAppContext(), SettingActivity.class);
            startActivity(settingIntent);
            finishActivity();
        }
    };
    /**
     * Dims a tile to 25% while it is pressed. onResume installs it on each tile through
     * setupPressStates and clears any press left from before.
     */
    private final ObservableRelativeLayout.OnPressStateChangeListener pressListener = new ObservableRelativeLayout.OnPressStateChangeListener() {
        @Override
        public void onPressStateChanged(ObservableRelativeLayout sender, boolean isPressed) {
            sender.setAlpha(isPressed ? 0.25F : 1F);
        }
    };
    /**
     * Opens the Uri that setupDfpBanner stored in the view tag, then sends a click event for the
     * current dfp banner. sendPromoteTileEvent skips the event when no banner is set.
     */
    private final View.OnClickListener bannerClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            openDeepLink((Uri) v.getTag());
            sendPromoteTileEvent(YMKLauncherPromoteTileEvent.Operation.CLICK, BannerUtils.BannerAdUnitType.DEDEFP.getName(), dfpBanner);
        }
    };
    /**
     * Added in registerListeners and removed in onDestroyView. On any account change it drops
     * cached follow states and adviser status, then queries the adviser status again when a user
     * is signed in.
     */
    private final AccountManager.AccountListener accountListener = new AccountManager.AccountListener() {
        @Override
        public void onAccountChanged(UserInfo info) {

            if (feedAdapter != null && feedAdapter.followMap != null)
                feedAdapter.followMap.clear();
            VideoConsultationUtility.clearBaStatus();
            if (info != null) {
                updateBaStatus(info.id);
            }
        }
    };
    /**
     * Added in onCreateView and removed in onDestroy, so it outlives the view. It marks the feed
     * for refresh; card templates are only fetched again when the launcher is the current tab and
     * resumed.
     */
    private final AccountManager.AccountListener accountListener2 = new AccountManager.AccountListener() {
        @Override
        public void onAccountChanged(UserInfo info) {
            Log.debug();

            if (feedAdapter != null) {
                feedAdapter.needRefresh = true;
                feedAdapter.refreshData();
            }

            if (isCurrentTab && isResumed()) {
                requestCardTemplates();
            }
        }
    };
    /**
     * Static so it needs no fragment. When its event ends, later banner refreshes no longer count
     * as the first ad request.
     */
    public static class CountlyCallback implements EventCallback {

        @Override
        public void onEventStart(String featureName, String eventName) {
        }

        @Override
        public void onEventEnd(String featureName, String eventName) {
            adFirstRequest = false;

        }
    }

    /**
     * Checks device support before anything else, so an unsupported device only gets a toast and
     * the tiles stay enabled. Otherwise it asks for camera permissions and opens skin care on
     * grant.
     */
    private final View.OnClickListener skinCareClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (isDeviceUnsupported()) return;
            // A busy flag or a dead activity drops the tap before any permission dialog opens.
            if (!tileBusy && ActivityUtils.isAlive(getActivity())) {
                YMKSkincareLivecam.setSource(YMKSkincareLivecam.Source.LAUNCHER);
                tileBusy = true;
                setTilesClickable(false);

                PermissionRequest request = PermissionHelper.buildPermissionDialog(getActivity(), R.string.permission_camera_fail)
                        .setRequiredPermissions(CameraCtrl.getRequiredPermissions())
                        .setOptionalPermissions(CameraCtrl.getOptionalPermissions())
                        .build();
                request.requestPermissions()
                        .subscribe(new PermissionRequest.PermissionCallback(request, 1) {
                            @Override
                            public void onPermissionGranted(){
                                openSkinCare();
                            }
                        }, RxSchedulers.ERROR_CONSUMER);
            }
        }
    };


    /**
     * Static accessor that sets the flag on the given fragment and returns the same value, so
     * callers can use it inside an expression.
     */
    static boolean setShowEventPending(LauncherFragment fragment, boolean pending) {
        fragment.showEventPending = pending;
        return pending;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        DebugLog.TraceSection traceSection = DebugLog.trace("LauncherFragment", "onCreateView");
        // The returned state stream is stored here; nothing shown subscribes to it.
        nativeAdState = adManager.observeState();
        View view = inflater.inflate(R.layout.fragment_launcher, container, false);
        // Sets up the list, the refresh layout and the footer from the superclass; contentListView
        // is only valid after this call.
        initListView(inflater, view, null, Integer.valueOf(R.layout.bc_view_pf_footer));
        isViewInitialized = true;
        listView = (ListView) contentListView;
        // Consultation mode picks the older header layouts; the new layouts get their heights from
        // setupHeaderHeights below.
        if (QuickLaunchPreferenceHelper.QuickLaunchSettings2.isConsultationModeEnabled()) {
            mainHeader = inflater.inflate(R.layout.launcher_main_layout, listView, false);
            cameraHeader = inflater.inflate(R.layout.launcher_camera_layout, listView, false);
        } else {
            mainHeader = inflater.inflate(R.layout.launcher_main_new_layout, listView, false);
            cameraHeader = inflater.inflate(R.layout.launcher_camera_new_layout, listView, false);
            if (!LowMemoryRestriction.isLauncherCardsDisabled()) {
            }
        }
        // The footer is dropped in consultation mode or when the page is restricted on low memory.
        // isFooterHidden also sets the camera area's bottom space to zero.
        if (isFooterHidden()) {
            listView.removeFooterView(footerView);
        }

        // Headers are added as not selectable, in order main, camera, then the live show card. Any
        // cards header added later by addCardsHeader comes after them.
        listView.addHeaderView(mainHeader, null, false);
        listView.addHeaderView(cameraHeader, null, false);
        if (liveShowCardView != null) {
            listView.addHeaderView(liveShowCardView, null, false);
        }
        listView.setHeaderDividersEnabled(false);
        if (!QuickLaunchPreferenceHelper.QuickLaunchSettings2.isConsultationModeEnabled()) {
            setupHeaderHeights();
        }
        // Registered here and removed in onDestroy, so account changes are heard even between view
        // recreations.
        AccountManager.addListener(accountListener2);

        // A new controller per view. loadAdLimits reads the ad unit config right after, and
        // adFirstRequest starts over for this view.
        adController = new AdController();
        loadAdLimits();
        adFirstRequest = true;
        traceSection.close();

        // The unzipped animation folder is the marker: once download and unzip have filled it,
        // later launches skip the request.
        File config=new File(DownloadFolderHelper.getAcneAnimationFolder());
        if(AcneDaily.isEnabled()&&!config.exists()){
            DisposableHost activity= (DisposableHost) getActivity();
            if(activity!=null){
                // The activity owns the disposable, so the request is disposed with the activity
                // rather than with this fragment.
                activity.addDisposable(requestAcneAnimation());
            }
        }
        meraAD = new Meri_Add_Wali_Class(getActivity());
        return view;
    }


    /**
     * Looks up download info for the single acne animation template. The first item's URL is then
     * downloaded and unzipped on the computation scheduler. The returned disposable covers only
     * this lookup.
     */
    public static Disposable requestAcneAnimation() {
        return new NetworkRequests.MakeupTemplateBaseRequest(Lists.newArrayList("ymk_acne_turn_head_animation"))
                        .fetch().observeOn(io.reactivex.schedulers.Schedulers.computation()).subscribe((Consumer<DownloadResponse>) (response) -> {
                    onAcneDownloadResponse(response);
                },  (Consumer<Throwable>) (e1) -> {
                    onAcneDownloadError(e1);
                });
    }


    /**
     * Uses only the first item. An empty item list makes get(0) throw inside the consumer, and
     * RxJava routes that to the error consumer, which logs it.
     */
    private static void onAcneDownloadResponse(DownloadResponse response) throws Exception {
        Log.debug("LauncherFragment","GetDownloadItemResponse success");
        DownloadResponse.DownloadItem item=response.getItems().get(0);
        downloadAnimationFile(item.url);
    }

    private static void onAcneDownloadError(Throwable e1) throws Exception {
        Log.error("LauncherFragment","GetDownloadItemResponse error"+e1);
    }

    /**
     * Downloads into the temporary acne folder with the shared retry limit, then unzips into the
     * final folder. The final folder only appears after a full download, which keeps the existence
     * check in onCreateView meaningful.
     */
    private static Disposable downloadAnimationFile(URI url){
        final File dest=new File(DownloadFolderHelper.getTempAcneAnimationFolder());
        return new DownloadTasks.Builder()
                .setUri(url)
                .setDownloadFile(dest)
                .setRetryLimit(RetryPolicy.getRetryLimit())
                .build(NetworkTaskManagerProvider.getInstance())
                .toSingle()
                .observeOn(io.reactivex.schedulers.Schedulers.computation())
                .subscribe((Consumer<NetworkResult>) ( result)->{
                    unzipAnimation(dest,result);
                },  (Consumer<Throwable>) (e1) -> {
                    onDownloadError(e1);
                });

    }

    /**
     * Creates the target folder first, because the unzip writes into it.
     */
    private static void unzipAnimation(File file, NetworkResult result) throws Exception {
        Log.debug("LauncherFragment","download success");
        String folderPath=DownloadFolderHelper.getAcneAnimationFolder();
        File folder = new File(folderPath);
        if (!folder.exists())
            folder.mkdirs();
        UnzipHelper.unzip(file, folder);
    }


    private static void onDownloadError(Throwable e1) throws Exception {
        Log.error("LauncherFragment","download error "+e1);
    }


    /**
     * Unregisters the listeners tied to the fragment's lifetime rather than its view, and releases
     * the ad controller and live show unit.
     */
    @Override
    public void onDestroy() {
        AccountManager.removeListener(accountListener2);
        RefreshManager.followRefresher.removeListener(followListener);
        if (receiverRegistered) {
            receiverRegistered = false;
            NetworkUtils.unregisterReceiver(AppContext.getContext(), netReceiver);
        }

        horoscopeShown = false;

        if (adController != null) {
            adController.destroy(getActivity());
            adController.release();
        }

        if (liveShowUnit != null) {
            liveShowUnit.release();
        }
        LauncherActivity activity = (LauncherActivity)getActivity();
        // With preload on, onStop has already reset the banners, so they are only reset here when
        // preload is off.
        if (activity != null && !activity.isBannerPreloadEnabled() && bannerRequest != null) {
            LauncherBannerRequest.resetBanners(bannerRequest);
        }

        super.onDestroy();


    }

    /**
     * Uses the superclass footer with a fixed light grey background.
     */
    @Override
    public void setupFooter() {
        super.setupFooter();
        footerView.setBackgroundColor(Color.parseColor("#DFDFDF"));
    }

    /**
     * Adds the cards header to the list once and then sets up the horoscope and cards.
     * onTabSelected and onNetworkAvailable call it until the horoscope has been shown.
     */
    @SuppressWarnings("all")
    private void addCardsHeader() {
        // A detached fragment has no context to inflate with.
        if (getContext() == null)
            return;

        if (cardsLayout == null) {
            cardsLayout = (LinearLayout) LayoutInflater.from(getContext()).inflate(R.layout.launcher_cards_layout, listView, false);
            listView.addHeaderView(cardsLayout, null, false);
        } else {
            // The header is added once; a later call sets it up again as it would a new one.
            cardsLayout.setVisibility(View.GONE);
        }

        // A header that is already showing, or consultation mode, only needs fresh show events.
        // Otherwise the horoscope and cards are set up, and showCards later makes the header
        // visible.
        if (cardsLayout.getVisibility() == View.VISIBLE || QuickLaunchPreferenceHelper.QuickLaunchSettings2.isConsultationModeEnabled()) {
            sendCardShowEvents(true, true, true, true);
        } else {
            setupHoroscope();
            setupCards();
        }
    }

    /**
     * True in consultation mode or when the page is restricted on low memory. onCreateView removes
     * the footer and computeCameraAreaHeight leaves out the bottom space in these cases.
     */
    private boolean isFooterHidden() {
        return QuickLaunchPreferenceHelper.QuickLaunchSettings2.isConsultationModeEnabled() || LowMemoryRestriction.isLauncherBcPageDisabled();
    }

    /**
     * Sizes the main header from the screen width on the list's first usable layout, then removes
     * its own listener. If the activity is not alive the listener stays and tries again on the
     * next layout.
     */
    private void setupHeaderHeights() {
        listView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            final float mainHeaderRatio = 8F / 7F;
            final float cameraAreaRatio = 4F / 3F;

            @Override
            public void onLayoutChange(View view, int left, int top, int right, int bottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom) {
                DebugLog.TraceSection traceSection = DebugLog.trace("LauncherFragment", "mTrendingList.onLayoutChange");
                final Activity activity = getActivity();
                if (ActivityUtils.isAlive(activity)) {
                    // Main header height is the screen width divided by 8/7. A 360 dp wide screen
                    // at density 3 gives 1080 px, so the header is 945 px tall.
                    int horizontalSpacerHeight = (int) (ResourceUtils.dpToPx(activity.getResources().getConfiguration().screenWidthDp) / mainHeaderRatio);
                    int cameraAreaHeight = computeCameraAreaHeight(view, horizontalSpacerHeight);
                    if (QuickLaunchPreferenceHelper.QuickLaunchSettings2.isConsultationModeEnabled()) {
                        applyCameraAreaHeight(cameraAreaHeight);
                    }
                    applyMainHeaderHeight(horizontalSpacerHeight);
                    view.removeOnLayoutChangeListener(this);
                }
                traceSection.close();
            }

            // Camera area is whatever the list height leaves after the main header and bottom
            // space. With a 2000 px list, a 945 px header and 150 px bottom space that gives 905
            // px. If the result is below launcher_camera_area_container_height, the width divided
            // by 4/3 is used instead: 1080 / (4/3) = 810, so 2000 - 810 - 150 = 1040 px.
            private int computeCameraAreaHeight(View view, int horizontalSpacerHeight) {
                int bottomSpace = isFooterHidden() ? 0 : (int) Globals.getInstance().getResources().getDimension(R.dimen.launcher_bottom_space);
                int cameraAreaHeight = view.getMeasuredHeight() - horizontalSpacerHeight - bottomSpace;
                if (cameraAreaHeight <
                        Globals.getInstance().getResources().getDimension(R.dimen.launcher_camera_area_container_height)) {
                    int launcherCameraAreaHeight = (int) (Globals.getInstance().getResources().getDisplayMetrics().widthPixels / cameraAreaRatio);
                    cameraAreaHeight = view.getMeasuredHeight() - launcherCameraAreaHeight - bottomSpace;
                }
                return cameraAreaHeight;
            }

            private void applyCameraAreaHeight(int cameraAreaHeight) {
                // Layout params are only replaced when the height changes, so no extra layout pass
                // is requested.
                if (cameraHeader.getLayoutParams().height != cameraAreaHeight) {
                    ViewGroup.LayoutParams layoutParams = cameraHeader.getLayoutParams();
                    layoutParams.height = cameraAreaHeight;
                    cameraHeader.setLayoutParams(layoutParams);
                }
            }

            private void applyMainHeaderHeight(int newHeight) {
                // The cast holds because the header was inflated with the list as root, which
                // gives it AbsListView layout params. Changing the height alone does not lay the
                // view out again; setLayoutParams requests that.
                final AbsListView.LayoutParams param = (AbsListView.LayoutParams)mainHeader.getLayoutParams();
                param.height = newHeight;
                Globals.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mainHeader.setLayoutParams(param);
                    }
                });
            }
        });
    }

    /**
     * Binds every tile and header view, wires listeners and trackers, resets the editor's shared
     * state, and builds the feed adapter. viewsBound is set last, so onTabSelected does nothing
     * before this completes.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        DebugLog.TraceSection traceSection = DebugLog.trace("LauncherFragment", "onActivityCreated");
        super.onActivityCreated(savedInstanceState);
        activityCreated = true;
        // Never added to the view tree; it is only used for the visibility helpers overridden in
        // VisibilityScrollView.
        scrollView = new LauncherFragment.VisibilityScrollView(getContext());
        bannerViewPager = findView(R.id.launcher_banner_viewpager);
        liveOverlayPager = findView(R.id.liveOverlayPager);
        liveOverlayPager.setDelegateView(bannerViewPager);
        bannerIndicator = findView(R.id.launcher_banner_viewpager_indicator);
        extraBtn = findView(R.id.launcherExtra);
        settingBtn = findView(R.id.launcherSettingButton);
        naturalMakeupBtn = findView(R.id.launcherNaturalMakeupBtn);
        oneOnOneBtn = findView(R.id.one_on_one);
        oneOnOneBaBtn = findView(R.id.one_on_one_ba);

        oneToOneImage = findView(R.id.one_to_one_tile_image_view);
        oneToOneBackground = findView(R.id.one_to_one_tile_background);
        oneToOneTitle = findView(R.id.one_to_one_tile_title);
        dfpTile = findView(R.id.launcher_dfp_parent);
        nativeAdTile = findView(R.id.launcher_native_ad_tile);
        // Gives the native ad controller its tile; onDestroyView releases it again.
        adManager.attach(nativeAdTile);
        promoteTile1 = findView(R.id.launcherPromoteTile1);
        promoteTile2 = findView(R.id.launcherPromoteTile2);
        // The brand wall button is looked up before the skin care views. In consultation mode only
        // the camera-header skin care button is set up, so skinCareTile stays null.
        setupBrandWallBtn();
        if (QuickLaunchPreferenceHelper.QuickLaunchSettings2.isConsultationModeEnabled()) {
            setupSkinCareCamBtn();
        } else {
            setupSkinCareTile();
        }
        makeupCamBtn = findView(R.id.launcherMakeupCamBtn);
        // The touch listener consumes every event, so the click listener only runs through the
        // performClick call inside it.
        makeupCamBtn.setOnTouchListener(makeupCamTouch);
        makeupCamBtn.setOnClickListener(makeupCamClick);
        // The "try more cameras" hint shows until the user has tried them, and never in
        // consultation mode. KitKat and older get a different string.
        if (!QuickLaunchPreferenceHelper.QuickLaunchSettings2.isConsultationModeEnabled() && !PreferenceHelper.hasTriedMoreCam()) {
            tryMoreCamBtn = findView(R.id.tryMoreCamBtn);
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
                tryMoreCamBtn.setText(R.string.skin_makeup_try_them);
            }
            tryMoreCamBtn.setVisibility(View.VISIBLE);
        }
        bannerTileImage = findView(R.id.launcher_banner_tile);
        naturalMakeupBtn.setOnClickListener(noopClick);
        // The plain one-on-one tile gets its listener later from updateOneOnOneTile, once its
        // banner is known. promoteTile1 gets one from bindTileListeners.
        oneOnOneBaBtn.setOnClickListener(oneOnOneClick);
        promoteTile2.setOnClickListener(rightCardClick);
        extraBtn.setOnClickListener(templatesClick);
        settingBtn.setOnClickListener(settingClick);

        // A ListView keeps only one scroll listener, so this one passes each callback to the
        // trending listener first and then to the bottom bar listener.
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {

            private final List<AbsListView.OnScrollListener> listeners = ImmutableList.of(
                    new TrendingScrollListener(),
                    new BottomBarScrollListener()
            );

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                for (AbsListView.OnScrollListener listener : listeners) {
                    listener.onScrollStateChanged(view, scrollState);
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                for (AbsListView.OnScrollListener listener : listeners) {
                    listener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
                }
            }
        });
        horizontalScroll = findView(R.id.launcherTilesScrollView);
        ViewGroup content = findView(R.id.launcherTilesRegion);
        TileScrollTouchListener tilesListener = new TileScrollTouchListener(horizontalScroll, content, false, null, true);
        horizontalScroll.setOnTouchListener(tilesListener);
        // Tracks which of the seven tiles are on screen inside the horizontal tile strip;
        // impression and rotation checks read it.
        tileTracker = new ViewVisibilityTracker(content,
                dfpTile, brandWallBtn,
                nativeAdTile, promoteTile1, promoteTile2,
                oneOnOneBtn, oneOnOneBaBtn);
        // Tracks whether the top banner pager is on screen, for checkBannerImpressions.
        mainTracker = new ViewVisibilityTracker(findView(R.id.launcher_main_area),
                bannerViewPager);
        // The next launcher show event is marked as the first show.
        showEventPending = true;
        if (!QuickLaunchPreferenceHelper.QuickLaunchSettings2.isConsultationModeEnabled()) {
            tilesListener.setOnScrollStateChangedListener(this::onTilesScrollStateChanged);
        }
        if (!StoreProvider.CURRENT.isChina()) {
            YMKNetworkAPI.init(getActivity());
        }
        registerListeners();
        Log.debug("LauncherFragment", "setIntentFromCamera to false");
        // Clears the editor's shared status so no earlier editing state carries into a new
        // session.
        StatusManager.getInstance().setDirty(false);
        StatusManager.getInstance().setLocked(false);
        StatusManager.getInstance().setEnabled(false);
        StatusManager.getInstance().setDetectedFaces(Collections.emptyList());
        StatusManager.getInstance().setBeautyMode(BeautyMode.UNDEFINED);
        StatusManager.getInstance().setMakeupMode(MakeupMode.UNDEFINED, true);
        // Zero means no value stored yet. The first run reads the GL maximum texture size and
        // saves it, and later runs read the saved value.
        int textureMaxSize = PreferenceHelper.getInt("TEXTURE_MAX_SIZE", 0);
        if (0 == textureMaxSize) {
            textureMaxSize = GlInfo.maxTextureSize;
            PreferenceHelper.setInt("TEXTURE_MAX_SIZE", textureMaxSize);
        }
        Log.debug("LauncherFragment", "GL_MAX_TEXTURE_SIZE=" + textureMaxSize);
        if (PreferenceHelper.isFirstLaunch()) {
            PreferenceHelper.setPhotoQuality(PhotoQuality.HIGH);
            PreferenceHelper.initCameraDefaults();
            PreferenceHelper.initEditDefaults();
            Integer cpuClockFreq = DeviceUtils.getMaxCpuFrequency();
            if (null != cpuClockFreq) {
                cpuClockFreq.toString();
            }
        }

        ConsultationModeUnit.setupPreviewText(findView(R.id.consultation_mode_preview_text));

        if (QuickLaunchPreferenceHelper.QuickLaunchSettings2.isConsultationModeEnabled() && !isPromotionHandled()) {
            openPromotion();
        }
        setupAppIndex();
        // The adapter subclass keeps the feed off while trending is restricted on low memory,
        // whatever setFeedEnabled is asked.
        feedAdapter = new FollowingPostAdapter(getActivity(), listView, R.layout.bc_view_item_following_post, null, null, new PostListFragment.ItemCallback()) {
            @Override
            public void setFeedEnabled(boolean enabled) {
                super.setFeedEnabled(!LowMemoryRestriction.isLauncherTrendingDisabled() && enabled);
            }
        };
        // Pull-to-refresh stays off until updateTrendingCard finds the trending card in the
        // template list.
        refreshLayout.setEnabled(false);
        BaiduAutoUpdateUtils.INSTANCE.checkUpdate(getActivity());
        bindActivityStreams();
        traceSection.close();

        // Debug or test builds turn the logo into a shortcut to the test settings screen.
        if (AppContext.isDebugBuild() || TestConfigHelper.getInstance().isTestMode()) {
            findView(R.id.launcherLogo).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent testSettingIntent = new Intent(getAppContext(), TestSettingActivity.class);
                    startActivity(testSettingIntent);
                }
            });
        }
        viewsBound = true;
        // If the launcher tab is already selected, the selection work that was skipped while views
        // were unbound runs now.
        if (isTabSelected()) {
            onTabSelected(MainActivity.TabPage.ADD.getIndex());
        }
    }

    /**
     * Updates tile impressions only once the horizontal tile strip has stopped scrolling.
     */
    private void onTilesScrollStateChanged(int scrollState) {
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
            Log.debug("LauncherTileBanner", "send show event from OnScrollStateChangedListener");
            this.updateTileBanners();
        }

    }

    /**
     * The hosting activity must implement both ActivityProvider and DisposableHost, since the
     * casts below throw otherwise. Both subscriptions are owned by the activity.
     */
    private void bindActivityStreams() {
        FragmentActivity activity = getActivity();
        if (ActivityUtils.isAlive(activity)) {
            ActivityProvider activityProvider = (ActivityProvider) activity;
            DisposableHost disposableHost = (DisposableHost) activity;
            final Observable<Activity> stream = activityProvider.observeActivity();
            disposableHost.addDisposable(bindSession(stream));
            disposableHost.addDisposable(bindActivation(stream));
        }

        Toaster.setBackgroundColor(ResourceUtils.getColor(R.color.alert_dialog_background_color_pink));
    }

    private Disposable bindSession(Observable<Activity> stream) {
        // take(1) runs the startup work once, on the first activity emission, on the main thread;
        // errors are dropped by the empty consumer.
        return stream.take(1L).observeOn(RxSchedulers.mainThread()).subscribe(startupSubscriber, io.reactivex.internal.functions.Functions.emptyConsumer());
    }

    /**
     * Loads the session profile, starts model init, and runs the system update check, in that
     * order.
     */
    private final Consumer<Object> startupSubscriber = new Consumer<Object>() {
        @Override public void accept(Object o) throws Exception {
            initSessionState();
            initVenusModel();
            checkSystemUpdate();
        }

        private void initSessionState() {
            SessionUtils.loadProfile();
        }

        private void initVenusModel() {
            // Model init runs on the shared thread pool so the main thread is not blocked, and any
            // failure is only logged.
            AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
                @Override public void run() {
                    try {
                        VenusModelInitializer.initialize();
                    } catch (Throwable e) {
                        Log.error("LauncherFragment", "VenusModel init failed.", e);
                    }
                }
            });
        }
    };

    private Disposable bindActivation(Observable<Activity> stream) {
        // No take here, so the purchase check runs on every activity emission, not just the first.
        return stream.observeOn(RxSchedulers.mainThread()).subscribe(iapSubscriber, io.reactivex.internal.functions.Functions.emptyConsumer());
    }

    private final Consumer<Object> iapSubscriber = new Consumer<Object>() {
        @Override public void accept(Object o) throws Exception {
            checkIapPurchase();
            CheckPurchaseTask.INSTANCE.checkPurchase();
        }

        private void checkIapPurchase() {
            // The purchase cache updates on the io scheduler, and afterPurchaseChecked then runs
            // on the main thread.
            io.reactivex.Completable.fromRunnable((Runnable) PurchaseHelper.Cache::update)
                    .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribe(() -> afterPurchaseChecked(), RxSchedulers.ERROR_CONSUMER);
        }

        private void afterPurchaseChecked() throws Exception {
            final UserInfo userInfo = AccountManager.getAccountInfo();
            if (userInfo != null) {
                updateBaStatus(userInfo.id);
            } else {
                VideoConsultationUtility.clearBaStatus();
            }

            if (getActivity() != null && getActivity().getIntent() != null) {
                Intent intent = getActivity().getIntent();
                // The extra defaults to true, so the first pass requests SKU data. Writing false
                // into the same intent stops later emissions for that intent from asking again.
                if (intent.getBooleanExtra("FLAG_QUERY_SKU", true)) {
                    intent.putExtra("FLAG_QUERY_SKU", false);
                    SkuRequester.requestSkuData(getActivity());
                }
            }

            SkuUnit.clearSkuWhiteList();
            SkuSetUnit.clearExcludedSkuSetIds();
        }
    };

    /**
     * Shows the launcher skin care tile and gives it the skin care click listener unless
     * consultation mode is on.
     */
    private void setupSkinCareTile() {
        skinCareTile = findView(R.id.launcherSkinCareTile);
        if (QuickLaunchPreferenceHelper.QuickLaunchSettings2.isConsultationModeEnabled()) {
            skinCareTile.setVisibility(View.GONE);
        } else {
            skinCareTile.setVisibility(View.VISIBLE);
            skinCareTile.setOnClickListener(skinCareClick);
        }
    }

    private void setupSkinCareCamBtn() {
        skinCareCamBtn = findView(R.id.launcherSkinCareCamBtn);
        if (QuickLaunchPreferenceHelper.QuickLaunchSettings2.isConsultationModeEnabled()) {
            skinCareCamBtn.setVisibility(View.GONE);
        } else {
            skinCareCamBtn.setVisibility(View.VISIBLE);
            skinCareCamBtn.setOnClickListener(skinCareClick);
        }
    }

    /**
     * Hides the brand wall in consultation mode; otherwise it only sets the click handler, and
     * refreshBrandWall decides visibility.
     */
    private void setupBrandWallBtn() {
        brandWallBtn = findView(R.id.launcherBrandWallBtn);
        if (QuickLaunchPreferenceHelper.QuickLaunchSettings2.isConsultationModeEnabled()) {
            brandWallBtn.setVisibility(View.GONE);
        } else {
            brandWallBtn.setOnClickListener(brandWallClick);
        }
    }

    /**
     * Shows the brand wall right away from a cached flag, then asks the server and updates the
     * cache and the view. The key is scoped per user, so accounts keep separate results. On error
     * the cached visibility stays.
     */
    private void refreshBrandWall() {
        brandWallBtn = findView(R.id.launcherBrandWallBtn);
        if (QuickLaunchPreferenceHelper.QuickLaunchSettings2.isConsultationModeEnabled()) {
            return;
        }
        final String cacheKey = AccountManager.getUserScopedKey("CUSTOM_KEY_LAUNCHER_BRAND_CACHE");
        // A key that was never written reads as false from the store, so the tile starts hidden
        // until the first query answers.
        boolean show = KeyValueStore.getInstance().getBoolean(cacheKey);
        brandWallBtn.setVisibility(show ? View.VISIBLE : View.GONE);

        BrandWallInfo.query().done(new PromisedTask.Callback() {
            @Override
            protected void onDone(Object userTag) {
                onBrandWallInfo((BrandWallInfo) userTag);
            }

            protected void onBrandWallInfo(BrandWallInfo result) {
                boolean show = LauncherUtility.hasBrandWall(result);
                KeyValueStore.getInstance().putBoolean(cacheKey, show);
                brandWallBtn.setVisibility(show?View.VISIBLE:View.GONE);
            }

            @Override
            protected void onError(PromisedTask.TaskError error) {
                super.onError(error);
            }
        });
    }

    /**
     * Filled from server config by checkOneOnOneEligibility. appMinVersion stays null and minAge
     * stays 0 until that has run.
     */
    private String appMinVersion;
    private int minAge;
    /**
     * Runs once per resume or tab selection, because onPause and onTabUnselected set the flag
     * again. Each load starts the banner rotation over at index 0.
     */
    private void checkOneOnOneTile() {
        if (oneOnOneNeedsLoad) {
            oneOnOneNeedsLoad = false;

            if (oneOnOneBannerController != null) {
                oneOnOneBannerController.setCurrentIndex(0);
            }
            queryOneOnOneTile();
        }
    }

    private void queryOneOnOneTile() {
        // The user id is read before the request, so the result is matched with the account that
        // was signed in when the query started.
        final Long userId = AccountManager.getUserId();
        // A detached fragment has no activity to own the subscription, so nothing is queried.
        DisposableHost disposableHost = (DisposableHost) getActivity();
        if (disposableHost == null) {
            return;
        }
        disposableHost.addDisposable(
                DoNetworkManager.load().toSingle()
                        .flatMap((Function) ((Function<DoNetworkManager, SingleSource>) manager -> checkOneOnOneEligibility(manager)))
                        .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                        .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                        .subscribe(
                                (Consumer<Boolean>) inServiceHours -> onServiceHoursChecked(userId, inServiceHours),
                                (Consumer<Throwable>) e1-> onOneOnOneError(e1)
                        )
        );

    }

    /**
     * Each exception is a reason to hide the consultation tiles; onOneOnOneError handles it.
     * Config fields are only read when the whole chain down to appVer exists, and otherwise the
     * earlier values and the consult switch are left unchecked.
     */
    private SingleSource checkOneOnOneEligibility(DoNetworkManager manager) throws Exception{
        if (!CameraFeatureFlags.isLiveCamSupported()) {
            throw new Exception("Device not supported");
        }
        if (manager != null && manager.config != null && manager.config.misc != null && manager.config.misc.appVer != null) {
            appMinVersion = manager.config.misc.appVer.minimum;

            minAge = manager.config.misc.minAge;
            if (!manager.config.enableConsult) {
                throw new Exception("doNetworkManager.initResponse.enableConsult = " + manager.config);
            }
        }
        // A guest is refused whenever an age check is required, because there is no account age to
        // compare.
        if (VideoConsultationUtility.isAgeCheckRequired() && AccountManager.getAccountInfo() == null) {
            throw new Exception("Guest user under valid age");
        }
        // Fetches service hours and server time in parallel and compares them, so the result
        // depends on the server's clock rather than the device's.
        return io.reactivex.Single.zip(DoNetworkBrand.getServiceHours().toSingle(),
                DoNetworkMisc.getServerTime().toSingle(),
                (DoNetworkBrand.ServiceHoursResult result, DoNetworkMisc.ServerTime time) -> compareServiceHours(result,time));
    }

    private static Boolean compareServiceHours(DoNetworkBrand.ServiceHoursResult serviceHoursResult, DoNetworkMisc.ServerTime serverTime) throws Exception {
        // Either value missing makes this throw, which hides the tiles through the error path.
        if (serviceHoursResult == null || serverTime == null) throw new IllegalArgumentException("serviceHoursResult == null || serverTime == null");
        return VideoConsultationUtility.isInServiceHours(serviceHoursResult.getResult()
                , serverTime.getTime());
    }

    /**
     * A guest gets the general tile straight away; a signed-in user goes through the adviser check
     * first.
     */
    private void onServiceHoursChecked(Long userId, Boolean inServiceHours) throws Exception {
        if(userId == null) {
            updateOneOnOneTile(inServiceHours);
        } else {
            checkBaStatus(userId.longValue(), inServiceHours);
        }
    }
    private void onOneOnOneError(Throwable e1) throws Exception {
        DoNetworkManager.logger().error("LauncherFragment", "[checkOneOnOneTileShow] onError:" + e1);
        // Hiding is posted to the UI thread because the error path does not guarantee it.
        AppContext.runOnUiThread(() ->hideOneOnOneTiles());
    }

    /**
     * Asks whether the user is a beauty adviser and picks one of the two tiles, or hides both.
     */
    private void checkBaStatus(long userId, final Boolean inServiceHours) {
        DoNetworkBA.isBA(userId, true).done(new PromisedTask.Callback() {
            @Override
            protected void onDone(Object userTag) {
                onBaResult((DoNetworkBA.Result<DoNetworkBA.IsBAResult>) userTag);
            }

            protected void onBaResult(DoNetworkBA.Result<DoNetworkBA.IsBAResult> result) {
                // A non-null result marks the user as an adviser. Otherwise the age decides: with
                // minAge 18, a user aged 18 gets the general tile and is marked eligible, while a
                // user aged 17 sees neither tile.
                if (result.getResult() != null) {
                    showBaTile();
                } else if (AccountManager.getUserAge(new Date()) >= minAge) {
                    updateOneOnOneTile(inServiceHours);
                    VideoConsultationUtility.markEligible();
                } else {
                    hideOneOnOneTiles();
                }
            }

            @Override
            protected void onError(PromisedTask.TaskError e) {
                DoNetworkManager.logger().error("LauncherFragment", "[onError]isBA:" + e);
                Globals.runOnUiThread(() -> onBaCheckFailed(inServiceHours));
            }
            private void onBaCheckFailed(Boolean serviceHours) {
                // When the adviser check fails but the network is up, the general tile is still
                // shown; with no network both tiles are hidden.
                if (YMKNetworkAPI.isNetworkAvailable()) {
                    updateOneOnOneTile(serviceHours);
                } else {
                    hideOneOnOneTiles();
                }

            }
        });
    }

    /**
     * The adviser tile replaces the general tile, so at most one of them is visible.
     */
    private void showBaTile() {

        oneOnOneBaBtn.setVisibility(View.VISIBLE);
        oneOnOneBtn.setVisibility(View.GONE);
    }

    /**
     * Shows the general one-on-one tile with the current rotating banner, or a built-in image when
     * none has been downloaded. A null inServiceHours, as sent by rotation checks, leaves the
     * service-hours icon as it was.
     */
    private void updateOneOnOneTile(Boolean inServiceHours) {
        // Without granted permissions the banner is not refreshed, but the tile is still made
        // visible below.
        if (PermissionChecker.forActivity(getActivity()).pass()) {
            int lastDownloadIndex = oneOnOneBannerController != null ? oneOnOneBannerController.getCurrentIndex() : 0;
            // A new rotator starts from the previous rotator's index, so rotation moves on instead
            // of going back to the first banner.
            oneOnOneBannerController = new RotatingBanner(BannerUtils.BannerAdUnitType.ONE_ON_ONE, lastDownloadIndex);

            // first check if banner has downloaded
            BannerPrototype.BannerItem banner = oneOnOneBannerController.fetchBanners();
            // if no data has downloaded yet
            if (banner == null) {
                int defaultTileImage = R.drawable.ico_tile_ba_01_n;
                GlideApp.with(oneOnOneBtn).load(Integer.valueOf(defaultTileImage)).apply(com.bumptech.glide.request.RequestOptions.diskCacheStrategyOf(com.bumptech.glide.load.engine.DiskCacheStrategy.ALL)).into(oneToOneImage);
                oneToOneImage.setVisibility(View.VISIBLE);
                oneToOneTitle.setText(R.string.one_on_one_consultation_tile_default_new);
                oneToOneBackground.setImageDrawable(null);
                oneOnOneBtn.setOnClickListener(new OneOnOneClickListener(null));
                // Clearing the banner means later show and click events for this tile are skipped
                // by sendPromoteTileEvent.
                oneOnOneBanner = null;
            } else {
                GlideApp.with(oneOnOneBtn).load(banner.filePath)
                        .apply(com.bumptech.glide.request.RequestOptions.diskCacheStrategyOf(com.bumptech.glide.load.engine.DiskCacheStrategy.ALL)).into(oneToOneBackground);
                oneToOneImage.setVisibility(View.GONE);
                oneToOneTitle.setText(banner.source);
                // The shown time is the starting point for checkOneOnOneRotation's elapsed-time
                // test.
                oneOnOneShownAt = System.currentTimeMillis();
                oneOnOneBanner = banner;

                oneOnOneBtn.setOnClickListener(new OneOnOneClickListener(banner.uri));
                Globals.removeCallbacks(oneOnOneRefresh);
                // Any earlier rotation check is removed first, so only one is pending.
                postDelayed(oneOnOneRefresh, BannerUtils.getRotationPeriod(BannerUtils.BannerAdUnitType.ONE_ON_ONE.getName(), oneOnOneBanner.index - 1));
            }
        }
        oneOnOneBtn.setVisibility(View.VISIBLE);

        // If the tile is on screen now, the show event goes out at once; otherwise a one-shot
        // layout listener sends it after the next layout.
        if (tileTracker.isVisible(oneOnOneBtn)) {
            YMKLauncherPromoteTileEvent.setVisible(BannerUtils.BannerAdUnitType.ONE_ON_ONE.getName(), true);
            sendPromoteTileEvent(YMKLauncherPromoteTileEvent.Operation.SHOW, BannerUtils.BannerAdUnitType.ONE_ON_ONE.getName(), oneOnOneBanner);
            Log.debug("LauncherTileBanner", "send mOneOnOneBtn show event in showVideoConsultationUserTile");
        } else {
            if (oneOnOneLayoutListener == null) {
                oneOnOneLayoutListener = new OneOnOneLayoutListener();
            }
            oneOnOneBtn.addOnLayoutChangeListener(oneOnOneLayoutListener);
        }

        View newIcon = oneOnOneBtn.findViewById(R.id.one_to_one_new_icon);
        if (newIcon != null) {
            newIcon.setVisibility(LauncherUtility.isNewBadgeVisible("TILE_NEW_BADGE_ONE_TO_ONE") ? View.VISIBLE : View.GONE);
        }

        View serviceHoursIcon = oneOnOneBtn.findViewById(R.id.in_service_hours_icon);
        if (serviceHoursIcon != null && inServiceHours!=null) {
            // The icon shows only inside service hours and while the new badge is hidden.
            serviceHoursIcon.setVisibility((!inServiceHours || LauncherUtility.isNewBadgeVisible("TILE_NEW_BADGE_ONE_TO_ONE")) ? View.GONE : View.VISIBLE);
        }

        // Hiding the adviser tile keeps the two tiles mutually exclusive.
        oneOnOneBaBtn.setVisibility(View.GONE);
    }

    private void hideOneOnOneTiles() {
        oneOnOneBaBtn.setVisibility(View.GONE);
        oneOnOneBtn.setVisibility(View.GONE);
    }

    /**
     * Asks the launcher activity to preload its leave ad; any other host activity is skipped.
     */
    private void preloadLeaveAd() {
        FragmentActivity activity = getActivity();
        if (activity instanceof LauncherActivity) {
            DebugLog.TraceSection traceSection = DebugLog.trace("LauncherFragment", "preloadLeaveAd");
            ((LauncherActivity) activity).preloadLeaveAd();
            traceSection.close();
        }
    }

    /**
     * Loads the dfp tile once per resume or tab selection. The flag is set again in onPause and
     * onTabUnselected, and consultation mode always hides the tile.
     */
    private void loadDfpTile() {
        if (QuickLaunchPreferenceHelper.QuickLaunchSettings2.isConsultationModeEnabled()) {
            dfpTile.setVisibility(View.GONE);
            return;
        }
        if (dfpNeedsLoad) {
            dfpNeedsLoad = false;

            if (dfpBannerController != null) {
                dfpBannerController.setCurrentIndex(0);
            }

            refreshDfpBanner();
        }
    }

    /**
     * Makes a new rotator at the last index and shows its current banner. With nothing downloaded
     * yet, the tile is hidden and a download listener runs this method again later.
     */
    private void refreshDfpBanner() {
        if (bannerTileImage == null) {
            return;
        }
        final int lastDownloadIndex = dfpBannerController != null ? dfpBannerController.getCurrentIndex() : 0;
        dfpBannerController = new RotatingBanner(BannerUtils.BannerAdUnitType.DEDEFP, lastDownloadIndex);
        final BannerPrototype.BannerItem bannerItem = dfpBannerController.fetchBanners();
        if (bannerItem == null) {
            Log.debug("TileBanner", "No Data, Add Callback and wait");
            dfpTile.setVisibility(View.GONE);
            dfpBannerController.setDownloadListener(this::onDfpBannerDownloaded);
        } else {
            Log.debug("TileBanner", "Get banner: "+bannerItem.filePath);
            setupDfpBanner(bannerItem);
            Globals.removeCallbacks(dfpRefresh);
            // The next rotation check comes after the period for the current banner; any earlier
            // check is removed first.
            postDelayed(dfpRefresh, BannerUtils.getRotationPeriod(BannerUtils.BannerAdUnitType.DEDEFP.getName(), dfpBanner.index - 1));
        }
    }

    /**
     * The listener is cleared first so it fires only once, and the view work moves to the UI
     * thread.
     */
    private void onDfpBannerDownloaded() {
        Log.debug("TileBanner", "Banner Downloaded");
        dfpBannerController.setDownloadListener(null);
        Globals.runOnUiThread(this::reloadDfpBanner);
    }

    private void reloadDfpBanner() {
        refreshDfpBanner();
    }

    /**
     * Shows the banner image, stores its deep link as the view tag for bannerClick, and records
     * when it was shown. The show event waits for layout when the tile is not yet on screen.
     */
    private void setupDfpBanner(BannerPrototype.BannerItem banner) {
        bannerTileImage.setImageDrawable(banner.getDrawable());
        dfpTile.setVisibility(View.VISIBLE);
        bannerTileImage.setOnClickListener(bannerClick);
        if (banner.uri != null) {
            bannerTileImage.setTag(banner.uri);
        }
        dfpShownAt = System.currentTimeMillis();
        dfpBanner = banner;
        if (tileTracker.isVisible(dfpTile)) {
            YMKLauncherPromoteTileEvent.setVisible(BannerUtils.BannerAdUnitType.DEDEFP.getName(), true);
            sendPromoteTileEvent(YMKLauncherPromoteTileEvent.Operation.SHOW, BannerUtils.BannerAdUnitType.DEDEFP.getName(), dfpBanner);
            Log.debug("LauncherTileBanner", "send mDfpBtn show event in setupTileBannerContent");
        } else {
            if (dfpLayoutListener == null) {
                dfpLayoutListener = new DfpLayoutListener();
            }
            dfpTile.addOnLayoutChangeListener(dfpLayoutListener);
        }
    }

    /**
     * Sends a promote tile event for a banner; a null banner sends nothing. Show events are
     * skipped when the same banner index was the last one shown under that name, so index 3 shown
     * twice sends once, and a rotation to index 4 sends again. Click events are always sent.
     */
    private static void sendPromoteTileEvent(YMKLauncherPromoteTileEvent.Operation operation, String bannerName, BannerPrototype.BannerItem banner) {
        if (banner == null) {
            return;
        }

        if (operation == YMKLauncherPromoteTileEvent.Operation.SHOW) {
            if (YMKLauncherPromoteTileEvent.getLastShownOrder(bannerName) == banner.index) {
                return;
            }

            YMKLauncherPromoteTileEvent.setLastShownOrder(bannerName, banner.index);
        }

        YMKLauncherPromoteTileEvent.Builder event = new YMKLauncherPromoteTileEvent.Builder(operation).setBanner(banner);

        new YMKLauncherPromoteTileEvent(event).send();
    }

    private static void postDelayed(Runnable runnable, long delayMillis) {
        Globals.postDelayed(runnable, delayMillis);
    }

    /**
     * Rotates the dfp tile only when it is on screen and its full period has passed, counted in
     * whole seconds. With a 5000 ms period and 4.6 s elapsed, 4 < 5, so nothing happens, and the
     * next check comes from updateTileBanners.
     */
    private void checkDfpRotation() {
        if (dfpBanner == null) {
            return;
        }

        if (tileTracker.isVisible(dfpTile)) {
            int elapsedSeconds = (int)((System.currentTimeMillis() - dfpShownAt) / 1000L);
            long rotationPeriod = BannerUtils.getRotationPeriod(BannerUtils.BannerAdUnitType.DEDEFP.getName(), dfpBanner.index - 1);
            if (elapsedSeconds >= rotationPeriod / 1000L) {
                refreshDfpBanner();
            }
        }
    }

    /**
     * Same test for the one-on-one tile. The null argument leaves the service-hours icon as it is
     * while the banner changes.
     */
    private void checkOneOnOneRotation() {
        if (tileTracker.isVisible(oneOnOneBtn) && oneOnOneBanner!=null) {
            int elapsedSeconds = (int)((System.currentTimeMillis() - oneOnOneShownAt) / 1000L);
            long rotationPeriod = BannerUtils.getRotationPeriod(BannerUtils.BannerAdUnitType.DEDEFP.getName(), oneOnOneBanner.index - 1);
            if (elapsedSeconds >= rotationPeriod / 1000L) {
                updateOneOnOneTile(null);
            }
        }
    }

    private boolean isPromotionHandled() {
        return ConsultationModeUnit.isPromotionHandled(getActivity());
    }

    /**
     * Opens the consultation promotion's action URL and finishes the launcher. The intent flag
     * blocks this, and a failure shows an error dialog and keeps the launcher open.
     */
    private void openPromotion() {
        if (getActivity() == null ||
                getActivity().getIntent().getBooleanExtra("FLAG_PREVENT_GO_PROMOTION", false))
            return;

        if (ConsultationModeUnit.getPromotion().hasActionUrl()) {
            try {
                ActionUrlHelper.startActivityByActionUrl(ConsultationModeUnit.getPromotion().getActionUrl(), getActivity(), new Intent());
                getActivity().finish();
            } catch (Throwable e) {
                Log.debug("LauncherFragment", "ActionUrlHelper.startActivityByActionUrl failed", e);
                ConsultationLogger.logInfo("LauncherFragment", "ActionUrlHelper.startActivityByActionUrl failed", e);
                ActionUrlHelper.showErrorDialog(getActivity(), R.string.Message_Dialog_unsupported_deeplink,
                        new DialogInterface.OnClickListener(){
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
            }
        }
    }

    /**
     * Builds an app-indexing session for the launcher deep link from the package name and the
     * launcher host string. onStart starts it and onStop finishes it.
     */
    private void setupAppIndex() {
        appIndexSession = SessionManager.getInstance();

        appIndexSessionItem = appIndexSession.createSession(Uri.parse("android-app://" + AppContext.getContext().getPackageName() +
                "/ymk/" + getResources().getString(R.string.host_launcher) + "/?Type=&SourceType=appindexing&SourceId=launcher"),
                getResources().getString(R.string.appindex_title_launcher), "Makeup Camera Plus  - Makeover Studio");
    }

    /**
     * Pairs with unregisterListeners in onDestroyView: network badge updates and account changes
     * are heard only while the view exists.
     */
    private void registerListeners() {
        NetworkManager networkManager = NetworkManager.getInstance();
        if (networkManager != null) {
            networkManager.addListener(this);
        }
        AccountManager.addListener(accountListener);
    }

    private void unregisterListeners() {
        NetworkManager networkManager = NetworkManager.getInstance();
        if (networkManager != null) {
            networkManager.removeListener(this);
        }
        AccountManager.removeListener(accountListener);
    }

    @Override
    public void onDestroyView() {
        // Detaching the adapter and dropping cardsLayout means a recreated view gets a new adapter
        // and a freshly inflated cards header.
        listView.setAdapter(null);
        feedAdapter = null;
        cardsLayout = null;
        unregisterListeners();
        LauncherBannerRequest.cleanLiveAndBuiltInBanner();
        adManager.release();
        tileTracker.release();
        mainTracker.release();
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        DebugLog.TraceSection traceSection = DebugLog.trace("LauncherFragment", "onResume");
        // Counted before super.onResume, so the show event below sees this resume's number.
        ++resumeCount;
        super.onResume();


        if (liveShowUnit != null) {
            liveShowUnit.resume();
        }
        PreferenceStore.getInstance().save();
        // Clears press states left over from a tap that navigated away.
        dfpTile.setPressed(false);
        nativeAdTile.setPressed(false);
        setupPressStates(naturalMakeupBtn, oneOnOneBaBtn, oneOnOneBtn, skinCareTile, promoteTile1, promoteTile2, brandWallBtn);
        bindTileListeners();
        long now = System.currentTimeMillis();

        // A synthetic cancel at (-1, -1) goes through the touch listener and puts the camera
        // button back to full alpha.
        makeupCamBtn.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_CANCEL, -1F, -1F, 0));

        // The show event goes out while the page is visible or right after the activity was
        // created; only the first resume counts as not from resume.
        if (userVisible || activityCreated) {
            sendLauncherShowEvent(resumeCount != 1);
        }

        if (isCurrentTab) {
            if (skipNextResume) {
                skipNextResume = false;

            } else {
                onLauncherShown(true);
                sendCardShowEvents(true, true, true, true);
            }
        }

        Globals.getInstance().setPausedActivityName(null);
        // Makes the tiles usable again after a navigation set them busy.
        setTilesClickable(true);
        tileBusy = false;
        updateBadges();

        long lastImageId = StatusManager.getInstance().getImageId();
        // Releases the last edited image and resets the image ids to -1 with this page's tag, so
        // the next editing session starts empty.
        ViewEngine.getInstance().releaseImage(lastImageId);
        StatusManager.getInstance().clearImageStates();
        StatusManager.getInstance().setImageId(-1L, SESSION_TAG);
        StatusManager.getInstance().setImageIds(null, SESSION_TAG);
        BaseActivity.setSourceTag("");

        // In a live demo with auto start, the landscape camera opens after two seconds and the
        // launcher finishes.
        if (LiveDemoConfigHelper.getInstance().isEnabled() &&
                LiveDemoConfigHelper.getInstance().isAutoStart()) {
            Globals.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Intent videoCamIntent = new Intent(getAppContext(), CameraLandscapeActivity.class);
                    startActivity(videoCamIntent);
                    finishActivity();
                }
            }, 2000L);
        }
        // Card templates are fetched again only when an account change marked the feed for
        // refresh.
        if (feedAdapter != null && feedAdapter.needRefresh) {
            requestCardTemplates();
        }

        reportVisibleItems();
        refreshBrandWall();
        loadDfpTile();
        traceSection.close();


    }

    /**
     * Null entries are skipped because some tiles exist only in one layout; skinCareTile, for one,
     * is never looked up in consultation mode.
     */
    private void setupPressStates(ObservableRelativeLayout... layouts) {
        for (ObservableRelativeLayout layout : layouts) {
            if (layout != null) {
                layout.setOnPressStateChangeListener(pressListener);
                layout.setPressed(false);
            }
        }
    }

    private void setupCards() {
        horoscopeView = findView(R.id.daily_horo_fragment);
        noNetworkView = findView(R.id.launcher_horoscope_no_network);
        // The cards start pushed down by the bottom space, and the showCards animation brings them
        // to zero.
        bottomSpace = Globals.getInstance().getResources().getDimension(R.dimen.launcher_bottom_space);
        cardsLayout.setTranslationY(bottomSpace);

        requestCardTemplates();
    }

    /**
     * Fetches the list of enabled card template ids and applies it on the main thread. Errors are
     * ignored, so the cards keep their current state.
     */
    private void requestCardTemplates() {
        new NetworkRequests.TemplateIdsRequest().fetch().observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe(new Consumer() {
            @Override public void accept(Object templateIds) throws Exception {
                onTemplateIds((List) templateIds);
            }

            public void onTemplateIds(List<String> templateIdList) throws Exception {
                applyCards(templateIdList);
            }
        }, io.reactivex.internal.functions.Functions.emptyConsumer());
    }

    /**
     * Returns false without changes when there is no list or no cards header yet.
     */
    private boolean applyCards(Collection<String> templateIdList) {
        if (templateIdList != null && cardsLayout != null) {
            hideUnusedCards(templateIdList);
            reorderCards(templateIdList);
            updateTrendingCard(templateIdList);
            return true;
        }
        return false;
    }

    /**
     * Hides each mapped card whose id is missing from the list, but does not show listed ones. The
     * live schedule card is not hidden here; its template switch is set instead. For the list
     * ["card_target", "card_horoscope"], the live brand and feature room cards are hidden.
     */
    private void hideUnusedCards(Collection<String> templateIdList) {
        if (liveScheduleCard != null) {
            HashSet<String> templateIds = new HashSet<>(templateIdList);
            liveScheduleCard.setTemplateEnabled(templateIds.contains("card_live_schedule"));
        }
        for (String templateId : cardIdMap.keySet()) {
            if ("card_live_schedule".equals(templateId)) {
                continue;
            }
            if (templateIdList.contains(templateId)) {
                continue;
            }
            Integer resId = cardIdMap.get(templateId);
            if (resId == null) {
                continue;
            }
            View card = cardsLayout.findViewById(resId);
            if (card == null) {
                continue;
            }
            card.setVisibility(View.GONE);
        }
    }

    /**
     * Removing and re-adding each listed card moves it to the end in list order. Children [H, B,
     * T] with the list [T, H] become [B, T, H], so listed cards end up last in server order.
     */
    private void reorderCards(Iterable<String> templateIdList) {
        for (String templateId : templateIdList) {
            Integer resId = cardIdMap.get(templateId);
            if (resId == null) {
                continue;
            }
            View card = cardsLayout.findViewById(resId);
            if (card == null) {
                continue;
            }
            cardsLayout.removeView(card);
            cardsLayout.addView(card);
        }
    }

    /**
     * Feed and pull-to-refresh turn on only when the trending card is listed, trending is allowed
     * on this device, and consultation mode is off.
     */
    private void updateTrendingCard(Collection<String> templateIdList) {
        if (templateIdList.contains("card_trending") && feedAdapter != null && !LowMemoryRestriction.isLauncherTrendingDisabled() &&
                !QuickLaunchPreferenceHelper.QuickLaunchSettings2.isConsultationModeEnabled()) {
            feedAdapter.setFeedEnabled(true);
            refreshLayout.setEnabled(true);
        }
    }

    /**
     * Opens the cards header once: while it is not yet visible, it sets the slide-in that runs
     * when the horoscope shows. Without granted permissions nothing happens.
     */
    private void showCards(boolean withNet) {
        if (!PermissionChecker.forActivity(getActivity()).pass()) {
            return;
        }
        if (cardsLayout.getVisibility() != View.VISIBLE) {
            // After the live show card was closed, the horoscope no longer dismisses itself.
            if (horoscopeDismissed) {
                horoscopeFragment.setAutoDismiss(false);
            }
            horoscopeFragment.setOnShowListener(new Runnable() {
                @Override
                public void run() {
                    if (PermissionChecker.forActivity(getActivity()).pass()) {
                        ObjectAnimator oa = ObjectAnimator.ofFloat(cardsLayout, View.TRANSLATION_Y, 0f).setDuration(ANIMATION_DURATION);
                        oa.setStartDelay(100);
                        oa.addListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                // Result cards, the leave ad and feed loading start only after the
                                // slide-in ends.
                                setupResultCards();
                                preloadLeaveAd();
                                if (feedAdapter != null && !LowMemoryRestriction.isLauncherTrendingDisabled()) {
                                    feedAdapter.startLoading();
                                }
                                super.onAnimationEnd(animation);
                            }
                        });
                        if (overshootPending) {
                            oa.setInterpolator(new OvershootInterpolator(4f));
                        }
                        oa.start();
                        overshootPending = false;
                    }
                }
            });
            cardsLayout.setVisibility(View.VISIBLE);
            // Without a network the no-network view shows and netReceiver waits for connectivity
            // to rebuild the cards.
            noNetworkView.setVisibility(withNet ? View.GONE : View.VISIBLE);
            if (!withNet) {
                Context context = getAppContext();
                if (context != null) {
                    receiverRegistered = true;
                    NetworkUtils.registerReceiver(context, netReceiver);
                }
            }
        }
    }

    /**
     * Updates show events for the horoscope, live schedule and trending cards from their current
     * visibility. The first flag resets each tracker first, so the next visible check reports
     * again; scroll calls pass false, so a card reports only on its first visibility since the
     * last reset.
     */
    private void sendCardShowEvents(boolean sendCountlyEvent, boolean sendTrendingEvent,
                                    boolean sendHoroscopeEvent, boolean sendLiveScheduleEvent) {
        if (sendHoroscopeEvent && horoscopeView != null && horoscopeView.getVisibility() == View.VISIBLE) {
            if (sendCountlyEvent) {
                HoroscopeShowTracker.reset();
            }
            boolean cardShown = scrollView.isPartiallyVisible(horoscopeView);
            HoroscopeShowTracker.update(cardShown, cardShown && scrollView.isBottomVisible(horoscopeView));
        }

        if (sendLiveScheduleEvent && liveScheduleCard != null && liveScheduleCard.isShown()) {
            if (sendCountlyEvent) {
                CardShowTracker.reset();
            }
            CardShowTracker.update(scrollView.isPartiallyVisible(liveScheduleCard.getCardView()));
        }

        if (sendTrendingEvent && resultPageUnit != null) {
            if (sendCountlyEvent) {
                resultPageUnit.resetShowEvents();
            }
            resultPageUnit.updateCardVisibility(scrollView);
        }
    }

    /**
     * On the first call, creates the horoscope fragment with its listeners and puts it in the
     * header; later calls reload it. The live schedule cards are rebuilt on every call.
     */
    private void setupHoroscope() {
        if (LowMemoryRestriction.isLauncherHoroscopeDisabled() || !ActivityUtils.isAlive(getActivity())) {
            return;
        }

        if (horoscopeFragment == null) {
            horoscopeFragment = new DailyHoroscopeFragment();
            // Two load listeners; only the first also shows the horoscope view and sends a
            // horoscope show event.
            horoscopeFragment.setOnLoadListeners(new Runnable() {
                        @Override
                        public void run() {
                            horoscopeShown = true;
                            showCards(true);
                            if (horoscopeView != null) {
                                horoscopeView.setVisibility(View.VISIBLE);
                            }
                            sendCardShowEvents(true, false, true, false);
                        }
                    },
                    new Runnable() {
                        @Override
                        public void run() {
                            horoscopeShown = true;
                            showCards(true);
                            sendCardShowEvents(true, false, false, false);
                        }
                    });
            horoscopeFragment.setOnEmptyListener(new Runnable() {
                        @Override
                        public void run() {
                            // With nothing to show but a network up, the horoscope counts as shown
                            // and the result cards are set up directly. With no network, the cards
                            // open in their no-network state.
                            if (YMKNetworkAPI.isNetworkAvailable()) {
                                horoscopeShown = true;
                                setupResultCards();
                            } else {
                                horoscopeShown = false;
                                showCards(false);
                            }

                        }
                    });
            horoscopeFragment.setOnItemClickListener(new HoroscopeAdapter.OnItemClickListener() {
                @Override
                public void onSeeMoreClick(Post post) {
                    new YMKDailyHoroscopeEvent.Builder(YMKDailyHoroscopeEvent.Operation.SEE_MORE_HOROSCOPE).send();
                }

                @Override
                public void onPostClick(Tags.RelatedPosts rt) {
                    new YMKDailyHoroscopeEvent.Builder(YMKDailyHoroscopeEvent.Operation.CLICK_POST).setClickedCard(
                            YMKDailyHoroscopeEvent.Card.DAILY_HOROSCOPE).send();
                }
            });
            horoscopeFragment.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
                @Override
                public void onPageSelected(int position) {
                    new YMKDailyHoroscopeEvent.Builder(YMKDailyHoroscopeEvent.Operation.SLIP).send();
                }
            });
            if (getFragmentManager() != null) {
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                transaction.replace(R.id.daily_horo_fragment, horoscopeFragment);
                // Allowing state loss lets the commit go ahead even when this runs after the
                // activity saved its state.
                transaction.commitAllowingStateLoss();
            }
        } else {
            horoscopeFragment.reload();
        }

        liveBrandCard = new LiveBrandScheduleCard(getActivity(), (ViewGroup) findView(R.id.live_brand_schedule_cards));
        liveScheduleCard = new LiveScheduleCard(getActivity(),
                findView(R.id.live_schedule_container), new LiveScheduleCard.OnLoadedListener() {
            @Override
            public void onLoaded() {
                sendCardShowEvents(true, false, false, true);
            }
        });
        liveScheduleCard.setOnCardClickListener(new LiveScheduleCard.OnCardClickListener() {
            @Override
            public void onCardClick() {
                new YMKLauncherCardEvent(YMKLauncherCardEvent.Operation.CLICK).send();
            }
        });
    }

    /**
     * Builds the result page cards from the saved image id, tags and data type. When cards are
     * restricted on low memory, only the leave ad is preloaded.
     */
    private void setupResultCards() {
        if (LowMemoryRestriction.isLauncherCardsDisabled()) {
            preloadLeaveAd();
            return;
        }
        LauncherActivity activity = (LauncherActivity) getActivity();
        if (!ActivityUtils.isAlive(activity)) {
            return;
        }
        String savedImageId = PreferenceHelper.getSavedImageId();
        ArrayList<String> tagList = new ArrayList<>(PreferenceHelper.getSavedTags());

        String resultCardDataType = PreferenceHelper.getResultCardDataType();
        resultPageUnit = new ResultPageBCActionUnit(savedImageId, tagList, resultCardDataType, activity.getBusyHost());
        resultPageUnit.setOnFinished(new Runnable() {
            @Override
            public void run() {
                // showCards does nothing once the header is visible, so this only matters when the
                // horoscope did not already open it.
                showCards(true);
            }
        });
        resultPageUnit.initCards(activity, findView(R.id.launcher_cards_area), scrollView, false);
    }

    /**
     * Destroys the current banner controller and builds a new one. The ad counters are updated
     * first, so setup gets the current adEnabled.
     */
    public void refreshBanner(final boolean refreshAd) {
        if (bannerRequest != null) {
            bannerRequest.destroy();
        }

        FutureCallback2 callback = null;
        // A test banner id shows a busy spinner until its download resolves, and a failure is
        // shown in a dialog.
        if (!TextUtils.isEmpty(LauncherBannerRequest.getTestBannerId()) && ActivityUtils.isAlive(getActivity())) {
            final BusySession busy = ((LauncherActivity) getActivity()).getBusyHost().showBusy();
            callback = new FutureCallback2<File>() {
                private boolean handled;

                @Override
                public void onSuccess(File result) {
                    Globals.postToUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // handled stops a second success from building the banner again. A
                            // success that arrives while permissions are not granted leaves the
                            // spinner open.
                            if (!handled) {
                                if (PermissionChecker.forActivity(getActivity()).pass()) {
                                    handled = true;
                                    requestBanner();
                                    busy.close();
                                }
                            }
                        }
                    });
                }

                @Override
                public void onFailure(final Throwable t) {
                    Globals.postToUiThread(new Runnable() {

                        @Override
                        public void run() {
                            handled = true;
                            if (ActivityUtils.isAlive(getActivity())) {
                                new AlertDialog.Builder(getActivity())
                                        .setMessage("Error happens while downloading banner '" + LauncherBannerRequest.getTestBannerId() + "'\n" + String.valueOf(t))
                                        .setPositiveButton(R.string.dialog_Ok)
                                        .show();
                            }
                            busy.close();
                        }
                    });
                }
            };
        }
        LauncherBannerRequest.fetch(callback, null, bannerCallback);
        if (AdController.isBannerEnabled()) {
            adRequestCount++;
            adFirstRequest = refreshAd;
            updateAdEnabled();
        }
        requestBanner();
    }

    /**
     * Paying users lose the native ad tile and its controller; free users keep it.
     */
    public void hideNativeAdTile() {
        if (!IAPInfo.getInstance().isFreeUser()) {
            nativeAdTile.setVisibility(View.GONE);
            adManager.release();
        }
    }

    /** Opens the camera the way the camera tile does; the bottom bar's camera tab calls it. */
    public void launchCamera(boolean fromTab) {
        makeupCamClick.onClick(cameraHeader);
    }

    /** Reloads the cards and the brand wall when the launcher tab is chosen again. */
    public void refreshContent() {
        requestCardTemplates();
        refreshBrandWall();
    }

    /**
     * Paying users get the feed reloaded after 300 ms; free users are left as they are.
     */
    public void refreshFeedDelayed() {
        if (!IAPInfo.getInstance().isFreeUser()) {
            listView.postDelayed(()->reloadFeed(), 300);
        }
    }

    private void reloadFeed() {
        if (feedAdapter != null) {
            showLoading(true);
            feedAdapter.clear();
            feedAdapter.reload();
        }
    }

    public void refreshAdState() {
        hideNativeAdTile();
        refreshFeedDelayed();
    }



    /**
     * Loads the banner ad only when its ad unit is enabled.
     */
    private void loadBannerAd() {
        if (!AdController.isEnabled("ymk_android_launcher_banner_ad2")) {
            return;
        }
        requestBannerAd();
    }

    private void requestBannerAd() {
        if (adController != null) {
            adController.init(getActivity(), adListener, AdConfig.launcherParam(), true);
            adController.addListener(adListener);
        }
    }

    /**
     * Reads show limits from the ad unit config, with 2 for any value not above zero. startCount 0
     * and showLimit 5 give limits of 2 and 5. With no config the current limits stay.
     */
    private void loadAdLimits() {
        AdConfig.AdUnitConfig config = AdController.getAdUnit("ymk_android_launcher_banner_ad2");
        if (config == null) return;

        adMaxShowsLimit = config.startCount > 0 ? config.startCount : 2;
        adMinShowsLimit = config.showLimit > 0 ? config.showLimit : 2;
    }

    /**
     * On a first request, ads are enabled only when an ad is loaded, at least adMaxShowsLimit
     * requests have been made, and fewer than adMinShowsLimit ads were shown. With limits 2 and 2,
     * request count 2 and one show, a loaded ad is enabled; at two shows it is not.
     */
    private void updateAdEnabled() {
        adShowCount = PreferenceHelper.getAdShowCount("ymk_android_launcher_banner_ad2");
        boolean adReady = adController != null && adController.getNativeAdLoader() != null && adController.getNativeAdLoader().isLoaded();
        if (adRequestedBefore && !adFirstRequest) {
            adEnabled = adReady;
        } else if (adFirstRequest) {
            adEnabled = adReady &&
                    adRequestCount >= adMaxShowsLimit &&
                    adShowCount < adMinShowsLimit;
        }
    }

    /**
     * Rebuilds the top banner with the current ad decision and the first-request flag.
     */
    private void requestBanner() {
        bannerRequest = LauncherBannerRequest.setup(getActivity(), this, bannerViewPager, liveOverlayPager, bannerIndicator, adListener, adEnabled, adFirstRequest);
    }

    /**
     * Becoming visible sends card show events. Becoming hidden sends the tile leave event, cancels
     * the next banner, and marks the next launcher show as the first.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        userVisible = isVisibleToUser;
        if (userVisible) {
            sendCardShowEvents(true, true, true, true);
        } else {
            if (bannerTileImage != null) {
                resetTileEvents();
            }
            if (bannerRequest != null) {
                bannerRequest.cancelNext();
            }

            showEventPending = true;
        }
    }

    /**
     * Converts the first and last visible list positions to 1-based feed positions by subtracting
     * the header count. With 3 headers, positions 4 and 7 become 2 and 5.
     */
    private void reportVisibleItems() {
        if (userVisible && listAdapter != null && listAdapter.getCount() > 0 &&
                listView.getLastVisiblePosition() > 0 &&
                listView.getLastVisiblePosition() >= listView.getFirstVisiblePosition()) {
            YMKLauncherEvent.trackVisiblePosition(listView.getFirstVisiblePosition() - listView.getHeaderViewsCount() + 1);
            YMKLauncherEvent.trackVisiblePosition(listView.getLastVisiblePosition() - listView.getHeaderViewsCount() + 1);
        }
    }

    /**
     * Sends the leave event with the tiles that were visible and clears the tiles-shown flag, so
     * the next show starts a new visible period.
     */
    private void resetTileEvents() {
        adManager.onHidden();
        new YMKLauncherEvent.Builder(YMKLauncherEvent.TileType.NONE, YMKLauncherEvent.Operation.NONE)
                .setVisibleTiles(tileTracker.getVisibleViews())
                .markLeave()
                .send();
        YMKLauncherEvent.tilesShown = false;
    }

    /**
     * Resets the shared launcher event state, marks the first show when one is pending, and logs
     * whether a user token exists.
     */
    public void sendLauncherShowEvent(boolean isFromResume) {
        YMKLauncherEvent.reset();
        YMKLauncherEvent.isFromResume = isFromResume;

        YMKLauncherEvent.Builder event = new YMKLauncherEvent.Builder(YMKLauncherEvent.TileType.LAUNCHER, YMKLauncherEvent.Operation.SHOW);
        if (showEventPending) {
            event.setFirstShow(); // set first occurrence parameter
            showEventPending = false;
        }

        event.send();

        Bundle params = new Bundle();
        params.putString("BC_login_status", AccountManager.getAccountToken() == null ? "false" : "true");
        AnalyticsTracker.getInstance().logEvent("status", params);
    }

    @Override
    public void onStart() {
        DebugLog.TraceSection traceSection = DebugLog.trace("LauncherFragment", "onStart");
        super.onStart();
        StatusManager.getInstance().setStateTag("launcher");
        StatusManager.getInstance().setLauncherVisible(true);
        if (appIndexSession != null) {
            appIndexSession.startSession(appIndexSessionItem);
        }
        // activityCreated is cleared here, so later starts refresh the banner only while the page
        // is visible.
        if (userVisible || activityCreated) {
            activityCreated = false;
            refreshBanner(adFirstRequest);
        }
        traceSection.close();
    }

    /**
     * Ends the app-index session and stops banner rotation. With preload on the banners are reset
     * here; otherwise onDestroy resets them.
     */
    @Override
    public void onStop() {
        if (appIndexSession != null) {
            appIndexSession.finishSession(appIndexSessionItem);
            appIndexSession.release();
        }
        if (bannerRequest != null) {
            bannerRequest.cancelNext();
        }
        LauncherActivity activity = (LauncherActivity) getActivity();
        if (activity != null && activity.isBannerPreloadEnabled() && bannerRequest != null) {
            LauncherBannerRequest.resetBanners(bannerRequest);
        }
        super.onStop();
    }

    /**
     * Sets up everything needed for the next resume: follow changes will be heard, the tiles
     * rebind, and the dfp and one-on-one tiles load again. Pending rotation checks and layout
     * listeners are removed so they cannot fire while paused.
     */
    @Override
    public void onPause() {
        RefreshManager.followRefresher.addListener(followListener);

        if (userVisible) {
            resetTileEvents();
        }

        if (isCurrentTab) {
            sendPostImpressions();
        }

        // Seen once the launcher is paused, which onUpdate checks before it shows the notice
        // badge.
        PreferenceHelper.putBoolean("HAS_SET_SEEN_LAUNCHER_SETTING", true);
        tilesBound = false;
        Globals.getInstance().setPausedActivityName("launcher");
        dfpNeedsLoad = true;
        Globals.removeCallbacks(dfpRefresh);
        oneOnOneNeedsLoad = true;
        Globals.removeCallbacks(oneOnOneRefresh);
        if (dfpLayoutListener != null) {
            dfpTile.removeOnLayoutChangeListener(dfpLayoutListener);
            dfpLayoutListener = null;
        }

        if (oneOnOneLayoutListener != null) {
            oneOnOneBtn.removeOnLayoutChangeListener(oneOnOneLayoutListener);
            oneOnOneLayoutListener = null;
        }


        super.onPause();
    }



    /**
     * Clears the More badge, then shows or hides the extras and settings badges. INVISIBLE keeps
     * each badge's space in the layout.
     */
    private void updateBadges() {
        NetworkManager networkManager = NetworkManager.getInstance();
        if (networkManager != null) {
            NewBadgeState badgeState = networkManager.getNewBadgeState();

            badgeState.clearNewBadge(NewBadgeState.BadgeItemType.MoreItem);

            View newExtraIcon = findView(R.id.launcherExtraNewIcon);
            if (newExtraIcon != null) {
                if (badgeState.hasNewBadge(NewBadgeState.BadgeItemType.ExtrasItem)) {
                    newExtraIcon.setVisibility(View.VISIBLE);
                } else {
                    newExtraIcon.setVisibility(View.INVISIBLE);
                }
            }

            View newExtraNoticeIcon = findView(R.id.launcherNoticeNewIcon);
            if (newExtraNoticeIcon != null) {
                if (badgeState.hasNewBadge(NewBadgeState.BadgeItemType.LauncherSettingItem)) {
                    newExtraNoticeIcon.setVisibility(View.VISIBLE);
                } else {
                    newExtraNoticeIcon.setVisibility(View.INVISIBLE);
                }
            }
        }
    }

    /**
     * Sends the click events, then follows the first case that fits: the banner's deep link, the
     * update dialog, a guest brand lookup, or the consultation screen.
     */
    private void onOneOnOneClicked(final Uri deepLink) {
        new YMKLauncherEvent.Builder(YMKLauncherEvent.TileType.ONE_TO_ONE,
                YMKLauncherEvent.Operation.CLICK).send();

        sendPromoteTileEvent(YMKLauncherPromoteTileEvent.Operation.CLICK, BannerUtils.BannerAdUnitType.ONE_ON_ONE.getName(), oneOnOneBanner);

        YMKOneToOneConsultationEvent.sendClick(YMKOneToOneConsultationEvent.Source.LAUNCHER_TILE.getValue(), null);

        if (deepLink != null) {
            openDeepLink(deepLink);
        } else if (VideoConsultationUtility.isUpdateRequired(appMinVersion)) {
            VideoConsultationUtility.showUpdateDialog(getActivity(), (di, i) -> onDialogOk(di, i));
        } else if (AccountManager.getAccountToken() == null) {
            final Activity activity = getActivity();
            if (ActivityUtils.isAlive(activity)) {
                ((DisposableHost) activity).addDisposable(
                        DoNetworkBrand.listBrands(AccountManager.getAccountToken(), 0L, 2).toSingle()
                                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                                .subscribe((Consumer<DoNetworkBrand.ListBrandResult>) result -> onBrandListResult(activity, result),
                                        (Consumer<Throwable>) e -> onBrandListError(activity, e)));
            }
        } else {
            Intent intent = new Intent(getAppContext(), VideoConsultationUserActivity.class);
            startActivity(intent);
            finishActivity();
        }
    }

    /**
     * Closing the update dialog makes the tiles usable again.
     */
    private void onDialogOk(DialogInterface di, int i) {
        tileBusy = false;
        setTilesClickable(true);
    }
    /**
     * A null or empty brand list shows the server error dialog and keeps the launcher open; any
     * other result opens a screen and finishes it.
     */
    private void onBrandListResult(Activity activity, DoNetworkBrand.ListBrandResult result) throws Exception {
        if (result == null || CollectionUtils.isEmpty(result.getBrands())) {
            VideoConsultationUtility.showServerErrorDialog(activity);
            return;
        }
        if (result.getBrands().size() == 1) {
            activity.startActivity(new Intent(activity, VideoConsultationUserActivity.class));
        } else {
            ActivityHelper.openBrandList(getActivity(), false);
        }
        activity.finish();

    }
    /**
     * Unlike the empty-list case, a failed request finishes the activity after the dialog is
     * shown.
     */
    private static void onBrandListError(Activity activity, Throwable e) throws Exception {
        VideoConsultationUtility.showServerErrorDialog(activity);
        activity.finish();
    }

    /**
     * Opens the deep link and tags it as coming from the launcher banner.
     */
    private void openDeepLink(Uri deepLink) {
        Intents.openDeepLink(getActivity(), deepLink, "deeplink", "launcher_banner");
    }

    /**
     * Covers seven tiles. The skin care and setting handlers check tileBusy instead of relying on
     * this.
     */
    final void setTilesClickable(boolean enabled) {
        naturalMakeupBtn.setClickable(enabled);
        oneOnOneBtn.setClickable(enabled);
        oneOnOneBaBtn.setClickable(enabled);
        extraBtn.setClickable(enabled);
        promoteTile1.setClickable(enabled);
        promoteTile2.setClickable(enabled);
        brandWallBtn.setClickable(enabled);
    }

    /**
     * Called by NetworkManager when badge state changes. The notice badge only shows once the
     * launcher has been paused at least once.
     */
    @Override
    public void onUpdate() {
        if (LoadingState.shouldShowBadge(NewBadgeState.BadgeItemType.ExtrasItem)) {
            LoadingState.showBadge(getActivity(), findView(R.id.launcherExtraNewIcon), NewBadgeState.BadgeItemType.ExtrasItem);
        }
        if (LoadingState.shouldShowBadge(NewBadgeState.BadgeItemType.NoticeItem)) {
            if (PreferenceHelper.getBoolean("HAS_SET_SEEN_LAUNCHER_SETTING", false)) {
                LoadingState.showBadge(getActivity(), findView(R.id.launcherNoticeNewIcon), NewBadgeState.BadgeItemType.LauncherSettingItem);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 48148 only refreshes the feed rows.
        if (requestCode == 48148 && feedAdapter != null) {
            feedAdapter.notifyChanged();
            return;
        }
        switch (requestCode) {
            case 100:
                Log.error("onActivityResult", "resultCode = " + resultCode);
                if (resultCode == Activity.RESULT_OK) {
                    String capturedPath = Camera.getInstance().getCapturedPath();
                    // A missing captured path is only logged. Otherwise the path is cleared so it
                    // is not reused, and the image goes to the editor as a send intent with image
                    // id -9.
                    if (capturedPath == null) {
                        Log.error("onActivityResult", "capturedPath is null");
                    } else {
                        Camera.getInstance().setCapturedPath(null);
                        StatusManager.getInstance().setDirty(true);
                        StatusManager.getInstance().setImageId(-9L, SESSION_TAG);
                        Intent intent = new Intent(getContext(), EditViewActivity.class);
                        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(capturedPath)));
                        intent.setAction(Intent.ACTION_SEND);
                        startActivity(intent);
                    }
                }
                break;
        }
    }

    /**
     * The refresh is decided before scrolling and only when the list was scrolled past the headers
     * into the feed. After a smooth scroll, setSelection runs 300 ms later to settle exactly on
     * the top.
     */
    public void scrollToTop(boolean isSmoothScroll) {
        final boolean refresh = feedAdapter != null && listView.getFirstVisiblePosition() > listView.getHeaderViewsCount();
        if (isSmoothScroll) {
            listView.smoothScrollToPosition(0, 0);
            listView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    listView.setSelection(0);
                }
            }, 300);
        } else {
            listView.setSelection(0);
            listView.smoothScrollBy(0, 0);
        }

        if (refresh) {
            listView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (feedAdapter != null) {
                        showLoading(true);
                        feedAdapter.reload();
                    }
                }
            }, 300);
        }

        // Scrolling to the top may bring the banner and tiles on screen, so their impressions are
        // checked.
        checkBannerImpressions();
        if (!QuickLaunchPreferenceHelper.QuickLaunchSettings2.isConsultationModeEnabled()) {
            Log.debug("LauncherTileBanner", "send show event from scrollToTop");
            this.updateTileBanners();
        }
    }

    /**
     * Recomputes which tiles are visible before the impression checks.
     */
    private void resetTileTracker() {
        tileTracker.update();
    }

    /**
     * Sends the banner impression only on a change from not shown to visible, so a visible banner
     * is not counted again on every check.
     */
    private void checkBannerImpressions() {
        mainTracker.update();
        boolean visible = mainTracker.getVisibleViews().contains(bannerViewPager);
        boolean shown = YMKLauncherBannerEvent.isShown();
        YMKLauncherBannerEvent.setShown(visible);

        if (visible && !shown && bannerRequest != null) {
            bannerRequest.trackCurrent();
        }
    }

    /**
     * Same once-per-change rule for a tile, keyed by its banner name; sendPromoteTileEvent also
     * skips a repeat of the same banner index.
     */
    private void updateTileImpression(final View tile, final String tileName, BannerPrototype.BannerItem banner) {
        boolean visible = tileTracker.isVisible(tile);
        boolean shown = YMKLauncherPromoteTileEvent.isVisible(tileName);
        YMKLauncherPromoteTileEvent.setVisible(tileName, visible);

        if (visible && !shown) {
            sendPromoteTileEvent(YMKLauncherPromoteTileEvent.Operation.SHOW, tileName, banner);
            if (banner != null) {
                Log.debug("LauncherTileBanner", banner.caption + " send show event in in updateTileBannerByImpression");
            }
        }
    }

    /**
     * Updates both tiles' impressions, then runs their rotation checks right away.
     */
    private void updateTileBanners() {
        updateTileImpression(dfpTile, BannerUtils.BannerAdUnitType.DEDEFP.getName(), dfpBanner);
        updateTileImpression(oneOnOneBtn, BannerUtils.BannerAdUnitType.ONE_ON_ONE.getName(), oneOnOneBanner);
        Globals.runOnUiThread(dfpRefresh);
        Globals.runOnUiThread(oneOnOneRefresh);
    }

    /**
     * Unsupported devices get a toast and true, and callers stop there.
     */
    final boolean isDeviceUnsupported() {
        if (!CameraUtils.isSupported()) {
            Toaster.show(R.string.Message_Dialog_Unsupport_Device);
            return true;
        }
        return false;
    }

    /**
     * Searches the fragment's view, then the main, camera and cards headers, in that order.
     * checkNotNull throws before onCreateView has run, and the unchecked cast throws at the call
     * site when the view type is wrong.
     */
    private <V extends View> V findView(int viewId) {
        View view = Checks.checkNotNull(getView()).findViewById(viewId);
        if (view == null && mainHeader != null) {
            view = mainHeader.findViewById(viewId);
        }
        if (view == null && cameraHeader != null)	{
            view = cameraHeader.findViewById(viewId);
        }
        if (view == null && cardsLayout != null) {
            view = cardsLayout.findViewById(viewId);
        }

        return (V)view;
    }

    /**
     * Null when the fragment is detached, so callers check before using it.
     */
    private Context getAppContext() {
        Context context = getContext();
        return context != null ? context.getApplicationContext() : null;
    }

    final void finishActivity() {
        Activity activity = getActivity();
        if (activity != null) {
            activity.finish();
        }
    }


    /**
     * Only the visibility helpers below are used.
     */
    private VisibilityScrollView scrollView;
    private boolean viewsBound;

    /**
     * Runs the launcher's selection work once views are bound: live show card, banner ad, cards
     * header, tiles, brand wall and dfp tile.
     */
    @Override public void onTabSelected(int maxItemCount) {
        super.onTabSelected(maxItemCount);
        // The launcher tab is first selected while the activity is created, before this page has
        // its views; onActivityCreated runs the rest once they are bound.
        if (!viewsBound) {
            return;
        }

        if (getActivity() != null && liveShowCardView != null) {
            liveShowUnit = new LiveShowCardUnit(getActivity(), liveShowCardView, adRequestCount, listView, new LiveShowCardUnit.Callback() {
                @Override
                public void onClose() {
                    if (horoscopeFragment != null) {
                        horoscopeFragment.setAutoDismiss(false);
                    }
                    horoscopeDismissed = true;
                }
            });
        }
        loadAdLimits();
        // The banner ad loads only while fewer ads have been shown than the lower limit;
        // adShowCount is 0 until updateAdEnabled reads it.
        if (adShowCount < adMinShowsLimit) {
            loadBannerAd();
        }

        // The follow listener is only needed while the tab is hidden; the visible feed refreshes
        // itself.
        RefreshManager.followRefresher.removeListener(followListener);

        if (!horoscopeShown) {
            addCardsHeader();
        }

        onLauncherShown(isFirstSelection);
        if (liveScheduleCard != null) {
            liveScheduleCard.setActive(true);
        }
        if (liveBrandCard != null) {
            liveBrandCard.setActive(true);
        }
        bindTileListeners();
        refreshBrandWall();
        loadDfpTile();
    }

    /**
     * Binds both promote tiles once. tilesBound is cleared in onPause and onTabUnselected, so the
     * next resume or selection binds them again.
     */
    private void bindTileListeners() {
        if (!tilesBound) {
            LauncherUtility.setupPromoteTile(getActivity(), promoteTile1, leftCardClick, LauncherUtility.PROMOTE_TILE_1);
            LauncherUtility.setupPromoteTile(getActivity(), promoteTile2, rightCardClick, LauncherUtility.PROMOTE_TILE_2);
            tilesBound = true;
        }
    }

    /**
     * Reverses onTabSelected: cards go inactive, the banner is reset and destroyed, tiles are
     * marked for reload, pending checks and listeners are removed, and ads and the live show unit
     * are released.
     */
    @Override public void onTabUnselected() {
        super.onTabUnselected();

        RefreshManager.followRefresher.addListener(followListener);

        if (liveScheduleCard != null) {
            liveScheduleCard.setActive(false);
        }

        if (liveBrandCard != null) {
            liveBrandCard.setActive(false);
        }
        if (bannerRequest != null) {
            LauncherBannerRequest.resetBanners(bannerRequest);
            bannerRequest.destroy();
        }
        tilesBound = false;
        sendPostImpressions();
        dfpNeedsLoad = true;
        Globals.removeCallbacks(dfpRefresh);
        oneOnOneNeedsLoad = true;
        Globals.removeCallbacks(oneOnOneRefresh);
        if (dfpLayoutListener != null) {
            dfpTile.removeOnLayoutChangeListener(dfpLayoutListener);
            dfpLayoutListener = null;
        }

        if (oneOnOneLayoutListener != null) {
            oneOnOneBtn.removeOnLayoutChangeListener(oneOnOneLayoutListener);
            oneOnOneLayoutListener = null;
        }

        if (adController != null) {
            adController.destroy(getActivity());
            adController.release();
        }

        if (liveShowUnit != null) {
            liveShowUnit.release();
        }


    }

    /**
     * Clears the trending show flag, sends it again when the list is scrolled down, and refreshes
     * native ads. resetOffset waits for the next activity emission before refreshing the banner
     * and tiles; otherwise they refresh now.
     */
    void onLauncherShown(boolean resetOffset) {

        trackedShow = false;
        if (listView != null) {
            if (listView.getFirstVisiblePosition() > 0) {
                trackFirstShow();
            }
        }
        PageSource.current = "launcher";

        adManager.refresh();
        if (resetOffset) {
            FragmentActivity activity = getActivity();
            if (ActivityUtils.isAlive(activity)) {
                ActivityProvider activityProvider = (ActivityProvider) activity;
                final DisposableHost owner = (DisposableHost) activity;
                final Observable<Activity> deferred = activityProvider.observeActivity();
                owner.addDisposable(deferred.take(1L).subscribe(new Consumer<Object>() {
                    @Override public void accept(Object o) throws Exception {
                        refreshAfterShown();
                    }
                }, io.reactivex.internal.functions.Functions.emptyConsumer()));
            }
        } else {
            refreshAfterShown();
        }
    }

    /**
     * The one-on-one tile and the background loader only run on devices that support the live
     * camera.
     */
    private void refreshAfterShown() {
        resetTileTracker();
        checkBannerImpressions();
        if (CameraFeatureFlags.isLiveCamSupported()) {
            checkOneOnOneTile();
            Globals.backgroundLoader.setEnabled(true).start();
        }
    }

    /**
     * Guarded by trackedShow, so one trending show event is built per launcher show.
     */
    private void trackFirstShow() {
        if (!trackedShow) {
            trackedShow = true;
            new BcTrendingEvent("show", "launcher", null, false, 0L);
        }
    }

    /**
     * Sends one trending event for each post id the adapter recorded as shown.
     */
    public void sendPostImpressions() {
        if (feedAdapter != null) {
            for (Long id : feedAdapter.shownPostIds) {
                new BcTrendingEvent("launcher", id.toString());
            }
        }
    }

    /**
     * Defaults of 2, replaced by loadAdLimits whenever the ad unit config exists.
     */
    private int adMaxShowsLimit = 2;
    private int adMinShowsLimit = 2;

    /**
     * Called from netReceiver and NetworkManager. The cards header is rebuilt only if the
     * horoscope never showed.
     */
    @Override public void onNetworkAvailable() {
        if (!horoscopeShown && NetworkUtils.isNetworkAvailable()) {
            addCardsHeader();
        }
        super.onNetworkAvailable();
    }

    /**
     * Permissions are checked again because the grant callback can arrive after the fragment's
     * state has changed.
     */
    private void openSkinCare() {
        if (!PermissionChecker.forFragment(this).pass()) {
            return;
        }

        new YMKLauncherEvent.Builder(YMKLauncherEvent.TileType.SKINCARE, YMKLauncherEvent.Operation.CLICK).send();
        ActivityHelper.startSkinCare(getActivity());
        finishActivity();
    }

    /**
     * Static, so the live schedule show state is shared across fragment instances. reset allows
     * the next visible check to send again.
     */
    private static class CardShowTracker {
        static boolean shown;

        static void reset() {
            shown = false;
        }

        static void update(boolean isShown) {
            if (isShown && !shown) {
                new YMKLauncherCardEvent(YMKLauncherCardEvent.Operation.SHOW).send();
                shown = true;
            }
        }
    }

    /**
     * Two static flags: one event when the horoscope card is partly visible, and another when its
     * bottom is also visible, each sent once between resets.
     */
    private static class HoroscopeShowTracker {
        static boolean cardShown;
        static boolean dailyShown;

        static void reset() {
            cardShown = false;
            dailyShown = false;
        }

        static void update(boolean cardIsShown, boolean dailyIsShown) {
            if (cardIsShown && !cardShown) {
                new YMKDailyHoroscopeEvent.Builder(YMKDailyHoroscopeEvent.Operation.NONE).setShownCard(
                        YMKDailyHoroscopeEvent.Card.DAILY_HOROSCOPE).send();
                cardShown = true;
            }
            if (cardIsShown && dailyIsShown && !dailyShown) {
                new YMKDailyHoroscopeEvent.Builder(YMKDailyHoroscopeEvent.Operation.NONE).setContentShownCard(
                        YMKDailyHoroscopeEvent.Card.DAILY_HOROSCOPE).send();
                dailyShown = true;
            }
        }
    }

    /**
     * Maps card template ids to card view ids. Guava keeps the insertion order, which is the order
     * hideUnusedCards walks.
     */
    private final Map<String, Integer> cardIdMap = new ImmutableMap.Builder<String, Integer>()
            .put("card_horoscope", R.id.launcher_card_horoscope)
            .put("card_live_brand_schedule", R.id.live_brand_schedule_cards)
            .put("card_live_schedule", R.id.live_schedule_container)
            .put("card_target", R.id.bcCardTarget)
            .put("card_feature_room", R.id.bcCardFeatureRoom)
            .build();

    /**
     * Queries the adviser status on the io scheduler and updates the stored consultation status.
     * Any error clears it; without granted permissions or a DisposableHost activity nothing runs.
     */
    private void updateBaStatus(long userId) {
        FragmentActivity activity = getActivity();
        if (!PermissionChecker.forActivity(activity).pass() ||
                !(activity instanceof DisposableHost)) {
            return;
        }

        ((DisposableHost) activity).addDisposable(io.reactivex.Single
                .fromFuture(VideoConsultationUtility.queryBaStatus(userId, false))
                .flatMap((Function) ((Function<DoNetworkBA.Result, SingleSource>) result -> toConsultationStatus(result)))
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .hide()
                .subscribe(io.reactivex.internal.functions.Functions.emptyConsumer(),
                        (Consumer<Throwable>) e -> logAndReset(e)));
    }

    /**
     * Not an adviser clears the status and returns null. flatMap then signals a null mapper result
     * as an error, which reaches logAndReset.
     */
    private static SingleSource toConsultationStatus(DoNetworkBA.Result userStatus)
            throws Exception {
        if (userStatus == null || userStatus.getResult() == null) {
            VideoConsultationUtility.clearBaStatus();
            return null;
        }

        return VideoConsultationUtility.statusUpdater().update(((DoNetworkBA.IsBAResult) userStatus.getResult()).getStatus(), true);
    }

    private static void logAndReset(Throwable throwable) throws Exception {
        Log.debug("LauncherFragment", "", throwable);
        VideoConsultationUtility.clearBaStatus();
    }

    /**
     * Shows a system update dialog when the device's manufacturer and model match an entry in
     * ABTestController's device list and its build is older than that entry's valid version. Only
     * the first match is checked.
     */
    private void checkSystemUpdate() {
        if (!ActivityUtils.isAlive(getActivity()) || huaweiDialogShown) {
            return;
        }

        huaweiDialogShown = true;
        LauncherActivity launcherActivity = (LauncherActivity) getActivity();
        String version = Build.VERSION.INCREMENTAL;
        boolean needShow = false;
        for (ABTestController.HuaweiDevice deviceSpec : ABTestController.getHuaweiDeviceList()) {
            if (deviceSpec.manufacturer.equalsIgnoreCase(Build.MANUFACTURER) &&
                    deviceSpec.model.equalsIgnoreCase(Build.MODEL)) {
                Matcher matcher = Pattern.compile("^(\\d+)").matcher(version);
                if (matcher.find() && Integer.parseInt(matcher.group(1)) < deviceSpec.validOSVer) {
                    needShow = true;
                }
                break;
            }
        }

        if (needShow) {
            new AlertDialog.Builder(launcherActivity).
                    withDefaultStyle().setNegativeButton(R.string.dialog_Ok, null).
                    setPositiveButton(R.string.dialog_huawei_system_update_btn, (di, i)->openSystemUpdate(launcherActivity, di, i)).
                    setMessage(R.string.dialog_system_update_hint).show();
        }
    }

    /**
     * Builds the update intent on the io scheduler while a busy spinner shows, then starts it on
     * the main thread. doFinally closes the spinner on both success and error.
     */
    private void openSystemUpdate(final LauncherActivity activity, DialogInterface dialog, int which) {
        final BusySession busy = activity.getBusyHost().showBusy();
        activity.addDisposable(io.reactivex.Single.fromCallable(new Callable<Intent>() {
            @Override
            public Intent call() throws Exception {
                return buildSystemUpdateIntent();
            }
        }).compose(RxHangUpSingle.create(PermissionChecker.forFragment(this)))
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .doFinally(busy::close)
                .subscribe(new Consumer<Intent>() {
                    @Override
                    public void accept(Intent intent) throws Exception {
                        activity.startActivity(intent);
                    }
                }, RxSchedulers.ERROR_CONSUMER));
    }

    /**
     * Resolves the system update settings action. If one match comes from a specific vendor
     * package, an explicit intent to that activity is returned; otherwise the generic action
     * intent is.
     */
    private static Intent buildSystemUpdateIntent() throws Exception {
        Intent intent = new Intent("android.settings.SYSTEM_UPDATE_SETTINGS");
        PackageManager pm = Globals.getInstance().getPackageManager();
        List<ResolveInfo> resolveMyList = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

        for (ResolveInfo info : resolveMyList) {
            if ("com.huawei.android.hwouc".equals(info.activityInfo.packageName)) {
                intent = new Intent().setComponent(
                        new ComponentName(info.activityInfo.packageName, info.activityInfo.name));
                break;
            }
        }
        return intent;
    }

    /**
     * One-shot: removes itself and clears the field before checking, so it sends at most one dfp
     * show event after a layout.
     */
    private class DfpLayoutListener implements View.OnLayoutChangeListener {
        @Override public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                             int oldLeft, int oldTop, int oldRight, int oldBottom) {
            dfpTile.removeOnLayoutChangeListener(this);
            LauncherFragment.this.dfpLayoutListener = null;

            if (tileTracker.isVisible(dfpTile)) {
                sendPromoteTileEvent(YMKLauncherPromoteTileEvent.Operation.SHOW,
                        BannerUtils.BannerAdUnitType.DEDEFP.getName(), dfpBanner);
            }
        }
    }

    /**
     * Set while the one-on-one tile waits for a layout to send its show event; pauses, tab changes
     * and scrolling remove it.
     */
    private View.OnLayoutChangeListener oneOnOneLayoutListener;

    private class OneOnOneLayoutListener implements View.OnLayoutChangeListener {
        @Override public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                             int oldLeft, int oldTop, int oldRight, int oldBottom) {
            oneOnOneBtn.removeOnLayoutChangeListener(this);
            LauncherFragment.this.oneOnOneLayoutListener = null;

            if (tileTracker.isVisible(oneOnOneBtn)) {
                sendPromoteTileEvent(YMKLauncherPromoteTileEvent.Operation.SHOW,
                        BannerUtils.BannerAdUnitType.ONE_ON_ONE.getName(), oneOnOneBanner);
            }
        }
    }

    /**
     * The new badge is hidden before the busy check, so even a tap that is ignored clears it.
     */
    private class OneOnOneClickListener implements View.OnClickListener {
        final Uri uri;
        OneOnOneClickListener(Uri deepLink) {
            uri = deepLink;
        }
        @Override
        public void onClick(View v) {
            View newIcon = oneOnOneBtn.findViewById(R.id.one_to_one_new_icon);
            if (newIcon != null) {
                newIcon.setVisibility(View.GONE);
            }
            LauncherUtility.hideNewBadge("TILE_NEW_BADGE_ONE_TO_ONE");
            if (tileBusy) {
                return;
            }
            tileBusy = true;
            setTilesClickable(false);
            onOneOnOneClicked(uri);
        }
    }

    private View.OnLayoutChangeListener dfpLayoutListener;

    /**
     * The banner rotator, the time its current banner was shown, and that banner; the rotation
     * checks and events read all three.
     */
    private RotatingBanner oneOnOneBannerController;
    private long oneOnOneShownAt;
    private BannerPrototype.BannerItem oneOnOneBanner;

    private RotatingBanner dfpBannerController;
    private long dfpShownAt;
    private BannerPrototype.BannerItem dfpBanner;

    private AdController adController;
    private int adShowCount;

    /**
     * Set true on pause and tab unselection; the load methods clear them so each resume or
     * selection loads only once.
     */
    private boolean dfpNeedsLoad = true;
    private boolean oneOnOneNeedsLoad = true;

    private class VisibilityScrollView extends ScrollView {

        public VisibilityScrollView(Context context) {
            super(context);
        }

        /**
         * A card counts as partly visible only while its local visible rect exists with a
         * non-negative top and the list still shows a header row. Once the first visible position
         * is past the headers, every card counts as hidden.
         */
        @Override
        public boolean isPartiallyVisible(View view) {
            if (listView == null) {
                return false;
            }
            Rect listBounds = new Rect();
            listView.getHitRect(listBounds);
            return view.getLocalVisibleRect(listBounds) && listBounds.top >= 0 &&
                    listView.getHeaderViewsCount() > listView.getFirstVisiblePosition();
        }

        @Override
        public boolean isBottomVisible(View view) {
            // A view that is not laid out has height zero and is reported as not visible.
            if (view.getHeight() == 0) {
                return false;
            }
            // Adds the y offsets up the parent chain to get the bottom edge in outer coordinates.
            // A view at y 40, 200 tall, in a parent at y 600 gives 840, which is compared with the
            // list's drawing rect.
            int viewY = Math.round(view.getY() + view.getHeight());
            ViewParent viewParent = view.getParent();
            while (viewParent instanceof View && viewParent != this) {
                view = (View) viewParent;
                viewY += view.getY();
                viewParent = view.getParent();
            }
            Rect listRect = new Rect();
            listView.getDrawingRect(listRect);
            return listRect.top <= viewY && listRect.bottom >= viewY;
        }
    }

    /**
     * Activates the camera tab in the bottom bar once the list has scrolled away from its top. The
     * tab is looked up once, when the listener is made in onActivityCreated.
     */
    private final class BottomBarScrollListener implements AbsListView.OnScrollListener {

        private final View bottomTab;

        BottomBarScrollListener() {
            Activity activity = getActivity();
            this.bottomTab = (activity != null) ? activity.findViewById(R.id.bottom_bar_tab_add) : null;
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            if (bottomTab == null) {
                return;
            }
            boolean activated = true;
            // An empty list, or a first row whose top is at or below the list top, counts as not
            // scrolled.
            if (visibleItemCount == 0) {
                activated = false;
            } else if (firstVisibleItem == 0 && view.getChildAt(0).getTop() >= 0) {
                activated = false;
            }
            bottomTab.setActivated(activated);
        }
    }

    /**
     * Handles the launcher list's scroll: impressions, feed reloads, card show events and live
     * show playback.
     */
    private final class TrendingScrollListener implements AbsListView.OnScrollListener {

        private int scrollState;
        private int lastFirstVisible;
        private int liveCardPosition = -1;

        @Override
        public void onScrollStateChanged(AbsListView recyclerView, int newState) {
            scrollState = newState;
            // Once scrolling stops, banner and tile impressions are checked and the feed may
            // reload.
            if (newState == SCROLL_STATE_IDLE) {
                checkBannerImpressions();
                if (!QuickLaunchPreferenceHelper.QuickLaunchSettings2.isConsultationModeEnabled()) {
                    Log.debug("LauncherTileBanner", "send show event from LauncherOnScrollListener");
                    updateTileBanners();
                }
                reloadIfScrolled(recyclerView);
            }
        }

        /**
         * Reloads a loaded feed when the first row is scrolled up by more than 50 px; a top of -80
         * gives 80 and reloads. An empty list gives -1 and never reloads.
         */
        private void reloadIfScrolled(AbsListView list) {
            if (feedAdapter != null && feedAdapter.isLoaded()) {
                int scrollY = -1;
                if (list.getChildCount()!=0) {
                    View c = list.getChildAt(0);
                    scrollY = -c.getTop();
                }
                if (scrollY > 50) {
                    feedAdapter.reload();
                }
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            if (horoscopeFragment != null) {
                horoscopeFragment.onParentScroll();
                HoroscopeAdapter adapter = horoscopeFragment.getHoroscopeAdapter();
                if (adapter != null) {
                    adapter.setParentScrolled(true);
                }
            }
            reportVisibleItems();
            sendCardShowEvents(false, true, true, true);

            if (liveShowUnit != null) {
                liveShowUnit.onScroll();
            }

            // During a scroll, pending layout listeners are dropped, since the scroll's own
            // impression checks replace them.
            if (scrollState != SCROLL_STATE_IDLE) {
                YMKLauncherEvent.setScrolled(true);
                if (lastFirstVisible != firstVisibleItem || firstVisibleItem == 0) {
                    checkBannerImpressions();
                }

                if (dfpLayoutListener != null) {
                    dfpTile.removeOnLayoutChangeListener(dfpLayoutListener);
                    dfpLayoutListener = null;
                }

                if (oneOnOneLayoutListener != null) {
                    oneOnOneBtn.removeOnLayoutChangeListener(oneOnOneLayoutListener);
                    oneOnOneLayoutListener = null;
                }
            }

            // An empty feed tries the reload on every scroll callback.
            if (feedAdapter != null && feedAdapter.getCount() == 0) {
                reloadIfScrolled(view);
            }

            if (lastFirstVisible != firstVisibleItem) {
                if (lastFirstVisible == 0) {
                    trackFirstShow();
                }

                // The live card's position is looked up once. If the lookup fails it stays -1, and
                // no row position can cross -1, so playback is never toggled.
                if (liveCardPosition == -1) {
                    try {
                        liveCardPosition = listView.getPositionForView(liveShowCardView);
                    } catch (Throwable t) {
                        Log.error("LauncherFragment", "getPositionForView(liveShowCardView) "+ t);
                    }
                }
                // Toggles playback only when the first visible row crosses the live card. With the
                // card at 2, moving from 1 to 3 stops playback and moving back from 3 to 2 starts
                // it.
                if ((lastFirstVisible <= liveCardPosition && firstVisibleItem > liveCardPosition) ||
                        (lastFirstVisible > liveCardPosition && firstVisibleItem <= liveCardPosition)) {
                    if (liveShowUnit != null) {
                        liveShowUnit.setPlaying(!(firstVisibleItem > liveCardPosition));
                    }
                }
                lastFirstVisible = firstVisibleItem;
            }
        }
    }

    /**
     * Pager that passes every touch event to its delegate first and then handles it itself. An
     * exception from either side is logged and counted as not handled, and the event counts as
     * handled if either side handled it.
     */
    public static final class LiveViewPager extends ViewPager {

        private View delegateView;

        public LiveViewPager(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public void setDelegateView(View view) {
            delegateView = view;
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent ev) {
            boolean delegateDispatched = false;
            if (delegateView != null) {
                try {
                    delegateDispatched = delegateView.dispatchTouchEvent(ev);
                } catch (Throwable t) {
                    Log.error("LauncherFragment", "dispatchTouchEvent", t);
                }
            }
            boolean superDispatched = false;
            try {
                superDispatched = super.dispatchTouchEvent(ev);
            } catch (Throwable t) {
                Log.error("LauncherFragment", "super.dispatchTouchEvent", t);
            }
            return superDispatched || delegateDispatched;
        }

        @Override
        public void onWindowFocusChanged(boolean hasWindowFocus) {
            super.onWindowFocusChanged(hasWindowFocus);
        }
    }

}
