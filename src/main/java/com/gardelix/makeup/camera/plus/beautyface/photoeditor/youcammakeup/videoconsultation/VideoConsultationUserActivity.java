/*
 * Drives the video consultation user page: on each resume it reads the signed-in account and loads
 * the data needed to build a one- or two-tab pager, the balance, the rating and the shopping cart.
 * With no account it either shows a legal-age prompt that leads back to the launcher, or hides the
 * bottom bar and fetches only the brand list. With an account it chains the statistics, brand and
 * called-advisor requests, each writing into one shared ConsultationState. Both paths end in
 * applyBrandState, which builds the tabs and credit only once per creditPending cycle and
 * refreshes the bottom bar when it is allowed. A busy indicator is opened before each load and
 * closed in finally blocks of the success and error handlers, and most error dialogs leave the
 * page through handleBackPressed, which also logs a BACK event with the current tab.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.videoconsultation;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyberlink.beautycircle.BaseActivity;
import com.cyberlink.beautycircle.controller.fragment.AdvisorsFragment;
import com.cyberlink.beautycircle.model.network.NetworkUser;
import com.cyberlink.beautycircle.utility.AccountManager;
import com.cyberlink.beautycircle.utility.ShoppingCartWidget;
import com.cyberlink.beautycircle.utility.doserver.DoNetworkBA;
import com.cyberlink.beautycircle.utility.doserver.DoNetworkBrand;
import com.cyberlink.beautycircle.utility.doserver.DoNetworkManager;
import com.cyberlink.beautycircle.utility.doserver.DoNetworkUser;
import com.google.common.util.concurrent.FutureCallback;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.ActivityHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.Globals;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry.YMKOneToOneConsultationEvent;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.TestConfigHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.YMKNetworkAPI;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.preference.PreferenceHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.VideoConsultationUtility;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.VideoConsultationUtility.VideoConsultationLogger;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.videoconsultation.dialogs.PouDialog;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupactivity.LauncherActivity;
import com.perfectcorp.model.network.account.UserInfo;
import com.pf.common.AppContext;
import com.pf.common.utility.CameraButtonsHelper;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;
import com.pf.common.utility.NumberUtils;
import com.pf.common.utility.PermissionChecker;
import com.pf.common.utility.PromisedTask;
import com.pf.common.utility.PromisedTask.Callback;
import com.pf.common.utility.PromisedTask.TaskError;
import com.pf.common.utility.UrlBuilder;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

import w.dialogs.AlertDialog;

public class VideoConsultationUserActivity extends BaseActivity {
    /**
     * Page title, shown with a fixed text only when the user has no called advisors; hidden when
     * the tab row replaces it.
     */
    private TextView title;

    private View titleDivider;
    private View balanceArea;
    private View ratingScoreArea;
    private View checkoutCartArea;
    private View checkoutCart;
    private View bottomBarShadow;
    /**
     * Groups the balance, rating, cart area and shadow so that hideBottomBar can hide them all in
     * one call.
     */
    private CameraButtonsHelper bottomBarGroup;
    /**
     * Set true in onResume for a signed-in user and false by hideBottomBar; applyBrandState skips
     * the bottom bar refresh and setBalanceVisible skips re-showing the shadow while it is false.
     */
    private boolean bottomBarVisible;

    private TextView userRate;
    private TextView balance;
    private TextView checkoutCartIndicator;

    private View divider;
    private ViewPager viewPager;
    private TabLayout tabLayout;
    /**
     * Null until the first setupTabs call; initBrandData and loadUserData test it to decide
     * whether the busy indicator gets a cancel handler.
     */
    private TabPagerAdapter pagerAdapter;
    private View shoppingCartPopupPrompt;

    /**
     * Total of the account's credit and time-limited coin values, shown as plain digits in the
     * balance view.
     */
    private long credit;
    /**
     * Starts true so the first applyBrandState computes credit and builds the tabs; loadCreditOnce
     * clears it and checkBaStatus sets it again to force a rebuild on the next load.
     */
    private boolean creditPending = true;
    private UserInfo userInfo;
    /**
     * Remembered from updateBalance so refreshUserInfo keeps the balance hidden and skips the user
     * query later.
     */
    private boolean balanceHidden;

    /**
     * The same list instance is handed to TabPagerAdapter, so clearing and refilling it in
     * setupTabs also changes the adapter's page count and titles.
     */
    private final List<String> tabTitles = new ArrayList<>();

    private final View.OnClickListener balanceClickListener = this::onBalanceClicked;
    private final View.OnClickListener ratingClickListener = this::onRatingClicked;
    /**
     * Shared by the back button in onCreate; it routes to onBackClicked and from there to
     * handleBackPressed.
     */
    private final View.OnClickListener checkoutClickListener = this::onBackClicked;

    // ConsultationState holds data for tabBar
    private static class ConsultationState {

        /**
         * Read by the call-tab events: a value above zero sends SHOW, otherwise NO_ONLINE_SHOW.
         */
        private int callCount;
        /**
         * True when the brand list is null, empty or holds exactly one brand; it picks which
         * fragment TabPagerAdapter puts on the first tab.
         */
        private boolean singleBrand;
        private boolean hasAdvisors;
        /**
         * Passed to updateRate; in loadUserData it is written twice and the brand result's value,
         * written last, is the one used.
         */
        private DoNetworkUser.Stats stats;
        /**
         * A null value makes applyBrandState show an error dialog and stop before any tab or
         * balance work.
         */
        private DoNetworkBrand.BrandResult brandResult;

        void setStats(DoNetworkUser.Stats stats) {
            this.stats = stats;
        }

        DoNetworkBrand.BrandResult getBrandResult() {
            return brandResult;
        }

        boolean hasAdvisorsValue() {
            return hasAdvisors;
        }

        void setBrandResult(DoNetworkBrand.BrandResult brandResult) {
            this.brandResult = brandResult;
        }

        void setHasAdvisors(boolean hasAdvisors) {
            this.hasAdvisors = hasAdvisors;
        }

        int getCallCount() {
            return callCount;
        }

        void setCallCount(int callCount) {
            this.callCount = callCount;
        }

        boolean isSingleBrand() {
            return singleBrand;
        }

        void setSingleBrand(boolean singleBrand) {
            this.singleBrand = singleBrand;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        // Runs every time the page comes to the front, so the data is reloaded on each resume
        // while the credit and tabs are only rebuilt when creditPending is set.
        super.onResume();
        userInfo = AccountManager.getAccountInfo();
        if (userInfo == null) {
            // Without an account, the age check decides between leaving the page and browsing
            // brands anonymously.
            if (VideoConsultationUtility.isAgeCheckRequired()) {
                showLegalAgeDialog(VideoConsultationUserActivity.this);
            } else {
                hideBottomBar();
                initBrandData();
            }
        } else {
            // Must be set before loadUserData so applyBrandState later refreshes the bottom bar.
            bottomBarVisible = true;
            loadUserData();
        }
    }

    /**
     * Returns without any dialog when the PermissionChecker check for the activity fails; the
     * dialog cannot be cancelled, so its OK button is the only way out and it always leaves the
     * page.
     */
    private static void showLegalAgeDialog(Activity activity) {
        if (!PermissionChecker.forActivity(activity).pass()) {
            return;
        }

        new AlertDialog.Builder(activity)
                .withoutTitle()
                .setMessage(R.string.legal_age_prompt)
                .setPositiveButton(R.string.dialog_Ok, (dialog, which) -> onLegalAgeConfirmed(activity, dialog, which))
                .setCancelable(false)
                .show();
    }

    /**
     * Dismisses the dialog first, then sends the user to the launcher and finishes this activity
     * so it is not left in the back stack.
     */
    private static void onLegalAgeConfirmed(Activity activity, DialogInterface dialog, int which) {
        dialog.dismiss();
        ActivityHelper.backToLauncher(activity);
        activity.finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_consultation_user);

        // Turns off the inherited watermarkView flag for this page.
        watermarkView = false;

        final ImageView btnBack = (ImageView) findViewById(R.id.btnChatMenuBack);
        title = (TextView) findViewById(R.id.title);
        titleDivider = findViewById(R.id.dividerForTitle);
        divider = findViewById(R.id.divider);
        userRate = (TextView) findViewById(R.id.userRate);
        balance = (TextView) findViewById(R.id.balance);
        balanceArea = findViewById(R.id.balanceArea);
        balanceArea.setOnClickListener(balanceClickListener);
        ratingScoreArea = findViewById(R.id.ratingScoreArea);
        ratingScoreArea.setOnClickListener(ratingClickListener);

        checkoutCartArea = findViewById(R.id.checkoutCartArea);
        checkoutCart = findViewById(R.id.checkoutCart);
        checkoutCartIndicator = (TextView) findViewById(R.id.checkoutCartIndicatorText);
        bottomBarShadow = findViewById(R.id.bottomBarShadow);
        // Only these four views are grouped; the tab row and pager stay visible when the bottom
        // bar is hidden.
        bottomBarGroup = CameraButtonsHelper.of(new View[]{
                balanceArea,
                ratingScoreArea,
                checkoutCartArea,
                bottomBarShadow});
        shoppingCartPopupPrompt = findViewById(R.id.shoppingCartPopupPrompt);

        btnBack.setOnClickListener(checkoutClickListener);
        viewPager = (ViewPager) findViewById(R.id.userPageViewPager);
        tabLayout = (TabLayout) findViewById(R.id.tabLayout);

        // Runs in onCreate so the cart widget is wired before any load in onResume can show the
        // cart area.
        setupCheckoutCart();

        VideoConsultationUtility.onUserPageCreated();
    }

    private void setupCheckoutCart() {
        // The widget owns the cart count view and the click; the callback only receives the
        // checkout URL once the server answers.
        new ShoppingCartWidget.Builder(this, checkoutCart)
                .setCountView(checkoutCartIndicator)
                .setOnClickListener(this::onCheckoutCartClicked)
                .setCheckoutCallback(new FutureCallback<String>() {
                    @Override
                    public void onSuccess(String url) {
                        // The URL is passed through UrlBuilder before it is logged and opened in
                        // the cart page.
                        String cartUrl = new UrlBuilder(url).build();
                        Log.debug("VideoConsultationUserActivity", "OnCheckoutCartCallback: " + cartUrl);
                        ShoppingCartWidget.openCheckoutCart(VideoConsultationUserActivity.this,
                                cartUrl,
                                1,
                                0L,
                                AppContext.getContext().getString(R.string.ycs_shopping_cart_title));
                    }

                    @Override
                    public void onFailure(Throwable ex) {
                        // A failed checkout request is only logged; no dialog is shown.
                        Log.error("VideoConsultationUserActivity", "shoppingCartWidget checkout cart server response error.", ex);
                    }
                })
                .setSourceType(ShoppingCartWidget.SourceType.UNDEFINE)
                .build();
    }

    private void onCheckoutCartClicked(final View view) {
        // Logs the cart tap with the current tab name, then removes the popup prompt for good.
        new YMKOneToOneConsultationEvent.Builder(
                YMKOneToOneConsultationEvent.Operation.SHOP_CART)
                .setTab(currentTabName())
                .send();

        // Clearing the animation first stops a running fade, which could otherwise keep drawing
        // the prompt after it is set to GONE.
        shoppingCartPopupPrompt.clearAnimation();
        shoppingCartPopupPrompt.setVisibility(View.GONE);
    }

    private void setRecentBadgeVisible(boolean visible) {
        // The first child of TabLayout is its tab strip and child 1 is the recent tab, so this
        // needs the two-tab layout and a custom tab view holding a badge view; callers only reach
        // it when the recents tab exists.
        ViewGroup tabs = (ViewGroup) tabLayout.getChildAt(0);
        View tabView = tabs.getChildAt(1);
        View badge = tabView.findViewById(R.id.badge);
        badge.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private void onBalanceClicked(View view) {
        // Logs the balance tap with the current tab before opening the balance page.
        new YMKOneToOneConsultationEvent.Builder(
                YMKOneToOneConsultationEvent.Operation.BALANCE)
                .setTab(currentTabName())
                .send();

        VideoConsultationUtility.openBalancePage(this);
    }

    private void onRatingClicked(View view) {
        new YMKOneToOneConsultationEvent.Builder(
                YMKOneToOneConsultationEvent.Operation.RATING)
                .setTab(currentTabName())
                .send();

        // The rating area only explains the rating in a dialog; nothing is sent or changed.
        new AlertDialog.Builder(this)
                .setTitle(R.string.your_rating)
                .setMessage(R.string.rating_prompt)
                .setPositiveButton(R.string.skin_care_detect_result_ok)
                .show();
    }

    private String currentTabName() {
        // Maps tab 0 to CALL and tab 1 to RECENT_SHOW; any other position, such as the -1
        // TabLayout reports before tabs are built, gives an empty name.
        switch (tabLayout.getSelectedTabPosition()) {
            case 0:
                return YMKOneToOneConsultationEvent.Tab.CALL.getValue();
            case 1:
                return YMKOneToOneConsultationEvent.Tab.RECENT_SHOW.getValue();
            default: // other tabs
                return "";
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    @Override
    public boolean handleBackPressed() {
        // The base class handles the back press before the BACK event is logged; returning true
        // reports the press as handled.
        super.handleBackPressed();
        new YMKOneToOneConsultationEvent.Builder(
                YMKOneToOneConsultationEvent.Operation.BACK)
                .setTab(currentTabName())
                .send();

        return true;
    }

    private void returnToLauncher() {
        // Starts the launcher explicitly with a slide-out animation and finishes this page, rather
        // than relying on the back stack.
        startActivity(new Intent(getApplicationContext(),
                LauncherActivity.class));
        overridePendingTransition(R.anim.bc_slide_in_left, R.anim.bc_slide_out_right);
        finish();
    }

    private void onBackClicked(final View view) {
        Log.debug("onBackSlow", "Click back button in VideoConsultationUserActivity, timestamp: " + System.currentTimeMillis());
        // The back button takes the same path as the system back press, so both log the BACK
        // event.
        handleBackPressed();
    }

    private void hideBottomBar() {
        // The flag must be cleared together with the views, because setBalanceVisible and
        // applyBrandState read it to decide whether to show parts of the bar again.
        bottomBarVisible = false;
        bottomBarGroup.setVisibility(View.GONE);
    }

    private void setRatingVisible(boolean visible) {
        ratingScoreArea.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private void setBalanceVisible(boolean visible) {
        // Only re-shows the shadow when it is gone, the balance becomes visible and the bar is
        // allowed; this method never hides the shadow.
        if (bottomBarShadow.getVisibility() == View.GONE && visible && bottomBarVisible) {
            bottomBarShadow.setVisibility(View.VISIBLE);
        }
        balanceArea.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Loads the brand list when no user is signed in.
     */
    private void initBrandData() {
        // Without a network the load is skipped and the dialog's OK leaves the page through
        // handleBackPressed.
        if (!YMKNetworkAPI.isNetworkAvailable()) {
            VideoConsultationUtility.showNoNetworkDialog(this,
                    (dialog, which) -> onNoNetworkOkForBrand(dialog, which));
            return;
        }
        // A cancel handler is only given before the first tabs exist, when pagerAdapter is still
        // null; later reloads pass null instead.
        showBusyIndicator(pagerAdapter != null ? null : this::onBusyCancelled);

        DoNetworkManager.logger().debug("VideoConsultationUserActivity", "open BusyIndicator");

        // A fresh state per load, so values from an earlier load never leak into this one.
        final ConsultationState state = new ConsultationState();
        final int pagingSize = 0;
        final int imageWidth = 2;
        // The result is observed on the main thread, so applyBrandResult can touch views directly;
        // errors go to handleInitError.
        DoNetworkBrand.listBrands(AccountManager.getAccountToken(),
                (long) pagingSize,
                imageWidth)
                .toSingle()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        // onNext
                        (Consumer<DoNetworkBrand.ListBrandResult>) listBrandResult ->
                                applyBrandResult(state, listBrandResult),
                        // onError
                        (Consumer<Throwable>) this::handleInitError
                );
    }

    private void onNoNetworkOkForBrand(DialogInterface dialog, int which) {
        Log.debug("onBackSlow", "Click No Network dialog OK in VideoConsultationUserActivity, timestamp: " + System.currentTimeMillis());
        handleBackPressed();
    }

    private void onBusyCancelled(final DialogInterface dialog) {
        handleBackPressed();
    }

    /**
     * Fills the state from the brand result, e.g. three brands give singleBrand false while null,
     * empty or one brand gives true; the finally block hides the busy indicator even if applying
     * the state throws.
     */
    private void applyBrandResult(ConsultationState state,
                                  DoNetworkBrand.ListBrandResult listBrandResult) throws Exception {
        try {
            state.setBrandResult(listBrandResult.getDefaultBrand());
            state.setStats(listBrandResult.getStats());
            if (!CollectionUtils.isEmpty(listBrandResult.getBrands()) && listBrandResult.getBrands().size() != 1) {
                // all brand
                state.setSingleBrand(false);
            } else {
                // default
                state.setSingleBrand(true);
            }

            // The anonymous path never has called advisors, so setupTabs builds the single-title
            // layout and the cart area stays hidden.
            state.setHasAdvisors(false);
            // UI work is skipped when the PermissionChecker check for this activity fails, but the
            // busy indicator is still closed below.
            if (PermissionChecker.forActivity(this).pass()) {
                applyBrandState(state);
            }
        } finally {
            DoNetworkManager.logger().debug("VideoConsultationUserActivity", "close BusyIndicator");
            hideBusyIndicator();
        }
    }

    /**
     * Both the retry dialog and the indicator close are posted with Globals.runOnUiThread, so this
     * handler does not depend on the calling thread.
     */
    private void handleInitError(Throwable throwable) throws Exception {
        try {
            Globals.runOnUiThread(this::showRetryOnError);
        } finally {
            DoNetworkManager.logger().debug("VideoConsultationUserActivity", "close BusyIndicator");
            Globals.runOnUiThread(this::closeBusyIndicator);
        }
    }

    private void onErrorDialogOk(DialogInterface dialog, int which) {
        handleBackPressed();
    }

    private void closeBusyIndicator() {
        hideBusyIndicator();
    }

    private void showRetryOnError() {
        // The error dialog's OK leaves the page; no retry request is made.
        VideoConsultationUtility.showErrorDialog(this, (dialog, which) -> VideoConsultationUserActivity.this.onErrorDialogOk(dialog, which));
    }

    /**
     * Checks the network, then loads the user's statistics, the brands and the called advisors.
     */
    private void loadUserData() {
        if (!YMKNetworkAPI.isNetworkAvailable()) {
            VideoConsultationUtility.showNoNetworkDialog(this,
                    (dialog, which) -> onLoadNoNetworkOk(dialog, which));
            return;
        }
        // Same rule as in initBrandData: a cancel handler only before the first tabs exist.
        showBusyIndicator(pagerAdapter != null ? null : this::onLoadCancelled);

        DoNetworkManager.logger().debug("VideoConsultationUserActivity", "open BusyIndicator");

        // One state object is shared by all chained steps; each step writes into it and the last
        // step returns it to the done callback.
        final ConsultationState state = new ConsultationState();
        // step 1: list statistics
        DoNetworkUser.listStatistics(userInfo.id)
                // step 2: list brands
                .then(new PromisedTask<DoNetworkUser.Result<DoNetworkUser.Stats>, Object, DoNetworkBrand.ListBrandResult>() {
                    @Override
                    protected DoNetworkBrand.ListBrandResult run(final DoNetworkUser.Result<DoNetworkUser.Stats> result) {
                        // A null statistics result leaves stats null, which updateRate treats as
                        // too few ratings.
                        state.setStats(result != null ? result.getResult() : null);
                        DoNetworkBrand.ListBrandResult listBrandResult = null;
                        final int pagingSize = 0;
                        final int imageWidth = 2;
                        try {
                            // The brand request is waited on inside this step with get(); if it
                            // throws, the task is marked failed and null is passed on.
                            listBrandResult = DoNetworkBrand.listBrands(AccountManager.getAccountToken(), (long) pagingSize, imageWidth).get();
                        } catch (Throwable e) {
                            fail(new TaskError(e));
                            VideoConsultationLogger.error("VideoConsultationUserActivity", "something wrong when listBrands: " + e);
                        }
                        return listBrandResult;
                    }
                })
                // step 3: list BA(advisors)
                .then(new PromisedTask<DoNetworkBrand.ListBrandResult, Object, DoNetworkUser.Result<List<DoNetworkUser.BAInfo>>>() {
                    @Override
                    protected DoNetworkUser.Result<List<DoNetworkUser.BAInfo>> run(final DoNetworkBrand.ListBrandResult listBrandResult) {
                        // A null brand result from the previous step stops the chain here with a
                        // failure instead of a null dereference.
                        if (listBrandResult == null) {
                            fail(new TaskError().withMessage("listBrandResult is null"));
                            return null;
                        }
                        state.setBrandResult(listBrandResult.getDefaultBrand());
                        // This replaces the statistics stored in the previous step, so updateRate
                        // sees the brand result's stats.
                        state.setStats(listBrandResult.getStats());
                        // Same rule as applyBrandResult: more than one brand means all brands,
                        // otherwise a single brand.
                        if (!CollectionUtils.isEmpty(listBrandResult.getBrands()) && listBrandResult.getBrands().size() != 1) {
                            // all brand
                            state.setSingleBrand(false);
                        } else {
                            // default
                            state.setSingleBrand(true);
                        }
                        DoNetworkUser.Result<List<DoNetworkUser.BAInfo>> listCalledBAResult = null;
                        final int times = 1;
                        try {
                            // The called-advisor request is also waited on inside the step; a
                            // throw fails the task and returns null.
                            listCalledBAResult =
                                    DoNetworkUser.listCalledBA(userInfo.id, times, null, false)
                                            .get();
                        } catch (Throwable e) {
                            fail(new TaskError(e));
                            VideoConsultationLogger.error("VideoConsultationUserActivity", "something wrong when listCalledBA: " + e);
                        }
                        return listCalledBAResult;
                    }
                })
                // step 4: init data
                .then(new PromisedTask<DoNetworkUser.Result<List<DoNetworkUser.BAInfo>>, Object, ConsultationState>() {
                    @Override
                    protected ConsultationState run(final DoNetworkUser.Result<List<DoNetworkUser.BAInfo>> listCalledBAResult) {
                        // A null advisor result fails the chain, so onError shows the error dialog
                        // instead of building tabs.
                        if (listCalledBAResult == null) {
                            fail(new TaskError().withMessage("listCalledBAResult is null"));
                            return null;
                        }
                        // A non-empty advisor list turns on the two-tab layout and the shopping
                        // cart area.
                        state.setHasAdvisors(!CollectionUtils.isEmpty(listCalledBAResult.getResult()));
                        return state;
                    }
                })
                // step 5: finish loading
                // turn off LoadingIndicator
                .done(new PromisedTask.Callback() {
                    @Override
                    protected void onDone(Object result) {
                        // The result is the ConsultationState returned by the last chained step.
                        handleState((ConsultationState) result);
                    }

                    protected void handleState(ConsultationState state) {
                        try {
                            // View updates are skipped when the PermissionChecker check fails, but
                            // the finally block still hides the indicator.
                            if (PermissionChecker.forActivity(VideoConsultationUserActivity.this).pass()) {
                                applyBrandState(state);
                            }
                        } finally {
                            DoNetworkManager.logger().debug("VideoConsultationUserActivity", "close BusyIndicator");
                            hideBusyIndicator();
                        }
                    }

                    @Override
                    protected void onError(TaskError error) {
                        try {
                            if (PermissionChecker.forActivity(VideoConsultationUserActivity.this).pass()) {
                                // The error dialog is only shown while the PermissionChecker check
                                // for the activity passes.
                                VideoConsultationUserActivity.this.onLoadError(error);
                            }
                        } finally {
                            DoNetworkManager.logger().debug("VideoConsultationUserActivity", "close BusyIndicator");
                            // The indicator close is posted with Globals.runOnUiThread, so it does
                            // not depend on which thread reports the error.
                            Globals.runOnUiThread(this::closeBusyIndicator);
                        }
                    }

                    private void closeBusyIndicator() {
                        VideoConsultationUserActivity.this.hideBusyIndicator();
                    }
                });
    }

    private void onLoadNoNetworkOk(DialogInterface dialog, int which) {
        Log.debug("onBackSlow", "Click No Network dialog OK in VideoConsultationUserActivity, timestamp: " + System.currentTimeMillis());
        handleBackPressed();
    }

    private void onLoadCancelled(final DialogInterface dialog) {
        handleBackPressed();
    }

    private void onLoadError(TaskError error) {
        // Logs the task error, then posts the error dialog, whose OK leaves the page.
        DoNetworkManager.logger().error("VideoConsultationUserActivity", "[onError] initUI listBrands (get default brand): " + error);
        Globals.runOnUiThread(this::showBrandRetry);
    }

    private void showBrandRetry() {
        VideoConsultationUtility.showErrorDialog(this, (dialog, which) -> VideoConsultationUserActivity.this.onBrandRetryOk(dialog, which));
    }

    private void onBrandRetryOk(DialogInterface dialog, int which) {
        handleBackPressed();
    }

    private void applyBrandState(ConsultationState state) {
        // Without a default brand nothing is built; the error dialog's OK leaves the page.
        if (state.getBrandResult() == null) {
            VideoConsultationUtility.showErrorDialog(this, (dialog, which) -> onBrandNullOk(dialog, which));
            return;
        }

        // Runs before the bottom bar refresh, so setupTabs has already set the title, tabs and
        // balanceHidden that the refresh reads.
        loadCreditOnce(state);

        if (bottomBarVisible) {
            applyStateAndRefresh(state);
        }

        // Sends the show event for whichever tab is selected once the data is applied.
        trackTabSelected(state);
    }

    private void onBrandNullOk(DialogInterface dialog, int which) {
        handleBackPressed();
    }

    private void setupTabs(ConsultationState state) {
        // Clearing the shared list also empties the adapter's titles, so it must be refilled
        // before the new adapter is attached.
        tabTitles.clear();

        // With advisors there are two tabs, call history and recents, and the title bar is hidden;
        // without them one tab carries the one-on-one title, which is also shown in the title bar.
        if (state.hasAdvisorsValue()) {
            title.setVisibility(View.GONE);
            titleDivider.setVisibility(View.GONE);
            divider.setVisibility(View.VISIBLE);
            tabTitles.add(getString(R.string.history_call));
            tabTitles.add(getString(R.string.recents_call));
        } else {
            tabTitles.add(getString(R.string.beauty_advisor_one_on_one));
            title.setVisibility(View.VISIBLE);
            title.setText(R.string.beauty_advisor_one_on_one);
            titleDivider.setVisibility(View.VISIBLE);
            divider.setVisibility(View.VISIBLE);
        }

        // The adapter receives the shared title list, so its page count equals the number of
        // titles added above, one or two.
        pagerAdapter = new TabPagerAdapter(
                getSupportFragmentManager(),
                tabTitles,
                state.isSingleBrand());
        viewPager.setAdapter(pagerAdapter);

        setupTabListeners(state);
    }

    private void setupTabListeners(ConsultationState state) {
        // setupWithViewPager rebuilds the tabs from the adapter's titles, so the custom tab views
        // below must be set after this call.
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // May be null when the first page's fragment has not been instantiated yet, hence
                // the check before calling it.
                ConsultationBaseFragment fragment0 =
                        (ConsultationBaseFragment) pagerAdapter.getFragment(0);

                switch (tab.getPosition()) {
                    case 0: // call tab
                        new YMKOneToOneConsultationEvent.Builder(
                                state.getCallCount() > 0 ?
                                        YMKOneToOneConsultationEvent.Operation.SHOW :
                                        YMKOneToOneConsultationEvent.Operation.NO_ONLINE_SHOW)
                                .send();

                        if (fragment0 != null) {
                            fragment0.onTabSelected();
                        }

                        break;
                    case 1: // recent tab
                        new YMKOneToOneConsultationEvent.Builder(
                                YMKOneToOneConsultationEvent.Operation.RECENT_SHOW)
                                .send();

                        // The recents tab exists only on the signed-in path, so userInfo is set
                        // here; the stored badge flag is cleared for the user before the badge
                        // view is hidden.
                        PreferenceHelper.setRecentCallBadge(userInfo.id, false);
                        setRecentBadgeVisible(false);
                        break;
                }

                // The selected tab's title is recoloured here and the unselected one in
                // onTabUnselected, so only one title keeps the highlight colour.
                setTabTextColor(true, tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                setTabTextColor(false, tab.getPosition());
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });

        // Each layout change re-syncs the recent badge from the stored flag, which also covers the
        // first layout after the tabs are built.
        tabLayout.addOnLayoutChangeListener(this::onTabLayoutChanged);

        // Replaces each tab's default view with the inflated title layout and colours it by its
        // current selection.
        for (int tabIndex = 0; tabIndex < tabLayout.getTabCount(); ++tabIndex) {
            TabLayout.Tab tab = tabLayout.getTabAt(tabIndex);
            if (tab != null) {
                tab.setCustomView(pagerAdapter.createTabView(this, tabIndex));
                setTabTextColor(tab.isSelected(), tab.getPosition());
            }
        }
    }

    private void onTabLayoutChanged(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // Only the two-tab layout contains the recents title, so the badge lookup never runs on
        // the single-tab layout.
        if (tabTitles.contains(getString(R.string.recents_call))) {
            setRecentBadgeVisible(PreferenceHelper.hasRecentCallBadge(userInfo.id));
        }
    }

    private void trackTabSelected(ConsultationState state) {
        // Uses the same events as the tab listener: call tab SHOW or NO_ONLINE_SHOW by callCount,
        // recent tab RECENT_SHOW; other positions send nothing.
        switch (tabLayout.getSelectedTabPosition()) {
            case 0:
                new YMKOneToOneConsultationEvent.Builder(
                        state.getCallCount() > 0 ?
                                YMKOneToOneConsultationEvent.Operation.SHOW :
                                YMKOneToOneConsultationEvent.Operation.NO_ONLINE_SHOW)
                        .send();
                break;
            case 1:
                new YMKOneToOneConsultationEvent.Builder(YMKOneToOneConsultationEvent.Operation.RECENT_SHOW).send();
                break;
        }
    }

    private void setTabTextColor(boolean selected, int position) {
        // The tab strip is TabLayout's first child; a tab without a title view is left unchanged.
        ViewGroup tabs = (ViewGroup) tabLayout.getChildAt(0);
        View tabView = tabs.getChildAt(position);
        TextView tabTitle = (TextView) tabView.findViewById(R.id.tabTitle);
        if (tabTitle != null) {
            int colorRes = selected ? R.color.main_style_color_ex : R.color.call_panel_text_color_black;
            tabTitle.setTextColor(ContextCompat.getColor(this, colorRes));
        }
    }

    private void loadCreditOnce(ConsultationState state) {
        if (creditPending) {
            creditPending = false;
            // Adds the two credit values, e.g. 120 and 30 give 150; with no user info or no credit
            // object the credit is 0.
            credit = userInfo != null && userInfo.credit != null ? NumberUtils.toLong(userInfo.credit.credit) + NumberUtils.toLong(userInfo.credit.timeLimitCoin) : 0;
            // A credit type of 0 forces the balance hidden regardless of the test configuration.
            boolean hideBalance = state.getBrandResult().getCreditType() == 0;
            updateBalance(hideBalance);
            // Tabs are built here, so they are only rebuilt when creditPending has been set again.
            setupTabs(state);
        }
    }

    private void updateBalance(boolean force) {
        // The balance is hidden either by the forced flag or by the test configuration; the credit
        // text is set even when the area is hidden.
        balanceHidden = force || TestConfigHelper.getInstance().isBalanceHidden();
        this.balance.setText(String.valueOf(credit));
        balanceArea.setVisibility(balanceHidden ? View.GONE : View.VISIBLE);

        final Long userId = AccountManager.getUserId();
        // The gift check needs a signed-in user id and is skipped when the launching intent sets
        // NO_SHOW_POU.
        if (userId != null && !getIntent().getBooleanExtra("NO_SHOW_POU", false)) {
            checkGiftGroups(userId);
        }
    }

    private void checkGiftGroups(final Long userId) {
        DoNetworkUser.listGiftGroup().then(new PromisedTask<DoNetworkUser.Result<List<DoNetworkUser.GiftGroup>>, Void, DoNetworkUser.Result<List<DoNetworkUser.GiftDetail>>>() {
            @Override
            protected DoNetworkUser.Result<List<DoNetworkUser.GiftDetail>> run(DoNetworkUser.Result<List<DoNetworkUser.GiftGroup>> result) {
                // A missing group list ends the step with null, which the done callback treats as
                // no matching gift.
                if (result == null || result.getResult() == null) {
                    VideoConsultationLogger.error("VideoConsultationUserActivity", "listGiftGroup result is null");
                    return null;
                }
                for (DoNetworkUser.GiftGroup group : result.getResult()) {
                    // Only a group whose type and on values both match the consultation-enter gift
                    // leads to a detail request; the first one whose request succeeds wins.
                    if (group.getInfo() != null && DoNetworkManager.GiftType.POU_ENTER_CONSULTATION.getType().equals(group.getInfo().getType()) && DoNetworkManager.GiftType.POU_ENTER_CONSULTATION.getOn().equals(group.getInfo().getOn())) {
                        try {
                            VideoConsultationLogger.debug("VideoConsultationUserActivity", "listGiftGroup result - type: " + group.getInfo().getType() + " on: " + group.getInfo().getOn());
                            return DoNetworkUser.getGiftDetail(group.getId(), userId.longValue()).get();
                        } catch (Throwable e) {
                            // On a throw the task is marked failed and the scan continues with the
                            // remaining groups.
                            fail(new TaskError(e));
                            VideoConsultationLogger.error("VideoConsultationUserActivity", "something wrong when listGiftGroup: " + e);
                        }
                    }
                }

                return null;
            }
        }).done(new PromisedTask.Callback() {
            @Override
            protected void onDone(final Object result) {
                //noinspection unchecked
                handleGiftDetails((DoNetworkUser.Result<List<DoNetworkUser.GiftDetail>>) result);
            }

            protected void handleGiftDetails(final DoNetworkUser.Result<List<DoNetworkUser.GiftDetail>> result) {
                // The enter count read here is the one compared against each gift's required enter
                // times below.
                VideoConsultationLogger.debug("VideoConsultationUserActivity", "Times of entering VC user page: " + PreferenceHelper.getConsultationEnterTimes(userId.longValue()));
                // When the PermissionChecker check fails, the method returns before the enter
                // count is increased.
                if (!PermissionChecker.forActivity(VideoConsultationUserActivity.this).pass()) {
                    VideoConsultationLogger.debug("VideoConsultationUserActivity", "Already leave VideoConsultationUserActivity when GiftDetail result get");
                    return;
                }
                // A missing detail still counts as one more visit to the page.
                if (result == null || result.getResult() == null) {
                    VideoConsultationLogger.error("VideoConsultationUserActivity", "getGiftDetail result is null");
                    PreferenceHelper.increaseConsultationEnterTimes(userId.longValue());
                    return;
                }

                for (DoNetworkUser.GiftDetail detail : result.getResult()) {
                    // A gift fires only when the stored enter count equals its condition exactly,
                    // e.g. count 2 matches a gift needing 2 and not one needing 3; received gifts
                    // are skipped.
                    if (detail.getCondition() != null && PreferenceHelper.getConsultationEnterTimes(userId.longValue()) == detail.getCondition().getEnterTimes()) {
                        if (!detail.isReceived()) {
                            VideoConsultationLogger.debug("VideoConsultationUserActivity", "Call POUDialog");
                            new PouDialog.Builder(VideoConsultationUserActivity.this, detail)
                                    .setOnDismissListener(() -> onPouDismissed(userId))
                                    .setShowPrompt(true)
                                    .show();
                            // The count is not increased here; the dismiss listener increases it
                            // once the dialog closes.
                            return;
                        }
                    }
                }

                VideoConsultationLogger.debug("VideoConsultationUserActivity", "Didn't fit conditions of calling POUDialog");
                // No gift shown, so this visit is counted right away.
                PreferenceHelper.increaseConsultationEnterTimes(userId.longValue());
            }

            private void onPouDismissed(Long userId) {
                // After the gift dialog closes, the visit is counted, the balance is refreshed and
                // the first tab's fragment, if instantiated, reloads.
                PreferenceHelper.increaseConsultationEnterTimes(userId.longValue());
                refreshUserInfo();
                ConsultationBaseFragment fragment = (ConsultationBaseFragment) pagerAdapter.getFragment(0);
                if (fragment != null) {
                    fragment.refresh();
                }
            }

            @Override
            protected void onError(final TaskError error) {
                VideoConsultationLogger.error("VideoConsultationUserActivity", "listGiftGroup fail, task error: " + error);
            }
        });
    }

    public void refreshUserInfo() {
        final Long userId = AccountManager.getUserId();
        // With no signed-in user or a hidden balance the balance area is hidden and no query is
        // made.
        if (userId == null || balanceHidden) {
            setBalanceVisible(false);
            return;
        }
        setBalanceVisible(true);

        String token = AccountManager.getAccountToken();
        // Queries the current user's info; a non-null answer replaces the cached user, is saved to
        // the account store and recomputes credit the same way as loadCreditOnce.
        NetworkUser.queryUserInfo(userId.longValue(), userId, token)
                .done(new PromisedTask.Callback() {
                    @Override
                    protected void onDone(final Object result) {
                        applyUserInfo((UserInfo) result);
                    }

                    protected void applyUserInfo(final UserInfo userInfo) {
                        if (userInfo != null) {
                            VideoConsultationUserActivity.this.userInfo = userInfo;
                            AccountManager.saveUserInfo(token, userInfo, false);
                            VideoConsultationUserActivity.this.credit = userInfo.credit != null
                                    ? NumberUtils.toLong(userInfo.credit.credit) + NumberUtils.toLong(userInfo.credit.timeLimitCoin)
                                    : 0;
                            VideoConsultationUserActivity.this.balance.setText(String.valueOf(VideoConsultationUserActivity.this.credit));
                        }
                    }
                });
    }

    private void updateRate(DoNetworkUser.Stats stats) {
        // Fewer than three ratings, or no stats, hide the rating; otherwise the average is shown
        // with at most one fraction digit, e.g. sum 14 over 3 ratings gives 4.666… shown as 4.7 in
        // the device's number format.
        if (stats == null || stats.getRatingCount() < 3L) {
            setRatingVisible(false);
        } else {
            setRatingVisible(true);
            float ardc = (float) stats.getRatingSum();
            long tip = stats.getRatingCount();
            float rate = ardc / tip;
            NumberFormat formatter = NumberFormat.getInstance();
            formatter.setMaximumFractionDigits(1);
            userRate.setText(String.valueOf(formatter.format(rate)));
        }
    }

    private void updateCartVisibility(ConsultationState state) {
        // A null state counts as no advisors, which hides both the cart area and the bottom bar
        // shadow.
        boolean hasAdvisors = state != null && state.hasAdvisorsValue();
        if (hasAdvisors) {
            checkoutCartArea.setVisibility(View.VISIBLE);
            bottomBarShadow.setVisibility(View.VISIBLE);

            if (getIntent().getBooleanExtra("INTENT_KEY_CHECK_OUT_CART", false)) {
                // The extra is removed before the prompt plays, so later refreshes with the same
                // intent do not replay it.
                getIntent().removeExtra("INTENT_KEY_CHECK_OUT_CART");

                shoppingCartPopupPrompt.setVisibility(View.VISIBLE);
                Animation popupPromptFadeInOut =
                        AnimationUtils.loadAnimation(Globals.getAppContext(), R.anim.shopping_cart_prompt);
                shoppingCartPopupPrompt.startAnimation(popupPromptFadeInOut);
            }
        } else {
            checkoutCartArea.setVisibility(View.GONE);
            bottomBarShadow.setVisibility(View.GONE);
        }
    }

    private void applyStateAndRefresh(ConsultationState state) {
        // Cart first, since it sets the shadow that setBalanceVisible in refreshUserInfo may then
        // re-show.
        updateCartVisibility(state);
        refreshUserInfo();
        updateRate(state.stats);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only this one request code together with this one result code leads to the account check
        // below.
        if (requestCode != 48144) {
            return;
        }
        if (resultCode != 48256) {
            return;
        }
        checkBaStatus();
    }

    private void checkBaStatus() {
        // With no signed-in user the page is left for the launcher; otherwise the cached user is
        // reloaded and creditPending is set so the next load rebuilds credit and tabs.
        Long userId = AccountManager.getUserId();
        if (userId == null) {
            returnToLauncher();
        } else {
            userInfo = AccountManager.getAccountInfo();
            creditPending = true;
            DoNetworkBA.isBA(
                    userId.longValue()
            ).done(new PromisedTask.Callback() {
                @Override
                protected void onDone(Object result) {
                    //noinspection unchecked
                    handleBaResult((DoNetworkBA.Result<DoNetworkBA.IsBAResult>) result);
                }

                protected void handleBaResult(DoNetworkBA.Result<DoNetworkBA.IsBAResult> baResult) {
                    // Any non-null isBA result sends the user back to the launcher.
                    if (baResult != null && baResult.getResult() != null) {
                        VideoConsultationUserActivity.this.returnToLauncher();
                    }
                }

                @Override
                protected void onError(TaskError error) {
                    DoNetworkManager.logger().error("VideoConsultationUserActivity", "[onError]isBA:" + error);
                    // On failure an error dialog is shown whose OK also returns to the launcher.
                    VideoConsultationUtility.showErrorDialog(VideoConsultationUserActivity.this, (dialog, which) -> onDialogOk(dialog, which));
                }

                private void onDialogOk(DialogInterface dialog, int which) {
                    returnToLauncher();
                }
            });
        }
    }

    /**
     * Serves a call page at position 0 and an advisors page at position 1; any other position
     * yields a null fragment, so the title list must not grow beyond two.
     */
    public static class TabPagerAdapter extends FragmentPagerAdapter {
        private final List<String> titles;
        /**
         * Filled from instantiateItem rather than getItem, because the pager may reuse an existing
         * fragment without calling getItem; the cache then holds whichever instance is shown.
         */
        private final SparseArray<Fragment> fragments = new SparseArray<>();
        private final boolean singleBrand;

        TabPagerAdapter(FragmentManager fm, List<String> titles, boolean singleBrand) {
            super(fm);
            this.titles = titles;
            this.singleBrand = singleBrand;
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment = null;
            switch (position) {
                case 0:
                    // The single-brand flag picks the brand wall fragment; the multi-brand wall is
                    // told not to limit itself to the default brand.
                    if (singleBrand) {
                        fragment = new CallingBrandWallFragment();
                    } else {
                        Bundle args = new Bundle();
                        args.putBoolean("ONLY_DEFAULT_BRAND", false);
                        final CallingBrandWallFragment2 fragment2 = new CallingBrandWallFragment2();
                        fragment2.setArguments(args);
                        fragment = fragment2;
                    }
                    break;
                case 1:
                    fragment = AdvisorsFragment.newInstance(AdvisorsFragment.Page.ONE_ON_ONE_TAB.getValue());
                    break;
            }
            return fragment;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            final Fragment fragment = (Fragment) super.instantiateItem(container, position);
            fragments.put(position, fragment);
            return fragment;
        }

        Fragment getFragment(int position) {
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            // Follows the shared title list, so it changes whenever setupTabs refills that list.
            return titles.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles.get(position);
        }

        View createTabView(Activity activity, int position) {
            // Inflated with no parent, so the tab decides the layout parameters when the view is
            // set as its custom view.
            View tabView = LayoutInflater.from(activity).inflate(R.layout.vc_user_tab_title_layout, null);
            ((TextView) tabView.findViewById(R.id.tabTitle)).setText(getPageTitle(position));
            return tabView;
        }
    }
}
