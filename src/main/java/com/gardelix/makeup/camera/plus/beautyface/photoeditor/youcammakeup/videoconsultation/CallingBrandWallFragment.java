/*
 * Shows the one-on-one video consultation call page, with an intro video, a call button and a
 * service-hours reminder, and handles starting a call for a logged-in user or a guest. On each
 * resume, loadBrandData fetches the consultation settings, the server time and the brand list in
 * parallel and combines them into one chosen brand. applyBrandResult and showCallButton then
 * switch the page between an enabled call button, a disabled call button and a remind-me state.
 * Several fields are written by that loading path and read later by CallNowClickListener and
 * RemindMeClickListener when the user taps: brandResult, userInfo, creditBalance, freeCallEnabled,
 * minAge, minAppVersion and serverTimeOffset. Views are bound in onCreateView before
 * onActivityCreated builds the LivePlayer against videoFrame, and the player is released in
 * onDestroyView.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.videoconsultation;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Build;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Html;
import android.text.TextUtils;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.request.target.SimpleTarget;
import com.cyberlink.beautycircle.controller.activity.MainActivity;
import com.cyberlink.beautycircle.controller.clflurry.ClFlurryTracker;
import com.cyberlink.beautycircle.model.network.NetworkUser;
import com.cyberlink.beautycircle.utility.AccountManager;
import com.cyberlink.beautycircle.utility.doserver.DoNetworkBA;
import com.cyberlink.beautycircle.utility.doserver.DoNetworkBrand;
import com.cyberlink.beautycircle.utility.doserver.DoNetworkCall;
import com.cyberlink.beautycircle.utility.doserver.DoNetworkManager;
import com.cyberlink.beautycircle.utility.doserver.DoNetworkMisc;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.util.Util;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.ActivityHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.Globals;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry.YMKOneToOneCallingEvent;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry.YMKOneToOneConsultationEvent;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.TestConfigHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.YMKNetworkAPI;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.PermissionHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.VideoConsultationUtility;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.videoconsultation.doserver.OneOnOneRemindService;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.videoconsultation.model.MeetingInfo;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupactivity.LauncherActivity;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.CameraCtrl;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.CameraFeatureFlags;
import com.perfectcorp.model.network.account.UserInfo;
import com.pf.common.AppContext;
import com.pf.common.glide.module.GlideApp;
import com.pf.common.permission.PermissionRequest;
import com.pf.common.checks.Checks;
import com.pf.common.rx.RxSchedulers;
import com.pf.common.utility.ActivityUtils;
import com.pf.common.utility.AnalyticsTracker;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.EmptyChecker;
import com.pf.common.utility.IdParser;
import com.pf.common.utility.Log;
import com.pf.common.utility.NumberUtils;
import com.pf.common.utility.PermissionChecker;
import com.pf.common.utility.PromisedTask;
import com.pf.common.utility.ResourceUtils;
import com.pf.common.utility.Toaster;
import com.pf.exoplayer2.ui.LivePlayer;

import io.reactivex.functions.Consumer;
import io.reactivex.functions.Predicate;
import io.reactivex.Single;
import io.reactivex.SingleSource;

import java.util.Collections;
import java.util.Date;

import w.RoundedColorLayout;
import w.dialogs.AlertDialog;

/**
 * Holds every view reference and all the call state. Fields filled by a brand load stay as they
 * are until the next successful load, so click handlers always see the most recent good result.
 */
public class CallingBrandWallFragment extends ConsultationBaseFragment {
    private static final String TAG = "CallingBrandWallFragment";

    private SwipeRefreshLayout refreshLayout;
    private RoundedColorLayout callButton;
    private TextView promptText, coinPerMinText, balanceText, freePromptText, noBAPromptText, remindMeTextView;
    private View coinPerMinArea, noBrandPage, underagePage, playButton, statusView, remindMeButton, checkIcon;
    private AspectRatioFrameLayout videoFrame;
    private ImageView introVideoPreview, muteButton;

    private LivePlayer livePlayer;

    private UserInfo userInfo;
    private DoNetworkBrand.BrandResult brandResult;
    private String minAppVersion;
    private int minAge;
    private long serverTimeOffset;
    private long creditBalance;
    /**
     * Starts true, and initCredit flips it to false. The balance and free-call flag are therefore
     * taken from the cached account only on the first successful brand load; later balance changes
     * come from refreshUserCredit.
     */
    private boolean creditLoaded = true;
    private boolean freeCallEnabled;
    /**
     * Set true at the start of loadBrandData and false when it ends; onRefreshRequested reads it
     * to decide whether a pull starts a new load or only stops the spinner.
     */
    private volatile boolean refreshing;
    private volatile boolean hasBeenSeen;
    /**
     * Starts true so the first intro playback is silent; setMuted keeps this flag and the mute
     * button icon in step.
     */
    private volatile boolean muted = true;
    /**
     * Cleared in showCallButton, so the intro video auto-loads, muted, only the first time the
     * call area is shown for this fragment instance.
     */
    private boolean introVideoPending = true;

    /**
     * Collects the server-title subscriptions made in showCallButton so onDestroy can cancel any
     * still in flight; the other subscriptions in this class are not added here.
     */
    private final io.reactivex.disposables.CompositeDisposable disposables = new io.reactivex.disposables.CompositeDisposable();

    /**
     * On the ended state it restores the cover image and play button and pauses the player, so the
     * player stays prepared for the next tap; the first rendered frame hides both again.
     */
    private final LivePlayer.Listener playerListener = new LivePlayer.SimpleListener() {
        @Override
        public void onPlaybackStateChanged(final int state) {
            // 4: playback has ended
            if (state == 4) {
                introVideoPreview.setVisibility(View.VISIBLE);
                playButton.setVisibility(View.VISIBLE);

                livePlayer.pause();
            }
        }

        @Override
        public void onRenderedFirstFrame() {
            playButton.setVisibility(View.GONE);
            introVideoPreview.setVisibility(View.GONE);
        }
    };

