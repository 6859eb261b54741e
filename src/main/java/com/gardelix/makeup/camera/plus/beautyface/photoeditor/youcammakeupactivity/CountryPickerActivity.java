/*
 * Lets the user pick a country from a CountryListFragment that opens with the stored country
 * pre-selected, then asks for confirmation. On OK, a signed-in user whose account region differs
 * gets the region updated through AccountManager before the country is applied. Otherwise the
 * locale is set locally and account info is dispatched. The static setCountry switches the app
 * locale, blocks SKU downloads, stores the country and clears caches on a background pool. On the
 * main thread it then re-enables downloads, closes the busy session and, on success, runs the
 * given callback. A back key reaching key-up with no fragment back stack leaves through goBack.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupactivity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;

import com.cyberlink.beautycircle.controller.fragment.CountryListFragment;
import com.cyberlink.beautycircle.model.Country;
import com.cyberlink.beautycircle.utility.AccountManager;
import com.cyberlink.beautycircle.utility.PointSystemUtils;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListenableFutureTask;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.BaseFragmentActivity;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.Globals;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.debug.DebugLog;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.requests.LauncherBannerRequest;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.sku.SkuManager2;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.sku.SkuRequester;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.BusySession;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.BusySessionProvider;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.AppUtils;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.CleanHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.SessionUtils;
import com.perfectcorp.model.network.account.UserInfo;
import com.pf.common.concurrent.CallingThread;
import com.pf.common.futures.FutureCallback2;
import com.pf.common.futures.FutureUtils;
import com.pf.common.utility.IdParser;
import com.pf.common.utility.Log;
import com.pf.common.utility.PermissionChecker;

import java.util.Locale;
import java.util.concurrent.Callable;

import w.dialogs.AlertDialog;

public class CountryPickerActivity
        extends BaseFragmentActivity {

    /**
     * Callback handed to setCountry after a confirmed choice. It is wrapped by this activity's
     * PermissionChecker and reloads the profile before leaving the screen.
     */
    private final Runnable refreshRunnable = PermissionChecker.wrap(PermissionChecker.forActivity(this), new Runnable() {
        @Override
        public void run() {
            finishSelection();
        }
    });


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_country_picker);

        showCountryList();

        this.setupBackButton();
    }

    private void showCountryList() {
        Bundle arg = new Bundle();
        // The fragment receives the stored country code to pre-select, and is told to show the
        // current-country row and a search bar.
        arg.putString("BUNDLE_KEY_PRE_ACTIVATED_COUNTRY_CODE", AppUtils.getCountryCode());
        arg.putBoolean("BUNDLE_KEY_SHOW_CURRENT_COUNTRY", true);
        arg.putBoolean("BUNDLE_KEY_SHOW_SEARCH_BAR", true);

        final FragmentTransaction transation = this.getSupportFragmentManager().beginTransaction();
        final CountryListFragment countryFragment = createCountryFragment();
        countryFragment.setArguments(arg);
        countryFragment.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                showConfirmDialog(countryFragment);
            }
        });
        // The fragment replaces whatever occupies the scroll container. createCountryFragment is
        // protected, so subclasses can supply their own list fragment.
        transation.replace(R.id.country_picker_scroll_content, countryFragment);
        transation.commit();
    }

    protected CountryListFragment createCountryFragment() {
        return new CountryListFragment();
    }

    private void showConfirmDialog(final CountryListFragment countryPicker) {
        new AlertDialog.Builder(this)
                .withoutTitle()
                .setNegativeButton(R.string.dialog_Cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancel resets the list's selection, and no country change is made.
                        countryPicker.resetSelection();
                    }
                })
                .setPositiveButton(R.string.dialog_Ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        final DebugLog.TraceSection traceShowConfirm = DebugLog.trace("CountryPickerActivity", "showConfirmDialog::onClick");
                        final DebugLog.TraceSection traceGetActivatedCountry = DebugLog.trace("CountryPickerActivity", "countryPicker.getActivatedCountry");
                        // The chosen country is read from the fragment when OK is pressed, not
                        // when the row was tapped.
                        final Country country = countryPicker.getActivatedCountry();
                        traceGetActivatedCountry.close();

                        final DebugLog.TraceSection traceGetAccountInfo = DebugLog.trace("CountryPickerActivity", "AccountManager.getAccountInfo");
                        final UserInfo userInfo = AccountManager.getAccountInfo();
                        traceGetAccountInfo.close();

                        // The busy session is acquired before branching. Each branch either passes
                        // it to setCountry, which closes it once cache cleaning finishes, or
                        // closes it itself on error.
                        final BusySession busySession = CountryPickerActivity.this.acquireSession(0L, 0);
                        // The account is updated only for a signed-in user whose region differs
                        // from the choice, ignoring case. If the account region is "us" and "US"
                        // is picked, the local branch runs.
                        if (userInfo != null && !country.getCode().equalsIgnoreCase(AccountManager.getRegion())) {
                            final DebugLog.TraceSection traceGetCode = DebugLog.trace("CountryPickerActivity", "country.getCode");
                            userInfo.region = country.getCode();
                            traceGetCode.close();
                            try {
                                final DebugLog.TraceSection traceGetAccountToken = DebugLog.trace("CountryPickerActivity", "AccountManager.getAccountToken");
                                String identityToken = AccountManager.getAccountToken();
                                traceGetAccountToken.close();

                                final DebugLog.TraceSection traceSetAccountInfo = DebugLog.trace("CountryPickerActivity", "AccountManager.setAccountInfo");
                                AccountManager.setAccountInfo(identityToken, userInfo, new AccountManager.AccountCallback() {
                                    @Override
                                    public void onSuccess() {
                                        setCountry(country, busySession, refreshRunnable);
                                    }

                                    @Override
                                    public void onError(int statusCode) {
                                        // When the account update fails, the session is closed,
                                        // the selection is reset and a no-internet dialog is
                                        // shown. The country is not changed.
                                        busySession.close();
                                        countryPicker.resetSelection();
                                        CountryPickerActivity.this.showNoInternetDialog();
                                    }
                                }, false).execute();
                                traceSetAccountInfo.close();

                            } catch (Throwable e) {
                                // Any exception while starting the account update is logged, the
                                // session is closed and the selection is reset. No dialog is shown
                                // in this case.
                                Log.error("CountryPickerActivity", "", e);
                                busySession.close();
                                countryPicker.resetSelection();
                            }

                        } else {
                            final DebugLog.TraceSection traceSetLocale = DebugLog.trace("CountryPickerActivity", "AccountManager.setLocale");
                            // Local branch: the locale is set from the country code and account
                            // info is dispatched before the country is applied.
                            AccountManager.setLocale(country.getCode());
                            traceSetLocale.close();

                            final DebugLog.TraceSection traceDispatchAccountInfo = DebugLog.trace("CountryPickerActivity", "AccountManager.dispatchAccountInfo");
                            AccountManager.dispatchAccountInfo();
                            traceDispatchAccountInfo.close();

                            setCountry(country, busySession, refreshRunnable);
                        }
                        traceShowConfirm.close();
                    }
                })
                .setMessage(String.format(Globals.getInstance().getResources().getString(R.string.confirm_select_country_description),
                        PointSystemUtils.isPointSystemEnabled() ? Globals.getInstance().getResources().getString(R.string.confirm_select_country_point_system) : ""))
                .show();
    }

    /**
     * Reloads the session profile and then leaves the screen. It runs only through refreshRunnable
     * after a successful setCountry.
     */
    protected void finishSelection() {
        SessionUtils.loadProfile();
        goBack();
    }

    /**
     * Re-applies the account's region when it differs from the app's country. It returns early
     * when the region is empty, matches ignoring case, or cannot be split into a locale. The first
     * two split parts become the language and region. The busy session is acquired and setCountry
     * is called on the UI thread, and afterwards SKU data is requested for the given activity.
     */
    public static void restoreCountry(final Activity activity, final BusySessionProvider busySessionProvider) {
        final String oldRegion = AccountManager.getRegion();

        if (TextUtils.isEmpty(oldRegion) || AppUtils.getCountryCode().equalsIgnoreCase(oldRegion)) {
            return;
        }

        final String[] localeStrings = AppUtils.splitLocale(oldRegion);
        if (localeStrings == null) {
            return;
        }
        final Locale locale = new Locale(localeStrings[0], localeStrings[1]);

        Globals.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setCountry(new Country(locale, IdParser.defaultLocale()), busySessionProvider.acquireSession(0L, 0), new Runnable() {
                    @Override
                    public void run() {
                        SkuRequester.requestSkuData(activity);
                    }
                });
            }
        });
    }

    /**
     * The order matters. SKU downloads are blocked before the new country is stored and the caches
     * are cleared, and they are allowed again only when cleaning finishes, so no SKU download runs
     * while the old country's caches are being wiped. The callbacks run on the main thread.
     */
    public static void setCountry(final Country country, final BusySession session, final Runnable callback) {
        final DebugLog.TraceSection setCountryTrace = DebugLog.trace("CountryPickerActivity", "setCountry");
        final DebugLog.TraceSection setAppLocaleTrace = DebugLog.trace("CountryPickerActivity", "AccountManager.setAppLocale");
        AccountManager.setAppLocale(country.getCode());
        setAppLocaleTrace.close();

        final DebugLog.TraceSection setSettingCountryTrace = DebugLog.trace("CountryPickerActivity", "SettingHelper.setCountry");
        SkuManager2.getInstance().blockDownloadSku();
        AppUtils.setCountry(country);
        setSettingCountryTrace.close();
        FutureUtils.addCallback(cleanCaches(), new FutureCallback2<Void>() {
            @Override
            public void onComplete() {
                SkuManager2.getInstance().allowDownloadSku();
                session.close();
            }

            @Override
            public void onSuccess(Void result) {
                final DebugLog.TraceSection traceOnSuccess = DebugLog.trace("CountryPickerActivity", "setCountry::onSuccess");
                // forceClear is set before the caller's callback runs.
                LauncherBannerRequest.forceClear = true;

                // Callback is optional. A null callback skips any follow-up such as a SKU request.
                if (callback != null) {
                    callback.run();
                }
                traceOnSuccess.close();
            }

            @Override
            public void onFailure(Throwable t) {
                // A cleaning failure is only logged, and the caller's callback does not run.
                Log.error("CountryPickerActivity", "", t);
            }
        }, CallingThread.MAIN);
        setCountryTrace.close();
    }

    /**
     * Wraps the SKU and cache cleaning in a Guava ListenableFutureTask and runs it on AsyncTask's
     * shared thread pool. The returned future completes when cleaning finishes, or fails with
     * whatever it throws.
     */
    public static ListenableFuture<Void> cleanCaches() {
        ListenableFutureTask<Void> task = ListenableFutureTask.create(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                final DebugLog.TraceSection traceCleanCache = DebugLog.trace("CountryPickerActivity", "CleanHelper.cleanSkuAndAllCaches");
                CleanHelper.cleanSkuAndAllCaches();
                traceCleanCache.close();
                return null;
            }
        });
        AsyncTask.THREAD_POOL_EXECUTOR.execute(task);
        return task;
    }

    private void showNoInternetDialog() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.confirm_select_country_no_internet_dialog_title)
                .setMessage(R.string.confirm_select_country_no_internet_dialog_message)
                .setPositiveButton(R.string.dialog_Ok)
                .show();
    }

    private void setupBackButton() {
        findViewById(R.id.countryPickerBackBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goBack();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The paused-activity name is "countryPicker" only while this screen is paused, and it is
        // cleared on resume.
        Globals.getInstance().setPausedActivityName(null);
    }

    @Override
    protected void onPause() {
        Globals.getInstance().setPausedActivityName("countryPicker");
        super.onPause();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Track the back key so it is handled on key up
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            event.startTracking();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Back on key-up leaves the screen only when no fragment is on the back stack and the
        // press was tracked and not cancelled. All other cases go to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
                if (event.isTracking() && !event.isCanceled()) {
                    goBack();
                    return true;
                }
            }
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public boolean shouldFinishWhenRoot() {
        // When this screen is the root, the settings screen is started before returning true.
        startActivity(new Intent(getApplicationContext(), SettingActivity.class));
        return true;
    }
}
