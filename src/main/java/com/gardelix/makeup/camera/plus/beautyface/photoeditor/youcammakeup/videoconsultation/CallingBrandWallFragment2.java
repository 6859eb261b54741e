/*
 * Runs a video-consultation brand wall. The page shows one or two brand call slots, a rotating
 * customer review and an intro video cover. On resume it needs a logged-in account, then loads the
 * network config, server time and brand list in parallel. From these it keeps the minimum app
 * version, minimum age, server-time offset and the default, main and secondary brands. Only after
 * a page-title request ends does it make the page visible and render each slot, either as a call
 * button or as a reminder toggle. A call passes network, version, age, permission and credit
 * checks before a call id is requested and the host activity finishes. Brands shown while the
 * fragment is seen are reported on pause, and `disposables` is disposed on destroy.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.videoconsultation;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Html;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyberlink.beautycircle.controller.clflurry.ClFlurryTracker;
import com.cyberlink.beautycircle.model.network.NetworkUser;
import com.cyberlink.beautycircle.utility.AccountManager;
import com.cyberlink.beautycircle.utility.doserver.DoNetworkBA;
import com.cyberlink.beautycircle.utility.doserver.DoNetworkBrand;
import com.cyberlink.beautycircle.utility.doserver.DoNetworkBrand.BrandResult;
import com.cyberlink.beautycircle.utility.doserver.DoNetworkCall;
import com.cyberlink.beautycircle.utility.doserver.DoNetworkManager;
import com.cyberlink.beautycircle.utility.doserver.DoNetworkMisc;
import com.cyberlink.beautycircle.utility.doserver.DoNetworkUser;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.ActivityHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.Globals;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry.YMKOneToOneCallOtherBAPopupEvent;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry.YMKOneToOneCallingEvent;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry.YMKOneToOneConsultationEvent;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.TestConfigHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.YMKNetworkAPI;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.preference.PreferenceHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.VideoConsultationUtility;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.videoconsultation.dialogs.VideoFloatingDialog;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.videoconsultation.doserver.OneOnOneRemindService;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.videoconsultation.model.MeetingInfo;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupactivity.LauncherActivity;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupactivity.WebViewerExActivity;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.CameraFeatureFlags;
import com.perfectcorp.model.network.account.UserInfo;
import com.pf.common.AppContext;
import com.pf.common.glide.module.GlideApp;
import com.pf.common.permission.PermissionRequest;
import com.pf.common.rx.RxSchedulers;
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

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.functions.Predicate;
import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.Single;
import io.reactivex.SingleSource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import w.dialogs.AlertDialog;

/**
 * Brand state is filled by `loadBrands` → `applyBrands` and read by the slots and click listeners.
 * Because of this, a slot click always works with the brands from the latest successful load.
 */
public class CallingBrandWallFragment2 extends ConsultationBaseFragment {
    private static final String TAG = "CallingBrandWallFragment";
    /**
     * Seconds between customer-review rotations. The interval also emits once at time zero, so the
     * first review appears without waiting.
     */
    private static final long REVIEW_PERIOD_SECONDS = 5L;

    /**
     * Holds most Rx subscriptions of this fragment so `onDestroy` can cancel them and no late
     * callback touches released views. The call-id and permission subscriptions in
     * `callBrand`/`startCall` are not added here.
     */
    private final io.reactivex.disposables.CompositeDisposable disposables = new io.reactivex.disposables.CompositeDisposable();

    /**
     * Re-read from `AccountManager` on each resume and replaced by `loadCredit`. `callBrand`
     * treats null as "not logged in" and starts the login flow.
     */
    private UserInfo userInfo;
    /**
     * Spendable balance, the sum of the account's `credit` and `timeLimitCoin` values. `callBrand`
     * compares it with the brand's credit cost.
     */
    private long credit;
    /**
     * While true, `initCredit` still has to run. It flips to false on the first brand load, so
     * credit and `oneOnOneEnabled` are derived from the first load only.
     */
    private boolean creditPending = true;

    private String minAppVersion;
    private int minAge;
    /**
     * When true, `loadCredit` skips the user-info query. It is set from the default brand costing
     * zero credit or from the free-for-test switch.
     */
    private boolean oneOnOneEnabled;
    /**
     * Server time minus device time, in milliseconds. `updateSlots` adds it to the device clock so
     * service-hour checks use server time.
     */
    private long serverTimeOffset;
    /**
     * Set while a brand load is running so a second pull-to-refresh does not start another load.
     * Volatile because it is written from Rx callbacks.
     */
    private volatile boolean refreshing;
    /**
     * Gates `reportBrandShows`. It comes from the user-visible hint on resume or from `markSeen`.
     */
    private volatile boolean hasBeenSeen;
    /**
     * Brand id → whether that brand had any online BA when first rendered. A later render of the
     * same id does not overwrite it until `reportBrandShows` clears the map.
     */
    private final Map<String, Boolean> pendingBrandShows = new HashMap<>();

    private View mainPage;
    private SwipeRefreshLayout refreshLayout;
    private TextView customerReviewView;
    private TextView promptView;
    private BrandSlot mainBrandSlot;
    private BrandSlot secondaryBrandSlot;
    private View redDotView;
    /**
     * Read from the `ONLY_DEFAULT_BRAND` argument in `onCreateView`. It picks the layout and
     * decides whether a secondary slot, red dot and secondary prompt exist at all.
     */
    private boolean onlyDefaultBrand;

    private DoNetworkBrand.BrandResult defaultBrand;
    private DoNetworkBrand.BrandResult mainBrand;
    private DoNetworkBrand.BrandResult secondaryBrand;

    private ImageView introVideoPreview;
    private View introVideoPlayIcon;
    /**
     * Both listeners are built once as fields so the same instance is attached on each bind.
     */
    private final View.OnClickListener introVideoClickListener = this::onIntroVideoClick;
    private final SwipeRefreshLayout.OnRefreshListener refreshListener = this::onRefresh;

