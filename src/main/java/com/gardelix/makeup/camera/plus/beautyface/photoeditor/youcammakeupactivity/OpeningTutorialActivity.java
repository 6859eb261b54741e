/*
 * Runs a first-launch tutorial screen with three modes chosen from intent extras: the full
 * three-page tour, a single cloud-album page, or a one-page login screen for the one-to-one
 * consultation that also plays an intro video. A swipeable pager shows the tutorial pages and
 * advances them automatically, while a dot indicator and a fading bottom panel follow the selected
 * page. Login buttons start registration, and onActivityResult routes the outcome by mode. A web
 * store page can be added after the tutorial once a web action reports a valid SKU; after that,
 * the auto-scroll and panel rules stop one page earlier. Most exits record that the tutorial was
 * shown and return to the launcher. Lifecycle calls are forwarded to a shared Support helper, and
 * async config loads are collected so onDestroy can dispose them.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupactivity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Scroller;
import android.widget.TextView;

import com.bumptech.glide.request.target.SimpleTarget;
import com.cyberlink.beautycircle.Intents;
import com.cyberlink.beautycircle.controller.activity.MainActivity;
import com.cyberlink.beautycircle.controller.clflurry.ClFlurryPageEvent;
import com.cyberlink.beautycircle.controller.clflurry.ClFlurryTracker;
import com.cyberlink.beautycircle.controller.clflurry.ClFlurryButtonEvent;
import com.cyberlink.beautycircle.utility.AccountManager;
import com.cyberlink.beautycircle.utility.DialogUtils;
import com.cyberlink.beautycircle.utility.doserver.DoNetworkManager;
import com.cyberlink.beautycircle.view.widgetpool.common.BackgroundPageTransformer;
import com.cyberlink.beautycircle.view.widgetpool.common.PostContentTextView;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.util.Util;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.ActivityHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.BaseFragmentActivity;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.Globals;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry.YMKLauncherEvent;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry.YMKOneToOneConsultationEvent;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry.YMKOpeningTutorialEvent;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry.PopupSubscribeEvent;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.YMKNetworkAPI;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.NetworkTaskManagerProvider;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.preference.QuickLaunchPreferenceHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.setting.StoreProvider;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.VideoConsultationUtility;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.iap.IAPInfo;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.iap.IAPWebStoreHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.videoconsultation.VideoConsultationUserActivity;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.wigpreviewview.WigPreviewGestureDetector;
import com.perfectcorp.model.Model;
import com.perfectcorp.model.network.account.UserInfo;
import com.pf.common.futures.FutureCallback2;
import com.pf.common.futures.FutureUtils;
import com.pf.common.glide.module.GlideApp;
import com.pf.common.utility.EmptyChecker;
import com.pf.common.utility.PermissionChecker;
import com.pf.common.utility.PromisedTask;
import com.pf.common.utility.ResourceUtils;
import com.pf.common.utility.UrlBuilder;
import com.pf.exoplayer2.ui.LivePlayer;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;

import java.lang.reflect.Field;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;

import w.dialogs.AlertDialog;
import ycl.livecore.PlayerConfig;
import ycl.livecore.StatusConfig;

public class OpeningTutorialActivity extends IAPWebViewActivity implements AccountManager.AccountListener {

    /**
     * Delay before the pager auto-advances to the next page; scheduleAutoScroll reposts it after
     * each page selection.
     */
    private static final int CHANGE_BTN_DELAY_MS = 3000;

    private TutorialContentFragment.TutorialPagerAdapter tutorialAdapter;
    private LinearLayout indicatorLayout;
    private View bottomPanel;
    /**
     * Starts false, so the first onPageSelected(0) call in onResume fades the panel in. It is
     * flipped when an animation starts, not when it ends.
     */
    private boolean bottomPanelVisible;

    private int currentPage;
    /**
     * Set in onCreate so the first onResume runs the page-selected logic for page 0, which marks
     * the first dot, tracks the page and shows the panel.
     */
    private boolean selectFirstPagePending;
    /**
     * Lets the first onResume skip its own trackPageView, because the onPageSelected(0) call just
     * before it has already tracked page 0.
     */
    private boolean resumeTrackingPending;
    /**
     * Becomes true once the store page has been appended. Auto-scroll and the bottom panel then
     * treat the second-to-last page as the end of the tutorial.
     */
    private boolean introCompleted;
    private boolean oneToOneLogin;  // Opened to log in for the one-to-one consultation
    private boolean showCloudAlbumOnly;
    private boolean toBaPage;
    private ViewPager viewPager;

    // Video consultation
    private View videoArea;
    private LivePlayer videoPlayer;
    private ImageView videoPreview;
    private View playButton;
    private ImageView muteButton;
    private final BaseFragmentActivity.Support support = new BaseFragmentActivity.Support(this);
    /**
     * Current audio state of the intro video. It is read when the video is reloaded, so a reload
     * keeps the user's last mute choice.
     */
    private volatile boolean soundOn = true;
    /**
     * Makes setupVideoIntro start the first load with sound on only once. Later loads come from
     * video taps and use soundOn.
     */
    private boolean firstVideoLoad = true;
    /**
     * Holds the subscriptions for the intro-config loads. onDestroy disposes them so no late
     * result reaches views or a released player.
     */
    private final CompositeDisposable introDisposables = new CompositeDisposable();

    private final View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The one-to-one and cloud-album modes have a real back button. The full tour uses the
            // same listener on its skip button, which asks for confirmation instead.
            if (oneToOneLogin || showCloudAlbumOnly) {
                new ClFlurryButtonEvent("back");
                handleBackPressed();
            } else {
                showSkipDialog();
            }
        }
    };

    @Override
    protected boolean handleBackPress() {
        // When this activity is the only one in its task, a plain back would leave the app, so it
        // returns to the launcher with a fade instead.
        if ((oneToOneLogin || showCloudAlbumOnly) && isTaskRoot()) {
            finishWithTransition();
            return true;
        }
        return super.handleBackPress();
    }

    private void showSkipDialog() {
        if (oneToOneLogin || showCloudAlbumOnly) {
            return;
        }

        new ClFlurryButtonEvent("skip");

        // The confirm dialog appears only for users with no account token. With a token, this
        // method only sends the skip event and leaves the screen open.
        if (TextUtils.isEmpty(AccountManager.getAccountToken())) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.tutorial_dialog_skip_login)
                    .setMessage(R.string.tutorial_dialog_skip_login_description)
                    .setPositiveButton(R.string.tutorial_skip, this::onSkipConfirmed)
                    .setNegativeButton(R.string.tutorial_back, null)
                    .show();
        }
    }

    private void onSkipConfirmed(DialogInterface dialog, int which) {
        markQuickLaunchAndFinish();
    }

    private final View.OnClickListener getStartedClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            new YMKOpeningTutorialEvent.Builder(YMKOpeningTutorialEvent.Operation.GET_STARTED)
                    .setPage(currentPage)
                    .send();
            markQuickLaunchAndFinish();
        }
    };

    private final View.OnClickListener emailLoginClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The four register listeners differ only in the numeric mode arguments and the event
            // name sent. Each one passes oneToOneLogin along.
            Intents.startRegisterActivity(OpeningTutorialActivity.this, 0, 0, 0, oneToOneLogin);
            new ClFlurryButtonEvent("email");
        }
    };

    private final View.OnClickListener weiboLoginClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intents.startRegisterActivity(OpeningTutorialActivity.this, 2, 2, 0, oneToOneLogin);
            new ClFlurryButtonEvent("weibo");
        }
    };

    private final View.OnClickListener wechatLoginClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intents.startRegisterActivity(OpeningTutorialActivity.this, 2, 5, 0,oneToOneLogin);
            new ClFlurryButtonEvent("wechat");
        }
    };

    private final View.OnClickListener facebookLoginClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intents.startRegisterActivity(OpeningTutorialActivity.this, 2, 1, 0, oneToOneLogin);
            new ClFlurryButtonEvent("facebook");
        }
    };

    private final View.OnClickListener moreLoginClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            DialogUtils.showMoreLoginDialog(OpeningTutorialActivity.this, oneToOneLogin);
        }
    };

    private final View.OnClickListener haveAccountClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intents.startRegisterActivity(OpeningTutorialActivity.this, 1, 0, 0, oneToOneLogin);
            new ClFlurryButtonEvent("log_in_here");
        }
    };

    private final Runnable autoScrollTask = new Runnable() {
        @Override
        public void run() {
            // Advances only while the current page is before the last page. Because of that bound,
            // the modulo never wraps: with 3 pages, page 1 goes to 2, and on page 2 nothing
            // happens.
            if (viewPager != null && currentPage < tutorialAdapter.getCount() - 1) {
                currentPage = (currentPage + 1) % tutorialAdapter.getCount();
                if (currentPage >= 0) {
                    // The smooth scroll runs for the fixed 1000 ms set by changeScrollerSpeed and
                    // triggers onPageSelected, which schedules the next step.
                    viewPager.setCurrentItem(currentPage, true);
                }
            }
        }
    };

    private final ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            // The indicator's tag stores the index of the currently selected dot. A position
            // beyond the dot count, for example when permission blocked dot creation, skips dot
            // updates and tracking.
            if (position < indicatorLayout.getChildCount()) {
                Integer oldPosition = (Integer) indicatorLayout.getTag();
                if (oldPosition != null) {
                    // Selecting the already-marked page returns early, so the auto-scroll and
                    // panel logic below does not run for it.
                    if (oldPosition == position) {
                        return;
                    }
                    ImageView oldDot = (ImageView) indicatorLayout.getChildAt(oldPosition);
                    if (oldDot != null) {
                        oldDot.setImageResource(R.drawable.welcome_indicator_dot);
                        oldDot.setSelected(false);
                    }
                }

                ImageView newDot = (ImageView) indicatorLayout.getChildAt(position);
                if (newDot != null) {
                    newDot.setImageResource(R.drawable.welcome_indicator_dot);
                    newDot.setSelected(true);
                }

                indicatorLayout.setTag(position);
                currentPage = position;
                trackPageView();
            }

            // Auto-scroll continues up to the last page, or up to the second-to-last once the
            // store page is added. Example with 3 tutorial pages plus the store page (count 4):
            // scrolling is scheduled only while currentPage < 2, so it never moves onto the store
            // page by itself.
            if (viewPager.getAdapter() == null || currentPage < viewPager.getAdapter().getCount() - (introCompleted ? 2 : 1)) {
                scheduleAutoScroll();
            } else {
                cancelAutoScroll();
            }

            // The bottom panel fades out only on the appended store page. On every other page it
            // is faded in.
            if (introCompleted && currentPage >= viewPager.getAdapter().getCount() - 1) {
                setBottomPanelAnimated(false);
            } else {
                setBottomPanelAnimated(true);
            }

        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }

        private void setBottomPanelAnimated(boolean visible) {
            // Runs only on a real change, so repeated selections do not restart the fade. The
            // panel becomes VISIBLE when a fade-in starts and GONE only after a fade-out ends, so
            // it stays on screen while fading.
            if (bottomPanelVisible != visible) {
                final Animation animation = AnimationUtils.loadAnimation(OpeningTutorialActivity.this, visible ? R.anim.bc_fade_in_short : R.anim.bc_fade_out_short);
                animation.setInterpolator(new DecelerateInterpolator());
                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        if (visible) {
                            bottomPanel.setVisibility(View.VISIBLE);
                        }
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        if (!visible) {
                            bottomPanel.setVisibility(View.GONE);
                        }
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
                bottomPanel.startAnimation(animation);
                bottomPanelVisible = visible;
            }
        }

    };

    private final LivePlayer.Listener videoStateListener = new LivePlayer.SimpleListener() {

        @Override
        public void onPlaybackStateChanged(int playbackState) {
            // 4: playback ended
            if (playbackState == 4) {
                videoPreview.setVisibility(View.VISIBLE);
                playButton.setVisibility(View.VISIBLE);
                // Pauses at the end so the preview cover and play button stay on top. A later tap
                // goes through videoClickListener.
                videoPlayer.pause();
            }
        }

        @Override
        public void onRenderedFirstFrame() {
            // Hides the cover and play button only once real frames are drawn, so a
            // still-buffering video never shows an empty frame.
            playButton.setVisibility(View.GONE);
            videoPreview.setVisibility(View.GONE);
        }
    };

    private void cancelAutoScroll() {
        if (viewPager != null) {
            viewPager.removeCallbacks(autoScrollTask);
        }
    }

    private void scheduleAutoScroll() {
        if (viewPager != null && tutorialAdapter.getCount() > 1) {
            // Removes any pending task before posting, so at most one auto-advance is queued. A
            // single page never auto-scrolls.
            viewPager.removeCallbacks(autoScrollTask);
            viewPager.postDelayed(autoScrollTask, CHANGE_BTN_DELAY_MS);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        support.onCreate(savedInstanceState);
        ViewGroup vgPreviewContainer = (ViewGroup) findViewById(R.id.layout_preview_container);
        vgPreviewContainer.setVisibility(View.VISIBLE);

        LayoutInflater inflater = (LayoutInflater) Objects.requireNonNull(getSystemService(Context.LAYOUT_INFLATER_SERVICE));
        // Because attachToRoot is true, inflate returns the container itself, so bottomPanel is
        // the preview container that now holds the tutorial layout.
        bottomPanel = inflater.inflate(R.layout.activity_opening_tutorial, vgPreviewContainer, true);

        oneToOneLogin = getIntent().getBooleanExtra("OneToOneLogin", false);
        showCloudAlbumOnly = getIntent().getBooleanExtra("ONLY_SHOW_CLOUD_ALBUM_TUTORIAL", false);
        toBaPage = getIntent().getBooleanExtra("TO_BA_PAGE", false);

        viewPager = (ViewPager) bottomPanel.findViewById(R.id.tutorialPager);
        viewPager.setBackgroundColor(Color.BLACK);
        BackgroundPageTransformer backgroundPageTransformer = new BackgroundPageTransformer(R.id.opening_tutorial_background);
        backgroundPageTransformer.setScaleFactor(0.75f);
        viewPager.setPageTransformer(false, backgroundPageTransformer);

        // Replaces the pager's scroller before the adapter is attached, so every page change,
        // swipe or programmatic, uses the fixed duration.
        changeScrollerSpeed();

        tutorialAdapter = new TutorialContentFragment.TutorialPagerAdapter(getSupportFragmentManager());
        tutorialAdapter.setViewPager(viewPager);
        // The mode decides the pages: one-to-one gets a single white login page plus the video
        // intro, cloud-album gets its single page, and the default tour gets three pages in the
        // order that trackTutorialPage expects (0 cam, 1 cloud album, 2 skin care).
        if (oneToOneLogin) {
            // Only add one page for video consultation, no skip button is needed
            tutorialAdapter.addTutorial(new TutorialContentFragment.Tutorial(R.color.white, null, R.string.login_for_one_to_one_service).useColorBackground()
                    .setDarkTheme(false).setTextColor(R.color.call_panel_text_color_black));
            setupVideoIntro();
        } else if (showCloudAlbumOnly) {
            tutorialAdapter.addTutorial(new TutorialContentFragment.Tutorial(R.drawable.tutorial_02_cloud_album, R.string.empty_string, R.string.tutorial_title_cloud_album));
        } else {
            tutorialAdapter.addTutorial(new TutorialContentFragment.Tutorial(R.drawable.tutorial_01_makeupcam, null, R.string.tutorial_title_makeup_cam));
            tutorialAdapter.addTutorial(new TutorialContentFragment.Tutorial(R.drawable.tutorial_02_cloud_album, R.string.empty_string, R.string.tutorial_title_cloud_album));
            tutorialAdapter.addTutorial(new TutorialContentFragment.Tutorial(R.drawable.tutorial_03_skincare, R.string.empty_string, R.string.tutorial_title_skin_care));
        }

        viewPager.setAdapter(tutorialAdapter);

        if (oneToOneLogin) {
            Drawable back = ResourcesCompat.getDrawable(getResources(), R.drawable.android_btn_backwhite_n, null);
            assert back != null;
            // Tints the white back arrow black so it shows on the white one-to-one page.
            back.setColorFilter(getResources().getColor(R.color.black), PorterDuff.Mode.SRC_ATOP);
            ImageView btnBack = (ImageView) findViewById(R.id.tutorialBackButton);
            btnBack.setOnClickListener(backClickListener);
            btnBack.setImageDrawable(back);
            btnBack.setVisibility(View.VISIBLE);
        } else if (showCloudAlbumOnly) {
            ImageView buttonBack = (ImageView) findViewById(R.id.tutorialCancelBtn);
            buttonBack.setOnClickListener(backClickListener);
            buttonBack.setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.tutorialSkipBtn).setOnClickListener(backClickListener);
        }
        hideSkipButtonIfLoggedIn();

        indicatorLayout = (LinearLayout) findViewById(R.id.bc_view_indicator);
        currentPage = 0;
        // The listener is handed to the adapter rather than added to the pager here. onDestroy
        // still removes it from the pager.
        tutorialAdapter.setOnPageChangeListener(pageChangeListener);

        // Creates one dot per page. A later call from completeTutorialPages adds the dot for the
        // store page.
        updateIndicatorDots(tutorialAdapter.getCount());
        setupLoginPanel();
        ViewPagerGesture viewPagerGesture = new ViewPagerGesture();
        // A transparent gesture view takes the touches and forwards them to the pager and to a
        // gesture detector. See ViewPagerGesture.
        findViewById(R.id.tutorialGestureView).setOnTouchListener(viewPagerGesture);

        CountryPickerActivity.restoreCountry(this, support);
        resumeTrackingPending = true;
        selectFirstPagePending = true;
        AccountManager.addListener(this);

        if (webView != null) {
            // The store web view stays hidden, while still taking up layout space, until
            // completeTutorialPages shows it.
            webView.setVisibility(View.INVISIBLE);
        }

        bindColorGrid.setEnabled(false);
    }

    private void setupVideoIntro() {
        videoArea = findViewById(R.id.adVideoViewArea);
        // Sizes the video area as a square based on screen width, smaller on devices with
        // on-screen navigation keys. For example, a 1080 px width gives 756 px when there are no
        // hardware keys and 864 px when there are.
        if (hasNoHardwareKeys(this)) {
            videoArea.getLayoutParams().height = (int) (ResourceUtils.getScreenWidth() * 0.7);
            videoArea.getLayoutParams().width = (int) (ResourceUtils.getScreenWidth() * 0.7);
        } else {
            videoArea.getLayoutParams().height = (int) (ResourceUtils.getScreenWidth() * 0.8);
            videoArea.getLayoutParams().width = (int) (ResourceUtils.getScreenWidth() * 0.8);
        }

        final AspectRatioFrameLayout videoFrame = (AspectRatioFrameLayout) findViewById(R.id.video_frame);
        final View statusView = findViewById(R.id.status_view);
        videoPreview = (ImageView) findViewById(R.id.introVideoPreview);
        playButton = findViewById(R.id.btnPlay);
        muteButton = (ImageView) findViewById(R.id.btnMute);

        // The config is fetched here only for the cover image. A null response is passed from
        // applyIntroMisc to onIntroLoadError, which still shows the video area without a
        // cover.
        introDisposables.add(DoNetworkManager.load().toSingle()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::applyIntroMisc, this::onIntroLoadError));

        videoFrame.setOnClickListener(videoClickListener);
        playButton.setOnClickListener(videoClickListener);
        videoPreview.setOnClickListener(videoClickListener);
        muteButton.setOnClickListener(muteClickListener);
        // The player is created only in one-to-one mode. That is why releasePlayer and the
        // lifecycle pause calls are also guarded by oneToOneLogin.
        videoPlayer = LivePlayer.create(this, videoFrame, videoStateListener, false, PlayerConfig.getDefault());
        videoPlayer.setUseController(true);
        videoPlayer.setStatusView(statusView, StatusConfig.getDefault());

        if (firstVideoLoad) {
            firstVideoLoad = false;
            loadIntroVideo(true);
        }
    }

    /**
     * Called on the main thread with the fetched config. A config that has no misc section is
     * treated like a load error.
     */
    private void applyIntroMisc(DoNetworkManager it) throws Exception {
        if (it == null || it.config == null || it.config.misc == null) {
            onIntroLoadError(new IllegalArgumentException("The response is null"));
            return;
        }
        // hasVideo decides whether the play and mute buttons appear once the cover has loaded.
        final boolean hasVideo = !EmptyChecker.isEmpty(it.config.misc.introVideo);
        loadCoverImage(it.config.misc.introCover, hasVideo);
    }

    private void onIntroLoadError(Throwable throwable) throws Exception {
        // Shows the video area even without a cover, so the user can still tap to load the video.
        videoArea.setVisibility(View.VISIBLE);
        Log.d("OpeningTutorialActivity", throwable.toString());
    }

    private void loadCoverImage(final String introCover, final boolean hasVideo) {
        // Caches both source and transformed images on disk, so the second config fetch in
        // playIntroVideo can reuse the cover. The area is revealed only when the image is ready.
        GlideApp.with(this)
                .load(introCover)
                .apply(com.bumptech.glide.request.RequestOptions.diskCacheStrategyOf(com.bumptech.glide.load.engine.DiskCacheStrategy.ALL))
                .into(new SimpleTarget<Drawable>() {
                    @Override
                    public void onResourceReady(Drawable drawable, com.bumptech.glide.request.transition.Transition<? super Drawable> transition) {
                        videoPreview.setImageDrawable(drawable);
                        videoArea.setVisibility(View.VISIBLE);
                        // INVISIBLE rather than GONE keeps the buttons' layout space when there is
                        // no video.
                        playButton.setVisibility(hasVideo ? View.VISIBLE : View.INVISIBLE);
                        muteButton.setVisibility(hasVideo ? View.VISIBLE : View.INVISIBLE);
                    }

                    @Override
                    public void onLoadCleared(Drawable placeholder) {
                    }
                });
    }

    private static boolean hasNoHardwareKeys(Context context) {
        ViewConfiguration vc = ViewConfiguration.get(context);
        final boolean hasMenuKey = vc.hasPermanentMenuKey();
        // Returns true only when the device has neither a permanent menu key nor a back key, which
        // means it uses on-screen navigation.
        final boolean hasBackKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);
        return !hasMenuKey && !hasBackKey;
    }

    final View.OnClickListener videoClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // When the player is not prepared, a tap loads the video. When it is prepared but
            // reports zero duration, a tap reloads only if the network is up and otherwise shows
            // the no-network dialog. A prepared video with a real duration is left to the player
            // controls.
            if (videoPlayer.isPrepared()) {
                if (videoPlayer.getPlayer().getDuration() == 0) {
                    if (YMKNetworkAPI.isNetworkAvailable()) {
                        loadIntroVideo(soundOn);
                    } else {
                        VideoConsultationUtility.showNoNetworkDialog(OpeningTutorialActivity.this);
                    }
                }
            } else {
                loadIntroVideo(soundOn);
            }
        }
    };

    private void loadIntroVideo(final boolean setSoundOn) {
        // Fetches the config again so the video URL is current. Errors are only logged, and the
        // subscription is kept so onDestroy can dispose it.
        introDisposables.add(DoNetworkManager.load().toSingle()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(it -> playIntroVideo(setSoundOn, it), OpeningTutorialActivity::logError));
    }

    private void playIntroVideo(boolean setSoundOn, DoNetworkManager it) throws Exception {
        if (it == null || it.config == null || it.config.misc == null) {
            return;
        }
        final String introVideo = it.config.misc.introVideo;
        final String introCover = it.config.misc.introCover;
        // Loads the cover here only if none is shown yet, for example when the first fetch failed,
        // and only if the config has a cover URL.
        if (videoPreview.getDrawable() == null && !EmptyChecker.isEmpty(introCover)) {
            loadCoverImage(introCover, !EmptyChecker.isEmpty(introVideo));
        }

        if (introVideo != null) {
            Uri uri = Uri.parse(introVideo);
            // The stream type is inferred from the last path segment of the URL, for example an
            // .m3u8 file name gives the HLS type, so the player picks the matching source. A null
            // video URL plays nothing.
            playVideo(uri, Util.inferContentType(uri.getLastPathSegment()), setSoundOn);
        }
    }

    private static void logError(Throwable throwable) throws Exception {
        com.pf.common.utility.Log.error("OpeningTutorialActivity", throwable.toString());
    }

    final View.OnClickListener muteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (videoPlayer == null) {
                return;
            }

            // Mute toggles only during active playback. The flag is flipped first and then
            // applied, so soundOn true means the player is unmuted.
            if (videoPlayer.isPrepared() && videoPlayer.getPlayer().isPlaying()) {
                setSoundState(!soundOn);
                videoPlayer.setMute(!soundOn);
            }
        }
    };

    private void setSoundState(boolean isOn) {
        soundOn = isOn;
        // The icon shows the opposite of the current state: sound_off when sound is on, sound_on
        // when muted.
        muteButton.setImageResource(soundOn ? R.drawable.btn_1on1_intro_video_sound_off : R.drawable.btn_1on1_intro_video_sound_on);
    }

    private void playVideo(Uri introVideoUrl, int type, boolean autoPlay) {
        videoPlayer.play(this, true, introVideoUrl, type, LivePlayer.VideoControlMode.NORMAL);
        // The flag passed in only decides audio here: true starts unmuted with soundOn true, and
        // false starts muted.
        videoPlayer.setMute(!autoPlay);
        setSoundState(autoPlay);
    }

    protected void releasePlayer() {
        pausePlayback();
        // Pauses first so the cover and play button are restored, then frees the player. It is
        // called only from onDestroy in one-to-one mode.
        videoPlayer.release();
    }

    protected void pausePlayback() {
        if (videoPlayer != null && videoPlayer.isPrepared()) {
            videoPlayer.pause();
            // Brings back the cover and play button so a paused video looks the same as a video
            // that has not started.
            playButton.setVisibility(View.VISIBLE);
            videoPreview.setVisibility(View.VISIBLE);
        }
    }

    protected void pauseVideoForLifecycle() {
        // onPause calls this on API 23 and lower, and onStop calls it on newer versions. On
        // versions with multi-window, an activity can still be visible while paused, so playback
        // stops only when it is no longer visible.
        pausePlayback();
    }

    private void hideSkipButtonIfLoggedIn() {
        if (!TextUtils.isEmpty(AccountManager.getAccountToken()) || oneToOneLogin || showCloudAlbumOnly) {
            // INVISIBLE keeps the skip button's layout space. Once hidden, it is not shown again
            // by this class.
            findViewById(R.id.tutorialSkipBtn).setVisibility(View.INVISIBLE);
        }
    }

    private void updateIndicatorDots(int count) {
        // Does nothing without the indicator or when the activity's permission check fails. In
        // that case no dots exist and onPageSelected skips dot updates.
        if (indicatorLayout == null || !PermissionChecker.forActivity(this).pass()) {
            return;
        }
        // Brings the dot count up or down to the page count. For example, 4 pages and 3 dots adds
        // one dot, and 2 pages and 3 dots removes one dot from index 2.
        int delta = count - indicatorLayout.getChildCount();
        if (delta > 0) {
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            while (delta > 0) {
                // The counter drops even when no inflater is available, so the loop always ends.
                if (inflater != null) {
                    ImageView view = (ImageView) inflater.inflate(R.layout.tutorial_dot, indicatorLayout, false);
                    indicatorLayout.addView(view);
                }
                delta--;
            }
        } else if (delta < 0) {
            indicatorLayout.removeViews(indicatorLayout.getChildCount() + delta, -delta);
        }

        // Show view indicator depending on view count
        if (indicatorLayout.getChildCount() > 1) {
            indicatorLayout.setVisibility(View.VISIBLE);
        } else {
            indicatorLayout.setVisibility(View.GONE);
        }
    }

    private void setupLoginPanel() {

        View loginPanel = findViewById(R.id.bc_login_panel);

        if (loginPanel != null) {
            View weiboPanel = findViewById(R.id.bc_weibo_login_panel);
            View emailPanel = findViewById(R.id.bc_email_login);
            View fbPanel = findViewById(R.id.bc_fb_login_panel);
            View wechatPanel = findViewById(R.id.bc_wechat_login_panel);
            PostContentTextView agreementContent = (PostContentTextView) findViewById(R.id.welcome_description);

            // A signed-in user gets only the get-started button, which marks the tutorial shown
            // and leaves. The login options and agreement text are hidden.
            if (AccountManager.getAccountToken() != null) {
                View getStartBtn = loginPanel.findViewById(R.id.getStartBtn);
                getStartBtn.setOnClickListener(getStartedClickListener);
                getStartBtn.setVisibility(View.VISIBLE);
                weiboPanel.setVisibility(View.GONE);
                emailPanel.setVisibility(View.GONE);
                fbPanel.setVisibility(View.GONE);
                wechatPanel.setVisibility(View.GONE);
                agreementContent.setVisibility(View.GONE);
                return;
            }
            if (oneToOneLogin) {
                agreementContent.setTextColor(getResources().getColor(R.color.call_panel_text_color_black));
                agreementContent.setLinkTextColor(getResources().getColor(R.color.call_panel_text_color_black));
            }

            // Fills the sign-up text with the terms-of-service and privacy-policy URL strings and
            // renders it as HTML so they become links.
            agreementContent.setText(Html.fromHtml(String.format(Locale.US, getResources().getString(R.string.bc_register_desc_sign_up),
                    String.format(ResourceUtils.getString(R.string.bc_url_terms_of_service), Locale.US),
                    String.format(ResourceUtils.getString(R.string.bc_url_privacy_policy), Locale.US))));
            agreementContent.setLinkBcSession(false);

            loginPanel.findViewById(R.id.bc_email_login).setOnClickListener(emailLoginClickListener);
            loginPanel.findViewById(R.id.bc_weibo_login).setOnClickListener(weiboLoginClickListener);
            loginPanel.findViewById(R.id.bc_weibo_more).setOnClickListener(moreLoginClickListener);
            loginPanel.findViewById(R.id.bc_wechat_login).setOnClickListener(wechatLoginClickListener);
            loginPanel.findViewById(R.id.bc_wechat_more).setOnClickListener(moreLoginClickListener);
            loginPanel.findViewById(R.id.bc_fb_login).setOnClickListener(facebookLoginClickListener);
            loginPanel.findViewById(R.id.bc_fb_more).setOnClickListener(moreLoginClickListener);

            TextView haveAccount = (TextView) loginPanel.findViewById(R.id.bc_have_an_account);
            haveAccount.setVisibility(View.VISIBLE);
            haveAccount.setOnClickListener(haveAccountClickListener);

            if (oneToOneLogin) {
                haveAccount.setTextColor(getResources().getColor(R.color.call_panel_text_color_black));
            }

            // The weibo panel is hidden in both branches. The China region keeps the wechat panel,
            // and other regions keep the fb panel, with email always available.
            if (AccountManager.isChinaRegion()) {
                fbPanel.setVisibility(View.GONE);
                weiboPanel.setVisibility(View.GONE);
            } else {
                weiboPanel.setVisibility(View.GONE);
                wechatPanel.setVisibility(View.GONE);
            }
        }
    }

    private class ViewPagerGesture implements View.OnTouchListener,
            WigPreviewGestureDetector.GestureListener {
        /**
         * Feeds the gesture detector from queued copies of the touches the pager has already
         * received.
         */
        private final WigPreviewGestureDetector gestureDetector = new WigPreviewGestureDetector(getResources());
        private final Handler handler;

        ViewPagerGesture() {
            gestureDetector.setGestureListener(this);
            handler = new Handler(new GestureMessageCallback());
        }

        @Override
        public void onGestureEvent(MotionEvent e) {
            // A gesture on the last page leaves the tutorial
            if (currentPage >= Objects.requireNonNull(viewPager.getAdapter()).getCount() - 1) {
                if (TextUtils.isEmpty(AccountManager.getAccountToken())) {
                    showSkipDialog();
                } else {
                    markQuickLaunchAndFinish();
                }
            }
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            try {
                // The pager handles the touch first. Any exception it throws is logged so the
                // gesture detector still receives the event.
                viewPager.dispatchTouchEvent(event);
            } catch (Throwable ex) {
                Log.e("OpeningTutorialActivity", "ViewPagerGesture#onTouch", ex);
            }

            // The framework recycles the original event after onTouch returns, so a copy made with
            // obtain is queued. The callback recycles that copy. Returning true consumes the whole
            // touch stream.
            Message message = handler.obtainMessage(2, MotionEvent.obtain(event));
            handler.sendMessage(message);
            return true;
        }

        private class GestureMessageCallback implements Handler.Callback {
            @Override
            public boolean handleMessage(Message msg) {
                if (msg.what == 2) {
                    MotionEvent motionEvent = (MotionEvent) msg.obj;
                    ViewPagerGesture.this.gestureDetector.onTouchEvent(motionEvent);
                    // Releases the copy made in onTouch once the detector has used it.
                    motionEvent.recycle();
                    return true;
                }
                return false;
            }
        }
    }


    /**
     * Sets the analytics source page for the three default tour pages. Any other index, such as an
     * appended store page, leaves the previous value unchanged.
     */
    private static void trackTutorialPage(int currentPage) {
        switch (currentPage) {
            case 0:
                ClFlurryTracker.sourcePage = "tutorial_cam";
                break;
            case 1:
                ClFlurryTracker.sourcePage = "tutorial_cloudalbum";
                break;
            case 2:
                ClFlurryTracker.sourcePage = "tutorial_skincare";
                break;
        }
    }

    @Override
    public void onResume() {
        support.onResume();
        super.onResume();
        // Clears the marker that onPause sets, so other code does not see this screen as paused.
        Globals.getInstance().setPausedActivityName(null);
        if (selectFirstPagePending) {
            pageChangeListener.onPageSelected(0);
            selectFirstPagePending = false;
        }
        // Restarts auto-scroll that onPause cancelled, unless the pager is already on its last
        // page.
        if (currentPage < tutorialAdapter.getCount() - 1) {
            scheduleAutoScroll();
        }
        if (!resumeTrackingPending) {
            trackPageView();
        }
        resumeTrackingPending = false;
    }

    private void trackPageView() {
        // Without a token, sets the source page (the page name, or "1to1" in one-to-one mode) and
        // then sends a page event. With a token, sends a tutorial SHOW event for the current page.
        if (AccountManager.getAccountToken() == null) {
            if (!oneToOneLogin) {
                trackTutorialPage(currentPage);
            } else {
                ClFlurryTracker.sourcePage = "1to1";
            }
            new ClFlurryPageEvent(false);
        } else {
            new YMKOpeningTutorialEvent.Builder(YMKOpeningTutorialEvent.Operation.SHOW)
                    .setPage(currentPage)
                    .send();
        }
    }

    protected void loadWebContent() {
        if (webView == null) {
            return;
        }
        webView.loadUrl(webUrl);
        // Set after the URL is loaded. Nothing loads when the web view is missing.
        webContentLoaded = true;
    }

    @Override
    public void onPause() {
        Globals.getInstance().setPausedActivityName("openingTutorial");
        // Stops pending auto-advances so the pager does not change pages while the screen is
        // paused.
        cancelAutoScroll();
        support.onPause();
        super.onPause();
        if (oneToOneLogin && Util.SDK_INT <= Build.VERSION_CODES.M) {
            pauseVideoForLifecycle();
        }
    }

    @Override
    public void onDestroy() {
        // Disposed first so pending config callbacks cannot touch views or start playback on a
        // player that is released below.
        introDisposables.dispose();
        AccountManager.removeListener(this);
        if (viewPager != null) {
            viewPager.removeOnPageChangeListener(pageChangeListener);
        }
        support.onDestroy();
        super.onDestroy();
        if (oneToOneLogin) {
            releasePlayer();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only this request and result code pair leads to a mode-specific exit. One-to-one goes
        // through handleLoginResult, cloud-album opens the ME tab of the main activity, and the
        // default tour marks the tutorial shown and leaves.
        if (requestCode == 48144 && resultCode == 48256) {
            if (oneToOneLogin) {
                handleLoginResult(data, this);
            } else if (showCloudAlbumOnly) {
                Intents.startMainActivity(this, MainActivity.TabPage.ME);
                finish();
            } else {
                markQuickLaunchAndFinish();
            }
        } else {
            // Any other result checks the token again, since returning from registration may have
            // signed the user in.
            hideSkipButtonIfLoggedIn();
        }
    }

    private void handleLoginResult(Intent data, Activity activity) {
        // Only a result with isUser set, outside the TO_BA_PAGE flow, goes on to the consultation.
        // Every other case goes straight to the launcher.
        if (data.getBooleanExtra("isUser", false) && !toBaPage) {
            // Check min age
            DoNetworkManager.load().done(new PromisedTask.Callback() {
                @Override
                protected void onDone(Object o) {
                    handleIntroResult((DoNetworkManager) o);
                }

                protected void handleIntroResult(final DoNetworkManager intro) {
                    // A missing config cannot be checked against a minimum age, so the user is
                    // sent to the launcher.
                    if (intro == null || intro.config == null || intro.config.misc == null) {
                        launchLauncher();
                        return;
                    }

                    //check minimum age
                    int age = AccountManager.getUserAge(new Date());
                    // The user's age is computed as of now. For example, with minAge 18 and age 16
                    // the prompt shows the 18 limit, and dismissing it opens the launcher.
                    if (intro.config.misc.minAge > age) {
                        VideoConsultationUtility.showMessageDialog(activity,
                                String.format(getString(R.string.min_age_prompt), intro.config.misc.minAge),
                                this::onMinAgeDismissed);
                    } else {

                        new YMKLauncherEvent.Builder(YMKLauncherEvent.TileType.ONE_TO_ONE, YMKLauncherEvent.Operation.CLICK).send();
                        // Record in clflurry
                        YMKOneToOneConsultationEvent.registerPage =
                                YMKOneToOneConsultationEvent.RegisterPage.YES.getValue();

                        // Login success, start video consult activity
                        final Intent intent = new Intent(getApplicationContext(), VideoConsultationUserActivity.class);
                        startActivity(intent);
                        overridePendingTransition(R.anim.bc_fade_in, R.anim.bc_fade_out);
                        finish();
                    }
                }

                private void onMinAgeDismissed(DialogInterface dialog, int which) {
                    launchLauncher();
                }
            });
        } else {
            launchLauncher();
        }
    }

    private void launchLauncher() {
        Intent intent = new Intent(getApplicationContext(), LauncherActivity.class);
        // NEW_TASK together with CLEAR_TASK clears the existing back stack, so the launcher
        // becomes the only activity in its task.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        overridePendingTransition(R.anim.bc_fade_in, R.anim.bc_fade_out);
        finish();
    }

    private void markQuickLaunchAndFinish() {
        // Stores the tutorial-shown preference before leaving.
        QuickLaunchPreferenceHelper.setTutorialShown(true);
        finishWithTransition();
    }

    private void finishWithTransition() {
        // Sends the user back to the launcher with a fade, then finishes this screen.
        ActivityHelper.backToLauncher(this);
        overridePendingTransition(R.anim.bc_fade_in, R.anim.bc_fade_out);
        finish();
    }

    @Override
    public void onUserInfoChanged(UserInfo userInfo) {
        // Restores the country selection into the shared Support helper whenever the user info
        // changes.
        CountryPickerActivity.restoreCountry(this, support);
    }

    private void changeScrollerSpeed() {
        try {
            Field mScroller;
            // Uses reflection to swap ViewPager's private scroller. If the field is missing or
            // cannot be set, the error is logged and the default scroll speed stays.
            mScroller = ViewPager.class.getDeclaredField("mScroller");
            mScroller.setAccessible(true);
            FixedDurationScroller scroller = new FixedDurationScroller(viewPager.getContext(), 1000);
            mScroller.set(viewPager, scroller);
        } catch (Exception e) {
            Log.e("OpeningTutorialActivity", "error of change scroller ", e);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        support.onWindowFocusChanged(hasFocus);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        support.onSaveInstanceState(outState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        support.onStart();
    }

    @Override
    protected void onStop() {
        support.onStop();
        super.onStop();
        if (oneToOneLogin && Util.SDK_INT > Build.VERSION_CODES.M) {
            pauseVideoForLifecycle();
        }
    }

    @Override
    public boolean isTaskRoot() {
        // Task-root status comes from the Support helper, and handleBackPress relies on it.
        return support.isTaskRoot();
    }

    @Override
    public void refreshWebStore(String currentUrl) {
        if (!canShowWebStore()) {
            return;
        }
        // A refresh triggered by a different URL than the one currently shown is ignored. An empty
        // URL always refreshes.
        if (!TextUtils.isEmpty(currentUrl) && !currentUrl.equals(this.currentUrl)) {
            return;
        }

        // Waits for the network task manager to initialize, then builds the tutorial store URL and
        // loads it only if it is non-empty. The result is kept in webStoreFuture.
        webStoreFuture = FutureUtils.addCallback(NetworkTaskManagerProvider.getInstance().initialize(), new FutureCallback2<String>() {
            @Override
            public void onSuccess(String url) {
                applyWebStoreUrl(url);
            }

            public void applyWebStoreUrl(String result) {
                webUrl = IAPWebStoreHelper.buildStoreUrl("tutorial");
                if (!TextUtils.isEmpty(webUrl)) {
                    UrlBuilder builder = new UrlBuilder(webUrl);
                    webUrl = builder.build();
                }
                if (!TextUtils.isEmpty(webUrl)) {
                    loadWebContent();
                }
            }
        });
    }

    private boolean canShowWebStore() {
        // The web store is shown only outside the China store, only in the default tour mode, and
        // only when nothing has been purchased.
        return !StoreProvider.CURRENT.isChina()
                && !oneToOneLogin
                && !showCloudAlbumOnly
                && !IAPInfo.getInstance().isPurchased();
    }

    @Override
    public void onWebAction(String url, String action, Model model) {
        if ("action_skip".equals(action)) {
            showSkipDialog();
        } else {
            super.onWebAction(url, action, model);
        }

        // Runs after every web action. Once the inherited SKU check is valid, the store page is
        // added, and the introCompleted guard makes sure it is added only once.
        if (isIntentSkuValid && !introCompleted) {
            completeTutorialPages();
        }
    }

    private void completeTutorialPages() {
        if (tutorialAdapter != null) {
            // Appends the store page, adds its dot, and then sets introCompleted. From then on,
            // onPageSelected stops auto-scroll one page earlier and hides the bottom panel on the
            // store page.
            tutorialAdapter.addStorePage();
            updateIndicatorDots(tutorialAdapter.getCount());
            introCompleted = true;
            if (webView != null) {
                webView.setVisibility(View.VISIBLE);
            }

            PopupSubscribeEvent.recordSource("tutorial");
        }
    }

    @Override
    public void onAccountChanged(UserInfo info) {
        // Do nothing
    }

    /**
     * A Scroller whose scroll duration is fixed in its constructor. ViewPager uses it so page
     * changes run at a steady speed.
     */
    public static class FixedDurationScroller extends Scroller {

        private final int duration;

        FixedDurationScroller(Context context, int duration) {
            super(context);
            this.duration = duration;
        }

        @Override
        public void startScroll(int startX, int startY, int dx, int dy, int duration) {
            // The duration the caller asks for is ignored. For example, if ViewPager requests 250
            // ms, the scroll still runs for the stored 1000 ms.
            super.startScroll(startX, startY, dx, dy, this.duration);
        }
    }
}