    /**
     * An unprepared player loads the intro video with the current mute setting. A prepared player
     * reloads only when it reports a duration of 0, and it needs the network for that; a prepared
     * player with any other duration ignores the tap.
     */
    final View.OnClickListener videoClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            if (getActivity() == null) {
                return;
            }

            if (livePlayer.isPrepared()) {
                if (livePlayer.getPlayer().getDuration() == 0) {
                    if (YMKNetworkAPI.isNetworkAvailable()) {
                        loadIntroVideo(muted);
                    } else {
                        VideoConsultationUtility.showServerErrorDialog(getActivity());
                    }
                }
            } else {
                loadIntroVideo(muted);
            }
        }
    };

    /**
     * Mute only toggles while the video is actually playing; taps while paused or unprepared
     * change neither the audio nor the icon, so the two never drift apart.
     */
    final View.OnClickListener muteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (livePlayer == null) {
                return;
            }

            if (livePlayer.isPrepared() && livePlayer.getPlayer().isPlaying()) {
                setMuted(!muted);
                livePlayer.setMute(muted);
            }
        }
    };

    private final SwipeRefreshLayout.OnRefreshListener refreshListener = () -> onRefreshRequested();

    /**
     * Runs after the login started from the guest path of CallNowClickListener. A missing user id
     * sends the app to LauncherActivity. Otherwise DoNetworkBA.isBA decides: a null result or null
     * payload reloads brand data for the new user, and any payload goes to the launcher. Cancelled
     * or failed logins do nothing.
     */
    private final AccountManager.LoginCallback accountListener = new AccountManager.LoginCallback() {
        @Override
        public void onLoginSuccess(final String nonce) {
            final Long userId = AccountManager.getUserId();
            if (userId == null) {
                startLauncher();
                return;
            }

            DoNetworkBA.isBA(userId).done(new PromisedTask.Callback<DoNetworkBA.Result<DoNetworkBA.IsBAResult>>() {
                @Override
                protected void onDone(final DoNetworkBA.Result<DoNetworkBA.IsBAResult> result) {
                    if (result == null || result.getResult() == null) {
                        loadBrandData();
                    } else {
                        startLauncher();
                    }
                }

                @Override
                protected void onError(PromisedTask.TaskError error) {
                    DoNetworkManager.logger().error(TAG, "[onError]isBA:" + error);

                    if (getActivity() == null) {
                        return;
                    }
                    // The error dialog's button also leads to the launcher, so a failed check
                    // never leaves the user on this page.
                    VideoConsultationUtility.showErrorDialog(getActivity(), (dialog, which) -> startLauncher());
                }
            });
        }

        @Override
        public void onLoginCancelled() {

        }

        @Override
        public void onLoginFailed() {

        }
    };

    @Override
    public void onPause() {
        Log.debug(TAG, getClass().getName() + " Lifecycle: onPause");
        super.onPause();

        // The pause happens in onPause when Util.SDK_INT is 23 or less and in onStop otherwise, so exactly
        // one of the two lifecycle steps pauses the video.
        if (Util.SDK_INT <= Build.VERSION_CODES.M) {
            pauseVideo();
        }
    }

    @Override
    public void onStop() {
        Log.debug(TAG, getClass().getName() + " Lifecycle: onStop");
        super.onStop();

        if (Util.SDK_INT > Build.VERSION_CODES.M) {
            pauseVideo();
        }
    }

    @Override
    public void onResume() {
        Log.debug(TAG, getClass().getName() + " Lifecycle: onResume");
        super.onResume();

        // Records whether the page was visible at resume; markSeen can set it true later.
        hasBeenSeen = getUserVisibleHint();
        Log.debug(TAG, "getUserVisibleHint in onResume: " + hasBeenSeen);
        // Re-read on every resume so a login or logout made elsewhere takes effect. A null value
        // means a guest, which changes canCallFree and the CallNowClickListener flow.
        userInfo = AccountManager.getAccountInfo();
        loadBrandData();
    }

    @Override
    public void onDestroyView() {
        Log.debug(TAG, getClass().getName() + " Lifecycle: onDestroyView");
        super.onDestroyView();

        // The player was created against videoFrame in onActivityCreated, so it is released
        // together with the view hierarchy.
        releasePlayer();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        disposables.dispose();
    }

    @Override
    public void setUserVisibleHint(final boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // Becoming hidden pauses playback; becoming visible again does not resume it, so the user
        // must tap play.
        if (!isVisibleToUser) {
            pausePlayback();
        }
    }

    /**
     * Assumes onActivityCreated has already created livePlayer; pausePlayback first restores the
     * cover and play button.
     */
    protected void releasePlayer() {
        pausePlayback();
        livePlayer.release();
    }

    /**
     * Does nothing unless a player exists and is prepared. Otherwise it pauses and shows the play
     * button and cover so the frame is not left on a frozen image.
     */
    protected void pausePlayback() {
        if (livePlayer != null && livePlayer.isPrepared()) {
            livePlayer.pause();
            playButton.setVisibility(View.VISIBLE);
            introVideoPreview.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Entry point used by onPause and onStop; it delegates to pausePlayback.
     */
    protected void pauseVideo() {
        pausePlayback();
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Created here rather than in onCreateView because it needs both the activity and the
        // videoFrame bound there.
        livePlayer = LivePlayer.create(getActivity(), videoFrame, playerListener, false, ycl.livecore.PlayerConfig.getDefault());
        livePlayer.setKeepScreenOn(true);
        livePlayer.setStatusView(statusView, ycl.livecore.StatusConfig.getDefault());

        // The frame becomes a square sized from the screen width. For a 1080 px wide screen that
        // is 756 px when hasNoMenuKey is true and 864 px otherwise.
        if (hasNoMenuKey(getActivity())) {
            videoFrame.getLayoutParams().height = (int) (ResourceUtils.getScreenWidth() * 0.7);
            videoFrame.getLayoutParams().width = (int) (ResourceUtils.getScreenWidth() * 0.7);
        } else {
            videoFrame.getLayoutParams().height = (int) (ResourceUtils.getScreenWidth() * 0.8);
            videoFrame.getLayoutParams().width = (int) (ResourceUtils.getScreenWidth() * 0.8);
        }
        videoFrame.requestLayout();

        // This first settings load only sets the cover image and the visibility of the play and
        // mute buttons; playback starts later from showCallButton or a tap.
        DoNetworkManager.load().toSingle()
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(this::showIntroVideoState, this::showLoadError);
        setupRefreshLayout();
    }

    /**
     * A response without config or misc is routed to showLoadError; otherwise the cover loads,
     * with the video buttons shown only when introVideo is non-empty.
     */
    private void showIntroVideoState(final DoNetworkManager result) throws Exception {
        if (result == null || result.config == null || result.config.misc == null) {
            showLoadError(new IllegalArgumentException("The response is null"));
            return;
        }

        // The response is valid
        loadIntroCover(result.config.misc.introCover, !EmptyChecker.isEmpty(result.config.misc.introVideo));
    }

    /**
     * Even on failure the video frame is made visible, and the error is only written to the debug
     * log.
     */
    private void showLoadError(final Throwable throwable) throws Exception {
        videoFrame.setVisibility(View.VISIBLE);
        Log.debug(TAG, throwable.toString());
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_calling_wall, container, false);

        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.pullToRefreshLayout);

        callButton = (RoundedColorLayout) view.findViewById(R.id.btnCall);
        promptText = (TextView) view.findViewById(R.id.prompt);
        coinPerMinText = (TextView) view.findViewById(R.id.coinPerMin);
        balanceText = (TextView) view.findViewById(R.id.balancePrompt);
        freePromptText = (TextView) view.findViewById(R.id.freePrompt);
        coinPerMinArea = view.findViewById(R.id.coinPerMinArea);
        noBrandPage = view.findViewById(R.id.no_brand_page);
        underagePage = view.findViewById(R.id.underage_page);

        videoFrame = (AspectRatioFrameLayout) view.findViewById(R.id.video_frame);
        playButton = view.findViewById(R.id.btnPlay);
        statusView = view.findViewById(R.id.status_view);
        introVideoPreview = (ImageView) view.findViewById(R.id.introVideoPreview);

        remindMeButton = view.findViewById(R.id.btnRemindMe);
        noBAPromptText = (TextView) view.findViewById(R.id.noBAPrompt);
        remindMeTextView = (TextView) view.findViewById(R.id.textRemindMe);
        checkIcon = view.findViewById(R.id.iconCheck);

        muteButton = (ImageView) view.findViewById(R.id.btnMute);

        // Frame, play button and cover share one listener, so a tap on any of them starts or
        // reloads the intro video.
        videoFrame.setOnClickListener(videoClickListener);
        playButton.setOnClickListener(videoClickListener);
        introVideoPreview.setOnClickListener(videoClickListener);

        muteButton.setOnClickListener(muteClickListener);

        return view;
    }

    private void setMuted(boolean muted) {
        this.muted = muted;
        muteButton.setImageResource(muted ? R.drawable.btn_1on1_intro_video_sound_off : R.drawable.btn_1on1_intro_video_sound_on);
    }

    private void setupRefreshLayout() {
        if (refreshLayout != null) {
            refreshLayout.setColorSchemeResources(R.color.bc_color_main_style, R.color.bc_color_main_style, R.color.bc_color_main_style, R.color.bc_color_main_style);
            refreshLayout.setEnabled(true);
            refreshLayout.setOnRefreshListener(refreshListener);
        }
    }

    /**
     * If a load is already marked as running, the pull just stops the spinner and clears the flag,
     * so the next pull will start a fresh load.
     */
    private void onRefreshRequested() {
        if (!isRefreshing()) {
            loadBrandData();

        } else {
            setRefreshing(false);
        }
    }

    protected boolean isRefreshing() {
        return refreshing;
    }

    /**
     * Setting true only records the flag, because the layout shows its own spinner during a pull;
     * only false is pushed to the layout to hide it.
     */
    protected void setRefreshing(final boolean refreshing) {
        this.refreshing = refreshing;
        if (!this.refreshing) {
            if (refreshLayout != null) {
                refreshLayout.setRefreshing(false);
            }
        }
    }

    /**
     * Opens LauncherActivity and finishes the host activity; does nothing once the fragment is
     * detached.
     */
    private void startLauncher() {
        if (getActivity() == null) {
            return;
        }
        startActivity(new Intent(getActivity(), LauncherActivity.class));
        getActivity().finish();
    }

    /**
     * Asks the server for a call id, then builds a MeetingInfo and starts the consultation on the
     * main thread, finishing the host activity afterwards. Errors from the request go to
     * RxSchedulers.ERROR_CONSUMER, and nothing is shown on the page.
     */
    private void startCall(final UserInfo userInfo) {
        final Activity activity = getActivity();

        if (activity != null) {
            DoNetworkCall.requestCallId().toSingle().observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribe(new Consumer<DoNetworkCall.GetCallIdResponse>() {
                        @Override
                        public void accept(final DoNetworkCall.GetCallIdResponse callIdResponse) throws Exception {
                            YMKOneToOneCallingEvent.previousPage = YMKOneToOneCallingEvent.PreviousPage.ONE_TO_ONE.name;
                            // A guest call needs no logged-in user and a response with a guest id
                            // other than -1 and a non-empty guest token; for example, guest id 42
                            // with a token and null userInfo gives a guest call.
                            final boolean isGuest = userInfo == null && callIdResponse != null && callIdResponse.getGuestId() != -1 && !EmptyChecker.isEmpty(callIdResponse.getGuestToken());
                            // Aborts with a toast when there is neither a logged-in user nor a
                            // guest identity, or when the returned call id is empty.
                            if (!isGuest && userInfo == null || EmptyChecker.isEmpty(callIdResponse.getCallId())) {
                                Toaster.show("Something wrong. !isGuest && userInfo == null");
                                return;
                            }
                            // Guest calls use the guest id, guest token and the guest caller
                            // label, while logged-in calls use the account id, token and display
                            // name. brandId reads brandResult, so a brand load must have succeeded
                            // before any call starts.
                            final MeetingInfo info = new MeetingInfo.Builder().callId(callIdResponse.getCallId())
                                    .guest(isGuest)
                                    .baSide(false)
                                    .userId(isGuest ? callIdResponse.getGuestId() : userInfo.id)
                                    .token(isGuest ? callIdResponse.getGuestToken() : AccountManager.getAccountToken())
                                    .displayName(isGuest ? AppContext.getContext().getString(R.string.guest_caller) : userInfo.displayName)
                                    .brandId(String.valueOf(brandResult.getBrandId()))
                                    .callType(0)
                                    .free(freeCallEnabled)
                                    .build();

                            VideoConsultationUtility.startConsultation(getActivity(), info, false);
                            activity.finish();
                        }
                    }, RxSchedulers.ERROR_CONSUMER);
        }
    }

    /**
     * Switches the page to the underage view and turns off pull-to-refresh. Because loadBrandData
     * returns early while this page is visible, later resumes no longer reload brand data.
     */
    private void showUnderagePage() {
        refreshLayout.setEnabled(false);
        underagePage.setVisibility(View.VISIBLE);
        noBrandPage.setVisibility(View.GONE);

        View launcherMakeupBtn = underagePage.findViewById(R.id.launcherMakeupCamBtn);
        if (launcherMakeupBtn != null) {
            launcherMakeupBtn.setOnClickListener(new View.OnClickListener() {
                private PermissionRequest buildRequest(final Activity owner) {
                    // buildRequest must get a live activity; onClick only calls it after
                    // ActivityUtils.isAlive passes.
                    Checks.checkNotNull(owner);

                    return PermissionHelper.buildPermissionDialog(owner, R.string.permission_camera_fail)
                            .setRequiredPermissions(CameraCtrl.getRequiredPermissions())
                            .setOptionalPermissions(CameraCtrl.getOptionalPermissions())
                            .build();
                }

                @Override
                public void onClick(View v) {
                    if (ActivityUtils.isAlive(getActivity())) {
                        final PermissionRequest request = buildRequest(getActivity());
                        request.requestPermissions().subscribe(new PermissionRequest.PermissionCallback(request, 1) {

                            @Override
                            public void onPermissionGranted() {
                                // Once camera permissions are granted, GPS handling runs with the
                                // same request before the camera activity opens.
                                CameraCtrl.turnOnGpsWhenPermissionGranted(getActivity(), request);
                                ActivityHelper.startCameraActivity(getActivity());
                            }
                        }, RxSchedulers.ERROR_CONSUMER);
                    }
                }
            });
        }

        TextView browseHotTrendBtn = (TextView) underagePage.findViewById(R.id.btn_browse_hot_trend);

        if (browseHotTrendBtn != null) {
            // Html.fromHtml turns the appended entities into a space and a ">" arrow after the
            // button label.
            browseHotTrendBtn.setText(Html.fromHtml(ResourceUtils.getString(R.string.underage_browse_hot_trend_btn) + "&nbsp" + "&gt"));

            browseHotTrendBtn.setOnClickListener(v -> {
                openHotTrend(v);
            });
        }
    }

    /**
     * Opens LauncherActivity on the search tab through the TabPage extra and finishes the host
     * activity, only while that activity is alive.
     */
    private void openHotTrend(View v) {
        if (ActivityUtils.isAlive(getActivity())) {
            final Intent i = new Intent(Globals.getInstance().getApplicationContext(), LauncherActivity.class);
            i.putExtra("TabPage", MainActivity.TabPage.SEARCH);
            startActivity(i);
            getActivity().finish();
        }
    }

    /**
     * Loads the consultation settings, server time and brand list, then updates the call UI.
     */
    private void loadBrandData() {
        // The underage page is final for this fragment, so no reload is attempted while it shows.
        if (underagePage.getVisibility() == View.VISIBLE) {
            return;
        }
        // The flag is raised before the checks so that each early return below can clear it again.
        setRefreshing(true);

        if (getActivity() == null) {
            setRefreshing(false);
            return;
        } else if (!YMKNetworkAPI.isNetworkAvailable()) {
            setRefreshing(false);
            VideoConsultationUtility.showNoNetworkDialog(getActivity());
            return;
        }

        // All three requests must succeed before combineBrandData runs; a failure in any one of
        // them, or an exception thrown by the combiner, goes to onBrandError.
        Single.zip(
                DoNetworkManager.load().toSingle(),
                DoNetworkMisc.getServerTime().toSingle(),
                DoNetworkBrand.listBrands(AccountManager.getAccountToken(), 0L, 1).toSingle(),
                this::combineBrandData
        )
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(this::applyBrandResult, this::onBrandError);
    }

    /**
     * Stores the clock offset and the version and age limits, then picks a brand. An unsupported
     * configuration throws IllegalStateException, which handleInitError turns into the
     * not-supported dialog. A missing default brand throws IllegalArgumentException, which leads
     * only to the error path.
     */
    private DoNetworkBrand.BrandResult combineBrandData(final DoNetworkManager settings,
                                                        final DoNetworkMisc.ServerTime serverTime,
                                                        final DoNetworkBrand.ListBrandResult brands) throws Exception {
        // A server time of 1,000,100 ms against a local time of 1,000,000 ms gives an offset of
        // +100 ms, which showCallButton adds to the local time when checking service hours.
        serverTimeOffset = serverTime.getTime() - System.currentTimeMillis();

        if (!isConsultSupported(settings)) {
            throw new IllegalStateException("1 on 1 not supported");
        } else {
            minAppVersion = settings.config.misc.appVer.minimum;
            minAge = settings.config.misc.minAge;
        }

        if (brands == null || brands.getDefaultBrand() == null) {
            throw new IllegalArgumentException("ListBrandResult is null");
        }

        // The first listed brand is preferred; the default brand is used only when the list is
        // empty or null.
        return CollectionUtils.isEmpty(brands.getBrands()) ? brands.getDefaultBrand() : brands.getBrands().get(0);
    }

    /**
     * Stops the spinner and stores the brand. When a brand is present, it sets up credit and then
     * shows the call area, which is enabled only if at least one advisor is online.
     */
    private void applyBrandResult(final DoNetworkBrand.BrandResult brandResult) throws Exception {
        setRefreshing(false);

        this.brandResult = brandResult;
        if (getActivity() == null) {
            return;
        } else if (this.brandResult == null) {
            showCallButton(false);
            VideoConsultationUtility.showServerErrorDialog(getActivity());
        } else {
            // The flag passed in is true only when the brand's credit cost is 0; for example, a
            // cost of 0 makes every call free, and a cost of 30 leaves the decision to the
            // forced-free test setting.
            initCredit(this.brandResult.getCreditCost() == 0);
            refreshUserCredit();

            // With an online count of 0 during service hours, the call button is shown but
            // disabled, with the no-advisors text.
            showCallButton(this.brandResult.getOnlineBaCount() > 0);
        }
    }

    private void onBrandError(final Throwable throwable) throws Exception {
        setRefreshing(false);
        handleInitError(throwable);
    }

    /**
     * Consultation needs a settings object with a non-empty minimum app version, the enableConsult
     * switch on and a device reported as high-end; if any one is missing, the check fails.
     */
    private static boolean isConsultSupported(final DoNetworkManager settings) {
        return settings != null && settings.config != null && settings.config.misc != null && settings.config.misc.appVer != null
                && !TextUtils.isEmpty(settings.config.misc.appVer.minimum) && settings.config.enableConsult && CameraFeatureFlags.isHighEndDevice();
    }

    /**
     * Shown only when the activity passes PermissionChecker; its OK button returns to the launcher
     * and finishes the activity.
     */
    private static void showNotSupportedDialog(final Activity activity) {
        if (PermissionChecker.forActivity(activity).pass()) {
            new AlertDialog.Builder(activity)
                    .withoutTitle()
                    .setMessage(R.string.not_support_video_consultation)
                    .setPositiveButton(R.string.dialog_Ok, (dialog, which) -> {
                        dialog.dismiss();

                        ActivityHelper.backToLauncher(activity);
                        activity.finish();
                    })
                    .show();
        }
    }

    /**
     * An IllegalStateException adds the not-supported dialog. Every error, including that one, is
     * also logged, disables the call area and posts the server error dialog to the UI thread.
     */
    private void handleInitError(final Throwable throwable) {
        if (getActivity() == null) {
            return;
        } else if (throwable instanceof IllegalStateException) {
            showNotSupportedDialog(getActivity());
        }

        DoNetworkManager.logger().error(TAG, "[onError] initUI listBrands: " + throwable);
        showCallButton(false);
        Globals.runOnUiThread(this::retryLoadBrands);
    }

    /**
     * Shows the server error dialog; no request is repeated here.
     */
    private void retryLoadBrands() {
        VideoConsultationUtility.showServerErrorDialog(getActivity());
    }

    /**
     * Runs once per fragment instance because of creditLoaded. The balance is credit plus
     * time-limited coins, for example 50 + 20 = 70, and it is 0 when there is no user or no credit
     * info.
     */
    private void initCredit(final boolean needPayToUse) {
        if (!creditLoaded) {
            return;
        }
        creditLoaded = false;
        creditBalance = userInfo != null && userInfo.credit != null ? (NumberUtils.toLong(userInfo.credit.credit) + NumberUtils.toLong(userInfo.credit.timeLimitCoin)) : 0;
        freeCallEnabled = needPayToUse || TestConfigHelper.getInstance().isFreeCallForced();
    }

    /**
     * Skipped for guests and when calls are free. Otherwise it fetches fresh user info in the
     * background and updates the saved account and creditBalance; the balance text is redrawn only
     * on the next showCallEnabled.
     */
    @Override
    public void refreshUserCredit() {
        final Long userId = AccountManager.getUserId();
        if (userId == null) {
            return;
        } else if (freeCallEnabled) {
            return;
        }

        final String accountId = AccountManager.getAccountToken();

        NetworkUser.queryUserInfo(userId, userId, accountId)
                .done(new PromisedTask.Callback<UserInfo>() {
                    @Override
                    protected void onDone(final UserInfo response) {
                        if (response != null) {
                            userInfo = response;
                            AccountManager.saveUserInfo(accountId, userInfo, false);
                            creditBalance = userInfo.credit != null ? (NumberUtils.toLong(userInfo.credit.credit) + NumberUtils.toLong(userInfo.credit.timeLimitCoin)) : 0;
                        }
                    }
                });
    }

    @Override
    public void markSeen() {
        Log.debug(TAG, "Set hasBeenSeen true");
        hasBeenSeen = true;
    }

    /**
     * The parameter is the online-advisor check from applyBrandResult, or false on the error path.
     * Outside service hours, measured on the server clock, the remind state replaces the call
     * button; with no brand loaded, the call area is shown instead.
     */
    private void showCallButton(final boolean isServiceTime) {
        if (getActivity() == null) {
            return;
        }

        noBrandPage.setVisibility(View.VISIBLE);

        if (introVideoPending) {
            introVideoPending = false;

            loadIntroVideo(true);
        }

        if (brandResult == null || VideoConsultationUtility.isInServiceHours(brandResult.getServiceHours(), System.currentTimeMillis() + serverTimeOffset)) {
            showCallEnabled(isServiceTime);
        } else {
            showRemindState();
        }

        // The page title is requested in the current locale and shown when it arrives; an empty or
        // failed reply falls back to the bundled prompt.
        disposables.add(DoNetworkMisc.getServerTexts(Collections.singletonList(DoNetworkMisc.KeyOfServerTexts.CALL_PAGE_TITLE), IdParser.getLocale().toString()).toSingle()
                .map(CallingBrandWallFragment::extractTitle)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(this::showServerTitle, this::showTitleError));
    }

    /**
     * Throws on a missing or empty first text so the subscriber's error branch applies the
     * fallback title.
     */
    private static String extractTitle(final DoNetworkMisc.ServerTexts result) throws Exception {
        if (result == null || CollectionUtils.isEmpty(result.getTexts()) || TextUtils.isEmpty(result.getTexts().get(0).getText())) {
            throw new IllegalArgumentException("theCallPageTitleFromServer is empty");
        }

        return result.getTexts().get(0).getText();
    }

    private void showServerTitle(final String theCallPageTitleFromServer) throws Exception {
        Log.debug(TAG, "theCallPageTitleFromServer: " + theCallPageTitleFromServer);
        promptText.setText(theCallPageTitleFromServer);
    }

    private void showTitleError(final Throwable throwable) throws Exception {
        Log.error(TAG, "Something wrong when getServerText", throwable);
        promptText.setText(Html.fromHtml(ResourceUtils.getString(R.string.video_chat_free_prompt_bold)));
    }

    /**
     * Uses the fixed prompt, with the brand intro appended on a new line when one exists.
     */
    private CharSequence buildNoBAPrompt() {
        final String introString = brandResult != null ? brandResult.getIntro() : null;
        return getString(R.string.no_ba_prompt) + (introString != null ? ("\n" + introString) : "");
    }

    /**
     * Returns 0 when no brand is loaded, which canCallFree treats as a free call.
     */
    private int getCoinPerMin() {
        return brandResult != null ? brandResult.getCreditCost() : 0;
    }

    /**
     * A guest (null userInfo) always sees the free prompt, as do free brands and forced-free
     * setups.
     */
    private boolean canCallFree() {
        return freeCallEnabled || getCoinPerMin() == 0 || userInfo == null;
    }

    /**
     * With advisors online it wires a new CallNowClickListener that captures the current cost.
     * Free cases hide the price and balance, and paid cases show the minutes the balance covers.
     * With no advisors, it disables the button and shows the no-advisors text.
     */
    private void showCallEnabled(final boolean isServiceTime) {
        coinPerMinText.setText(String.format(getString(R.string.coin_per_min), String.valueOf(getCoinPerMin())));

        noBAPromptText.setVisibility(View.GONE);
        remindMeButton.setVisibility(View.GONE);
        callButton.setVisibility(View.VISIBLE);
        if (isServiceTime) {
            callButton.setEnabled(true);
            callButton.setColor(getResources().getColor(R.color.receive_call_btn_background));
            callButton.setOnClickListener(new CallNowClickListener(getCoinPerMin()));
            if (canCallFree()) {
                coinPerMinArea.setVisibility(View.GONE);
                balanceText.setVisibility(View.GONE);
                freePromptText.setVisibility(View.VISIBLE);
            } else {
                // Only reached when canCallFree is false, so the cost is non-zero. For example, a
                // balance of 120 at 30 per minute shows 4 minutes, and integer division drops any
                // remainder, so 119 shows 3.
                final String balancePrompt = String.format(getString(R.string.your_call_minutes_available_without_balance),
                        String.valueOf(creditBalance / getCoinPerMin()));
                balanceText.setText(balancePrompt);
                coinPerMinArea.setVisibility(View.VISIBLE);
                balanceText.setVisibility(View.VISIBLE);
                freePromptText.setVisibility(View.GONE);
            }
        } else {
            callButton.setEnabled(false);
            callButton.setColor(getResources().getColor(R.color.call_btn_disable_background));
            coinPerMinArea.setVisibility(View.GONE);
            freePromptText.setVisibility(View.GONE);
            balanceText.setText(R.string.no_beauty_advisors_are_available_now);
            balanceText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Hides every call control and shows the reminder button, which is dimmed with a check icon
     * when a reminder is already registered.
     */
    private void showRemindState() {
        noBAPromptText.setVisibility(View.VISIBLE);
        remindMeButton.setVisibility(View.VISIBLE);
        callButton.setVisibility(View.GONE);

        balanceText.setVisibility(View.GONE);
        freePromptText.setVisibility(View.GONE);
        coinPerMinArea.setVisibility(View.GONE);

        noBAPromptText.setText(buildNoBAPrompt());

        remindMeButton.setAlpha(OneOnOneRemindService.isRegistered() ? 0.5f : 1.0f);
        remindMeTextView.setText(OneOnOneRemindService.isRegistered() ?
                R.string.you_have_set_up_a_reminder : R.string.remind_me_when_service_hours_begin);
        checkIcon.setVisibility(OneOnOneRemindService.isRegistered() ? View.VISIBLE : View.GONE);
        // A new listener is attached each time, so its clickPending and reminderRequested start
        // fresh whenever this state is redrawn.
        remindMeButton.setOnClickListener(new RemindMeClickListener());
    }

    /**
     * true gives a titled confirmation for a new reminder, and false gives an untitled notice that
     * it was removed. The dialog cannot be cancelled, so it closes only through OK, whose listener
     * RemindMeClickListener uses to clear clickPending.
     */
    public void showRegisterDialog(final boolean isReminded, DialogInterface.OnClickListener clickListener) {
        if (getActivity() != null) {
            final AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(getActivity());
            if (isReminded) {
                dlgBuilder.setTitle(R.string.reminded_register_title);
            } else {
                dlgBuilder.withoutTitle();
            }

            dlgBuilder.setMessage(isReminded ? R.string.reminded_register_prompt : R.string.reminded_unregister_prompt)
                    .setPositiveButton(R.string.dialog_Ok, clickListener)
                    .setCancelable(false)
                    .show();
        }
    }

    /**
     * Fetches the settings again on every call and plays the intro on the main thread; failures
     * are only logged.
     */
    private void loadIntroVideo(final boolean muted) {
        DoNetworkManager.load().toSingle()
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe((manager) -> playIntroVideo(muted, manager),
                        CallingBrandWallFragment::logLoadError);
    }

    /**
     * The cover loads only if the preview is still empty, so an existing cover is not fetched
     * twice; playback needs a non-null video URL.
     */
    private void playIntroVideo(final boolean muted, final DoNetworkManager result) throws Exception {
        if (result == null || result.config == null || result.config.misc == null) {
            return;
        }

        // The response is valid
        final String introVideo = result.config.misc.introVideo;
        final String introCover = result.config.misc.introCover;

        if (introVideoPreview.getDrawable() == null && introCover != null) {
            loadIntroCover(introCover, introVideo != null);
        }
        if (introVideo != null) {
            final Uri introUri = Uri.parse(introVideo);
            // The stream type is inferred from the last path segment of the URL, so the player can
            // pick the matching source.
            playVideo(introUri, Util.inferContentType(introUri.getLastPathSegment()), muted);
        }
    }

    private static void logLoadError(final Throwable throwable) throws Exception {
        Log.debug(TAG, throwable.toString());
    }

    /**
     * Plays only when the activity passes PermissionChecker, and then applies the requested mute
     * to both the player and the icon.
     */
    private void playVideo(final Uri videoUri, final int type, final boolean muted) {
        final FragmentActivity activity = getActivity();
        if (PermissionChecker.forActivity(activity).pass()) {
            livePlayer.play(activity, true, videoUri, type, LivePlayer.VideoControlMode.NORMAL);
            livePlayer.setMute(muted);
            setMuted(muted);
        }
    }

    /**
     * INVISIBLE, not GONE, hides the play and mute buttons while keeping their layout space. The
     * frame becomes visible whether the Glide load succeeds or fails, and a success also sets the
     * preview image.
     */
    private void loadIntroCover(final String introCover, final boolean hasIntroVideo) {
        playButton.setVisibility(hasIntroVideo ? View.VISIBLE : View.INVISIBLE);
        muteButton.setVisibility(hasIntroVideo ? View.VISIBLE : View.INVISIBLE);
        GlideApp.with(this)
                .load(introCover)
                .apply(com.bumptech.glide.request.RequestOptions.diskCacheStrategyOf(com.bumptech.glide.load.engine.DiskCacheStrategy.ALL))
                .into(new SimpleTarget<Drawable>() {
                    @Override
                    public void onResourceReady(final Drawable drawable, com.bumptech.glide.request.transition.Transition<? super Drawable> transition) {
                        introVideoPreview.setImageDrawable(drawable);
                        videoFrame.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onLoadFailed(Drawable placeholder) {
                        videoFrame.setVisibility(View.VISIBLE);
                    }
                });
    }

    /**
     * Returns true only when the device reports neither a permanent menu key nor a hardware back
     * key; a device with a hardware back key returns false.
     */
    private static boolean hasNoMenuKey(Context context) {
        boolean hasNoMenuKey;
        boolean hasPermanentMenuKey = ViewConfiguration.get(context).hasPermanentMenuKey();
        boolean deviceHasKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);
        hasNoMenuKey = !hasPermanentMenuKey && !deviceHasKey;
        return hasNoMenuKey;
    }

    /**
     * Captures the per-minute cost when the call area is drawn, so a tap uses that value even if
     * the brand reloads afterwards.
     */
    private class CallNowClickListener implements View.OnClickListener {
        private final int coinPerMin;

        CallNowClickListener(final int coinPerMin) {
            this.coinPerMin = coinPerMin;
        }

        @Override
        public void onClick(View v) {
            // Analytics are sent before any check, so every tap is counted, including taps that
            // then stop.
            AnalyticsTracker.getInstance().logEvent("BA1on1_call_now_click");
            AnalyticsTracker.getInstance();
            AnalyticsTracker.logCategory("BA11");
            new YMKOneToOneConsultationEvent.Builder(YMKOneToOneConsultationEvent.Operation.CALL_NOW).send();
            if (getActivity() == null) {
                return;
            } else if (!YMKNetworkAPI.isNetworkAvailable()) {
                VideoConsultationUtility.showNoNetworkDialog(getActivity());
                return;
            }

            // Checks run in order: app version first, then login state, then age, then
            // permissions, then credit.
            if (VideoConsultationUtility.isUpdateRequired(minAppVersion)) {
                VideoConsultationUtility.showUpdateDialog(getActivity(), null);
            } else {
                if (userInfo != null) { // Login User, do age check
                    // minAge comes from the settings stored by combineBrandData; a user younger
                    // than that sees the age message and no call starts.
                    if (AccountManager.getUserAge(new Date()) < minAge) {
                        VideoConsultationUtility.showMessageDialog(getActivity(),
                                String.format(getString(R.string.min_age_prompt), minAge),
                                null);
                    } else {
                        final PermissionRequest permissionRequest = VideoConsultationUtility.permissionBuilder(getActivity()).build();
                        permissionRequest.requestPermissions().subscribe(new PermissionRequest.PermissionCallback(permissionRequest) {
                            @Override
                            public void onPermissionGranted() {
                                // With a cost of 30, a balance of 20 gets the not-enough dialog. A
                                // balance of 100 gives 100 / 30 = 3 minutes, which is below 5, so
                                // the low-credit dialog appears and can still continue the call. A
                                // balance of 150 gives 5 minutes and calls directly.
                                if (coinPerMin == 0 || freeCallEnabled) {
                                    startCall(userInfo);
                                } else if (creditBalance < coinPerMin) {
                                    VideoConsultationUtility.showNotEnoughCreditDialog(getActivity(), null, null);
                                } else if ((creditBalance / coinPerMin) < 5) {
                                    VideoConsultationUtility.showLowCreditDialog(getActivity(), null, (dialog, which) -> startCall(userInfo), creditBalance, coinPerMin);
                                } else {
                                    startCall(userInfo);
                                }
                            }
                        }, RxSchedulers.ERROR_CONSUMER);
                    }
                } else {
                    // When guest calls are not allowed, login starts, and accountListener picks up
                    // the flow afterwards.
                    if (!VideoConsultationUtility.isGuestCallAllowed()) {
                        ClFlurryTracker.loginSource = "1to1_call_limit";
                        AccountManager.login(new AccountManager.LoginParams.Builder(getActivity(), accountListener)
                                .title(getString(R.string.user_main_register_title))
                                .description(getString(R.string.user_main_register_desc))
                                .build());
                        return;
                    }
                    // Confirming the age starts a guest call; declining switches the fragment to
                    // the underage page.
                    VideoConsultationUtility.showAgeConfirmDialog(getActivity(),
                            () -> startGuestCall(),
                            () -> showUnderage());
                }
            }
        }

        /**
         * A guest call also needs the consultation permissions, then passes a null user so
         * startCall takes the guest path.
         */
        private void startGuestCall() {
            final PermissionRequest permissionRequest = VideoConsultationUtility.permissionBuilder(getActivity()).build();
            permissionRequest.requestPermissions().subscribe(new PermissionRequest.PermissionCallback(permissionRequest) {
                @Override
                public void onPermissionGranted() {
                    startCall((UserInfo) null);
                }
            }, RxSchedulers.ERROR_CONSUMER);
        }

        private void showUnderage() {
            showUnderagePage();
        }

    }

    /**
     * Toggles the service-hours reminder for the current brand. clickPending blocks further taps
     * until the result dialog's OK button, or the error dialog, clears it, and reminderRequested
     * records which direction this tap asked for.
     */
    public class RemindMeClickListener implements View.OnClickListener {
        private boolean clickPending;
        private boolean reminderRequested;

        @Override
        public void onClick(View v) {
            // The registration state is read when the tap happens, and it decides between
            // registering and unregistering.
            Single.just(OneOnOneRemindService.isRegistered())
                    .flatMap((io.reactivex.functions.Function) ((io.reactivex.functions.Function<Boolean, SingleSource>) wasRegistered -> {
                        // A tap while one is still pending emits false; the filter then drops it
                        // and defaultIfEmpty turns it into false, so the UI does not change.
                        if (clickPending) {
                            return Single.just(false);
                        }
                        clickPending = true;

                        reminderRequested = !wasRegistered;
                        if (reminderRequested) {
                            AnalyticsTracker.getInstance().logEvent("BA1on1_remind_me_click");
                            AnalyticsTracker.getInstance();
                            AnalyticsTracker.logCategory("BA11");
                            new YMKOneToOneConsultationEvent.Builder(YMKOneToOneConsultationEvent.Operation.REMIND_ME).send();
                            return OneOnOneRemindService.register(String.valueOf(brandResult.getBrandId()));
                        } else {
                            AnalyticsTracker.getInstance().logEvent("BA1on1_cancel_reminder_click");
                            new YMKOneToOneConsultationEvent.Builder(YMKOneToOneConsultationEvent.Operation.CANCEL_REMINDER).send();
                            return OneOnOneRemindService.unregister(String.valueOf(brandResult.getBrandId()));
                        }
                    })).filter((Predicate<Boolean>) succeeded -> {
                if (succeeded) {
                    if (reminderRequested == OneOnOneRemindService.isRegistered()) {
                        return true;
                    }
                    throw new IllegalStateException("The action result not meets the expectation.");
                }
                // An unsuccessful result is dropped here and becomes false, so the button and
                // texts stay as they were.
                return false;
            }).defaultIfEmpty(false)
                    .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribe((Consumer<Boolean>) succeeded -> {
                        // On success the button, text and check icon are updated the same way
                        // showRemindState draws them, and the dialog's OK button releases
                        // clickPending.
                        if (succeeded) {
                            remindMeButton.setAlpha(reminderRequested ? 0.5f : 1.0f);
                            remindMeTextView.setText(reminderRequested ? R.string.you_have_set_up_a_reminder : R.string.remind_me_when_service_hours_begin);
                            checkIcon.setVisibility(reminderRequested ? View.VISIBLE : View.GONE);
                            showRegisterDialog(reminderRequested, (dialog, which) -> clickPending = false);
                        }
                    }, (Consumer<Throwable>) throwable -> {
                        Log.debug(TAG, "Click Remind Me button fail, throwable: " + throwable);
                        // The error dialog also clears clickPending, so the user can try again.
                        VideoConsultationUtility.showErrorDialog(getActivity(), (dialog, which) -> clickPending = false);
                    });
        }
    }

}