    @Override
    public void onResume() {
        Log.debug(TAG, this.getClass().getName() + " Lifecycle: onResume");
        super.onResume();
        // Taken here because `setUserVisibleHint` does not update `hasBeenSeen`. A fragment
        // resumed while hidden stays unreported until `markSeen` is called.
        hasBeenSeen = getUserVisibleHint();
        Log.debug(TAG, "getUserVisibleHint in onResume: " + hasBeenSeen);

        userInfo = AccountManager.getAccountInfo();

        // Without an account the login flow runs first. On success it loads brands for non-BA
        // users and otherwise goes back to the launcher.
        if (userInfo == null) {
            loginThenCall();
        } else {
            loadBrands();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Flushes the brand-show events collected since the last pause, so each visible period
        // reports its own set.
        reportBrandShows();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels pending network loads, the review interval and reminder toggles so none of them
        // write to views after destruction.
        disposables.dispose();
    }

    /**
     * Only delegates. Visibility reaches `hasBeenSeen` through `onResume` and `markSeen` instead.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs here rather than in `onCreateView` because `refreshLayout` must already be found.
        setupRefresh();

        // The review list is fetched on the io scheduler and each tick is delivered on the main
        // thread. Any failure, including an empty review list, ends the stream and leaves the
        // default review in place.
        disposables.add(createCustomerReviewObservable()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(this::showCustomerReview, this::showCustomerReviewError));
    }

    private void showCustomerReview(@NonNull String review) throws Exception {
        // Inserts the review into the `customer_review` HTML template and fades it in again, so
        // each rotation visibly replaces the previous one.
        customerReviewView.setText(Html.fromHtml(String.format(ResourceUtils.getString(R.string.customer_review), review)));
        fadeIn(customerReviewView);
    }

    private void showCustomerReviewError(@NonNull Throwable e) throws Exception {
        Log.error(TAG, "Something wrong when get customer review.", e);
        // Shows the same default review text that `onCreateView` set, and skips the fade-in.
        customerReviewView.setText(Html.fromHtml(String.format(ResourceUtils.getString(R.string.customer_review), getString(R.string.default_customer_review))));
    }

    /**
     * Animates alpha from 0 to 1 over 1000 ms. The view snaps to transparent at start, so a
     * rotation always begins invisible.
     */
    private static void fadeIn(@NonNull View view) {
        ValueAnimator valueAnimator = ValueAnimator.ofFloat(0, 1.f).setDuration(1000);
        valueAnimator.addUpdateListener(ac -> setAlphaFromAnimator(view, ac));
        valueAnimator.setTarget(view);
        valueAnimator.start();
    }

    private static void setAlphaFromAnimator(@NonNull View view, @NonNull ValueAnimator ac) {
        final float value = (Float) ac.getAnimatedValue();
        view.setAlpha(value);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view;
        // Must be set before `initBrandSlots`, which skips the secondary slot when this is true.
        onlyDefaultBrand = getArguments() != null && getArguments().getBoolean("ONLY_DEFAULT_BRAND");
        if (onlyDefaultBrand) {
            view = inflater.inflate(R.layout.fragment_calling_wall_poc_one_brand, container, false);
        } else {
            view = inflater.inflate(R.layout.fragment_calling_wall_poc_two_brand, container, false);
        }

        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.pullToRefreshLayout);

        mainPage = view.findViewById(R.id.mainPage);
        promptView = (TextView) view.findViewById(R.id.prompt);
        customerReviewView = (TextView) view.findViewById(R.id.customerReview);
        // Placeholder until the review stream delivers its first entry or fails.
        customerReviewView.setText(Html.fromHtml(String.format(ResourceUtils.getString(R.string.customer_review), getString(R.string.default_customer_review))));

        initBrandSlots(view);

        introVideoPreview = (ImageView) view.findViewById(R.id.introVideoPreview);
        introVideoPlayIcon = view.findViewById(R.id.introVideoPlayIcon);
        // Loads the config separately from `loadBrands` so the intro video can appear even if the
        // brand load fails. Errors go to the shared error consumer.
        disposables.add(DoNetworkManager.load().toSingle()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::loadIntroVideo, RxSchedulers.ERROR_CONSUMER));

