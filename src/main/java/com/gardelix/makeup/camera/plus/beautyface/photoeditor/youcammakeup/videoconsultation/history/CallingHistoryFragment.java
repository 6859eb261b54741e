/*
 * Shows the call history between the signed-in account and one other party, either a BA or a
 * customer, whose profile arrives as URL-encoded JSON in the fragment arguments. onCreateView
 * inflates the swipe-refresh list, and onActivityCreated decodes the arguments and builds the
 * adapter with a profile header on top. The adapter's start-up load-more call then reaches
 * refresh, which reloads the saved-look header, the target profile and the first page of history.
 * callHistoryCallback turns each page into date rows with placeholder product rows and later
 * rebuilds them once product details arrive. Two refreshing flags gate new refreshes, nextCursor
 * drives paging, and the mutable items list backs the adapter. A guest history with no signed-in
 * account shows a frozen read-only list, blocks most actions, and offers registration on leaving.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.videoconsultation.history;

import android.animation.Animator;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.util.Pair;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.DefaultItemAnimator;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.cyberlink.beautycircle.Intents;
import com.cyberlink.beautycircle.model.MeTabItem;
import com.cyberlink.beautycircle.model.network.NetworkStore;
import com.cyberlink.beautycircle.model.network.NetworkUser;
import com.cyberlink.beautycircle.utility.AccountManager;
import com.cyberlink.beautycircle.utility.ShoppingCartWidget;
import com.cyberlink.beautycircle.utility.doserver.DoCallHelper;
import com.cyberlink.beautycircle.utility.doserver.DoNetworkBA;
import com.cyberlink.beautycircle.utility.doserver.DoNetworkCall;
import com.cyberlink.beautycircle.utility.doserver.DoNetworkManager;
import com.cyberlink.beautycircle.utility.doserver.DoNetworkUser;
import com.cyberlink.beautycircle.view.widgetpool.common.EndlessProgressItem;
import com.cyberlink.you.activity.ChatDialogActivity;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.ActivityHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.BaseFragmentActivity;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.Globals;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.SenderIntentHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry.YMKLiveCamEvent;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry.YMKOneToOneCallingEvent;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry.YMKOneToOneConsultationEvent;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry.YMKOneToOneContinueWithoutAccountEvent;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry.YMKOneToOneHistory;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.BusySession;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.VideoConsultationUtility;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.videoconsultation.CallingHistoryActivity;
import com.perfectcorp.model.network.account.UserInfo;
import com.perfectcorp.model.network.store.AddProductResponse;
import com.perfectcorp.model.network.store.QueryProductByLookResponse;
import com.perfectcorp.model.network.store.QueryProductBySkuResponse;
import com.pf.common.AppContext;
import com.pf.common.checks.Checks;
import com.pf.common.futures.FutureCallback2;
import com.pf.common.futures.FutureUtils;
import com.pf.common.utility.ActivityUtils;
import com.pf.common.utility.CameraButtonsHelper;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;
import com.pf.common.utility.PermissionChecker;
import com.pf.common.utility.PromisedTask;
import com.pf.common.utility.Toaster;
import com.pf.common.utility.UrlBuilder;

import eu.davidea.flexibleadapter.common.SmoothScrollLinearLayoutManager;

import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.Single;
import io.reactivex.SingleSource;

import java.io.IOException;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

import w.PfImageView;
import w.dialogs.AlertDialog;

public class CallingHistoryFragment extends Fragment implements eu.davidea.flexibleadapter.FlexibleAdapter.EndlessScrollListener, eu.davidea.flexibleadapter.FlexibleAdapter.OnItemClickListener {
    /**
     * SimpleDateFormat is not thread-safe, so each thread that formats a call start time gets its
     * own instance. The pattern gives day, short month name, year and a 12-hour clock with an
     * AM/PM marker. The fixed US locale keeps the month names and markers in English whatever the
     * device locale is.
     */
    private static final ThreadLocal<SimpleDateFormat> DATE_FORMAT = new ThreadLocal<SimpleDateFormat>() {
        @Override
        protected SimpleDateFormat initialValue() {
            return createDateFormat();
        }

        protected SimpleDateFormat createDateFormat() {
            return new SimpleDateFormat("dd MMM yyyy, hh:mm a", Locale.US);
        }
    };
    private static final String TAG = "CallingHistoryFragment";
    /**
     * Supplies the BusySession that add-all-to-cart holds while its network requests run; set in
     * onActivityCreated from the host activity or built around it.
     */
    private BaseFragmentActivity.Support support;
    /**
     * At most one of baInfo and customerInfo is set from the arguments, and BAInfo wins when both
     * are present. A non-null baInfo means the current user is viewing a BA, and most branches
     * below switch on that.
     */
    private DoNetworkUser.BAInfo baInfo;
    private DoNetworkUser.CustomerInfo customerInfo;
    /**
     * Raw BackActivity argument, copied into every analytics event built by logOperation and its
     * helpers.
     */
    private String backActivity;
    private View rootView;
    private RecyclerView recyclerView;
    private SwipeRefreshLayout swipeRefresh;
    private eu.davidea.flexibleadapter.FlexibleAdapter<eu.davidea.flexibleadapter.items.AbstractFlexibleItem> flexibleAdapter;
    /**
     * The scrollable header showing the other party; refreshTargetInfo and loadCustomerInfo either
     * mutate the existing BaInfoItem in place or replace it.
     */
    private eu.davidea.flexibleadapter.items.AbstractFlexibleItem targetInfoItem;
    /**
     * Lets at most one message or BA-offline dialog exist at a time; it is set before showing and
     * cleared in the dismiss listeners.
     */
    private volatile boolean isDialogShowing;
    /**
     * refreshingBa covers the profile query and refreshingCustomer covers the history page;
     * refresh() is ignored while either is true, and every success, error and cancel path clears
     * its own flag.
     */
    private volatile boolean refreshingBa;
    private volatile boolean refreshingCustomer;
    /**
     * Set only from the GuestCallHistory argument; together with no signed-in account it turns on
     * guest mode, and loadCallHistory nulls it once an account exists.
     */
    private DoNetworkCall.CallHistory guestCallHistory;
    /**
     * Created lazily on the first initSavedLookHeaderItem call and only when baInfo is present, so
     * for a customer target it stays null.
     */
    private SavedLookHeaderItem savedLookHeaderItem;
    /**
     * Holds the Rx subscriptions for saved looks and the listCalledBA lookup; onDestroy disposes
     * them all together.
     */
    private final io.reactivex.disposables.CompositeDisposable disposables = new io.reactivex.disposables.CompositeDisposable();
    /**
     * Backing list handed to the adapter through updateDataSet. refresh() swaps in a new list, so
     * code that keeps a reference to the old list keeps editing that old list.
     */
    private List<eu.davidea.flexibleadapter.items.AbstractFlexibleItem> items = new ArrayList<>();
    // -1: nothing loaded yet, -2: no more pages to load
    private volatile long nextCursor = -1L;
    /**
     * Guest-supplied look keys passed into SavedLookHeaderItem; empty unless the GuestSavedLook
     * argument holds at least one entry.
     */
    private List<String> guestSavedLooks = Collections.emptyList();
    private final Consumer<CallingHistorySavedLooksAdapter> savedLooksConsumer = adapter -> onSavedLooksLoaded(adapter);
    /**
     * Renders one page of history in two phases: placeholder product rows appear at once, then the
     * rows are rebuilt after a single product lookup for every key on the page.
     */
    private final FutureCallback<DoNetworkCall.CallHistoryResponse> callHistoryCallback = new FutureCallback2<DoNetworkCall.CallHistoryResponse>() {
        @Override
        public void onSuccess(DoNetworkCall.CallHistoryResponse result) {
            // Gathers the product keys of every history on the page so that one
            // queryProductsByLook call serves the whole page.
            List<String> productsCache = new ArrayList<>();
            // Remembers the date rows added in this pass so the lookup callbacks can take exactly
            // these rows out before rebuilding them.
            List<CallHistoryItem> want_to_remove = new ArrayList<>();
            try {
                // A non-null cursor such as 42 is stored, and the next onLoadMore asks for the
                // page after 42. A null cursor stores -2, so the next onLoadMore only ends the
                // loading indicator.
                CallingHistoryFragment.this.nextCursor = result.getNextCursor() != null ? result.getNextCursor().longValue() : -2L;
                for (DoNetworkCall.CallHistory h : result.getHistories()) {
                    CallHistoryItem item = new CallHistoryItem(Checks.checkNotNull(CallingHistoryFragment.DATE_FORMAT.get()).format(new Date(h.getStartTime())));
                    String message;
                    // The empty-row text depends on who is being viewed: a BA target uses the
                    // no-product-to-try-on text, and a customer target uses the text written for
                    // BAs.
                    if (baInfo != null) {
                        message = AppContext.getContext().getString(R.string.no_product_try_on);
                    } else {
                        message = AppContext.getContext().getString(R.string.history_no_item_for_ba);
                    }

                    item.setEmptyText(message);
                    // Sub-items made with a null look bind as a progress bar with their controls
                    // hidden, which is how the placeholder state shows on screen.
                    if (h.getProductInfo() != null && !CollectionUtils.isEmpty(h.getProductInfo().getKeys())) {
                        for (String key : h.getProductInfo().getKeys()) {
                            item.addSubItem(new HistoryProductItem(key, null));
                        }
                        productsCache.addAll(h.getProductInfo().getKeys());
                    }
                    // New rows go to the end of items, after any saved-look header and earlier
                    // pages, so a load-more page appends.
                    CallingHistoryFragment.this.items.add(item);
                    want_to_remove.add(item);
                }

                // Publishes the placeholder rows at once; the second argument asks for no
                // animation of this change.
                CallingHistoryFragment.this.flexibleAdapter.updateDataSet(CallingHistoryFragment.this.items, false);
            } finally {
                if (!CollectionUtils.isEmpty(productsCache)) {
                    FutureUtils.addCallback(VideoConsultationUtility.queryProductsByLook(productsCache), new FutureCallback2<List<QueryProductByLookResponse>>() {
                        @Override
                        public void onSuccess(List<QueryProductByLookResponse> lookResponses) {
                            // Removes the placeholder rows, then rebuilds one row per history in
                            // the same order. A key with no matching response gets no sub-item, so
                            // a history whose keys all miss shows only its empty text.
                            CallingHistoryFragment.this.items.removeAll(want_to_remove);  // remove these items
                            for (DoNetworkCall.CallHistory h : result.getHistories()) {
                                CallHistoryItem item = new CallHistoryItem(Checks.checkNotNull(CallingHistoryFragment.DATE_FORMAT.get()).format(new Date(h.getStartTime())));
                                String message;
                                if (baInfo != null) {
                                    message = AppContext.getContext().getString(R.string.no_product_try_on);
                                } else {
                                    message = AppContext.getContext().getString(R.string.history_no_item_for_ba);
                                }
                                item.setEmptyText(message);
                                if (!CollectionUtils.isEmpty(lookResponses) && h.getProductInfo() != null
                                        && !CollectionUtils.isEmpty(h.getProductInfo().getKeys())) {
                                    for (String key : h.getProductInfo().getKeys()) {
                                        QueryProductByLookResponse response = VideoConsultationUtility.findProduct(lookResponses, key);
                                        if (response != null) {
                                            item.addSubItem(new HistoryProductItem(key, response));
                                        }
                                    }
                                }
                                CallingHistoryFragment.this.items.add(item);
                            }
                        }

                        @Override
                        public void onFailure(Throwable t) {
                            super.onFailure(t);
                            // On lookup failure, histories that had product keys get the
                            // unable-to-load text and no sub-items. Histories without keys keep
                            // the same empty text as in the success path.
                            CallingHistoryFragment.this.items.removeAll(want_to_remove);  // remove these items
                            for (DoNetworkCall.CallHistory h : result.getHistories()) {
                                CallHistoryItem item = new CallHistoryItem(Checks.checkNotNull(CallingHistoryFragment.DATE_FORMAT.get()).format(new Date(h.getStartTime())));
                                String message;
                                if (h.getProductInfo() == null || CollectionUtils.isEmpty(h.getProductInfo().getKeys())) {
                                    if (baInfo != null) {
                                        message = AppContext.getContext().getString(R.string.no_product_try_on);
                                    } else {
                                        message = AppContext.getContext().getString(R.string.history_no_item_for_ba);
                                    }
                                } else {
                                    message = AppContext.getContext().getString(R.string.unable_to_load_please_try_again);
                                }
                                item.setEmptyText(message);
                                CallingHistoryFragment.this.items.add(item);
                            }
                        }

                        // Publishes the rebuilt rows and clears the customer flag; neither lookup
                        // outcome callback does these two steps itself.
                        @Override
                        public void onComplete() {
                            flexibleAdapter.updateDataSet(items, false);
                            setRefreshingCustomer(false);
                        }
                    });
                } else {
                    CallingHistoryFragment.this.setRefreshingCustomer(false);
                }
            }
        }

        // A failed page shows the connection prompt; finally clears the flag even if showing the
        // dialog throws, so refresh() is not left blocked.
        @Override
        public void onFailure(Throwable t) {
            try {
                super.onFailure(t);
                CallingHistoryFragment.this.showMessageDialog(R.string.check_connection_prompt, false);
            } finally {
                CallingHistoryFragment.this.setRefreshingCustomer(false);
            }
        }

        // Stops the swipe spinner and ends the endless-scroll progress item. It passes null
        // because the rows were already placed in items through updateDataSet.
        @Override
        public void onComplete() {
            CallingHistoryFragment.this.swipeRefresh.setRefreshing(false);
            CallingHistoryFragment.this.flexibleAdapter.onLoadMoreComplete((List) null);
        }
    };
    private final SwipeRefreshLayout.OnRefreshListener onRefreshListener = () -> onSwipeRefresh();

    /**
     * True while either the profile query or the history query is in flight; refresh() ignores
     * requests while it holds.
     */
    private boolean isRefreshing() {
        return refreshingBa || refreshingCustomer;
    }

    private void setRefreshingBa(boolean refreshing) {
        this.refreshingBa = refreshing;
    }

    private void setRefreshingCustomer(boolean refreshing) {
        this.refreshingCustomer = refreshing;
    }

    /**
     * Decodes the arguments: each JSON value is URL-decoded as UTF-8 and then parsed with Gson. A
     * failure while reading BAInfo, CustomerInfo or BackActivity leaves through goBack and skips
     * building the list. A bad guest history or guest look list is only logged, so the screen
     * still opens.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Activity activity = Checks.checkNotNull(getActivity());
        if (activity instanceof BaseFragmentActivity) {
            support = ((BaseFragmentActivity) activity).getSupport();
        } else {
            // Fallback for hosts that are not BaseFragmentActivity, so support is non-null before
            // addAllToCart acquires a session from it.
            support = new BaseFragmentActivity.Support(activity);
        }
        try {
            Bundle arguments = getArguments();
            if (arguments != null) {
                // CustomerInfo is read only when BAInfo is missing or empty.
                if (!TextUtils.isEmpty(arguments.getString("BAInfo"))) {
                    String json = URLDecoder.decode(arguments.getString("BAInfo"), "UTF-8");
                    baInfo = new Gson().fromJson(json, new TypeToken<DoNetworkUser.BAInfo>() {}.getType());
                } else if (!TextUtils.isEmpty(arguments.getString("CustomerInfo"))) {
                    String json = URLDecoder.decode(arguments.getString("CustomerInfo"), "UTF-8");
                    customerInfo = new Gson().fromJson(json, new TypeToken<DoNetworkUser.CustomerInfo>() {}.getType());
                }
                if (!TextUtils.isEmpty(arguments.getString("BackActivity"))) {
                    backActivity = arguments.getString("BackActivity");
                    YMKOneToOneHistory.setBackActivity(backActivity);
                }
                if (!TextUtils.isEmpty(arguments.getString("GuestCallHistory"))) {
                    try {
                        String json = URLDecoder.decode(arguments.getString("GuestCallHistory"), "UTF-8");
                        guestCallHistory = new Gson().fromJson(json, new TypeToken<DoNetworkCall.CallHistory>() {}.getType());
                    } catch (Throwable t) {
                        Log.error(TAG, "" + t);
                    }
                }
                ArrayList<String> guestLooks = arguments.getStringArrayList("GuestSavedLook");
                if (!CollectionUtils.isEmpty(guestLooks)) {
                    try {
                        // Wraps the bundle's list read-only; it is passed on to
                        // SavedLookHeaderItem and is not changed here.
                        guestSavedLooks = Collections.unmodifiableList(guestLooks);
                    } catch (Throwable t) {
                        Log.error(TAG, "" + t);
                    }
                }
            }
        } catch (Throwable t) {
            Log.debug(TAG, "" + t);
            goBack();
            return;
        }
        // Runs after onCreateView has set rootView, which initRecyclerView uses to find the
        // RecyclerView.
        initRecyclerView();
    }

    /**
     * Every resume logs a SHOW event and re-runs the saved-look setup; the first call builds the
     * header and later calls refresh it.
     */
    @Override
    public void onResume() {
        super.onResume();
        logOperation(YMKOneToOneHistory.Operation.SHOW, null);
        initSavedLookHeaderItem();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout provides the swipe layout and the RecyclerView that initRecyclerView looks up
        // later through rootView.
        rootView = inflater.inflate(R.layout.bc_fragment_flexible_recycler_view, container, false);
        swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.bc_flexible_swipe_refresh_layout);
        if (swipeRefresh != null) {
            // A translucent black background under the list, and a single brand color for every
            // step of the refresh spinner.
            swipeRefresh.setBackgroundColor(AppContext.getContext().getResources().getColor(R.color.livecore_background_black_alpha_75));
            swipeRefresh.setColorSchemeResources(R.color.bc_color_main_style, R.color.bc_color_main_style,
                    R.color.bc_color_main_style, R.color.bc_color_main_style);
            swipeRefresh.setEnabled(true);
            swipeRefresh.setOnRefreshListener(onRefreshListener);
        }
        return rootView;
    }

    /**
     * Disposing stops Rx consumers from touching the views after destroy. The future and
     * PromisedTask callbacks are not part of this container.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        disposables.dispose();
    }

    /**
     * Non-cancelable, so the user must choose. Continue logs CONTINUE, dismisses, then runs
     * continueAction. Register logs REGISTER and only dismisses, so the screen stays open. Nothing
     * is shown or logged when the activity is no longer alive.
     */
    private static void showRegisterPromotionDialog(Activity activity, Runnable continueAction) {
        if (ActivityUtils.isAlive(activity)) {
            new AlertDialog.Builder(activity)
                    .setTitle(R.string.promote_register_title)
                    .setMessage(R.string.promote_register_message)
                    .setPositiveButtonStyle(AlertDialog.BUTTON_STYLE_PRIMARY)
                    .setPositiveButton(R.string.dialog_continue,
                            (dialog, which) -> onContinueWithoutAccount(continueAction, dialog, which))
                    .setNegativeButtonStyle(AlertDialog.BUTTON_STYLE_SECONDARY)
                    .setNegativeButton(R.string.dialog_register, (dialog, which) -> onRegisterClick(dialog, which))
                    .setCancelable(false)
                    .show();
            new YMKOneToOneContinueWithoutAccountEvent.Builder(YMKOneToOneContinueWithoutAccountEvent.Operation.SHOW).send();
        }
    }

    private static void onContinueWithoutAccount(Runnable continueAction, DialogInterface dialog, int which) {
        new YMKOneToOneContinueWithoutAccountEvent.Builder(YMKOneToOneContinueWithoutAccountEvent.Operation.CONTINUE).send();
        dialog.dismiss();
        continueAction.run();
    }

    private static void onRegisterClick(DialogInterface dialog, int which) {
        new YMKOneToOneContinueWithoutAccountEvent.Builder(YMKOneToOneContinueWithoutAccountEvent.Operation.REGISTER).send();
        dialog.dismiss();
    }

    /**
     * The exit checks run in this order: an explicit finish flag, then a back-target class to
     * start, then a consultation source, which only logs a click event and returns. After these
     * comes the sender intent, or the launcher when this activity is the task root, and then the
     * activity finishes. Guest viewers first see the register prompt, and leaving happens only if
     * they tap continue.
     */
    public void goBack() {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                if (ActivityUtils.isAlive(getActivity())) {
                    Intent intent = getActivity().getIntent();
                    if (intent != null) {
                        if (intent.getBooleanExtra(AppContext.getContext().getResources().getString(R.string.BACK_TARGET_FINISH), false)) {
                            getActivity().finish();
                            return;
                        }
                        if (ActivityHelper.hasBackTargetClass(getActivity())) {
                            Intent backIntent = new Intent(Globals.getInstance().getApplicationContext(),
                                    (Class) intent.getSerializableExtra(AppContext.getContext().getResources().getString(R.string.BACK_TARGET_CLASS)));
                            startActivity(backIntent);
                            getActivity().finish();
                            return;
                        }
                        if (ActivityHelper.isFromConsultation(getActivity())) {
                            YMKOneToOneConsultationEvent.sendClick(YMKOneToOneConsultationEvent.Source.ONE_ON_ONE_HISTORY.getValue(), null);
                            return;
                        }
                    }
                    if (SenderIntentHelper.hasSenderIntent(getActivity())) {
                        startActivity(SenderIntentHelper.createSenderIntent(getActivity()));
                    } else if (getActivity().isTaskRoot()) {
                        ActivityHelper.backToLauncher((Context) getActivity());
                    }
                    getActivity().finish();
                }
            }
        };
        if (isGuestHistory()) {
            showRegisterPromotionDialog(getActivity(), runnable);
            return;
        }
        runnable.run();
    }

    /**
     * Builds the adapter over items with headers shown and sub-items expanded at start-up.
     * Loading-more at start-up makes the adapter call onLoadMore once, and with nextCursor at -1
     * that call runs refresh(false) for the first page.
     */
    private void initRecyclerView() {
        flexibleAdapter = new eu.davidea.flexibleadapter.FlexibleAdapter<>(items);
        flexibleAdapter.addListener(this).setDisplayHeadersAtStartUp(true).expandItemsAtStartUp().setAutoCollapseOnExpand(false).setAutoScrollOnExpand(true).setMinCollapsibleLevel(Integer.MAX_VALUE).setOnlyEntryAnimation(true).setAnimationOnForwardScrolling(true).setAnimationOnReverseScrolling(true).setAnimationDuration(200L);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.bc_flexible_recyclerview);
        recyclerView.setLayoutManager(new SmoothScrollLinearLayoutManager(Checks.checkNotNull(getActivity())));
        recyclerView.setAdapter(flexibleAdapter);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        // Throwaway HistoryProductItem instances are made only to read the product row layout, so
        // the offset and divider apply to product rows and not to date rows or headers.
        recyclerView.addItemDecoration(new eu.davidea.flexibleadapter.common.FlexibleItemDecoration(getActivity()).addItemViewType(new HistoryProductItem(null, null).getLayoutRes()).withOffset(1)
                .withDivider(R.drawable.divider_history_product_item, new Integer[]{new HistoryProductItem(null, null).getLayoutRes()}));
        flexibleAdapter.setLoadingMoreAtStartUp(true).setEndlessScrollListener(this, new EndlessProgressItem()).setTopEndless(false);
        // A BA header starts with the online flag from the argument. A customer header is always
        // offline and gets an empty avatar string when none is set. refreshTargetInfo later
        // corrects these values from the server.
        if (baInfo != null) {
            targetInfoItem = new BaInfoItem(baInfo.getUser().getId(), true, baInfo.getUser().getAvatar(),
                    baInfo.getUser().getDisplayName(), baInfo.isOnline());
        } else if (customerInfo != null) {
            targetInfoItem = new BaInfoItem(customerInfo.getUser().getId(), false,
                    !TextUtils.isEmpty(customerInfo.getUser().getAvatar()) ? customerInfo.getUser().getAvatar() : "",
                    customerInfo.getUser().getDisplayName(), false);
        }
        flexibleAdapter.addScrollableHeaderWithDelay(targetInfoItem, 0L, true);
    }

    /**
     * Starts over with a new items list and a reset cursor. reloadSavedLooks picks between a full
     * saved-look reload and re-adding the look section to the existing header; the latter only
     * logs an error when no header exists, as for a customer target. While a refresh is already
     * running it just stops the swipe spinner.
     */
    public void refresh(boolean reloadSavedLooks) {
        if (!isRefreshing()) {
            items = new ArrayList<>();
            nextCursor = -1L;
            if (reloadSavedLooks) {
                initSavedLookHeaderItem();
            } else {
                addLookSection();
            }
            refreshTargetInfo(false);
            loadCallHistory(false);
        } else {
            swipeRefresh.setRefreshing(false);
        }
    }

    /**
     * Works only for a BA target while the activity is alive. The first call creates the header
     * with the BA's looks and any guest looks and registers a count listener; later calls reuse
     * it. Either path's loaded adapter goes to savedLooksConsumer, and errors are logged.
     */
    private void initSavedLookHeaderItem() {
        if (baInfo != null && ActivityUtils.isAlive(getActivity())) {
            Single single;
            if (savedLookHeaderItem == null) {
                savedLookHeaderItem = new SavedLookHeaderItem(getActivity(), baInfo.getLooks(), guestSavedLooks);
                savedLookHeaderItem.setOnItemCountChangedListener(count -> onSavedLookCountChanged(count));
                single = savedLookHeaderItem.init();
            } else {
                single = savedLookHeaderItem.refresh();
            }
            io.reactivex.disposables.Disposable disposable = single.subscribe(savedLooksConsumer,
                    (Consumer<Throwable>) throwable -> logInitSavedLookError(throwable));
            disposables.add(disposable);
        }
    }

    /**
     * Hides the header when the saved-look count drops to zero and shows it again when the count
     * rises above zero.
     */
    private void onSavedLookCountChanged(int count) {
        showSavedLookHeader(count > 0);
    }

    private static void logInitSavedLookError(Throwable throwable) throws Exception {
        Log.error(TAG, "[initSavedLookHeaderItem] failed", throwable);
    }

    private void addLookSection() {
        if (savedLookHeaderItem == null) {
            Log.error(TAG, "savedLookHeaderItem is null");
            return;
        }
        io.reactivex.disposables.Disposable disposable = savedLookHeaderItem.addLookSection().subscribe(savedLooksConsumer,
                (Consumer<Throwable>) throwable -> logAddLookSectionError(throwable));
        disposables.add(disposable);
    }

    private static void logAddLookSectionError(Throwable throwable) throws Exception {
        Log.error(TAG, "[addLookSection] failed", throwable);
    }

    /**
     * The header is shown only if the loaded adapter has at least one item.
     */
    private void onSavedLooksLoaded(CallingHistorySavedLooksAdapter adapter) throws Exception {
        showSavedLookHeader(adapter.getItemCount() != 0);
    }

    /**
     * Removing before re-inserting at index 0 keeps at most one copy of the header and keeps it
     * first. For example, a count of 3 leaves it at the top, while a count of 0 only removes it.
     */
    private void showSavedLookHeader(boolean show) {
        items.remove(savedLookHeaderItem);
        if (show) {
            savedLookHeaderItem.setExpanded(true);
            items.add(0, savedLookHeaderItem);
        }
        flexibleAdapter.updateDataSet(items, false);
    }

    private boolean hasTarget() {
        return baInfo != null || customerInfo != null;
    }

    /**
     * Marks the profile query as running before anything else; each exit path clears the mark. A
     * BA target is checked with isBA. A null response goes to onError. A non-null inner result
     * updates the header as a BA. A null inner result reloads the same id as a plain user profile.
     * A customer target goes straight to the user profile.
     */
    private void refreshTargetInfo(boolean forceRefresh) {
        if (!hasTarget()) {
            return;
        }
        setRefreshingBa(true);
        if (baInfo != null) {
            DoNetworkBA.isBA(baInfo.getUser().getId(), forceRefresh).done(new PromisedTask.Callback<DoNetworkBA.Result<DoNetworkBA.IsBAResult>>() {
                @Override
                protected void onDone(DoNetworkBA.Result<DoNetworkBA.IsBAResult> baResult) {
                    if (baResult == null) {
                        // Feeds an empty response into onError so it gets the same connection
                        // prompt and flag reset as a network error.
                        onError(new PromisedTask.TaskError(new IOException("Query result is empty!")).setErrorCode(-2147483645));
                    } else if (baResult.getResult() != null) {
                        updateTargetFromBa(baResult);
                    } else {
                        loadCustomerInfo(CallingHistoryFragment.this.baInfo.getUser().getId());
                    }
                }

                @Override
                protected void onError(PromisedTask.TaskError error) {
                    try {
                        Log.info(CallingHistoryFragment.TAG, "refreshTargetInfo isBA onError: " + error);
                        CallingHistoryFragment.this.showMessageDialog(R.string.check_connection_prompt, false);
                    } finally {
                        CallingHistoryFragment.this.setRefreshingBa(false);
                    }
                }

                @Override
                protected void onCancel() {
                    try {
                        super.onCancel();
                    } finally {
                        CallingHistoryFragment.this.setRefreshingBa(false);
                    }
                }

                // Covers three header states: with no header it adds a new BA item. When the first
                // header is a BaInfoItem it updates that item in place and redraws position 0.
                // With any other first header it clears the adapter and adds a new BA item. The
                // flag is cleared in every case.
                private void updateTargetFromBa(DoNetworkBA.Result<DoNetworkBA.IsBAResult> baResult) {
                    try {
                        if (CollectionUtils.isEmpty(CallingHistoryFragment.this.flexibleAdapter.getScrollableHeaders())) {
                            targetInfoItem = new BaInfoItem(CallingHistoryFragment.this.baInfo.getUser().getId(), true, CallingHistoryFragment.this.baInfo.getUser().getAvatar(), CallingHistoryFragment.this.baInfo.getUser().getDisplayName(), baResult.getResult().isOnline());
                            CallingHistoryFragment.this.flexibleAdapter.addScrollableHeaderWithDelay(CallingHistoryFragment.this.targetInfoItem, 0L, true);
                        } else if (CallingHistoryFragment.this.flexibleAdapter.getScrollableHeaders().get(0) instanceof BaInfoItem) {
                            CallingHistoryFragment.this.targetInfoItem = (eu.davidea.flexibleadapter.items.AbstractFlexibleItem) CallingHistoryFragment.this.flexibleAdapter.getScrollableHeaders().get(0);
                            ((BaInfoItem) CallingHistoryFragment.this.targetInfoItem).isBa = true;
                            ((BaInfoItem) CallingHistoryFragment.this.targetInfoItem).online = baResult.getResult().isOnline();
                            CallingHistoryFragment.this.flexibleAdapter.notifyItemChanged(0);
                        } else {
                            CallingHistoryFragment.this.flexibleAdapter.clear();
                            CallingHistoryFragment.this.targetInfoItem = new BaInfoItem(CallingHistoryFragment.this.baInfo.getUser().getId(), true, CallingHistoryFragment.this.baInfo.getUser().getAvatar(), CallingHistoryFragment.this.baInfo.getUser().getDisplayName(), baResult.getResult().isOnline());
                            CallingHistoryFragment.this.flexibleAdapter.addScrollableHeaderWithDelay(CallingHistoryFragment.this.targetInfoItem, 0L, true);
                        }
                    } finally {
                        setRefreshingBa(false);
                    }
                }
            });
        } else if (customerInfo != null) {
            loadCustomerInfo(customerInfo.getUserId());
        }
    }

    /**
     * The user lookup needs the signed-in account's id and token. With no account it only clears
     * the profile flag, leaving the header as it was.
     */
    private void loadCustomerInfo(long userId) {
        UserInfo accountInfo = AccountManager.getAccountInfo();
        if (accountInfo == null) {
            Log.debug(TAG, "getAccountInfo is null", new IllegalArgumentException());
            setRefreshingBa(false);
            return;
        }
        NetworkUser.queryUserInfo(userId, Long.valueOf(accountInfo.id), AccountManager.getAccountToken()).done(new PromisedTask.Callback<UserInfo>() {
            @Override
            protected void onDone(UserInfo userInfo) {
                if (userInfo == null) {
                    onError(new PromisedTask.TaskError(new IOException("Target userInfo is null!")).setErrorCode(-2147483645));
                    return;
                }
                try {
                    // A missing avatar URL becomes an empty string, which BaInfoItem binds as the
                    // default mugshot.
                    String avatarUrl = userInfo.avatarUrl != null ? userInfo.avatarUrl.toString() : "";
                    if (!CollectionUtils.isEmpty(CallingHistoryFragment.this.flexibleAdapter.getScrollableHeaders())) {
                        if (CallingHistoryFragment.this.flexibleAdapter.getScrollableHeaders().get(0) instanceof BaInfoItem) {
                            CallingHistoryFragment.this.targetInfoItem = (eu.davidea.flexibleadapter.items.AbstractFlexibleItem) CallingHistoryFragment.this.flexibleAdapter.getScrollableHeaders().get(0);
                            ((BaInfoItem) CallingHistoryFragment.this.targetInfoItem).isBa = CallingHistoryFragment.this.baInfo != null;
                            ((BaInfoItem) CallingHistoryFragment.this.targetInfoItem).online = false;
                            ((BaInfoItem) CallingHistoryFragment.this.targetInfoItem).displayName = userInfo.displayName;
                            ((BaInfoItem) CallingHistoryFragment.this.targetInfoItem).avatarUrl = avatarUrl;
                            CallingHistoryFragment.this.flexibleAdapter.notifyItemChanged(0);
                        } else {
                            CallingHistoryFragment.this.flexibleAdapter.clear();
                            CallingHistoryFragment.this.targetInfoItem = new BaInfoItem(userId, false, avatarUrl, userInfo.displayName, false);
                            CallingHistoryFragment.this.flexibleAdapter.addScrollableHeaderWithDelay(CallingHistoryFragment.this.targetInfoItem, 0L, true);
                        }
                    } else {
                        CallingHistoryFragment.this.targetInfoItem = new BaInfoItem(userId, false, avatarUrl, userInfo.displayName, false);
                        CallingHistoryFragment.this.flexibleAdapter.addScrollableHeaderWithDelay(CallingHistoryFragment.this.targetInfoItem, 0L, true);
                    }
                } finally {
                    CallingHistoryFragment.this.setRefreshingBa(false);
                }
            }

            @Override
            protected void onError(PromisedTask.TaskError error) {
                try {
                    super.onError(error);
                    Log.info(CallingHistoryFragment.TAG, "refreshTargetInfo NetworkUser.userInfo onError: " + error);
                    // Error codes 400 and 426 show the user-does-not-exist message; any other
                    // error, or a null error, shows the connection prompt.
                    if (error != null && (error.errorCode == 400 || error.errorCode == 426)) {
                        CallingHistoryFragment.this.showMessageDialog(R.string.bc_user_user_does_not_exist, false);
                    } else {
                        CallingHistoryFragment.this.showMessageDialog(R.string.check_connection_prompt, false);
                    }
                } finally {
                    CallingHistoryFragment.this.setRefreshingBa(false);
                }
            }

            @Override
            protected void onCancel() {
                try {
                    super.onCancel();
                } finally {
                    CallingHistoryFragment.this.setRefreshingBa(false);
                }
            }
        });
    }

    /**
     * Guest mode needs both a supplied guest history and no signed-in account; once an account
     * exists, the next check returns false.
     */
    private boolean isGuestHistory() {
        return guestCallHistory != null && AccountManager.getAccountInfo() == null;
    }

    /**
     * Guest mode disables swipe-to-refresh, freezes the layout and sends the single guest history
     * through callHistoryCallback as an already-finished future, so it renders like a server page.
     * The signed-in path re-enables both and drops the guest history so later checks are not
     * guest. It then requests the next page: a cursor of -1 is sent as null, meaning the first
     * page.
     */
    private void loadCallHistory(boolean loadMore) {
        if (!hasTarget()) {
            return;
        }
        if (isGuestHistory()) {
            swipeRefresh.setEnabled(false);
            recyclerView.setLayoutFrozen(true);
            FutureUtils.addCallback(Futures.immediateFuture(DoNetworkCall.CallHistoryResponse.fromCallHistory(guestCallHistory)), callHistoryCallback);
            return;
        }
        guestCallHistory = null;
        swipeRefresh.setEnabled(true);
        recyclerView.setLayoutFrozen(false);
        setRefreshingCustomer(true);
        UserInfo accountInfo = AccountManager.getAccountInfo();
        if (accountInfo == null) {
            Log.debug(TAG, "getAccountInfo is null", new IllegalArgumentException());
            setRefreshingCustomer(false);
            return;
        }
        long id = accountInfo.id;
        // The role is inverted against the target: viewing a BA queries as USER, and viewing a
        // customer queries as BA.
        DoNetworkManager.UserRole role = baInfo != null ? DoNetworkManager.UserRole.USER : DoNetworkManager.UserRole.BA;
        long targetId;
        if (baInfo != null) {
            targetId = baInfo.getUser().getId();
        } else {
            targetId = customerInfo != null ? customerInfo.getUserId() : -1L;
        }
        FutureUtils.addCallback(VideoConsultationUtility.listCallHistory(id, role, targetId,
                nextCursor == -1L ? null : Long.valueOf(nextCursor), loadMore), callHistoryCallback);
    }

    private void onSwipeRefresh() {
        refresh(false);
    }

    /**
     * The cursor picks the action: -2 ends loading with nothing new, -1 starts a full refresh, and
     * any other value fetches the page after that cursor.
     */
    @Override
    public void onLoadMore(int lastPosition, int currentPage) {
        if (-2L == nextCursor) {
            flexibleAdapter.onLoadMoreComplete((List) null);
        } else if (-1L == nextCursor) {
            refresh(false);
        } else {
            loadCallHistory(true);
        }
    }

    /**
     * Guest mode consumes every click with no action. A tap on a product row acts like its Try It
     * button; other rows return false so the adapter handles them.
     */
    @Override
    public boolean onItemClick(View view, int position) {
        if (isGuestHistory()) {
            return true;
        }
        eu.davidea.flexibleadapter.items.AbstractFlexibleItem item = flexibleAdapter.getItem(position);
        if (item != null && item instanceof HistoryProductItem) {
            ((HistoryProductItem) item).tryItListener.onClick(null);
            return true;
        }
        return false;
    }

    /**
     * Ignored when the activity is gone or another dialog is up. goBackOnDismiss leaves the screen
     * after the dialog closes; every caller in this class passes false.
     */
    private void showMessageDialog(int messageRes, boolean goBackOnDismiss) {
        if (ActivityUtils.isAlive(getActivity()) && !isDialogShowing) {
            isDialogShowing = true;
            AlertDialog dialog = new AlertDialog.Builder(getActivity()).withoutTitle()
                    .setPositiveButton(R.string.dialog_Ok, (dialogInterface, which) -> onMessageOkClick(dialogInterface, which))
                    .setMessage(messageRes)
                    .create();
            dialog.setOnDismissListener(dialogInterface -> onMessageDialogDismiss(goBackOnDismiss, dialogInterface));
            dialog.show();
        }
    }

    private static void onMessageOkClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    private void onMessageDialogDismiss(boolean goBackOnDismiss, DialogInterface dialog) {
        isDialogShowing = false;
        if (goBackOnDismiss) {
            goBack();
        }
    }

    /**
     * The span starts where the format placeholder sits in the raw template and covers the name's
     * length. For a template like "%s is offline" with the name "Ann", it colors characters 0 to
     * 3. The rule holds only while text before the placeholder is unchanged by formatting.
     */
    private void showBaOfflineDialog(String name) {
        if (ActivityUtils.isAlive(getActivity()) && !isDialogShowing) {
            isDialogShowing = true;
            Spannable spannable = new SpannableString(String.format(AppContext.getContext().getResources().getString(R.string.ba_is_not_online), name));
            int start = AppContext.getContext().getResources().getString(R.string.ba_is_not_online).indexOf("%");
            spannable.setSpan(new ForegroundColorSpan(AppContext.getContext().getResources().getColor(R.color.call_panel_text_color_pink)),
                    start, name.length() + start, 33);
            AlertDialog dialog = new AlertDialog.Builder(getActivity()).withoutTitle().setMessage(spannable)
                    .setPositiveButton(R.string.dialog_Ok, (dialogInterface, which) -> onBaOfflineOkClick(dialogInterface, which))
                    .create();
            dialog.setOnDismissListener(dialogInterface -> onBaOfflineDialogDismiss(dialogInterface));
            dialog.show();
        }
    }

    private static void onBaOfflineOkClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    /**
     * Closing the offline notice re-queries the target so the header's online status can change
     * before the user tries again.
     */
    private void onBaOfflineDialogDismiss(DialogInterface dialog) {
        refreshTargetInfo(false);
        isDialogShowing = false;
    }

    public void logCartClick() {
        logOperation(YMKOneToOneHistory.Operation.CART, null);
    }

    /**
     * For a BA target the event is filled at once from baInfo. Otherwise, with an account signed
     * in, it first asks whether that account is a BA and sends the event only if it is, with the
     * account as BA and customerInfo as the customer. With neither, nothing is sent, and any
     * thrown error is only logged.
     */
    private void logOperation(YMKOneToOneHistory.Operation operation, String key) {
        try {
            if (baInfo != null) {
                new YMKOneToOneHistory.Builder().configure(builder -> fillCustomerEvent(key, builder)).send(operation);
            } else if (AccountManager.getAccountInfo() != null) {
                FutureUtils.addCallback(VideoConsultationUtility.queryBaStatus(AccountManager.getAccountInfo().id, true),
                        new FutureCallback2<DoNetworkBA.Result<DoNetworkBA.IsBAResult>>() {
                    @Override
                    public void onSuccess(DoNetworkBA.Result<DoNetworkBA.IsBAResult> result) {
                        if (result.getResult() != null) {
                            new YMKOneToOneHistory.Builder().configure(builder -> fillBaEvent(result, key, builder)).send(operation);
                        }
                    }

                    private void fillBaEvent(DoNetworkBA.Result<DoNetworkBA.IsBAResult> result, String itemKey, YMKOneToOneHistory.Builder builder) throws Exception {
                        builder.baId = String.valueOf(AccountManager.getAccountInfo().id);
                        builder.brandId = String.valueOf(result.getResult().getBrandId());
                        builder.customerId = String.valueOf(CallingHistoryFragment.this.customerInfo.getUserId());
                        builder.backActivity = CallingHistoryFragment.this.backActivity;
                        builder.isBa = true;
                        if (!TextUtils.isEmpty(itemKey)) {
                            builder.itemGuid = itemKey;
                        }
                    }
                });
            }
        } catch (Throwable t) {
            Log.info(TAG, "", t);
        }
    }

    /**
     * Fills a customer-side event: BA and brand come from baInfo, the customer id is added only
     * when an account is signed in, and the item key is added only when non-empty.
     */
    private void fillCustomerEvent(String key, YMKOneToOneHistory.Builder builder) throws Exception {
        builder.baId = String.valueOf(baInfo.getUser().getId());
        builder.brandId = String.valueOf(baInfo.getBrand().getBrandId());
        if (AccountManager.getAccountInfo() != null) {
            builder.customerId = String.valueOf(AccountManager.getAccountInfo().id);
        }
        builder.backActivity = backActivity;
        builder.isBa = false;
        if (!TextUtils.isEmpty(key)) {
            builder.itemGuid = key;
        }
    }

    @Override
    public void noMoreLoad(int newItemsSize) {}

    /**
     * A product or look row under one call date. look stays null while details load and is set
     * through the constructor once the lookup returns. Its three click listeners are fields, so
     * every bind reuses the same instances.
     */
    public class HistoryProductItem extends eu.davidea.flexibleadapter.items.AbstractFlexibleItem<HistoryProductItem.ProductViewHolder> {
        /**
         * Adds every available product of a look to the cart. It does nothing when the activity is
         * gone or in guest mode, and it expects the host to be CallingHistoryActivity, whose cart
         * widget it uses.
         */
        private final View.OnClickListener addAllToCartListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!ActivityUtils.isAlive(CallingHistoryFragment.this.getActivity())) {
                    return;
                }
                if (CallingHistoryFragment.this.isGuestHistory()) {
                    return;
                }
                ShoppingCartWidget shoppingCartWidget = ((CallingHistoryActivity) CallingHistoryFragment.this.getActivity()).getShoppingCartWidget();
                if (shoppingCartWidget != null) {
                    addAllToCart(look.productRefs, shoppingCartWidget);
                } else {
                    Log.error("HistoryProductItem", "onAddAllToCartClickListener shoppingCartWidget is null");
                }
            }

            // Filters products on the io scheduler, adds the first to the widget's cart, then adds
            // the rest in parallel to the cart id that first response returns. The responses are
            // reduced to the largest reported total, and the widget is updated on the main thread.
            // The busy session closes in doFinally on success or error.
            private void addAllToCart(Collection<QueryProductBySkuResponse> productRefs, ShoppingCartWidget shoppingCartWidget) {
                if (CollectionUtils.isEmpty(productRefs)) {
                    Log.error("HistoryProductItem", "addAllToCart no available products");
                    return;
                }
                BusySession busySession = CallingHistoryFragment.this.support.acquireSession(0L, 0);
                Single.fromCallable((Callable<List<QueryProductBySkuResponse>>) () -> filterAvailableProducts(productRefs))
                        .flatMap(new Function<List<QueryProductBySkuResponse>, SingleSource<Pair<String, Integer>>>() {
                    @Override
                    public SingleSource<Pair<String, Integer>> apply(List<QueryProductBySkuResponse> products) throws Exception {
                        // A look whose products are all sold out or not buyable becomes an error
                        // here, so only the error consumer runs.
                        if (!CollectionUtils.isEmpty(products)) {
                            return addFirstProduct(products, shoppingCartWidget);
                        }
                        return Single.error(new RuntimeException("There is no available products!"));
                    }

                    private SingleSource<Pair<String, Integer>> addFirstProduct(List<QueryProductBySkuResponse> products, ShoppingCartWidget shoppingCartWidget) {
                        Long cartId = shoppingCartWidget.getCartId();
                        // remove(0) edits the fresh list from filterAvailableProducts, leaving
                        // only the remaining products for the parallel adds.
                        QueryProductBySkuResponse firstProduct = products.remove(0);
                        if (firstProduct.productId == null) {
                            return Single.error(new RuntimeException("firstProduct.productId is null"));
                        }
                        // The first add must finish before the rest, because the later adds use
                        // the cart id from its response and not the widget's.
                        return Single.fromFuture(NetworkStore.INSTANCE.addProduct(firstProduct.productId, cartId))
                                .flatMap((Function<AddProductResponse, SingleSource<? extends Pair<String, Integer>>>) addProductResponse -> addProduct(products, addProductResponse));
                    }

                    private SingleSource addProduct(List<QueryProductBySkuResponse> subsequentProducts, AddProductResponse addProductResponse) throws Exception {
                        if (addProductResponse.cartId == null) {
                            return Single.error(new RuntimeException("addProductResponse.cartId is null"));
                        }
                        // The string cart id is parsed here; a non-numeric value throws, which
                        // ends the chain in the error consumer.
                        long cartId = Long.valueOf(addProductResponse.cartId);
                        if (CollectionUtils.isEmpty(subsequentProducts)) {
                            // With a single available product there is nothing to zip, so the
                            // first response's cart id and total are the result.
                            return Single.just(Pair.create(addProductResponse.cartId, Integer.valueOf(addProductResponse.totalQuantity)));
                        }
                        return Single.zip(toAddProductObservables(subsequentProducts, cartId), totalQuantityCombiner(addProductResponse.cartId, addProductResponse.totalQuantity));
                    }

                    // keeps the largest cart total reported by the add-product responses
                    private Function<Object[], Pair<String, Integer>> totalQuantityCombiner(String cartId, int initialTotal) {
                        return responses -> {
                            int total = initialTotal;
                            for (Object obj : responses) {
                                AddProductResponse addProductResponse = (AddProductResponse) obj;
                                // Example: the first add reports total 2 and the parallel adds
                                // report 3, null and 4; nulls and smaller totals are skipped, so
                                // the pair carries 4.
                                if (!(addProductResponse == null || total >= addProductResponse.totalQuantity)) {
                                    total = addProductResponse.totalQuantity;
                                }
                            }
                            return Pair.create(cartId, Integer.valueOf(total));
                        };
                    }

                    private Iterable<SingleSource<AddProductResponse>> toAddProductObservables(Iterable<QueryProductBySkuResponse> products, long cartId) {
                        Collection<SingleSource<AddProductResponse>> obs = new ArrayList<>();
                        for (QueryProductBySkuResponse product : products) {
                            // Products without a product id are skipped here, so they add no
                            // request to the zip.
                            if (product.productId != null) {
                                obs.add(Single.fromFuture(NetworkStore.INSTANCE.addProduct(product.productId, Long.valueOf(cartId))));
                            }
                        }
                        return obs;
                    }
                }).subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).doFinally(busySession::close)
                        .subscribe((Consumer<Pair<String, Integer>>) cartIdAndTotalPair -> onAddAllComplete(shoppingCartWidget, cartIdAndTotalPair),
                                (Consumer<Throwable>) throwable -> Log.error("HistoryProductItem", "addAllToCart error: ", throwable));
            }

            // A null total counts as 0. The toast and the widget update happen only when the
            // permission check passes; the result is logged either way.
            private void onAddAllComplete(ShoppingCartWidget shoppingCartWidget, Pair<String, Integer> cartIdAndTotalPair) throws Exception {
                int total = 0;
                if (cartIdAndTotalPair.second != null) {
                    total = cartIdAndTotalPair.second.intValue();
                }
                Log.info("HistoryProductItem", "addAllToCart complete with total: " + total);
                if (PermissionChecker.forActivity(CallingHistoryFragment.this.getActivity()).pass()) {
                    Toaster.show(CallingHistoryFragment.this.getActivity(), R.layout.add_to_cart);
                    shoppingCartWidget.updateCart(cartIdAndTotalPair.first, total);
                }
            }
        };
        /**
         * Adds a single SKU row by its key. It logs ADD_TO_CART first and does nothing when the
         * activity is gone, in guest mode, or without a cart widget.
         */
        private final View.OnClickListener addToCartListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!ActivityUtils.isAlive(CallingHistoryFragment.this.getActivity())) {
                    return;
                }
                if (CallingHistoryFragment.this.isGuestHistory()) {
                    return;
                }
                ShoppingCartWidget shoppingCartWidget = ((CallingHistoryActivity) CallingHistoryFragment.this.getActivity()).getShoppingCartWidget();
                if (shoppingCartWidget != null) {
                    logOperation(YMKOneToOneHistory.Operation.ADD_TO_CART, key);
                    shoppingCartWidget.addToCart(key);
                } else {
                    Log.error("HistoryProductItem", "onAddToCartButtonClickListener shoppingCartWidget is null");
                }

            }
        };
        /**
         * Opens the try-on camera through a deep link built from the look guid, or else from the
         * SKU guid, type and item guid. The event and source are set before the link is built, so
         * they are recorded even when neither guid exists and nothing opens. Any thrown error is
         * only logged. onItemClick also calls this with a null view.
         */
        private final View.OnClickListener tryItListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (PermissionChecker.forActivity(CallingHistoryFragment.this.getActivity()).pass()) {
                    if (CallingHistoryFragment.this.isGuestHistory()) {
                        return;
                    }
                    UrlBuilder urlBuilder;
                    try {
                        logOperation(YMKOneToOneHistory.Operation.TRY_IT, key);
                        YMKLiveCamEvent.setSource(YMKLiveCamEvent.Source.ONE_TO_ONE_HISTORY);
                        if (!TextUtils.isEmpty(look.lookGuid)) {
                            urlBuilder = new UrlBuilder("ymk://action/shopmakeupcam/look?");
                            urlBuilder.addParameter("Guid", look.lookGuid);
                            urlBuilder.addParameter("SourceType", look.sourceType);
                            urlBuilder.addParameter("FROM_ONE_ON_ONE_HISTORY", Boolean.valueOf(true));
                            Intents.handleDeepLink(CallingHistoryFragment.this.getActivity(), Uri.parse(urlBuilder.build()));
                        } else if (!TextUtils.isEmpty(look.skuGuid)) {
                            urlBuilder = new UrlBuilder("ymk://action/shopmakeupcam/" + look.skuType + "?");
                            urlBuilder.addParameter("SkuGuid", look.skuGuid);
                            urlBuilder.addParameter("SkuItemGuid", look.skuItemGuid);
                            urlBuilder.addParameter("SourceType", look.sourceType);
                            urlBuilder.addParameter("FROM_ONE_ON_ONE_HISTORY", Boolean.valueOf(true));
                            Intents.handleDeepLink(CallingHistoryFragment.this.getActivity(), Uri.parse(urlBuilder.build()));
                        }
                    } catch (Throwable e) {
                        Log.debug("HistoryProductItem", "", e);
                    }
                }
            }
        };
        private final String key;
        private QueryProductByLookResponse look;

        /**
         * A null look leaves the field null, which binds as the loading placeholder.
         */
        HistoryProductItem(String key, QueryProductByLookResponse look) {
            this.key = key;
            if (look != null) {
                this.look = look;
            }
        }

        private boolean hasBaInfo() {
            return CallingHistoryFragment.this.baInfo != null;
        }

        @Override
        public ProductViewHolder createViewHolder(View view, eu.davidea.flexibleadapter.FlexibleAdapter adapter) {
            return new ProductViewHolder(view, adapter);
        }

        /**
         * The price rules in order: the strike-through is hidden when the original is at or below
         * the selling price, or when the original is zero. When the selling price is zero, the
         * original price shows as the main price. Otherwise the original is struck through. For
         * example, original "20" and selling "15" strike 20; "15" and "15" hide it; "20" and "0"
         * show 20 alone.
         */
        @Override
        public void bindViewHolder(eu.davidea.flexibleadapter.FlexibleAdapter adapter, ProductViewHolder holder, int position, List payloads) {
            if (look == null) {
                holder.progressBar.setVisibility(View.VISIBLE);
                holder.clickableViews.setVisibility(View.GONE);
            } else {
                holder.progressBar.setVisibility(View.GONE);
                Glide.with(holder.itemView).load(look.imageUrl).into(holder.thumb);
                if (!TextUtils.isEmpty(look.brandName)) {
                    holder.titleText.setText(look.brandName);
                    holder.descriptionText.setText(look.productName);
                    holder.descriptionText.setVisibility(View.VISIBLE);
                } else {
                    holder.titleText.setText(look.productName);
                    holder.descriptionText.setVisibility(View.GONE);
                }
                holder.priceText.setText(look.formattedSellingPrice);
                if (look.originalPrice != null && look.sellingPrice != null
                        && Float.valueOf(look.originalPrice) <= Float.valueOf(look.sellingPrice)
                        || look.originalPrice != null && Float.valueOf(look.originalPrice).equals(Float.valueOf("0"))) {
                    holder.strikethroughPriceText.setVisibility(View.GONE);
                } else if (look.sellingPrice != null && Float.valueOf(look.sellingPrice).equals(Float.valueOf("0"))) {
                    holder.strikethroughPriceText.setVisibility(View.GONE);
                    holder.priceText.setText(look.formattedOriginalPrice);
                } else {
                    holder.strikethroughPriceText.setVisibility(View.VISIBLE);
                    holder.strikethroughPriceText.setText(look.formattedOriginalPrice);
                }
                holder.clickableViews.setVisibility(View.VISIBLE);
                // SKU rows show their price and cart button; look rows keep their own visibility
                // and replace the title with the generic look title.
                if (TextUtils.isEmpty(look.lookGuid)) {
                    holder.addToCartButton.setVisibility(View.VISIBLE);
                    holder.priceContainer.setVisibility(View.VISIBLE);
                } else {
                    holder.titleText.setText(R.string.item_look_title);
                }
                // Cart and try-on controls apply only when viewing a BA; for a customer the whole
                // cart container is hidden. Try-on is hidden when neither guid exists, or when a
                // SKU guid has no SKU type for the deep link.
                if (hasBaInfo()) {
                    if (TextUtils.isEmpty(look.skuGuid) && TextUtils.isEmpty(look.lookGuid)
                            || !TextUtils.isEmpty(look.skuGuid) && TextUtils.isEmpty(look.skuType)) {
                        holder.tryLookButton.setVisibility(View.GONE);
                    } else {
                        holder.tryLookButton.setVisibility(View.VISIBLE);
                        holder.tryLookButton.setOnClickListener(this.tryItListener);
                    }
                    // A sold-out row, or a look with no product that can be bought, gets a
                    // disabled sold-out button with its listener removed. Otherwise a look gets
                    // add-all-to-cart and a SKU gets single add-to-cart.
                    if (!look.isSoldOut && !isLookWithoutAvailableProducts()) {
                        boolean isLook = !TextUtils.isEmpty(look.lookGuid);
                        holder.addToCartText.setText(isLook
                                ? R.string.shop_add_all_to_cart
                                : R.string.livecore_shopping_list_add_to_cart);
                        holder.addToCartText.setBackgroundResource(R.drawable.livecore_squircle_btn_light_pink_background_selector);
                        holder.addToCartButton.setOnClickListener(isLook ? addAllToCartListener : addToCartListener);
                    } else {
                        holder.addToCartText.setText(R.string.ycs_sold_out);
                        holder.addToCartText.setBackgroundResource(R.drawable.background_btn_disable);
                        holder.addToCartButton.setOnClickListener(null);
                    }
                } else {
                    holder.cartContainer.setVisibility(View.GONE);
                }
            }
        }

        /**
         * True only for looks; a SKU row returns false even when it has no product refs.
         */
        private boolean isLookWithoutAvailableProducts() {
            return !TextUtils.isEmpty(look.lookGuid) && CollectionUtils.isEmpty(filterAvailableProducts(look.productRefs));
        }

        /**
         * Keeps products that are not sold out, are buyable and can be added to the cart. Null
         * input gives an immutable empty list; addAllToCart checks for empty refs first, so its
         * remove(0) only ever sees a fresh list.
         */
        private List<QueryProductBySkuResponse> filterAvailableProducts(Iterable<QueryProductBySkuResponse> productRefs) {
            if (productRefs == null) {
                return Collections.emptyList();
            }
            List<QueryProductBySkuResponse> products = new ArrayList<>();
            for (QueryProductBySkuResponse product : productRefs) {
                if (!product.isSoldOut && product.isBuyable && product.isAbleToAddToCart) {
                    products.add(product);
                }
            }
            return products;
        }

        @Override
        public int getLayoutRes() {
            return R.layout.history_product_item;
        }

        /**
         * Identity equality means two rows with the same key stay distinct, and list removal or
         * adapter lookups match only the exact instance.
         */
        @Override
        public boolean equals(Object o) {
            return this == o;
        }

        /**
         * thumb, price, details and cart are grouped in clickableViews so bind can hide them all
         * while loading and show them together afterwards.
         */
        class ProductViewHolder extends eu.davidea.viewholders.FlexibleViewHolder {
            private final View addToCartButton;
            private final TextView addToCartText;
            private final ImageView thumb;
            private final CameraButtonsHelper clickableViews;
            private final View detailContainer;
            private final TextView descriptionText;
            private final View progressBar;
            private final View priceContainer;
            private final TextView priceText;
            private final View rootView;
            private final View cartContainer;
            private final TextView strikethroughPriceText;
            private final View tryLookButton;
            private final TextView titleText;

            ProductViewHolder(View itemView, eu.davidea.flexibleadapter.FlexibleAdapter adapter) {
                super(itemView, adapter);
                rootView = itemView;
                thumb = (ImageView) itemView.findViewById(R.id.shopping_thumb);
                detailContainer = itemView.findViewById(R.id.detail_container);
                titleText = (TextView) itemView.findViewById(R.id.shopping_title);
                descriptionText = (TextView) itemView.findViewById(R.id.shopping_description);
                priceContainer = itemView.findViewById(R.id.shopping_price_container);
                priceText = (TextView) itemView.findViewById(R.id.shopping_price);
                strikethroughPriceText = (TextView) itemView.findViewById(R.id.shopping_price_strikethrough);
                cartContainer = itemView.findViewById(R.id.shopping_cart_container);
                tryLookButton = itemView.findViewById(R.id.shopping_try_look);
                addToCartButton = itemView.findViewById(R.id.add_to_cart_btn);
                addToCartText = (TextView) itemView.findViewById(R.id.add_to_cart_text);
                progressBar = itemView.findViewById(R.id.shopping_progress_bar);
                clickableViews = CameraButtonsHelper.of(new View[]{thumb, priceContainer, detailContainer, cartContainer});
            }

            /**
             * Rows slide in from the left while scrolling; the adapter settings allow this in both
             * scroll directions.
             */
            @Override
            public void scrollAnimators(List<Animator> animators, int position, boolean isScrollingUp) {
                eu.davidea.flexibleadapter.helpers.AnimatorHelper.slideInFromLeftAnimator(animators, itemView, mAdapter.getRecyclerView(), 0.1F);
            }
        }
    }

    /**
     * The call button and its label are grouped so bind can hide or enable them together by target
     * type and online state.
     */
    private static class BaViewHolder extends eu.davidea.viewholders.FlexibleViewHolder {
        final PfImageView avatar;
        final TextView nameText;
        final TextView infoText;
        final TextView onlineStatusText;
        final View messageButton;
        final View callButton;
        final View callButtonText;
        CameraButtonsHelper clickableViews;

        BaViewHolder(View view, eu.davidea.flexibleadapter.FlexibleAdapter adapter) {
            super(view, adapter);
            avatar = (PfImageView) view.findViewById(R.id.ba_avatar);
            nameText = (TextView) view.findViewById(R.id.ba_name_text);
            infoText = (TextView) view.findViewById(R.id.ba_info_text);
            onlineStatusText = (TextView) view.findViewById(R.id.ba_online_status);
            messageButton = view.findViewById(R.id.ba_message_button);
            callButton = view.findViewById(R.id.ba_calling_button);
            callButtonText = view.findViewById(R.id.ba_calling_button_text);
            clickableViews = CameraButtonsHelper.of(new View[]{callButton, callButtonText});
        }
    }

    /**
     * The header for the other party. baId is fixed at creation, while name, avatar, online and
     * isBa are updated in place by the refresh paths, which then redraw position 0. A baId of -1
     * makes avatar and message taps show the user-does-not-exist message.
     */
    private class BaInfoItem extends eu.davidea.flexibleadapter.items.AbstractFlexibleItem<BaViewHolder> {
        private final long baId;
        private String avatarUrl;
        private String displayName;
        private boolean online;
        private boolean isBa;  // true: to BA; false: to customer

        BaInfoItem(long baId, boolean isBa, String avatarUrl, String displayName, boolean online) {
            this.baId = baId;
            this.avatarUrl = avatarUrl;
            this.displayName = displayName;
            this.online = online;
            this.isBa = isBa;
        }

        @Override
        public BaViewHolder createViewHolder(View view, eu.davidea.flexibleadapter.FlexibleAdapter adapter) {
            return new BaViewHolder(view, adapter);
        }

        /**
         * Binds nothing while the fragment is not visible. A BA target gets a colored online or
         * offline status and a dot in the same color, and the call controls are enabled only when
         * online. A customer target gets the for-BA info text with the name, and the call controls
         * are hidden. The message button is wired for both.
         */
        @Override
        public void bindViewHolder(eu.davidea.flexibleadapter.FlexibleAdapter adapter, BaViewHolder holder, int position, List payloads) {
            if (CallingHistoryFragment.this.isVisible()) {
                if (!TextUtils.isEmpty(avatarUrl)) {
                    holder.avatar.setImageURI(Uri.parse(avatarUrl));
                } else {
                    holder.avatar.setImageResource(R.drawable.bc_avatar_mugshot);
                }
                holder.avatar.setOnClickListener(view -> onAvatarClick(view));
                String name = "";
                if (!TextUtils.isEmpty(displayName)) {
                    name = displayName;
                }
                holder.nameText.setText(name);
                holder.onlineStatusText.setVisibility(isBa ? View.VISIBLE : View.GONE);
                if (isBa) {
                    holder.infoText.setText(R.string.history_have_a_look);
                    holder.onlineStatusText.setText(online ? R.string.bc_online : R.string.bc_offline);
                    TextView textView = holder.onlineStatusText;
                    Resources resources = AppContext.getContext().getResources();
                    int statusColor = online ? R.color.receive_call_btn_background : R.color.call_btn_disable_background;
                    textView.setTextColor(resources.getColor(statusColor));
                    Drawable dot = ResourcesCompat.getDrawable(AppContext.getContext().getResources(), R.drawable.dot_online_status, null);
                    if (dot != null) {
                        Resources resources2 = AppContext.getContext().getResources();
                        int dotColor = online ? R.color.receive_call_btn_background : R.color.call_btn_disable_background;
                        dot.setColorFilter(resources2.getColor(dotColor), PorterDuff.Mode.SRC_ATOP);
                    }
                    holder.onlineStatusText.setCompoundDrawablesRelativeWithIntrinsicBounds(dot, null, null, null);
                    holder.callButton.setOnClickListener(view -> onCallClick(view));
                    holder.clickableViews.setVisibility(View.VISIBLE);
                    holder.clickableViews.setEnabled(online);
                } else {
                    holder.infoText.setText(String.format(AppContext.getContext().getString(R.string.history_have_a_look_for_ba), displayName));
                    holder.clickableViews.setVisibility(View.GONE);
                }
                holder.messageButton.setOnClickListener(view -> onMessageClick(view));
            }
        }

        /**
         * Opens the profile and logs BA_PROFILE when an id exists; guest mode ignores the tap.
         */
        private void onAvatarClick(View view) {
            if (isGuestHistory()) {
                return;
            }
            if (baId != -1L) {
                Intents.showUserProfile(CallingHistoryFragment.this.getActivity(), baId, MeTabItem.MeListMode.Unknown);
                logOperation(YMKOneToOneHistory.Operation.BA_PROFILE, null);
                return;
            }
            CallingHistoryFragment.this.showMessageDialog(R.string.bc_user_user_does_not_exist, false);
        }

        /**
         * Offline or id-less targets get the offline notice right away; the CALL event is logged
         * after either branch. Online targets first build the call URL. On success, and once the
         * permission check passes, the return intent is built with CLEAR_TOP and the encoded BA
         * and customer JSON, and the call starts with the fee from the URL. A URL failure shows
         * the offline notice.
         */
        private void onCallClick(View view) {
            if (isGuestHistory()) {
                return;
            }
            if (online && baId != -1L) {
                FutureUtils.addCallback(DoCallHelper.buildCallUrl(baInfo, YMKOneToOneCallingEvent.PreviousPage.HISTORY.name), new FutureCallback2<UrlBuilder>() {
                    @Override
                    public void onSuccess(UrlBuilder urlBuilder) {
                        if (PermissionChecker.forActivity(CallingHistoryFragment.this.getActivity()).pass()) {
                            final Intent intent = new Intent(AppContext.getContext(), CallingHistoryActivity.class);
                            // Returning after the call reuses the history activity.
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            try {
                                if (customerInfo != null) {
                                    ActivityHelper.putExtra(intent, "CustomerInfo", URLEncoder.encode(new Gson().toJson(customerInfo), "UTF-8"));
                                }
                                if (baInfo != null) {
                                    ActivityHelper.putExtra(intent, "BAInfo", URLEncoder.encode(new Gson().toJson(baInfo), "UTF-8"));
                                }
                            } catch (UnsupportedEncodingException e) {
                                Log.info(CallingHistoryFragment.TAG, "", e);
                            }
                            if (ActivityUtils.isAlive(CallingHistoryFragment.this.getActivity()) && ActivityHelper.hasBackTargetClass(CallingHistoryFragment.this.getActivity())) {
                                intent.putExtra(AppContext.getContext().getResources().getString(R.string.BACK_TARGET_CLASS),
                                        CallingHistoryFragment.this.getActivity().getIntent().getSerializableExtra(AppContext.getContext().getResources().getString(R.string.BACK_TARGET_CLASS)));
                            }
                            final String feePerMin = urlBuilder.getParameter("FeePerMin");
                            // A brand id of -1 means baInfo has no brand. The call then uses the
                            // first entry of the account's called-BA list, which supplies the
                            // identity and brand, while online and fee still come from this item.
                            if (baInfo.getBrand().getBrandId() != -1L) {
                                String brandId = String.valueOf(baInfo.getBrand().getBrandId());
                                ActivityHelper.startVideoCall(CallingHistoryFragment.this.getActivity(), String.valueOf(baInfo.getUser().getId()), baInfo.getUser().getDisplayName(), brandId, baInfo.getUser().getAvatar(), String.valueOf(BaInfoItem.this.online), feePerMin, YMKOneToOneCallingEvent.PreviousPage.HISTORY.name, intent);
                            } else {
                                // Without a user id the called-BA list cannot be queried, so no
                                // call starts.
                                if (AccountManager.getUserId() == null) {
                                    return;
                                }
                                CallingHistoryFragment.this.disposables.add(DoNetworkUser.listCalledBA(AccountManager.getUserId().longValue(), 1, null, false).toSingle().map(result -> {
                                    if (result == null || CollectionUtils.isEmpty((Collection) result.getResults())) {
                                        throw new IllegalArgumentException("The listCalledBA result is null or empty");
                                    }
                                    return (DoNetworkUser.BAInfo) ((List) result.getResults()).get(0);
                                }).subscribe(new Consumer<DoNetworkUser.BAInfo>() {
                                    @Override
                                    public void accept(DoNetworkUser.BAInfo calledBaInfo) throws Exception {
                                        ActivityHelper.startVideoCall(CallingHistoryFragment.this.getActivity(), String.valueOf(calledBaInfo.getUser().getId()), calledBaInfo.getUser().getDisplayName(), String.valueOf(calledBaInfo.getBrand().getBrandId()), calledBaInfo.getUser().getAvatar(), String.valueOf(BaInfoItem.this.online), feePerMin, YMKOneToOneCallingEvent.PreviousPage.HISTORY.name, intent);
                                    }
                                }, (Consumer<Throwable>) throwable -> Log.error(CallingHistoryFragment.TAG, "Something wrong when listCalledBA at meeting finish", throwable)));
                            }
                        }
                    }

                    @Override
                    public void onFailure(Throwable t) {
                        super.onFailure(t);
                        showBaOfflineDialog(baInfo.getUser().getDisplayName());
                    }
                });
            } else {
                showBaOfflineDialog(baInfo.getUser().getDisplayName());
            }
            logOperation(YMKOneToOneHistory.Operation.CALL, null);
        }

        /**
         * Opens a chat with the target and logs MESSAGE; with no id it shows the
         * user-does-not-exist message, and guest mode ignores the tap.
         */
        private void onMessageClick(View view) {
            if (isGuestHistory()) {
                return;
            }
            if (baId != -1L) {
                Intent intent = new Intent(CallingHistoryFragment.this.getActivity(), ChatDialogActivity.class);
                intent.putExtra("userId", baId);
                CallingHistoryFragment.this.startActivity(intent);
                logOperation(YMKOneToOneHistory.Operation.MESSAGE, null);
                return;
            }
            CallingHistoryFragment.this.showMessageDialog(R.string.bc_user_user_does_not_exist, false);
        }

        @Override
        public int getLayoutRes() {
            return R.layout.history_ba_info_item;
        }

        /**
         * Identity equality, matching HistoryProductItem, so the adapter treats each header
         * instance as its own item.
         */
        @Override
        public boolean equals(Object o) {
            return this == o;
        }
    }
}