        return view;
    }

    /**
     * Quietly does nothing when the config or its misc section is missing.
     */
    private void loadIntroVideo(DoNetworkManager doNetworkManager) throws Exception {
        if (doNetworkManager == null || doNetworkManager.config == null || doNetworkManager.config.misc == null) {
            return;
        }
        final String queryResult = doNetworkManager.config.misc.introVideo;
        final String cover = doNetworkManager.config.misc.introCover;
        // The cover is shown when a cover URL exists, even without a video.
        if (!EmptyChecker.isEmpty(cover)) {
            final boolean needHideCover = EmptyChecker.isEmpty(queryResult);
            loadIntroCover(cover, needHideCover);
        }
        // Click handling is attached only when a video URL exists, so a cover without a video is
        // not clickable.
        if (!EmptyChecker.isEmpty(queryResult)) {
            introVideoPreview.setOnClickListener(introVideoClickListener);
            introVideoPlayIcon.setOnClickListener(introVideoClickListener);
        }

    }

    /**
     * Loads the cover URL with Glide, caching both source and transformed data on disk, and hides
     * the play icon for now. A failed load leaves the preview as it was.
     */
    private void loadIntroCover(String queryResult, boolean needHideCover) {
        introVideoPlayIcon.setVisibility(View.INVISIBLE);
        GlideApp
                .with(this)
                .load(queryResult)
                .apply(com.bumptech.glide.request.RequestOptions.diskCacheStrategyOf(com.bumptech.glide.load.engine.DiskCacheStrategy.ALL))
                .into(new com.bumptech.glide.request.target.SimpleTarget<Drawable>() {
                    @Override
                    public void onResourceReady(@NonNull Drawable drawable, com.bumptech.glide.request.transition.Transition<? super Drawable> transition) {
                        introVideoPreview.setImageDrawable(drawable);
                    }

                    @Override
                    public void onLoadFailed(@Nullable Drawable drawable) {
                    }
                });
    }

    /**
     * Logs the intro-video event and hides the preview and play icon while the floating video
     * dialog is up. The dismiss runnable makes both visible again.
     */
    private void onIntroVideoClick(View v) {
        new YMKOneToOneConsultationEvent.Builder(YMKOneToOneConsultationEvent.Operation.INTRO_VIDEO).send();
        introVideoPreview.setVisibility(View.INVISIBLE);
        introVideoPlayIcon.setVisibility(View.INVISIBLE);
        new VideoFloatingDialog.Builder(getActivity()).setOnDismissListener(new Runnable() {
            @Override
            public void run() {
                introVideoPreview.setVisibility(View.VISIBLE);
                introVideoPlayIcon.setVisibility(View.VISIBLE);
            }
        }).show();
    }

    /**
     * Sends one BRAND_SHOW event per pending brand, only if the fragment was seen. The map is
     * cleared in both cases, so shows recorded while unseen are dropped, not carried over.
     */
    private void reportBrandShows() {
        if (hasBeenSeen) {
            for (Map.Entry<String, Boolean> entry : pendingBrandShows.entrySet()) {
                new YMKOneToOneConsultationEvent.Builder(YMKOneToOneConsultationEvent.Operation.BRAND_SHOW)
                        .brandId(entry.getKey())
                        .baAvailable(entry.getValue())
                        .send();
            }
        }
        pendingBrandShows.clear();
    }

    /**
     * Records only brands whose poc info reports poc. The first value per id wins: brand 42 first
     * rendered with 0 online BAs is stored as false, and a later render with 3 online leaves it
     * false until the next clear.
     */
    private void recordBrandShow(@Nullable DoNetworkBrand.BrandResult brandResult) {
        if (brandResult != null && brandResult.getPocInfo() != null && brandResult.getPocInfo().isPoc()
                && !pendingBrandShows.containsKey(String.valueOf(brandResult.getBrandId()))) {
            pendingBrandShows.put(String.valueOf(brandResult.getBrandId()), brandResult.getOnlineBaCount() > 0);
        }
    }

    /**
     * Builds the main slot and, in the two-brand layout, the secondary slot. Both share one
     * runnable that hides both remind prompts.
     */
    private void initBrandSlots(@NonNull View root) {
        View mainRemindPrompt = root.findViewById(R.id.mainRemindMePopupPrompt);
        View secondaryRemindPrompt = root.findViewById(R.id.secondaryRemindMePopupPrompt);
        Runnable remindPromptHider = () -> hideRemindPrompts(mainRemindPrompt, secondaryRemindPrompt);

        mainBrandSlot = new BrandSlot(
                root.findViewById(R.id.btnBrandCallMain),
                mainRemindPrompt,
                true,
                remindPromptHider);

        if (!onlyDefaultBrand) {
            secondaryBrandSlot = new BrandSlot(
                    root.findViewById(R.id.btnBrandCallSecondary),
                    secondaryRemindPrompt,
                    false,
                    remindPromptHider);
            redDotView = root.findViewById(R.id.redDotForPromoting);
            // The red dot shows unless a promoting click was already stored today by
            // `recordLastCall`. It is only evaluated when the view is created.
            setRedDotVisible(!DateUtils.isToday(PreferenceHelper.getLastPromotingClickTime()));
        }
    }

    /**
     * The secondary prompt may be null, so it is checked before hiding.
     */
    private static void hideRemindPrompts(@NonNull View mainRemindPrompt, @Nullable View secondaryRemindPrompt) {
        mainRemindPrompt.setVisibility(View.GONE);
        if (secondaryRemindPrompt != null) {
            secondaryRemindPrompt.setVisibility(View.GONE);
        }
    }

    private void setRedDotVisible(boolean redDotVisible) {
        // `redDotView` stays null in the one-brand layout because `initBrandSlots` never assigns
        // it.
        if (redDotView == null) {
            return;
        }
        redDotView.setVisibility(redDotVisible ? View.VISIBLE : View.GONE);
    }

    /**
     * `reviewList` is shared through closures between the fill step and the pick step. Each
     * subscription builds its own list, fetched once with the account token and then cycled by the
     * interval.
     */
    private static Observable<String> createCustomerReviewObservable() {
        final List<String> reviewList = new ArrayList<>();

        return DoNetworkUser.getCustomerReviews(AccountManager.getAccountToken())
                .toSingle()
                .flatMapObservable(result -> reviewsPeriodically(reviewList, result))
                .map(period -> pickReview(reviewList, period));
    }

    // Fills the review list once, then ticks periodically to rotate through it.
    @NonNull
    private static Observable<Long> reviewsPeriodically(@NonNull List<String> reviewList, DoNetworkUser.Result result) throws Exception {
        // Throwing here routes a null or empty result to `showCustomerReviewError` instead of
        // ticking over an empty list, which would divide by zero in `pickReview`.
        if (result == null || CollectionUtils.isEmpty(result.getReviews())) {
            throw new IllegalArgumentException("The customer review is empty.");
        }
        reviewList.addAll(result.getReviews());
        return Observable.interval(0L, REVIEW_PERIOD_SECONDS, TimeUnit.SECONDS);
    }

    @NonNull
    private static String pickReview(@NonNull List<String> reviewList, Long period) throws Exception {
        Log.debug(TAG, "period: " + period + ", reviewList: " + reviewList);
        return reviewList.get((int) (period % reviewList.size()));
    }

    private void setupRefresh() {
        if (refreshLayout != null) {
            // The same colour is given for all four spinner steps, so the spinner never changes
            // colour.
            refreshLayout.setColorSchemeResources(
                    R.color.bc_color_main_style,
                    R.color.bc_color_main_style,
                    R.color.bc_color_main_style,
                    R.color.bc_color_main_style);
            refreshLayout.setEnabled(true);
            refreshLayout.setOnRefreshListener(refreshListener);
        }
    }

    private void onRefresh() {
        // A pull during a load clears the flag and hides the spinner instead of starting a second
        // load.
        if (!isRefreshing()) {
            loadBrands();
        } else {
            setRefreshing(false);
        }
    }

    protected boolean isRefreshing() {
        return refreshing;
    }

    /**
     * Passing true only marks the flag, since the pull gesture shows the spinner itself. Passing
     * false also stops the spinner.
     */
    protected void setRefreshing(boolean refreshing) {
        this.refreshing = refreshing;
        if (!refreshing && refreshLayout != null) {
            refreshLayout.setRefreshing(false);
        }
    }

    /**
     * Refreshes `userInfo` and `credit` asynchronously. It does nothing without a user id or when
     * calls are free. Until the query returns, `callBrand` sees the credit derived in
     * `initCredit`.
     */
    @Override
    public void loadCredit() {
        final Long aid = AccountManager.getUserId();
        if (aid == null) {
            return;
        }

        if (oneOnOneEnabled) {
            return;
        }

        final String email = AccountManager.getEmail();
        NetworkUser.queryUserInfo(aid, aid, email).done(new PromisedTask.Callback<UserInfo>() {
            @Override
            protected void onDone(UserInfo info) {
                if (info != null) {
                    userInfo = info;
                    AccountManager.saveUserInfo(email, userInfo, false);

                    // The credit and time-limited coin values are added together. For example, a
                    // credit of 10 with 5 time-limited coins gives 15, and a missing credit object
                    // gives 0.
                    credit = (info.credit != null) ? (NumberUtils.toLong(info.credit.credit) + NumberUtils.toLong(info.credit.timeLimitCoin)) : 0L;
                }
            }
        });
    }

    /**
     * Entry point for the host to report that the page became visible, which lets
     * `reportBrandShows` send its events.
     */
    @Override
    public void markSeen() {
        Log.debug(TAG, "Set hasBeenSeen true");
        hasBeenSeen = true;
    }

    /**
     * Replaces the host activity with the launcher. It does nothing when detached.
     */
    private void launchLauncher() {
        if (getActivity() == null) {
            return;
        }
        startActivity(new Intent(getActivity(), LauncherActivity.class));
        getActivity().finish();
    }

    /**
     * After login, a BA account is sent back to the launcher and other accounts get the brand
     * wall. Failure, cancellation or a missing user id also return to the launcher.
     */
    private void loginThenCall() {
        ClFlurryTracker.loginSource = "1to1call";
        AccountManager.requestLogin(getActivity(), getString(R.string.login_to_call_ba), new AccountManager.LoginCallback() {
            @Override
            public void onLoginSuccess(String loginResult) {
                final Long currentUserId = AccountManager.getUserId();
                if (currentUserId == null) {
                    launchLauncher();
                    return;
                }
                DoNetworkBA.isBA(currentUserId.longValue()).done(new PromisedTask.Callback<DoNetworkBA.Result<DoNetworkBA.IsBAResult>>() {
                    @Override
                    protected void onDone(DoNetworkBA.Result<DoNetworkBA.IsBAResult> result) {
                        // A null result, or one with no inner result, is treated as "not a BA".
                        if (result == null || result.getResult() == null) {
                            loadBrands();
                        } else {
                            launchLauncher();
                        }
                    }

                    @Override
                    protected void onError(PromisedTask.TaskError error) {
                        DoNetworkManager.logger().error(TAG, "[onError]isBA:" + error);
                        if (getActivity() != null) {
                            // The dialog's button leads back to the launcher, so a network error
                            // during the BA check never leaves the user on this page.
                            VideoConsultationUtility.showNoNetworkDialog(getActivity(), (dialog, which) -> launchLauncher());
                        }
                    }
                });
            }

            @Override
            public void onLoginFailed() {
                launchLauncher();
            }

            @Override
            public void onLoginCancelled() {
                launchLauncher();
            }
        });
    }

    private void loadBrands() {
        // Set first so a pull arriving during the checks below is already seen as busy. Each early
        // return clears it again.
        setRefreshing(true);
        if (getActivity() == null) {
            setRefreshing(false);
            return;
        }
        if (!YMKNetworkAPI.isNetworkAvailable()) {
            setRefreshing(false);
            VideoConsultationUtility.showNoNetworkDialog(getActivity());
            return;
        }

        // Zips config, server time and brand list, so nothing is applied until all three arrive.
        // Any failure, including the checks in `combineBrandData`, goes to `onBrandLoadError`.
        // `doFinally` clears the refresh state on both paths.
        disposables.add(Single.zip(
                DoNetworkManager.load().toSingle(),
                DoNetworkMisc.getServerTime().toSingle(),
                DoNetworkBrand.listBrands(AccountManager.getAccountToken(), 0L, 2).toSingle(),
                this::combineBrandData)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally(this::onBrandsLoaded)
                .subscribe(this::applyBrands, this::onBrandLoadError));
    }

    /**
     * Validates the zipped results and stores the config values the call path needs. An
     * `IllegalStateException` here means "unsupported" and triggers the unsupported dialog. A
     * missing default brand throws `IllegalArgumentException` and only reaches the server-error
     * path.
     */
    @NonNull
    private DoNetworkBrand.ListBrandResult combineBrandData(DoNetworkManager doNetworkManager, DoNetworkMisc.ServerTime serverTime, DoNetworkBrand.ListBrandResult listBrandResult) throws Exception {
        // Computed before the support check, so it is updated even when the load fails. For
        // example, a server time of 1,000,500 with a device time of 1,000,000 gives an offset of
        // +500 ms.
        serverTimeOffset = serverTime.getTime() - System.currentTimeMillis();

        if (!isOneOnOneSupported(doNetworkManager)) {
            throw new IllegalStateException("1 on 1 not supported");
        }

        // Safe to dereference because `isOneOnOneSupported` has already checked config, misc and
        // `appVer`.
        minAppVersion = doNetworkManager.config.misc.appVer.minimum;
        minAge = doNetworkManager.config.misc.minAge;

        if (listBrandResult == null || listBrandResult.getDefaultBrand() == null) {
            throw new IllegalArgumentException("ListBrandResult is null");
        }

        return listBrandResult;
    }

    /**
     * Runs from `doFinally` after success or error, so the refresh flag and spinner are always
     * reset.
     */
    private void onBrandsLoaded() throws Exception {
        DoNetworkManager.logger().debug(TAG, "initUI listBrands done");
        setRefreshing(false);
    }

    /**
     * An empty brand list falls back to the default brand for the main slot. In that case
     * `secondaryBrand` is not assigned here.
     */
    private void applyBrands(DoNetworkBrand.ListBrandResult listBrandResult) throws Exception {
        defaultBrand = listBrandResult.getDefaultBrand();
        if (CollectionUtils.isEmpty(listBrandResult.getBrands())) {
            mainBrand = defaultBrand;
        } else {
            mainBrand = listBrandResult.getBrands().get(0);
            if (!onlyDefaultBrand) {
                // This reads index 1 when the list has a second entry and the two-brand layout is
                // active; otherwise the secondary slot is left without a brand.
                secondaryBrand = listBrandResult.getBrands().size() > 1 ? listBrandResult.getBrands().get(1) : null;
            }
        }

        // `defaultBrand` is non-null at this point because `combineBrandData` rejected a list
        // without one.
        refreshBrandViews();
    }

    /**
     * Fetches the call-page title for the current locale. `doFinally` makes the page visible and
     * renders the slots whether the title arrives or fails, so slots appear only after this
     * request ends. `show` is passed on to `updateSlots`.
     */
    private void loadCallPageTitle(boolean show) {
        if (getActivity() == null) {
            return;
        }
        disposables.add(DoNetworkMisc.getServerTexts(Collections.singletonList(DoNetworkMisc.KeyOfServerTexts.CALL_PAGE_TITLE), IdParser.getLocale().toString())
                .toSingle()
                .map(CallingBrandWallFragment2::extractTitle)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally(() -> showContent(show))
                .subscribe(this::setTitle, this::onTitleError));
    }

    /**
     * Uses only the first returned text. A missing or empty text throws so `onTitleError` can set
     * the built-in prompt.
     */
    @NonNull
    private static String extractTitle(DoNetworkMisc.ServerTexts serverTexts) throws Exception {
        if (serverTexts == null || CollectionUtils.isEmpty(serverTexts.getTexts())
                || TextUtils.isEmpty(serverTexts.getTexts().get(0).getText())) {
            throw new IllegalArgumentException("theCallPageTitleFromServer is empty");
        }
        return serverTexts.getTexts().get(0).getText();
    }

    private void showContent(boolean show) throws Exception {
        // The main page becomes visible only here, after brands and title have both been
        // attempted.
        mainPage.setVisibility(View.VISIBLE);
        updateSlots(show);
    }

    private void setTitle(String title) throws Exception {
        Log.debug(TAG, "theCallPageTitleFromServer: " + title);
        promptView.setText(title);
    }

    private void onTitleError(Throwable e) throws Exception {
        Log.error(TAG, "Something wrong when getServerText", e);
        // Built-in prompt used when the server title is unavailable.
        promptView.setText(Html.fromHtml(ResourceUtils.getString(R.string.video_chat_free_prompt_bold)));
    }

    /**
     * Credit state is set before `loadCredit` so its `oneOnOneEnabled` check sees the value from
     * this load.
     */
    private void refreshBrandViews() {
        if (getActivity() == null) {
            return;
        }
        // A default brand costing zero credit marks calls as free.
        initCredit(defaultBrand.getCreditCost() == 0);
        loadCredit();
        loadCallPageTitle(false);
    }

    /**
     * Runs its body once per fragment instance. Later refreshes keep the first `oneOnOneEnabled`
     * even if the default brand's cost changes.
     */
    private void initCredit(boolean oneOnOneEnabledAsDefault) {
        if (creditPending) {
            creditPending = false;
            credit = (userInfo != null && userInfo.credit != null) ? (NumberUtils.toLong(userInfo.credit.credit) + NumberUtils.toLong(userInfo.credit.timeLimitCoin)) : 0L;
            oneOnOneEnabled = oneOnOneEnabledAsDefault || TestConfigHelper.getInstance().isOneOnOneFreeForTest();
        }
    }

    /**
     * Binds each slot with server-adjusted time, renders it, then records the show. For example, a
     * device time of 10,000 ms with an offset of +500 binds with 10,500.
     */
    private void updateSlots(boolean showRemindPrompt) {
        mainBrandSlot.bind(mainBrand, defaultBrand, System.currentTimeMillis() + serverTimeOffset);
        mainBrandSlot.render(showRemindPrompt);
        recordBrandShow(mainBrand);

        if (!onlyDefaultBrand) {
            // `secondaryBrandSlot` exists whenever this branch runs, because `initBrandSlots`
            // creates it under the same condition.
            secondaryBrandSlot.bind(secondaryBrand, defaultBrand, System.currentTimeMillis() + serverTimeOffset);
            secondaryBrandSlot.render(showRemindPrompt);
            recordBrandShow(secondaryBrand);
        }
    }

    /**
     * One brand card. `isMain` selects the main or secondary view ids. `bind` must run before
     * `render`, because render reads the brand and the two flags that bind sets.
     */
    private class BrandSlot {
        private final View container;
        private final boolean isMain;
        private final View remindPrompt;
        private final Runnable onShown;
        private final TextView callNowButton;
        private final TextView remindMeButton;
        private final ImageView brandImage;
        private final View servicePromptMask;
        private final View descriptionContainer;
        private final TextView brandNameView;
        private final ImageView iconView;
        private final TextView serviceHoursView;
        private final TextView liveChatLinkView;

        /**
         * `isMain` is a boxed `Boolean` that is unboxed on assignment, so it must not be null.
         */
        BrandSlot(View container, View remindPrompt, Boolean isMain, Runnable onShown) {
            this.container = container;
            this.isMain = isMain;
            this.remindPrompt = remindPrompt;
            this.onShown = onShown;
            if (isMain) {
                brandImage = (ImageView) container.findViewById(R.id.mainBrandImage);
                callNowButton = (TextView) container.findViewById(R.id.mainCallNow);
                remindMeButton = (TextView) container.findViewById(R.id.mainRemindMe);
                servicePromptMask = container.findViewById(R.id.mainServicePromptMask);
                descriptionContainer = container.findViewById(R.id.mainDescriptionContainer);
                brandNameView = (TextView) container.findViewById(R.id.mainBrandName);
                iconView = (ImageView) container.findViewById(R.id.mainIcon);
                serviceHoursView = (TextView) container.findViewById(R.id.mainServiceHours);
                liveChatLinkView = (TextView) container.findViewById(R.id.mainLiveChatLink);
            } else {
                brandImage = (ImageView) container.findViewById(R.id.secondaryBrandImage);
                callNowButton = (TextView) container.findViewById(R.id.secondaryCallNow);
                remindMeButton = (TextView) container.findViewById(R.id.secondaryRemindMe);
                servicePromptMask = container.findViewById(R.id.secondaryServicePromptMask);
                descriptionContainer = container.findViewById(R.id.secondaryDescriptionContainer);
                brandNameView = (TextView) container.findViewById(R.id.secondaryBrandName);
                iconView = (ImageView) container.findViewById(R.id.secondaryIcon);
                serviceHoursView = (TextView) container.findViewById(R.id.secondaryServiceHours);
                liveChatLinkView = (TextView) container.findViewById(R.id.secondaryLiveChatLink);
            }
        }

        private BrandResult brand;
        private boolean canCall;
        private boolean inServiceWindow;

        /**
         * `canCall` is true if this brand or the default brand has an online BA. The service
         * window uses only this brand's hours at `now`. A null brand or default brand clears both
         * flags.
         */
        void bind(BrandResult brandResult, BrandResult defaultBrand, long now) {
            brand = brandResult;
            if (brand == null || defaultBrand == null) {
                canCall = false;
                inServiceWindow = false;
            } else {
                canCall = brandResult.getOnlineBaCount() > 0 || defaultBrand.getOnlineBaCount() > 0;
                inServiceWindow = VideoConsultationUtility.isInServiceHours(brandResult.getServiceHours(), now);
            }
        }

        private void render(boolean showRemindPrompt) {
            // A null brand, or a true `showRemindPrompt` from the retry path, shows the call look
            // with the disabled colour and skips all brand details.
            if (brand == null || showRemindPrompt) {
                showCallMode(true);
            } else {
                brandNameView.setText(brand.getBrandInfo().getName());

                // The single-brand image is used in the one-brand layout and the dual-brand image
                // otherwise. An empty URL hides the image but keeps its space.
                if (brand.getPocInfo() != null) {
                    if (onlyDefaultBrand) {
                        if (TextUtils.isEmpty(brand.getPocInfo().getSingleBrandImage())) {
                            brandImage.setVisibility(View.INVISIBLE);
                        } else {
                            brandImage.setImageURI(Uri.parse(brand.getPocInfo().getSingleBrandImage()));
                            brandImage.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (TextUtils.isEmpty(brand.getPocInfo().getDualBrandImage())) {
                            brandImage.setVisibility(View.INVISIBLE);
                        } else {
                            brandImage.setImageURI(Uri.parse(brand.getPocInfo().getDualBrandImage()));
                            brandImage.setVisibility(View.VISIBLE);
                        }
                    }
                }
                // Both conditions are needed. Inside service hours with no BA online on either
                // brand, or outside hours with BAs online, the slot shows remind mode.
                if (inServiceWindow && canCall) {
                    showCallMode(false);
                } else {
                    showRemindMode();
                }
            }
        }

        /**
         * Sets the call look and a click chain that records the promoting click before the call
         * listener runs. Only poc brands get a brand colour key; others pass an empty key to
         * `fromKey`. `finishUpdate(false)` hides the prompts without saving the prompt-shown flag.
         */
        private void showCallMode(boolean showAsDisabled) {
            iconView.setImageResource(R.drawable.ico_1on1_phone_white_m);
            servicePromptMask.setVisibility(View.GONE);
            callNowButton.setVisibility(View.VISIBLE);
            remindMeButton.setVisibility(View.GONE);
            container.setOnClickListener(new ChainedClickListener(new BrandCallClickListener(brand), () -> recordLastCall()));
            String brandName = brand != null && brand.getPocInfo() != null && brand.getPocInfo().isPoc() ? brand.getPocInfo().getBrandKey() : "";
            descriptionContainer.setBackgroundColor(showAsDisabled ? getResources().getColor(R.color.call_btn_disable_background) : VideoConsultationUtility.POCBrand.fromKey(brandName).getColor());
            finishUpdate(false);
        }

        private void showRemindMode() {
            // The reminder registration is keyed by the brand id as a string, the same key
            // `RemindMeClickListener` uses.
            final String id = String.valueOf(brand.getBrandId());
            boolean isBrandReminderRegistered = OneOnOneRemindService.isRegistered(id);

            // `onRemindClick` runs before the toggle, so the prompt is hidden and the prompt-shown
            // flag is saved even if the toggle then fails.
            container.setOnClickListener(new ChainedClickListener(new RemindMeClickListener(id), () -> onRemindClick()));
            servicePromptMask.setVisibility(View.VISIBLE);

            // When the service hours contain ", ", the first two parts are shown on two lines;
            // otherwise the first part is shown as is.
            // For example, "Mon-Fri, 9-18" becomes "Mon-Fri,\n9-18".
            String[] split = brand.getServiceHours().getText().split(", ");
            String realShowText = split.length > 1 ? split[0] + ",\n" + split[1] : split[0];

            // Any failure reading the poc brand key, such as missing poc info, leaves the key null
            // instead of aborting the render.
            String brandName = null;
            try {
                brandName = brand.getPocInfo().getBrandKey();
            } catch (Throwable ignored) {
            }
            serviceHoursView.setText(onlyDefaultBrand ?
                    VideoConsultationUtility.POCBrand.fromKey(brandName).formatSingleBrandHours(realShowText) :
                    VideoConsultationUtility.POCBrand.fromKey(brandName).formatBrandHours(realShowText, brand.getBrandInfo().getName()));

            bindLiveChat();

            callNowButton.setVisibility(View.GONE);
            remindMeButton.setVisibility(View.VISIBLE);

            // A registered reminder gets the disabled colour and check icon. An unregistered one
            // gets the `rating_submit` colour and bell icon.
            if (isBrandReminderRegistered) {
                descriptionContainer.setBackgroundColor(getResources().getColor(R.color.call_btn_disable_background));
                iconView.setImageResource(R.drawable.ico_1on1_v_white_s);
            } else {
                descriptionContainer.setBackgroundColor(getResources().getColor(R.color.rating_submit));
                iconView.setImageResource(R.drawable.ico_1on1_bell_white_m);
            }

            // The prompt appears only while no reminder is registered and the prompt was never
            // dismissed, and only on the sole slot or the secondary one. The main slot of the
            // two-brand layout never shows it.
            if (!isBrandReminderRegistered && !PreferenceHelper.isRemindPromptShown() && (onlyDefaultBrand || !isMain)) {
                remindPrompt.setVisibility(View.VISIBLE);
            }
        }

        /**
         * Saves the prompt-shown flag permanently and hides both prompts, besides recording the
         * promoting click.
         */
        private void onRemindClick() {
            recordLastCall();
            finishUpdate(true);
        }

        private void bindLiveChat() {
            final Activity activity = getActivity();
            // The link shows only for poc brands with a live-chat URL while attached. Clicks go
            // through `PermissionChecker` for that activity.
            if (brand.getPocInfo() != null && brand.getPocInfo().isPoc() && !TextUtils.isEmpty(brand.getPocInfo().getLiveChatUrl()) && activity != null) {
                liveChatLinkView.setVisibility(View.VISIBLE);
                liveChatLinkView.setOnClickListener(PermissionChecker.wrap(PermissionChecker.forActivity(activity), (View.OnClickListener) (view) -> openLiveChat(activity, view)));
            } else {
                liveChatLinkView.setVisibility(View.GONE);
            }
        }

        /**
         * Opens the live-chat URL in the web viewer, with a back intent to
         * `VideoConsultationUserActivity` flagged `NO_SHOW_POU`. The activity captured in
         * `bindLiveChat` is the one used.
         */
        private void openLiveChat(Activity activity, View view) {
            new YMKOneToOneConsultationEvent.Builder(YMKOneToOneConsultationEvent.Operation.EL_WEB_MESSAGE).send();
            final String queryResult = brand.getPocInfo().getLiveChatUrl();
            final Intent intentBack = new Intent(AppContext.getContext(), VideoConsultationUserActivity.class);
            intentBack.putExtra("NO_SHOW_POU", true);
            Intent intent2 = new Intent(activity, WebViewerExActivity.class);
            intent2.putExtra("RedirectUrl", queryResult)
                    .putExtra("Title", AppContext.getContext().getResources().getString(R.string.el_live_chat_title))
                    .putExtra(AppContext.getContext().getResources().getString(R.string.BACK_TARGET_INTENT), intentBack);
            activity.startActivity(intent2);
        }

        /**
         * Only poc brands store the click time. `initBrandSlots` then hides the red dot for the
         * rest of that day when the view is next created.
         */
        private void recordLastCall() {
            if (brand.getPocInfo() != null && brand.getPocInfo().isPoc()) {
                PreferenceHelper.setLastPromotingClickTime(System.currentTimeMillis());
            }
        }

        /**
         * `override` true saves the prompt-shown flag. `onShown` always runs and hides both remind
         * prompts.
         */
        private void finishUpdate(boolean override) {
            if (override) {
                PreferenceHelper.setRemindPromptShown(true);
            }
            onShown.run();
        }

        /**
         * Runs `after` before the wrapped listener, so bookkeeping such as the prompt flag and
         * click time is done before the click's own action starts.
         */
        private class ChainedClickListener implements View.OnClickListener {
            private final View.OnClickListener listener;
            private final Runnable after;

            ChainedClickListener(View.OnClickListener listener, Runnable after) {
                this.after = after;
                this.listener = listener;
            }

            @Override
            public void onClick(View v) {
                after.run();
                listener.onClick(v);
            }
        }
    }

    /**
     * Toggles one brand's reminder. `showRemindMode` builds a new instance on each render, so
     * `reminderBusy` and `reminderRegister` belong to that instance and start false.
     */
    private class RemindMeClickListener implements View.OnClickListener {
        private final String brandId;
        private boolean reminderBusy;
        private boolean reminderRegister;

        RemindMeClickListener(String brandId) {
            this.brandId = brandId;
        }

        @Override
        public void onClick(View v) {
            // The current registration is read when clicked and passed to `toggleReminder`. The
            // result is filtered, a dropped result becomes false through `defaultIfEmpty`, and
            // work runs on io with results on the main thread.
            disposables.add(Single.just(OneOnOneRemindService.isRegistered(brandId))
                    .flatMap((Function) ((Function<Boolean, SingleSource>) shouldRegister -> toggleReminder(shouldRegister)))
                    .filter((Predicate<Boolean>) this::checkReminderResult)
                    .defaultIfEmpty(false)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe((Consumer<Boolean>) this::onReminderDone, (Consumer<Throwable>) this::onReminderError));
        }

        /**
         * The argument is the current registration state, so true unregisters and false registers.
         * `reminderRegister` keeps the intended state for the check and the dialog. A busy
         * listener answers false, which ends as a no-op in `onReminderDone`.
         */
        private SingleSource toggleReminder(Boolean shouldRegister) throws Exception {
            if (reminderBusy) {
                return Single.just(false);
            }
            reminderBusy = true;

            reminderRegister = !shouldRegister;
            if (reminderRegister) {
                AnalyticsTracker.getInstance().logEvent("BA1on1_remind_me_click");
                AnalyticsTracker.logCategory("BA11");

                new YMKOneToOneConsultationEvent.Builder(YMKOneToOneConsultationEvent.Operation.REMIND_ME).brandId(brandId).send();
                return OneOnOneRemindService.register(brandId);
            } else {
                AnalyticsTracker.getInstance().logEvent("BA1on1_cancel_reminder_click");

                new YMKOneToOneConsultationEvent.Builder(YMKOneToOneConsultationEvent.Operation.CANCEL_REMINDER).brandId(brandId).send();
                return OneOnOneRemindService.unregister(brandId);
            }
        }

        /**
         * After a reported success the registration must match the intended state; a mismatch
         * throws into `onReminderError`. Failures return false, so the filter drops them.
         */
        private boolean checkReminderResult(Boolean isSuccess) throws Exception {
            if (isSuccess) {
                if (reminderRegister != OneOnOneRemindService.isRegistered(brandId)) {
                    throw new IllegalStateException("The action result not meets the expectation.");
                }
                return reminderRegister == OneOnOneRemindService.isRegistered(brandId);
            }
            return false;
        }

        /**
         * Re-renders the slots with the new registration state, then shows the confirmation
         * dialog. Its OK button clears `reminderBusy`.
         */
        private void onReminderDone(boolean isReminderSuccess) throws Exception {
            if (isReminderSuccess) {
                updateSlots(false);
                showRemindDialog(reminderRegister, (dialog, which) -> reminderBusy = false);
            }
        }

        private void onReminderError(Throwable throwable) throws Exception {
            Log.debug(TAG, "Click Remind Me button fail, throwable: " + throwable);
            // The dialog's button also clears `reminderBusy`, so the listener can be used again
            // after an error.
            VideoConsultationUtility.showNoNetworkDialog(getActivity(), (di, i) -> reminderBusy = false);
        }
    }

    /**
     * Only a registration gets a title, and the message differs between registering and
     * unregistering. The dialog cannot be cancelled, so the listener runs only through OK.
     */
    public void showRemindDialog(boolean isReminderRegistered, DialogInterface.OnClickListener onDismissListener) {
        if (getActivity() == null) {
            return;
        }
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        if (isReminderRegistered) {
            builder.setTitle(R.string.reminded_register_title);
        } else {
            builder.withoutTitle();
        }
        builder.setMessage(isReminderRegistered
                ? R.string.reminded_register_prompt : R.string.reminded_unregister_prompt)
                .setPositiveButton(R.string.dialog_Ok, onDismissListener)
                .setCancelable(false).show();
    }

    private void onBrandLoadError(Throwable throwable) {
        if (getActivity() == null) {
            return;
        }

        // Only the unsupported case from `combineBrandData` raises this type, which adds the
        // unsupported dialog on top of the server-error path below.
        if (throwable instanceof IllegalStateException) {
            showUnsupportedDialog(getActivity());
        }
        DoNetworkManager.logger().error(TAG, "[onError] initUI listBrands: " + throwable);
        // Posted to the UI thread so the retry runs there.
        Globals.runOnUiThread(this::retryBrands);
    }

    /**
     * Does not reload brands. It shows the page with slots in the disabled call look and shows the
     * server-error dialog.
     */
    private void retryBrands() {
        loadCallPageTitle(true);
        VideoConsultationUtility.showServerErrorDialog(getActivity());
    }

    /**
     * Decides what a call-mode click does based on which BAs are online. It checks the slot's own
     * brand first, then the default brand.
     */
    private class BrandCallClickListener implements View.OnClickListener {
        private final BrandResult brand;

        BrandCallClickListener(BrandResult brand) {
            this.brand = brand;
        }

        @Override
        public void onClick(View v) {
            final FragmentActivity activity = getActivity();
            if (activity == null || brand == null || defaultBrand == null) {
                return;
            }
            // The brand has an online BA, so it is called directly with `isOtherBAOnline` false.
            if (brand.getOnlineBaCount() > 0) {
                new YMKOneToOneConsultationEvent.Builder(YMKOneToOneConsultationEvent.Operation.CALL_NOW)
                        .baAvailable(true).brandId(String.valueOf(brand.getBrandId())).send();
                callBrand(activity, brand, false);
            } else if (defaultBrand.getOnlineBaCount() > 0) {
                new YMKOneToOneConsultationEvent.Builder(YMKOneToOneConsultationEvent.Operation.CALL_NOW)
                        .baAvailable(false).brandId(String.valueOf(brand.getBrandId())).send();
                new YMKOneToOneCallOtherBAPopupEvent.Builder(YMKOneToOneCallOtherBAPopupEvent.Operation.SHOW)
                        .brandId(String.valueOf(brand.getBrandId())).send();
                new AlertDialog.Builder(getActivity())
                        .withoutTitle()
                        .setMessage(Html.fromHtml(String.format(ResourceUtils.getString(R.string.check_if_need_call_default_brand), brand.getBrandInfo().getName())))
                        .setPositiveButton(R.string.call_now, (di, i) -> onCallNowConfirmed(di, i))
                        .setNegativeButton(R.string.later, null)
                        .setCancelable(false).show();
            } else {
                // No BA is online anywhere, so an informational dialog is shown and nothing is
                // called.
                new YMKOneToOneConsultationEvent.Builder(YMKOneToOneConsultationEvent.Operation.CALL_NOW)
                        .baAvailable(false).brandId(String.valueOf(brand.getBrandId())).send();
                new AlertDialog.Builder(activity)
                        .withoutTitle()
                        .setMessage(Html.fromHtml(String.format(ResourceUtils.getString(R.string.no_beauty_advisors_are_available_now_from_the_specific_brand), brand.getBrandInfo().getName())))
                        .setPositiveButton(R.string.dialog_Ok)
                        .setCancelable(false).show();
            }

        }

        /**
         * Calls the default brand, not the clicked one. The true flag makes `startCall` record the
         * no-online page as the previous page.
         */
        private void onCallNowConfirmed(DialogInterface dialog, int which) {
            new YMKOneToOneCallOtherBAPopupEvent.Builder(YMKOneToOneCallOtherBAPopupEvent.Operation.CALL_NOW)
                    .brandId(String.valueOf(brand.getBrandId())).send();
            callBrand(getActivity(), defaultBrand, true);
        }
    }

    /**
     * Checks run in order: network, required app update, login, minimum age, permissions, then
     * credit. A zero-cost brand starts the call at once. Credit below the cost shows the
     * not-enough dialog. Otherwise integer division decides: credit 12 with cost 3 gives 4, which
     * is below 5 and shows the low-credit dialog, whose confirm starts the call; credit 15 with
     * cost 3 gives 5 and starts the call directly.
     */
    private void callBrand(Activity activity, BrandResult brand, boolean isOtherBAOnline) {
        if (!YMKNetworkAPI.isNetworkAvailable()) {
            VideoConsultationUtility.showNoNetworkDialog(activity);
        } else if (VideoConsultationUtility.isUpdateRequired((CharSequence) minAppVersion)) {
            VideoConsultationUtility.showUpdateDialog(activity, null);
        } else if (userInfo != null) {
            // `minAge` is still 0 until a brand load has stored the config value.
            if (AccountManager.getUserAge(new Date()) < minAge) {
                VideoConsultationUtility.showMessageDialog(activity, String.format(getString(R.string.min_age_prompt), minAge), null);
            } else {
                final PermissionRequest permissionHelper = VideoConsultationUtility.permissionBuilder(activity).build();
                permissionHelper.requestPermissions().subscribe(new PermissionRequest.PermissionCallback(permissionHelper) {
                    @Override
                    public void onPermissionGranted() {
                        final int chgCredit = brand.getCreditCost();
                        if (chgCredit == 0) {
                            startCall(userInfo, brand, isOtherBAOnline);
                        } else if (credit < chgCredit) {
                            VideoConsultationUtility.showNotEnoughCreditDialog(activity, null, null);
                        } else {
                            if (credit / chgCredit < 5) {
                                VideoConsultationUtility.showLowCreditDialog(activity, null, this::onCallNowConfirmed, credit, chgCredit);
                            } else {
                                startCall(userInfo, brand, isOtherBAOnline);
                            }
                        }
                    }

                    private void onCallNowConfirmed(DialogInterface dialog, int which) {
                        startCall(userInfo, brand, isOtherBAOnline);
                    }
                }, RxSchedulers.ERROR_CONSUMER);
            }
        } else {
            // Without an account, login runs. Its success path reloads brands and does not resume
            // this call.
            loginThenCall();
        }
    }

    /**
     * Requests a call id, builds the meeting info and starts the consultation, then finishes the
     * host activity. Nothing happens when detached. This subscription is not added to
     * `disposables`.
     */
    private void startCall(UserInfo userInfo, BrandResult brand, boolean isOtherBAOnline) {
        final Activity activity = getActivity();
        if (activity != null) {
            DoNetworkCall.requestCallId().toSingle().observeOn(AndroidSchedulers.mainThread()).subscribe(response -> {
                // Stored in a static field before the meeting starts so the calling event can
                // report the page the call came from.
                YMKOneToOneCallingEvent.previousPage = (isOtherBAOnline ? YMKOneToOneCallingEvent.PreviousPage.BA_NO_ONLINE : YMKOneToOneCallingEvent.PreviousPage.ONE_TO_ONE).name;
                // Guest mode applies only without a user and with a guest id other than -1 plus a
                // non-empty guest email.
                final boolean isGuest = userInfo == null && response != null && response.getGuestId() != -1 && !EmptyChecker.isEmpty(response.getGuestEmail());
                // Aborts with a toast when there is neither a user nor a guest, or when the call
                // id is empty.
                if (!isGuest && userInfo == null || EmptyChecker.isEmpty(response.getCallId())) {
                    Toaster.show("Something wrong. !isGuest && userInfo == null");
                    return;
                }
                // The default brand id is always included, even when the called brand is the
                // default. Non-poc brands send empty poc brand and live-chat values.
                MeetingInfo meetingInfo = new MeetingInfo.Builder()
                        .callId(response.getCallId())
                        .guest(isGuest)
                        .baSide(false)
                        .userId(isGuest ? response.getGuestId() : userInfo.id)
                        .email(isGuest ? response.getGuestEmail() : AccountManager.getEmail())
                        .displayName(isGuest ? AppContext.getContext().getString(R.string.guest_caller) : userInfo.displayName)
                        .brandId(String.valueOf(brand.getBrandId()))
                        .defaultBrandId(String.valueOf(defaultBrand.getBrandId()))
                        .callType(0)
                        .brandName(brand.getBrandInfo().getName())
                        .brandIcon(brand.getBrandInfo().getIcon() != null ? brand.getBrandInfo().getIcon() : "")
                        .free(brand.getCreditCost() == 0)
                        .pocBrand((brand.getPocInfo() != null && brand.getPocInfo().isPoc()) ? brand.getPocInfo().getBrandKey() : "")
                        .liveChatUrl((brand.getPocInfo() != null && brand.getPocInfo().isPoc()) ? brand.getPocInfo().getLiveChatUrl() : "")
                        .build();

                VideoConsultationUtility.startConsultation(getActivity(), meetingInfo, false);
                activity.finish();

            }, RxSchedulers.ERROR_CONSUMER);
        }
    }

    /**
     * All conditions must hold: config with misc and a non-empty minimum app version, consultation
     * enabled in config, and device video-call support.
     */
    private static boolean isOneOnOneSupported(@Nullable DoNetworkManager doNetworkManager) {
        return doNetworkManager != null
                && doNetworkManager.config != null
                && doNetworkManager.config.misc != null
                && doNetworkManager.config.misc.appVer != null
                && !TextUtils.isEmpty(doNetworkManager.config.misc.appVer.minimum)
                && doNetworkManager.config.enableConsult
                && CameraFeatureFlags.isVideoCallSupported();
    }

    private static void showUnsupportedDialog(@NonNull Activity activity) {
        // The dialog is shown only if the `PermissionChecker` for the activity passes.
        if (PermissionChecker.forActivity(activity).pass()) {
            new AlertDialog.Builder(activity)
                    .withoutTitle()
                    .setMessage(R.string.not_support_video_consultation)
                    .setPositiveButton(R.string.dialog_Ok, (dialog, which) -> exitAfterUnsupported(activity, dialog, which))
                    .show();
        }
    }

    /**
     * Dismisses the dialog, returns to the launcher and finishes the current activity.
     */
    private static void exitAfterUnsupported(@NonNull Activity activity, @NonNull DialogInterface dialog, int which) {
        dialog.dismiss();
        ActivityHelper.backToLauncher((Context) activity);
        activity.finish();
    }
}
