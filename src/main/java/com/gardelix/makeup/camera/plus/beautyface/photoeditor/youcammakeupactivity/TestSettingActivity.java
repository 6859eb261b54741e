/*
 * Debug settings screen that shows build and device information, offers one-shot tools (crashes,
 * cache and data clearing, exports, dumps, camera info) and edits test overrides kept in
 * TestConfigHelper. onCreate builds the fixed info, clean, hot and purchase lists, then
 * populateSettingList reloads the helper and rebuilds the editable rows, storing each row in a
 * field. Editing a row calls markChanged, which enables the apply button and marks the row; some
 * dialogs also write straight into the helper. Apply may first wait for the country cache cleanup,
 * clears banner caches, then copies the row values into the helper on an I/O thread, saves,
 * rebuilds the rows on the main thread and offers a relaunch that kills the process. Delete
 * removes the config file along the same path, and confirming a server switch saves the flag and
 * kills the process at once.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupactivity;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.hardware.Camera;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.cyberlink.beautycircle.BcLib;
import com.cyberlink.beautycircle.Intents;
import com.cyberlink.beautycircle.controller.activity.PreviewFeedbackActivity;
import com.cyberlink.beautycircle.model.network.NetworkFeedback;
import com.cyberlink.beautycircle.model.network.NetworkFile;
import com.cyberlink.beautycircle.utility.BcNetworkHistory;
import com.cyberlink.youcammakeup.jniproxy.CommonJNI;
import com.facebook.device.yearclass.YearClass;
import com.google.common.base.Function;
import com.google.common.base.Predicates;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.io.Files;
import com.google.common.util.concurrent.Futures;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.BaseFragmentActivity;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.Globals;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.YmkDatabase;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.adunit.AdUnitBanners;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.makeup.MakeupItemMetadata;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.types.CategoryType;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.BaseConfigHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.TestConfigHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.YMKNetworkAPI;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.BannerResponse;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.preference.PreferenceHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.preference.QuickLaunchPreferenceHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.pages.moreview.DownloadItemUtility;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.pages.moreview.MoreMakeupDownloader;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.heartbeat.WorkManagerTestHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.BusySession;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.sku.SkuTestUnit;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.CacheKeys;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.CleanHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.EditUtils;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.PermissionHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.banner.BannerUtils;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.iap.IAPInfo;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.iap.IAPPurchasePrefs;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.iap.IapUtils;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.CameraCtrl;
import com.pf.common.android.BuildInfo;
import com.perfectcorp.billing.IabConfig;
import com.pf.common.AppContext;
import com.pf.common.android.SharedPrefsUtils;
import com.pf.common.checks.Checks;
import com.pf.common.concurrent.CallingThread;
import com.pf.common.debug.CrashMaker;
import com.pf.common.futures.FluentFuture2;
import com.pf.common.futures.FutureCallback2;
import com.pf.common.io.IO;
import com.pf.common.network.NetworkTaskManager;
import com.pf.common.permission.PermissionRequest;
import com.pf.common.rx.RxSchedulers;
import com.pf.common.utility.ActivityUtils;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.FileUtils2;
import com.pf.common.utility.Log;
import com.pf.common.utility.NetTask;
import com.pf.common.utility.NetTaskRecord;
import com.pf.common.utility.PermissionChecker;
import com.pf.common.utility.Toaster;
import com.pf.makeupcam.utility.CameraUtils;
import com.pf.makeupcam.utility.LiveMakeupBenchmark;
import com.pf.pfcamera.PfCameraFactory;

import io.reactivex.Completable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.internal.functions.Functions;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.Single;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

import w.PreferenceView;
import w.dialogs.AlertDialog;

public class TestSettingActivity extends BaseFragmentActivity
{
    //region variables
    private final static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.US);

    /**
     * Row views created by populateSettingList; each call replaces them with new views.
     * saveSettings reads their checked state or value text, so for these rows the saved config
     * comes from the views, not from the helper.
     */
    private PreferenceView testServerPreference;
    private PreferenceView countryPreference;
    private PreferenceView forceIpCountryPreference;
    private PreferenceView skuBypassDateCheckPreference;
    private PreferenceView testUpgradeFailedPreference;
    private PreferenceView testDbIntegrityPreference;
    private PreferenceView advertisingIdPreference;
    private PreferenceView debugLiveFpsPreference;
    private PreferenceView consultationFastPassPreference;
    private PreferenceView forceSendConsultationCountlyEventPreference;
    private PreferenceView enableMemoryToastPreference;
    private PreferenceView enableRetrieveSkinRecordPreference;
    private PreferenceView enableSkinCareScoreInputDialogPreference;
    private PreferenceView bannerAdUnitItemIdPreference;
    private PreferenceView forceEnableOpeningTutorialPreference;
    private PreferenceView showSkuDownloadToastPreference;
    private PreferenceView showSkuDebugInfoToastPreference;
    private PreferenceView enableGcButtonPreference;
    private PreferenceView videoConsultationFreeButtonPreference;
    private PreferenceView enableVideoConsultFrameDumperPreference;
    private PreferenceView enableVideoConsultFrameDumperDecodePreference;
    private PreferenceView enableAdaptiveCameraFpsByQviPreference;
    private PreferenceView webContentDebugPreference;
    private PreferenceView enableMakeupCamSaveOriginalPhotoPreference;
    private PreferenceView acneSaveOriginalPhotoPreference;
    private PreferenceView videoConsultRequestHdPreference;
    private PreferenceView videoConsultProvideHdPreference;
    private PreferenceView videoConsultForceCbrPreference;
    private PreferenceView downloadMoreMakeupPreference;
    private PreferenceView filterLayoutPreference;
    private PreferenceView forceGpuBenchmarkPreference;
    private PreferenceView printNetworkRequestPreference;
    private PreferenceView liveEyeContactIntensityPreference;
    /**
     * Set only by the two country input dialogs. While either is true, the apply click first waits
     * on CountryPickerActivity.cleanCaches() before clearing banners and saving.
     */
    private boolean hardCodeCountryChanged;
    private boolean forceIpCountryChanged;
    /**
     * Enabled by refreshAdvertisingState only while the helper reports an existing config file.
     */
    private View deleteFileButton;
    /**
     * Disabled in bindButtons, after apply and at the start of delete; enabled by markChanged and
     * the input dialogs. handleBackPressed reads its enabled state as a sign of unapplied edits.
     */
    View applyButton;
    /**
     * Both rows hold the raw text typed in their dialogs; saveSettings passes it to the helper as
     * a string without parsing.
     */
    private PreferenceView deviceStatusCheckingIntervalPreference;
    private PreferenceView deviceStatusChangingIdleTimePreference;

    /**
     * Their value text must match an entry of the option list in the matching click listener for
     * that entry to be preselected in the dialog.
     */
    private PreferenceView forceAdSourcePreference;
    private PreferenceView forceAdmobMediationPreference;
    private PreferenceView forceBannerMediationPreference;

    /**
     * Camera rows; their dialogs write the choice into the helper immediately, because
     * saveSettings copies none of these four values.
     */
    private PreferenceView cameraLibraryPreference;
    private PreferenceView faceDetectionOrientationPreference;
    private PreferenceView cameraConfigPreference;
    private PreferenceView cameraMirrorPreference;
    /**
     * Kept so refreshBcServerValue can update the shown server name; that method skips the update
     * while this is still null.
     */
    private PreferenceView bcServerPreference;

    /**
     * Shared by all switch rows built in populateSettingList. It only marks the row and enables
     * apply; the new checked state is read later, when saveSettings runs.
     */
    private final CompoundButton.OnCheckedChangeListener switchListener = new CompoundButton.OnCheckedChangeListener()
    {
        @Override
        public void onCheckedChanged(final CompoundButton compoundButton, final boolean b)
        {
            markChanged(PreferenceView.from(compoundButton));
        }
    };

    private final CompoundButton.OnCheckedChangeListener checkedChangeListener = (compoundButton, isChecked) -> handleSwitchChanged(compoundButton, isChecked);

    /**
     * Sends the close button through onBackPressed, the same path the system back key takes.
     */
    private final View.OnClickListener backClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            onBackPressed();
        }
    };

    /**
     * Apply path: optional country cache cleanup, banner cache clearing, then the background save
     * and the relaunch prompt shown by reloadAfterApply.
     */
    private final View.OnClickListener applyClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(final View v)
        {
            // applySettings starts from onComplete of the check future, so the cache clearing in
            // buildCheckFuture comes before the new values are written.
            buildCheckFuture().addCallback(new FutureCallback2<Object>() {
                @Override
                public void onComplete() {
                    applyAndDisable();
                }

                void applyAndDisable() {
                    applySettings();
                    // Turned off right after the save is subscribed, so the button stays disabled
                    // until a later edit calls markChanged again.
                    applyButton.setEnabled(false);
                }
            });
        }

        // Both branches give a future whose value is ignored; with neither country flag set,
        // Futures.immediateFuture(null) is already done, so the banner transform runs at once
        // instead of waiting on cleanCaches().
        private FluentFuture2<?> buildCheckFuture() {
            FluentFuture2<?> task;
            if (hardCodeCountryChanged || forceIpCountryChanged)
                task = FluentFuture2.from(CountryPickerActivity.cleanCaches());
            else {
                task = FluentFuture2.from(Futures.immediateFuture(null));
            }
            return task
                    .transform((Function<Object, Object>) o -> clearBanners(o), CallingThread.ANY);
        }

        // Returns null because the transform exists only for its side effects; whatever value
        // either branch produced is dropped here.
        private Object clearBanners(Object o) {
            clearBannerCaches();
            BannerUtils.clearBannerData();
            return null;
        }
    };

    /**
     * Goes through confirmDeleteFile, so nothing is deleted until the user confirms.
     */
    private final View.OnClickListener deleteFileClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            confirmDeleteFile();
        }
    };

    /**
     * Runs on the main thread with no confirmation: EditUtils.clearData() first, then
     * CleanHelper.clearApplicationUserData().
     */
    private final View.OnClickListener clearDataClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(final View view)
        {
            EditUtils.clearData();
            CleanHelper.clearApplicationUserData();
        }
    };

    private final View.OnClickListener dumpLauncherBannerClickListener = view -> TestSettingActivity.this.showBannerCacheDialog(view);

    /**
     * Copies the files attached to an export-mode feedback report into a new timestamped folder
     * under TestConfigHelper.ROOT_FOLDER, reporting the folder path or an error by toast.
     */
    private final View.OnClickListener exportFeedbackClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View view) {
            try {
                // buildFeedback is asked for an export build; a null report or one with no
                // attachments leads to the error toast and nothing is copied.
                final NetworkFeedback.FeedbackConfig config = Globals.getFeedbackConfig();
                final NetworkFeedback.FeedbackReport feedback = PreviewFeedbackActivity.buildFeedback(new PreviewFeedbackActivity.ExportOptions.Builder()
                        .setForExport(true)
                        .build(), config);

                if (feedback != null && !CollectionUtils.isEmpty((Collection<?>)feedback.attachments)) {
                    // One folder per click, named by the current time; two clicks within the same
                    // second resolve to the same folder name.
                    final File dir = new File(TestConfigHelper.ROOT_FOLDER, dateFormat.format(new Date()));
                    if (!dir.exists()) {
                        //noinspection ResultOfMethodCallIgnored
                        dir.mkdirs();
                    }

                    // Null entries, empty paths and files that no longer exist are skipped without
                    // notice, so the success toast can appear when fewer files were copied than
                    // the report listed.
                    for (NetworkFile.AttachmentInfo item: feedback.attachments) {
                        if (item != null && !TextUtils.isEmpty(item.path)) {
                            final File src = new File(item.path);
                            if (src.exists())
                                FileUtils2.copy(src, new File(dir, src.getName()));
                        }
                    }
                    Toaster.show("Export successful, " + dir);
                }
                else {
                    Toaster.show("Export error!");
                }

            } catch (Throwable throwable) {
                Toaster.show("Export error!");
            }
        }
    };

    /**
     * Calls YmkDatabase.releaseDatabase() and then shows the exported toast; this listener writes
     * no file itself.
     */
    private final View.OnClickListener exportDatabaseClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            YmkDatabase.releaseDatabase();
            Toaster.show("Database exported!");
        }
    };

    private final View.OnClickListener javaCrashClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            // Calls CrashMaker.JAVA.crash() straight from the click, with no confirmation dialog.
            CrashMaker.JAVA.crash();
        }
    };
    private final View.OnClickListener nativeCrashClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            CrashMaker.C.crash();
        }
    };

    private final View.OnClickListener clearInternalDataClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            // The busy session is taken before the clearing starts and is closed in the success
            // action below, just before the restart prompt.
            final BusySession session = acquireDefaultSession();
            // Clearing runs in the background, and the session is closed on the main thread before
            // the restart prompt. Errors go to Functions.emptyConsumer().
            addDisposable(CleanHelper.clearAllFiles()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Action() {
                        @Override
                        public void run() throws Exception {
                            session.close();
                            // The prompt has only an OK button with no listener, so the app is not
                            // restarted from here.
                            new AlertDialog.Builder(TestSettingActivity.this)
                                .setMessage(R.string.test_setting_restart_app)
                                .setPositiveButton(R.string.dialog_Ok)
                                .show();
                        }
                    }, Functions.emptyConsumer()));
        }
    };

    private final View.OnClickListener clearIabConfigClickListener = view -> TestSettingActivity.this.clearIabConfig(view);

    private final View.OnClickListener consumeProPurchaseClickListener = view -> TestSettingActivity.this.consumeProPurchase(view);

    private final View.OnClickListener paymentUnsuccessfulClickListener = view -> TestSettingActivity.this.showPaymentUnsuccessful(view);

    private final View.OnClickListener paymentSuccessfulClickListener = view -> TestSettingActivity.this.showPaymentSuccessful(view);

    /**
     * The position is the stored value: indexes 0 to 3 map to index * 90 degrees and index 4,
     * Auto, to -1. For example 180 is index 2 and is saved as 2 * 90 = 180.
     */
    private final List<String> rotationOptions = ImmutableList.of("0", "90", "180", "270", "Auto");

    /**
     * Index = (front ? 0 : 4) + orientation / 90, and the last entry, index 8, stands for no
     * stored config. For example Rear, 90° is index 5: 5 / 4 = 1 so rear, and 5 % 4 * 90 = 90.
     */
    private final List<String> cameraConfigOptions = ImmutableList.of("Front, 0°", "Front, 90°", "Front, 180°", "Front, 270°",
                                                                    "Rear, 0°", "Rear, 90°", "Rear, 180°", "Rear, 270°",
                                                                    "Use CameraInfo");

    /**
     * The selected position is passed to setCameraMirror as is and read back as a position in
     * populateSettingList, so the order of these entries is the stored encoding.
     */
    private final List<String> mirrorOptions = ImmutableList.of("Use Brand Setting",
                                                                "No flip",
                                                                "Flip portrait",
                                                                "Flip landscape");

    private final View.OnClickListener countryClickListener = view -> TestSettingActivity.this.showHardCodeCountryDialog(view);

    private final View.OnClickListener forceIpCountryClickListener = view -> TestSettingActivity.this.showForceIpCountryDialog(view);

    /**
     * Text input for the test banner ad unit item id, prefilled with the helper's current value.
     */
    private final View.OnClickListener bannerAdUnitClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(final View preference)
        {
            new AlertDialog.Builder(TestSettingActivity.this)
                    .withInput().singleLineInput()
                    .setMessage((CharSequence)"Input Test Banner AD Unit Item ID:")
                    .setInputText(TestConfigHelper.getInstance().getBannerAdUnitItemId())
                    .setCancelable(true)
                    .setNegativeButton(R.string.dialog_Cancel, null)
                    .setPositiveButton(R.string.dialog_Ok, new AlertDialog.InputListener()
                    {
                        @Override
                        public void onInput(final DialogInterface dialogInterface, final int which, final String message)
                        {
                            // Unlike the other input dialogs, this one clears the launcher banner
                            // caches at once, before apply; the new id itself reaches the helper
                            // only through saveSettings.
                            applyButton.setEnabled(true);
                            clearBannerCaches();
                            bannerAdUnitItemIdPreference.setValue(message);
                            // setAlert is called only when the clicked view is a PreferenceView
                            // row.
                            if (preference instanceof PreferenceView)
                            {
                                ((PreferenceView) preference).setAlert(true);
                            }
                        }
                    })
                    .show();
        }
    };

    /**
     * Whatever text is entered, empty or not numeric, is kept as typed; saveSettings stores it as
     * a string.
     */
    private final View.OnClickListener checkingIntervalClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(final View preference)
        {
            new AlertDialog.Builder(TestSettingActivity.this)
                    .withInput().singleLineInput()
                    .setMessage(R.string.test_setting_set_device_status_checking_interval)
                    .setInputText(TestConfigHelper.getInstance().getDeviceStatusCheckingInterval())
                    .setCancelable(true)
                    .setNegativeButton(R.string.dialog_Cancel, null)
                    .setPositiveButton(R.string.dialog_Ok, new AlertDialog.InputListener()
                    {
                        @Override
                        public void onInput(final DialogInterface dialogInterface, final int which, final String message)
                        {
                            applyButton.setEnabled(true);
                            deviceStatusCheckingIntervalPreference.setValue(message);
                            ((PreferenceView) preference).setAlert(true);
                        }
                    })
                    .show();
        }
    };

    /**
     * Same shape as the checking interval dialog: the typed text is kept verbatim in the row and
     * saved as a string by saveSettings.
     */
    private final View.OnClickListener idleTimeClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(final View preference)
        {
            new AlertDialog.Builder(TestSettingActivity.this)
                    .withInput().singleLineInput()
                    .setMessage(R.string.test_setting_set_device_status_changing_dialog_idle_time)
                    .setInputText(TestConfigHelper.getInstance().getDeviceStatusChangingDialogIdleTime())
                    .setCancelable(true)
                    .setNegativeButton(R.string.dialog_Cancel, null)
                    .setPositiveButton(R.string.dialog_Ok, new AlertDialog.InputListener()
                    {
                        @Override
                        public void onInput(final DialogInterface dialogInterface, final int which, final String message)
                        {
                            applyButton.setEnabled(true);
                            deviceStatusChangingIdleTimePreference.setValue(message);
                            ((PreferenceView) preference).setAlert(true);
                        }
                    })
                    .show();
        }
    };

    private final View.OnClickListener deviceInfoClickListener = view -> TestSettingActivity.this.detectDeviceYearClass(view);

    private final View.OnClickListener bcExpertClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            Intents.openBcExpert(TestSettingActivity.this);
        }
    };

    /**
     * Offers a switch between test and production servers; confirming saves the flag and ends the
     * process through applySettingsAndRestart.
     */
    private final View.OnClickListener serverUrlClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(final View view)
        {
            // While the test server is in use this picks the "switch to production" texts, and
            // confirming applies the opposite with !testServerInUse.
            final boolean testServerInUse = YMKNetworkAPI.isTestBedServer();

            //noinspection ConstantConditions
            new AlertDialog.Builder(TestSettingActivity.this)
                    .setTitle(testServerInUse ? R.string.test_setting_switch_to_production_title : R.string.test_setting_switch_to_testing_title)
                    .setMessage(testServerInUse ? R.string.test_setting_switch_to_production : R.string.test_setting_switch_to_testing)
                    .setPositiveButton(R.string.dialog_Ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int which) {
                            // Banner data is cleared before the switch. Only the server flag is
                            // set on the helper here; the other row values are not copied into it
                            // before it saves.
                            BannerUtils.clearBannerData();
                            applySettingsAndRestart(!testServerInUse);
                        }
                    })
                    .setNegativeButton(R.string.dialog_Cancel, null)
                    .show();
        }
    };

    private final View.OnClickListener bcServerClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            // refreshRunnable is handed to the dialog so the server row can show the new server
            // name afterwards.
            BcLib.showServerDialog(TestSettingActivity.this, refreshRunnable);
        }
    };

    /**
     * Public so it can be passed out as a callback; it only rereads the server name into the row.
     */
    public Runnable refreshRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            refreshBcServerValue();
        }
    };

    private final View.OnClickListener preferenceReaderClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            // Names of the shared preference files handed to the reader; preference files not
            // listed here are not shown by it.
            ArrayList<String> prefNames = new ArrayList<>();
            prefNames.add("YOUCAMMAKEUP_ANDROID_SETTING");
            prefNames.add("YOUCAMMAKEUP_ANDROID_QUICK_LAUNCH_SETTING");
            prefNames.add("BeautyCircle");
            Intents.openPreferenceReader(TestSettingActivity.this, prefNames);
        }
    };

    private final View.OnClickListener networkHistoryClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            // A raw list because two record sources are merged: NetTask history values first, then
            // the BcNetworkHistory records, which are appended only when that list is non-empty.
            ArrayList data = new ArrayList<>();
            data.addAll(NetTask.getHistory().values());
            ArrayList<NetTaskRecord> bcInfoList = BcNetworkHistory.getHistory();
            if(!CollectionUtils.isEmpty(bcInfoList))
            {
                data.addAll(bcInfoList);
            }
            Intents.openNetworkHistory(TestSettingActivity.this, data);
        }
    };

    private final View.OnClickListener forceAdSourceClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(final View preference)
        {
            // The option text is also the stored value: the chosen string goes into the row and
            // saveSettings passes it to setForceAdSource.
            final List<String> options = new ArrayList<>();
            options.add("Auto");
            options.add("Native Ad");
            options.add("Banner Ad");
            options.add("None");

            // indexOf gives -1 when the stored text is not one of the options, for example an
            // empty value.
            int selectedIndex = options.indexOf(forceAdSourcePreference.getValue().toString());

            new AlertDialog.Builder(TestSettingActivity.this)
                    .setSingleChoiceItems(options, selectedIndex, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The row value changes first, then the row is marked and apply
                            // enabled; the helper is not touched until saveSettings.
                            updateForceAdSource(options.get(which));
                            markChanged(preference);
                            dialog.dismiss();
                        }
                    })
                    .setTitle(R.string.test_setting_force_ad_source)
                    .show();
        }
    };

    private final View.OnClickListener admobMediationClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(final View preference)
        {
            // Option text doubles as the stored mediation source, matched against the row value to
            // preselect an entry.
            final List<String> options = new ArrayList<>();
            options.add("Auto");
            options.add("Google");
            options.add("InMobi");
            options.add("Adx");


            int selectedIndex = options.indexOf(forceAdmobMediationPreference.getValue().toString());

            new AlertDialog.Builder(TestSettingActivity.this)
                    .setSingleChoiceItems(options, selectedIndex, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            updateAdmobMediation(options.get(which));
                            markChanged(preference);
                            dialog.dismiss();
                        }
                    })
                    .setTitle(R.string.test_setting_force_admob_mediation_source)
                    .show();
        }
    };

    private final View.OnClickListener bannerMediationClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(final View view)
        {
            final List<String> options = new ArrayList<>();
            options.add("Auto");
            options.add("Google");
            options.add("Adx");

            // indexOf gives -1 when the row text is not among these three options.
            final int selectedIndex = options.indexOf(forceBannerMediationPreference.getValue().toString());

            new AlertDialog.Builder(TestSettingActivity.this)
                    .setSingleChoiceItems(options,
                            selectedIndex,
                            (dialog, which) -> applyBannerMediation(options, view, dialog, which))
                    .setTitle(R.string.test_setting_force_banner_mediation_source)
                    .show();
        }

        // Same order as the other single-choice pickers: row value, markChanged, then dismiss; the
        // helper receives the value only at save time.
        void applyBannerMediation(List<String> options, View view, DialogInterface dialog, int which) {
            updateBannerMediation(options.get(which));
            markChanged(view);
            dialog.dismiss();
        }
    };

    private final View.OnClickListener clearLauncherBannerClickListener = view -> TestSettingActivity.this.clearLauncherBannerCache(view);

    private final View.OnClickListener dumpPreferencesClickListener = new View.OnClickListener()
    {
        // Dump target computed once per listener: ROOT_FOLDER with a trailing separator plus
        // shared_prefs.
        private final File sharedPrefsDir = new File(IO.appendSeparator(BaseConfigHelper.ROOT_FOLDER) + "shared_prefs");
        @Override
        public void onClick(View v)
        {
            File[] prefFiles = SharedPrefsUtils.getPreferenceFiles();
            // A null file list ends the click before anything is deleted, so an earlier dump stays
            // in place.
            if(prefFiles == null)
            {
                return;
            }

            // The previous dump is removed first, so files from earlier dumps that no longer exist
            // in the app do not linger beside the new copies.
            FileUtils2.delete(sharedPrefsDir);
            //noinspection ResultOfMethodCallIgnored
            sharedPrefsDir.mkdirs();

            for(File prefFile : prefFiles)
            {
                File outFile = new File(sharedPrefsDir, prefFile.getName());
                // Each file is copied in its own try, so one failed copy is logged and the loop
                // goes on with the rest.
                try
                {
                    Files.copy(prefFile, outFile);
                }
                catch (Throwable th)
                {
                    Log.error("TestSettingActivity", "onDumpPreferencesButtonClick", th);
                }
            }
        }
    };

    private final View.OnClickListener skuTestingClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            new SkuTestUnit.SkuTestDialog(TestSettingActivity.this).show();
        }
    };

    private final View.OnClickListener pfWorkManagerTestClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(final View v)
        {
            WorkManagerTestHelper.showTestDialog(TestSettingActivity.this);
        }
    };

    /**
     * Picks the camera preview size override from the front camera's sizes that match an encoding
     * profile, or Disabled.
     */
    private final View.OnClickListener cameraPreviewSizeClickListener = new View.OnClickListener()
    {
        // Position in previewSizeOptions of the current config, already shifted for the leading
        // Disabled entry.
        private int selectedPreviewIndex = -1;

        private List<String> previewSizeOptions;

        // Rebuilt on each click. Example: if the filtered sizes are 1280x720 then 640x480 and the
        // config holds 640x480, the match sets index 1, the shift makes it 2, and Disabled is
        // inserted at 0, so 640x480 sits at position 2.
        private void loadPreviewSizes() {
            selectedPreviewIndex = -1;
            previewSizeOptions = new ArrayList<>();
            List<Point> previewPoints = toPreviewPoints(supportedPreviewSizes());
            for (int i = 0; i < previewPoints.size(); ++i) {
                Point point = previewPoints.get(i);
                previewSizeOptions.add(String.format(Locale.US, "%dx%d", point.x, point.y));
                if (point.x == TestConfigHelper.getInstance().getCameraPreviewWidth() && point.y == TestConfigHelper.getInstance().getCameraPreviewHeight()) {
                    selectedPreviewIndex = i;
                }
            }
            // With no match, -1 becomes 0, which selects Disabled; this also covers a stored 0x0
            // size.
            selectedPreviewIndex = selectedPreviewIndex + 1;
            previewSizeOptions.add(0, "Disabled");
        }

        // Opens the front camera only to read its supported sizes and releases it in finally; any
        // failure is logged and gives an empty list, which leaves only Disabled in the dialog.
        private Iterable<Camera.Size> supportedPreviewSizes() {
            final int cameraID = CameraUtils.findCameraId(Camera.CameraInfo.CAMERA_FACING_FRONT);
            Camera camera = null;
            try {
                camera = Camera.open(cameraID);
                return camera.getParameters().getSupportedPreviewSizes();

            } catch (Throwable ex) {
                Log.error("TestSettingActivity", "onCameraPreviewSizeClick", ex);
                return Collections.emptyList();

            } finally {
                if (camera != null) {
                    try {
                        camera.release();
                    } catch (Exception ex) {
                        Log.error("TestSettingActivity", "onCameraPreviewSizeClick::release", ex);
                    }
                }
            }
        }

        // Keeps the camera's own order and drops sizes whose width and height match no encoding
        // profile.
        private List<Point> toPreviewPoints(Iterable<Camera.Size> supportedPreviewSizes) {
            return FluentIterable.from(supportedPreviewSizes)
                    .transform(size -> sizeToPoint(size))
                    .filter(Predicates.in(encodingProfilePoints()))
                    .toList();
        }

        private Point sizeToPoint(Camera.Size size) {
            Checks.checkNotNull(size);
            return new Point(size.width, size.height);
        }

        // Set of profile dimensions used for the membership test; Point compares x and y, so a
        // size matches a profile with the same width and height.
        private Collection<Point> encodingProfilePoints() {
            return FluentIterable.from(LiveMakeupBenchmark.EncodingProfile.values())
                    .transform(profile -> profileToPoint(profile))
                    .toSet();
        }

        private Point profileToPoint(LiveMakeupBenchmark.EncodingProfile profile) {
            Checks.checkNotNull(profile);
            return new Point(profile.width, profile.height);
        }

        @Override
        public void onClick(final View view)
        {
            // Reloaded on each click so the list and selection reflect the camera and the config
            // as they are now.
            loadPreviewSizes();

            new AlertDialog.Builder(TestSettingActivity.this)
                    .setSingleChoiceItems(previewSizeOptions, selectedPreviewIndex, new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, final int which) {
                            markChanged(view);
                            applyButton.setEnabled(true);

                            // Position 0 stores 0x0 to mean disabled; any other position parses
                            // its label, e.g. 640x480 splits on x into 640 and 480.
                            if (which == 0) {
                                TestConfigHelper.getInstance().setCameraPreviewSize(0, 0);
                            }
                            else if (which > 0) {
                                String[] sizes = previewSizeOptions.get(which).split("x");
                                TestConfigHelper.getInstance().setCameraPreviewSize(Integer.parseInt(sizes[0]), Integer.parseInt(sizes[1]));
                            }

                            // The which >= 0 guard keeps the old selection if a negative position
                            // arrives.
                            selectedPreviewIndex = which >= 0 ? which : selectedPreviewIndex;
                            Toaster.show(R.string.test_setting_camera_preview_size_hint);
                            dialog.dismiss();
                        }
                    })
                    .setTitle(R.string.test_setting_camera_preview_size)
                    .show();
        }
    };

    private final View.OnClickListener photoOutputSizeClickListener = view -> TestSettingActivity.this.openPhotoOutputSizeInfo(view);

    private final View.OnClickListener advertisementInfoClickListener = view -> TestSettingActivity.this.openAdvertisementInfo(view);

    private final View.OnClickListener contentVersionClickListener = view -> TestSettingActivity.this.openContentVersionInfo(view);

    private final View.OnClickListener allCameraInfoClickListener = view -> TestSettingActivity.this.showAllCameraInfo(view);

    private final View.OnClickListener downloadMoreMakeupClickListener = view -> TestSettingActivity.this.showDownloadMoreMakeupDialog(view);

    private final List<String> dbIntegrityOptions = FluentIterable.from(TestConfigHelper.DBIntegrity.values()).transform(integrity -> integrityDisplayName(integrity)).toList();

    private final View.OnClickListener dbIntegrityClickListener = view -> TestSettingActivity.this.showDbIntegrityDialog(view);

    /**
     * Single-choice picker over cameraConfigOptions with a Delete button that drops the stored
     * config.
     */
    private class CameraConfigClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View v)
        {
            // The row text is matched against the option labels, so an unknown value leaves
            // nothing preselected.
            final int selectedIndex = cameraConfigOptions.indexOf(cameraConfigPreference.getValue().toString());

            new AlertDialog.Builder(TestSettingActivity.this)
                    .setSingleChoiceItems(cameraConfigOptions, selectedIndex, (dialog, which) -> applyCameraConfig(v, dialog, which))
                    .setLayout(R.layout.set_camera_config_dialog)
                    .setTitle(R.string.test_setting_camera_config)
                    .setNeutralButton(R.string.dialog_Delete, (dialog, which) -> resetCameraConfig(dialog, which))
                    .setNegativeButton(R.string.dialog_Cancel, null)
                    .create()
                    .show();
        }

        /**
         * Example: which = 2 gives 2 / 4 = 0, so front, and 2 % 4 * 90 = 180 degrees. The last
         * option, Use CameraInfo, clears the stored config instead.
         */
        private void applyCameraConfig(View v, DialogInterface dialog, int which) {
            markChanged(v);
            cameraConfigPreference.setValue(cameraConfigOptions.get(which));
            if (which < cameraConfigOptions.size() - 1) {
                TestConfigHelper.getInstance().setCameraConfig((which / 4) == 0, (which % 4) * 90);
            }
            else {
                TestConfigHelper.getInstance().clearCameraConfig();
            }
            dialog.dismiss();
        }

        /**
         * Clears the stored config at once and shows the last option label, Use CameraInfo, in the
         * row.
         */
        private void resetCameraConfig(DialogInterface dialog, int which) {
            TestConfigHelper.getInstance().clearCameraConfig();
            cameraConfigPreference.setValue(String.valueOf(cameraConfigOptions.get(cameraConfigOptions.size() - 1)));
        }
    }

    private class RotationClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(final View preference)
        {
            // Matched against the row value; Auto maps to index 4.
            int selectedIndex = rotationOptions.indexOf(faceDetectionOrientationPreference.getValue());

            new AlertDialog.Builder(TestSettingActivity.this)
                    .setSingleChoiceItems(rotationOptions, selectedIndex, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            markChanged(preference);
                            // Positions 0 to 3 become 0, 90, 180 or 270 degrees; position 4, Auto,
                            // is stored as -1, which populateSettingList maps back to index 4.
                            TestConfigHelper.getInstance().setFaceDetectionOrientation((which != 4) ? which * 90 : -1);
                            faceDetectionOrientationPreference.setValue(rotationOptions.get(which));
                            dialog.dismiss();
                        }
                    })
                    .setTitle(R.string.test_setting_face_detection_orientation)
                    .show();
        }
    }

    private class CameraMirrorClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(final View preference)
        {
            // Matched against the row value to preselect the current mirror mode.
            int selectedIndex = mirrorOptions.indexOf(cameraMirrorPreference.getValue());

            new AlertDialog.Builder(TestSettingActivity.this)
                    .setSingleChoiceItems(mirrorOptions, selectedIndex, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            markChanged(preference);
                            // The position itself is the stored mirror value, e.g. Flip portrait
                            // is stored as 1.
                            TestConfigHelper.getInstance().setCameraMirror(which);
                            cameraMirrorPreference.setValue(mirrorOptions.get(which));
                            dialog.dismiss();
                        }
                    })
                    .setTitle(R.string.test_setting_camera_mirror)
                    .show();
        }
    }

    private class CameraLibraryClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View v)
        {
            // The row text is matched against cameraLibraryOptions to preselect the current
            // library.
            final int selectedIndex = cameraLibraryOptions.indexOf(cameraLibraryPreference.getValue().toString());

            new AlertDialog.Builder(TestSettingActivity.this)
                    .setSingleChoiceItems(cameraLibraryOptions, selectedIndex, (dialog, which) -> applyCameraLibrary(v, dialog, which))
                    .setLayout(R.layout.set_camera_config_dialog)
                    .setTitle(R.string.test_setting_camera_library)
                    .setNegativeButton(R.string.dialog_Cancel, null)
                    .create()
                    .show();
        }

        /**
         * The row shows the chosen label, and the helper receives the ordinal of the library enum
         * from toCameraLibraryType.
         */
        private void applyCameraLibrary(View v, DialogInterface dialog, int which)
        {
            markChanged(v);
            String library = cameraLibraryOptions.get(which);
            cameraLibraryPreference.setValue(library);
            TestConfigHelper.getInstance().setCameraLibrary(toCameraLibraryType(which));
            dialog.dismiss();
        }

        /**
         * Camera1 maps to CAMERA_1 and Camera2 to CAMERA_2; any other position falls back to
         * CAMERA_1. The result is the enum ordinal, which populateSettingList later reads back as
         * a position in cameraLibraryOptions.
         */
        private int toCameraLibraryType(int which)
        {
            PfCameraFactory.CameraLibrary library = PfCameraFactory.CameraLibrary.CAMERA_1;
            switch (which)
            {
                case 0: library = PfCameraFactory.CameraLibrary.CAMERA_1; break;
                case 1: library = PfCameraFactory.CameraLibrary.CAMERA_2; break;
            }
            return library.ordinal();
        }
    }

    /**
     * Add zoom level dialog for testing. We show all the supported zoom ratios (in percentage).
     */
    private class
    ZoomLevelClickListener implements View.OnClickListener
    {
        /**
         * Null means the back camera has not been probed yet; an empty list means the probe ran
         * and found no zoom or failed.
         */
        private List<String> zoomLevels;

        /**
         * The first call opens the back camera, fills zoomLevels and releases the camera; later
         * calls answer from the cached list, so each listener probes the camera only once.
         */
        boolean hasZoomSupport()
        {
            if (zoomLevels != null)
            {
                return zoomLevels.isEmpty() == false;
            }

            zoomLevels = new ArrayList<>();
            final int cameraID = CameraUtils.findCameraId(Camera.CameraInfo.CAMERA_FACING_BACK);
            Camera camera = null;
            try
            {
                camera = Camera.open(cameraID);
                Camera.Parameters parameters = camera.getParameters();

                if (parameters.isZoomSupported())
                {
                    // Each zoom ratio is in hundredths, so 150 stands for 1.5x.
                    for (int ratio : parameters.getZoomRatios())
                    {
                        zoomLevels.add(String.format(Locale.US, "%d", ratio)); // ex: 100%
                    }
                }
            }
            catch (Exception e)
            {
                Log.error(Camera.class.getSimpleName(), "getCameraZoomLevel", e);
            }
            finally
            {
                if (camera != null)
                {
                    try
                    {
                        camera.release();
                    }
                    catch (Exception e)
                    {
                        Log.error(TestSettingActivity.class.getSimpleName(), "isZoomSupported", e);
                    }
                }
            }

            return zoomLevels.isEmpty() == false;
        }

        @Override
        public void onClick(final View view)
        {
            // Without zoom support the click does nothing.
            if (hasZoomSupport() == false)
            {
                return;
            }

            // Picking an entry only closes the dialog; nothing is stored.
            new AlertDialog.Builder(TestSettingActivity.this)
                    .setSingleChoiceItems(zoomLevels, -1, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(final DialogInterface dialog, final int which)
                        {
                            dialog.dismiss();
                        }
                    })
                    .setTitle(R.string.test_setting_camera_zoom_level)
                    .show();
        }
    }

    /**
     * Position is read and written as the library setting; see toCameraLibraryType and
     * populateSettingList.
     */
    private final List<String> cameraLibraryOptions = ImmutableList.of("Camera1", "Camera2");

    /**
     * The shade group finder opens only through the PermissionChecker wrapper; buildInfoList wraps
     * it once more in the click debouncer.
     */
    private final View.OnClickListener shadeGroupFinderClickListener = PermissionChecker.wrap(PermissionChecker.forActivity(this), (View.OnClickListener) view -> TestSettingActivity.this.openShadeGroupFinder(view));
    //endregion

    //region operation
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Rows are built before the buttons are bound; onResume, which follows, relies on both
        // having been created here.
        Log.debug("TEST_SETTING", "onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test_setting);
        buildInfoList();
        bindButtons();
    }

    @Override
    // Sync value info of advertising from Preference
    protected void onResume()
    {
        // Refreshes the advertising id, the delete button state and the server name each time the
        // screen comes back, for example after the server dialog or another screen changed them.
        super.onResume();

        Globals.getInstance().setPausedActivityName(null);
        Log.debug("TEST_SETTING", "onResume");
        refreshAdvertisingState();
        refreshBcServerValue();
    }

    @Override
    protected void onPause() {
        // Records this screen as the paused one; onResume sets the name back to null.
        Globals.getInstance().setPausedActivityName("testSettingPage");
        super.onPause();
    }

    @Override
    public void handleBackPressed()
    {
        // An enabled apply button means edits were not saved; they are dropped with a toast and
        // the screen finishes.
        if(applyButton.isEnabled())
        {
            Toaster.show("Did not write file, change discard !!!");
        }
        finish();
        super.handleBackPressed();
    }

    //endregion

    //region helper functions
    private void handleSwitchChanged(final CompoundButton compoundButton, final boolean isChecked)
    {
        markChanged(PreferenceView.from(compoundButton));
        //clear all IAP info when the switch is turned off
        if (!isChecked)
        {
            IAPInfo.getInstance().updateLicense(null, null);
            IAPPurchasePrefs.setAccountHoldInfo(null);
        }
    }

    /**
     * Builds the fixed lists once, in onCreate, then fills the editable list through
     * populateSettingList.
     */
    private void buildInfoList()
    {
        Log.debug("TEST_SETTING", "updateUiStatus");
        TestConfigHelper.getInstance().reload();
        // The dedicated clear data and export database buttons share their listeners with the
        // matching rows added to the clean list below.
        View clearDataBtn = findViewById(R.id.clearDataBtn);
        clearDataBtn.setOnClickListener(clearDataClickListener);
        View exportDatabaseBtn = findViewById(R.id.exportDatabaseBtn);
        exportDatabaseBtn.setOnClickListener(exportDatabaseClickListener);
        View deviceInfoBtn = findViewById(R.id.deviceInfoBtn);
        deviceInfoBtn.setOnClickListener(deviceInfoClickListener);
        View networkHistoryBtn = findViewById(R.id.networkHistoryBtn);
        networkHistoryBtn.setOnClickListener(networkHistoryClickListener);
        LinearLayout infoList = (LinearLayout)findViewById(R.id.info_list);
        infoList.addView(new PreferenceItemBuilder(this)
                .title(R.string.test_setting_build_version)
                .value(BuildInfo.getVersionName() + " (" + BuildInfo.getBuildNumber() + ")")
                .build());
        infoList.addView(new PreferenceItemBuilder(this)
                .title(R.string.test_setting_server_url)
                .clickListener(serverUrlClickListener)
                .showArrow(true)
                .value(YMKNetworkAPI.getServerUrl())
                .build());
        // Kept in a field so refreshBcServerValue can update the shown name later.
        bcServerPreference = (new PreferenceItemBuilder(this)
                .title(R.string.test_setting_bc_server)
                .clickListener(bcServerClickListener)
                .value(BcLib.getServerName())
                .build());

        infoList.addView(bcServerPreference);
        infoList.addView(new PreferenceItemBuilder(this)
                .title(R.string.test_setting_bc_expert)
                .clickListener(bcExpertClickListener)
                .build());
        infoList.addView(new PreferenceItemBuilder(this)
                .title(R.string.test_setting_preference_reader)
                .clickListener(preferenceReaderClickListener)
                .build());
        // Built without a value; refreshAdvertisingState fills it in onResume, and saveSettings
        // writes its text back through setAdvertisingId.
        advertisingIdPreference = (new PreferenceItemBuilder(this)
                .title(R.string.test_setting_advertising_id)
                .build());
        infoList.addView(advertisingIdPreference);
        infoList.addView(new PreferenceItemBuilder(this)
                .title(R.string.test_setting_title_skincare_intro)
                .value(PreferenceHelper.getSkinCareIntroBehavior().getValue())
                .build());
        infoList.addView(new PreferenceItemBuilder(this)
                .title(R.string.test_setting_title_photo_output_size)
                .clickListener(photoOutputSizeClickListener)
                .build());
        infoList.addView(new PreferenceItemBuilder(this)
                .title(R.string.test_setting_advertisement_info)
                .clickListener(advertisementInfoClickListener)
                .build());
        infoList.addView(new PreferenceItemBuilder(this)
                .title(R.string.test_setting_content_version_info)
                .clickListener(contentVersionClickListener)
                .build());
        infoList.addView(new PreferenceItemBuilder(this)
                .title(R.string.test_setting_show_all_camera_info)
                .clickListener(allCameraInfoClickListener)
                .build());
        // Size of a native pointer in bits, as reported through CommonJNI, e.g. 64.
        infoList.addView(new PreferenceItemBuilder(this)
                .title(R.string.test_setting_native_pointer_size)
                .value(Integer.toString(CommonJNI.RuntimeHelper_GetNativePointerSizeInBits()))
                .build());
        // The debouncer wraps the permission-checked listener, so rapid taps cannot queue several
        // openings.
        infoList.addView(new PreferenceItemBuilder(this)
                .title(R.string.test_setting_shade_group_finder)
                .clickListener(getClickDebouncer().wrap(shadeGroupFinderClickListener))
                .build());

        LinearLayout cleanList = (LinearLayout)findViewById(R.id.clean_list);
        cleanList.addView(new PreferenceItemBuilder(this)
                .title(R.string.test_setting_clear_data)
                .clickListener(clearDataClickListener)
                .build());
        // Clearing internal data runs only through the PermissionChecker wrapper.
        cleanList.addView(new PreferenceItemBuilder(this)
                .title(R.string.test_setting_clear_internal_data)
                .clickListener(PermissionChecker.wrap(PermissionChecker.forActivity(this), clearInternalDataClickListener))
                .build());
        cleanList.addView(new PreferenceItemBuilder(this)
                .title(R.string.test_setting_clear_launcher_banner_cache)
                .clickListener(clearLauncherBannerClickListener)
                .build());
        cleanList.addView(new PreferenceItemBuilder(this)
                .title(R.string.test_setting_export_db)
                .clickListener(exportDatabaseClickListener)
                .build());
        cleanList.addView(new PreferenceItemBuilder(this)
                .title(R.string.test_setting_dump_preferences)
                .clickListener(dumpPreferencesClickListener)
                .build());
        cleanList.addView(new PreferenceItemBuilder(this)
                .title(R.string.test_setting_export_feedback)
                .clickListener(exportFeedbackClickListener)
                .build());
        cleanList.addView(new PreferenceItemBuilder(this)
                .title(R.string.test_setting_dump_launcher_banner)
                .clickListener(dumpLauncherBannerClickListener)
                .build());

        LinearLayout hotList = (LinearLayout)findViewById(R.id.hot_list);
        hotList.addView(new PreferenceItemBuilder(this)
                .title(R.string.test_setting_make_java_crash)
                .clickListener(javaCrashClickListener)
                .build());
        hotList.addView(new PreferenceItemBuilder(this)
                .title(R.string.test_setting_make_c_crash)
                .clickListener(nativeCrashClickListener)
                .build());
        hotList.addView(new PreferenceItemBuilder(this)
                .title(R.string.test_setting_sku_testing)
                .clickListener(skuTestingClickListener)
                .build());

        // hasZoomSupport opens the back camera while the screen is being built; the row is added
        // only when zoom ratios were found.
        final ZoomLevelClickListener zoomListener = new ZoomLevelClickListener();
        if (zoomListener.hasZoomSupport())
        {
            PreferenceView.Builder preferenceBuilder = new PreferenceItemBuilder(this)
                    .title(R.string.test_setting_camera_zoom_level)
                    .clickListener(zoomListener);
            hotList.addView(preferenceBuilder.build());
        }

        hotList.addView(new PreferenceItemBuilder(this)
                .title(R.string.test_setting_pfworkmanager_test)
                .clickListener(pfWorkManagerTestClickListener)
                .build());
        // The stored category string must name a CategoryType constant, since valueOf throws
        // IllegalArgumentException otherwise.
        downloadMoreMakeupPreference = (new PreferenceItemBuilder(this)
                .title(R.string.test_setting_download_more_makeup)
                .clickListener(downloadMoreMakeupClickListener)
                .value(CategoryType.valueOf(TestConfigHelper.getInstance().getDownloadMoreMakeupCategory()).toString())
                .build());
        hotList.addView(downloadMoreMakeupPreference);

        // IAP related dialogs
        LinearLayout iapList = (LinearLayout) findViewById(R.id.iap_list);
        // These two rows use PreferenceView.Builder directly; PreferenceItemBuilder adds nothing
        // to it, so the rows are built the same way.
        iapList.addView(new PreferenceView.Builder(this)
                .title(R.string.test_setting_payment_unsuccessful_dialog)
                .clickListener(paymentUnsuccessfulClickListener)
                .build());
        iapList.addView(new PreferenceView.Builder(this)
                .title(R.string.test_setting_payment_successful_dialog)
                .clickListener(paymentSuccessfulClickListener)
                .build());

        populateSettingList();
    }

    /**
     * Rebuilds the editable rows from the helper after reloading it; called from buildInfoList and
     * again after apply and delete.
     */
    private void populateSettingList()
    {
        TestConfigHelper.getInstance().reload();
        LinearLayout settingList = (LinearLayout)findViewById(R.id.setting_file_list);
        // Removing the old views first keeps repeated calls from adding a second copy of each row;
        // the fields below then point at the new views.
        settingList.removeAllViews();

        {
            // The stored library value is used directly as a position in cameraLibraryOptions.
            int selectedIndex = TestConfigHelper.getInstance().getCameraLibrary();
            cameraLibraryPreference = (new PreferenceItemBuilder(this)
                    .title(R.string.test_setting_camera_library)
                    .clickListener(new CameraLibraryClickListener())
                    .value(cameraLibraryOptions.get(selectedIndex))
                    .build());
            settingList.addView(cameraLibraryPreference);
        }

        int orientation = TestConfigHelper.getInstance().getFaceDetectionOrientation();
        // Inverse of the rotation picker: a negative value selects Auto at index 4, otherwise e.g.
        // 270 / 90 = 3.
        int selectedIndex = (orientation < 0) ? 4 : (orientation / 90);
        faceDetectionOrientationPreference = (new PreferenceItemBuilder(this)
                .title(R.string.test_setting_face_detection_orientation)
                .clickListener(new RotationClickListener())
                .value(String.valueOf(rotationOptions.get(selectedIndex)))
                .build());
        settingList.addView(faceDetectionOrientationPreference);

        // cameraConfigIndex maps a null config to the last option, Use CameraInfo.
        selectedIndex = cameraConfigIndex(TestConfigHelper.getInstance().getCameraConfig());
        cameraConfigPreference = (new PreferenceItemBuilder(this)
                .title(R.string.test_setting_camera_config)
                .clickListener(new CameraConfigClickListener())
                .value(String.valueOf(cameraConfigOptions.get(selectedIndex)))
                .build());
        settingList.addView(cameraConfigPreference);

        cameraMirrorPreference = (new PreferenceItemBuilder(this)
                .title(R.string.test_setting_camera_mirror)
                .clickListener(new CameraMirrorClickListener())
                .value(mirrorOptions.get(TestConfigHelper.getInstance().getCameraMirror()))
                .build());
        settingList.addView(cameraMirrorPreference);

        forceAdSourcePreference = (new PreferenceItemBuilder(this)
                .title(R.string.test_setting_force_ad_source)
                .clickListener(forceAdSourceClickListener)
                .value(TestConfigHelper.getInstance().getForceAdSource())
                .build());
        settingList.addView(forceAdSourcePreference);

        forceAdmobMediationPreference = (new PreferenceItemBuilder(this)
                .title(R.string.test_setting_force_admob_mediation_source)
                .clickListener(admobMediationClickListener)
                .value(TestConfigHelper.getInstance().getForceAdmobMediationSource())
                .build());
        settingList.addView(forceAdmobMediationPreference);

        forceBannerMediationPreference = (new PreferenceItemBuilder(this)
                .title(R.string.test_setting_force_banner_mediation_source)
                .clickListener(bannerMediationClickListener)
                .value(TestConfigHelper.getInstance().getForceBannerMediationSource())
                .build());
        settingList.addView(forceBannerMediationPreference);

        // No value is shown; the size list and selection are built by the listener on each click.
        settingList.addView(new PreferenceItemBuilder(this)
                .title(R.string.test_setting_camera_preview_size)
                .clickListener(cameraPreviewSizeClickListener)
                .build());

        countryPreference = (new PreferenceItemBuilder(this)
                .title(R.string.test_setting_country)
                .clickListener(countryClickListener)
                .value(TestConfigHelper.getInstance().getCountry())
                .build());
        settingList.addView(countryPreference);

        forceIpCountryPreference = (new PreferenceItemBuilder(this)
                .title(R.string.test_setting_force_ip_country)
                .clickListener(forceIpCountryClickListener)
                .value(TestConfigHelper.getInstance().getForceIpCountry())
                .build());
        settingList.addView(forceIpCountryPreference);

        bannerAdUnitItemIdPreference  = (new PreferenceItemBuilder(this)
                .title(R.string.test_setting_banner_ad_unit_item_id)
                .clickListener(bannerAdUnitClickListener)
                .value(TestConfigHelper.getInstance().getBannerAdUnitItemId())
                .build());
        settingList.addView(bannerAdUnitItemIdPreference);

        deviceStatusCheckingIntervalPreference  = (new PreferenceItemBuilder(this)
                .title(R.string.test_setting_set_device_status_checking_interval)
                .clickListener(checkingIntervalClickListener)
                .value(TestConfigHelper.getInstance().getDeviceStatusCheckingInterval())
                .build());
        settingList.addView(deviceStatusCheckingIntervalPreference);

        deviceStatusChangingIdleTimePreference  = (new PreferenceItemBuilder(this)
                .title(R.string.test_setting_set_device_status_changing_dialog_idle_time)
                .clickListener(idleTimeClickListener)
                .value(TestConfigHelper.getInstance().getDeviceStatusChangingDialogIdleTime())
                .build());
        settingList.addView(deviceStatusChangingIdleTimePreference);

        // The checked state comes from YMKNetworkAPI rather than from the helper, so it shows the
        // server actually in use.
        testServerPreference = (new PreferenceItemBuilder(this)
                .title(R.string.test_setting_is_test_server)
                .checkedChangeListener(switchListener)
                .checked(YMKNetworkAPI.isTestBedServer())
                .build());
        settingList.addView(testServerPreference);

        skuBypassDateCheckPreference = (new PreferenceItemBuilder(this)
                .title(R.string.test_setting_sku_bypass_date_check)
                .checkedChangeListener(switchListener)
                .checked(TestConfigHelper.getInstance().isSkuBypassDateCheck())
                .build());
        settingList.addView(skuBypassDateCheckPreference);

        testUpgradeFailedPreference = (new PreferenceItemBuilder(this)
                .title(R.string.test_setting_test_upgrade_failed)
                .checkedChangeListener(switchListener)
                .checked(TestConfigHelper.getInstance().isTestUpgradeFailed())
                .build());
        settingList.addView(testUpgradeFailedPreference);

        // The shown value is the display name of the stored DBIntegrity, the same text the picker
        // options use.
        PreferenceView.Builder preferenceBuilder = new PreferenceItemBuilder(this)
                .title(R.string.test_setting_test_db_integrity)
                .clickListener(dbIntegrityClickListener)
                .value(TestConfigHelper.getInstance().getDBIntegrity().displayName);
        testDbIntegrityPreference = preferenceBuilder.build();
        settingList.addView(testDbIntegrityPreference);

        debugLiveFpsPreference = (new PreferenceItemBuilder(this)
                .title(R.string.test_setting_debug_live_fps)
                .checkedChangeListener(switchListener)
                .checked(TestConfigHelper.getInstance().isDebugLiveFps())
                .build());
        settingList.addView(debugLiveFpsPreference);

        consultationFastPassPreference = (new PreferenceItemBuilder(this)
                .title(R.string.test_setting_consultation_fast_pass)
                .checkedChangeListener(switchListener)
                .checked(TestConfigHelper.getInstance().isConsultationFastPass())
                .build());
        settingList.addView(consultationFastPassPreference);

        forceSendConsultationCountlyEventPreference = (new PreferenceItemBuilder(this)
                .title(R.string.test_setting_force_send_consultation_countly_event)
                .checkedChangeListener(switchListener)
                .checked(TestConfigHelper.getInstance().isForceSendConsultationCountlyEvent())
                .build());
        settingList.addView(forceSendConsultationCountlyEventPreference);

        enableMemoryToastPreference = (new PreferenceItemBuilder(this)
                .title(R.string.test_setting_enable_memory_toast)
                .checkedChangeListener(switchListener)
                .checked(TestConfigHelper.getInstance().isMemoryToastEnabled())
                .build());
        settingList.addView(enableMemoryToastPreference);

        enableRetrieveSkinRecordPreference = (new PreferenceItemBuilder(this)
                .title(R.string.test_setting_enable_retrieve_skin_record)
                .checkedChangeListener(switchListener)
                .checked(TestConfigHelper.getInstance().isRetrieveSkinRecordEnabled())
                .build());
        settingList.addView(enableRetrieveSkinRecordPreference);

        enableSkinCareScoreInputDialogPreference = (new PreferenceItemBuilder(this)
                .title(R.string.test_setting_enable_skin_care_score_input_dialog)
                .checkedChangeListener(switchListener)
                .checked(TestConfigHelper.getInstance().isSkinCareScoreInputDialogEnabled())
                .build());
        settingList.addView(enableSkinCareScoreInputDialogPreference);

        forceEnableOpeningTutorialPreference = (new PreferenceItemBuilder(this)
                        .title(R.string.test_setting_force_enable_opening_tutorial)
                        .checkedChangeListener(switchListener)
                        .checked(TestConfigHelper.getInstance().isForceEnableOpeningTutorial())
                        .build());
        settingList.addView(forceEnableOpeningTutorialPreference);

        showSkuDownloadToastPreference = (new PreferenceItemBuilder(this)
                .title(R.string.test_setting_show_sku_download_toast)
                .checkedChangeListener(switchListener)
                .checked(TestConfigHelper.getInstance().isShowSkuDownloadToast())
                .build());
        settingList.addView(showSkuDownloadToastPreference);

        showSkuDebugInfoToastPreference = (new PreferenceItemBuilder(this)
                .title(R.string.test_setting_show_sku_debug_info_toast)
                .checkedChangeListener(switchListener)
                .checked(TestConfigHelper.getInstance().isShowSkuDebugInfoToast())
                .build());
        settingList.addView(showSkuDebugInfoToastPreference);

        enableGcButtonPreference = (new PreferenceItemBuilder(this)
                .title(R.string.test_setting_enable_gc_button)
                .checkedChangeListener(switchListener)
                .checked(TestConfigHelper.getInstance().isGcButtonEnabled())
                .build());
        settingList.addView(enableGcButtonPreference);

        videoConsultationFreeButtonPreference = (new PreferenceItemBuilder(this)
                .title(R.string.test_setting_is_video_consultation_free_button)
                .checkedChangeListener(switchListener)
                .checked(TestConfigHelper.getInstance().isVideoConsultationFree())
                .build());
        settingList.addView(videoConsultationFreeButtonPreference);

        enableVideoConsultFrameDumperPreference = (new PreferenceItemBuilder(this)
                .title(R.string.test_setting_enable_video_consult_frame_dumper)
                .checkedChangeListener(switchListener)
                .checked(TestConfigHelper.getInstance().isVideoConsultFrameDumperEnabled())
                .build());
        settingList.addView(enableVideoConsultFrameDumperPreference);

        enableVideoConsultFrameDumperDecodePreference = (new PreferenceItemBuilder(this)
                .title(R.string.test_setting_enable_video_consult_frame_dumper_decode)
                .checkedChangeListener(switchListener)
                .checked(TestConfigHelper.getInstance().isVideoConsultFrameDumperDecodeEnabled())
                .build());
        settingList.addView(enableVideoConsultFrameDumperDecodePreference);

        enableAdaptiveCameraFpsByQviPreference = (new PreferenceItemBuilder(this)
                .title(R.string.test_setting_enable_adaptive_camera_fps_by_qvi)
                .checkedChangeListener(switchListener)
                .checked(TestConfigHelper.getInstance().isAdaptiveCameraFpsByQviEnabled())
                .build());
        settingList.addView(enableAdaptiveCameraFpsByQviPreference);

        webContentDebugPreference = (new PreferenceItemBuilder(this)
                .title(R.string.test_setting_web_content_debug)
                .checkedChangeListener(switchListener)
                .checked(TestConfigHelper.getInstance().isWebContentDebug())
                .build());
        settingList.addView(webContentDebugPreference);

        enableMakeupCamSaveOriginalPhotoPreference = (new PreferenceItemBuilder(this)
                .title(R.string.test_setting_enable_makeup_cam_save_original_photo)
                .checkedChangeListener(switchListener)
                .checked(TestConfigHelper.getInstance().isMakeupCamSaveOriginalPhoto())
                .build());
        settingList.addView(enableMakeupCamSaveOriginalPhotoPreference);

        acneSaveOriginalPhotoPreference = (new PreferenceItemBuilder(this)
                .title(R.string.test_setting_acne_save_original_photo)
                .checkedChangeListener(switchListener)
                .checked(TestConfigHelper.getInstance().isAcneSaveOriginalPhoto())
                .build());
        settingList.addView(acneSaveOriginalPhotoPreference);

        videoConsultProvideHdPreference = (new PreferenceItemBuilder(this)
                .title(R.string.test_setting_video_consult_provide_hd)
                .checkedChangeListener(switchListener)
                .checked(TestConfigHelper.getInstance().isVideoConsultProvideHd())
                .build());
        settingList.addView(videoConsultProvideHdPreference);

        videoConsultRequestHdPreference = (new PreferenceItemBuilder(this)
                .title(R.string.test_setting_video_consult_request_hd)
                .checkedChangeListener(switchListener)
                .checked(TestConfigHelper.getInstance().isVideoConsultRequestHd())
                .build());
        settingList.addView(videoConsultRequestHdPreference);

        videoConsultForceCbrPreference = (new PreferenceItemBuilder(this)
                .title(R.string.test_setting_video_consult_force_cbr)
                .checkedChangeListener(switchListener)
                .checked(TestConfigHelper.getInstance().isVideoConsultForceCbr())
                .build());
        settingList.addView(videoConsultForceCbrPreference);

        filterLayoutPreference = (new PreferenceItemBuilder(this)
                .title(R.string.test_setting_filter_layout)
                .checkedChangeListener(switchListener)
                .checked(TestConfigHelper.getInstance().isFilterLayout())
                .build());
        settingList.addView(filterLayoutPreference);

        forceGpuBenchmarkPreference = (new PreferenceItemBuilder(this)
                .title(R.string.test_setting_force_gpu_benchmark)
                .checkedChangeListener(switchListener)
                .checked(TestConfigHelper.getInstance().isForceGpuBenchmark())
                .build());
        settingList.addView(forceGpuBenchmarkPreference);

        // Initial state comes from NetworkTaskManager; saveSettings passes the switch state to the
        // helper's setPrintNetworkRequest.
        printNetworkRequestPreference = (new PreferenceItemBuilder(this)
                .title(R.string.test_setting_print_network_request)
                .checkedChangeListener(switchListener)
                .checked(NetworkTaskManager.isPrintRequestEnabled())
                .build());
        settingList.addView(printNetworkRequestPreference);

        liveEyeContactIntensityPreference = (new PreferenceItemBuilder(this)
                .title(R.string.test_setting_enable_live_eye_contact_intensity)
                .checkedChangeListener(switchListener)
                .checked(TestConfigHelper.getInstance().isLiveEyeContactIntensityEnabled())
                .build());
        settingList.addView(liveEyeContactIntensityPreference);
    }

    /**
     * Binds the close, apply and delete buttons; apply starts disabled until a row is edited.
     */
    private void bindButtons()
    {
        //back button
        View closeButton = findViewById(R.id.closeTestSettingBtn);
        closeButton.setOnClickListener(backClickListener);

        //apply settings button
        applyButton = findViewById(R.id.testSettingApplyBtn);
        applyButton.setOnClickListener(applyClickListener);
        applyButton.setEnabled(false);

        //delete settings button
        deleteFileButton = findViewById(R.id.deleteFileBtn);
        deleteFileButton.setOnClickListener(deleteFileClickListener);

    }

    /**
     * Reloads the helper so the delete button reflects whether a config file exists now, and shows
     * the advertising id from the quick launch preferences.
     */
    private void refreshAdvertisingState()
    {
        TestConfigHelper.getInstance().reload();
        advertisingIdPreference.setValue(QuickLaunchPreferenceHelper.getAdvertisingId());
        boolean enabled = TestConfigHelper.getInstance().hasConfigFile();
        deleteFileButton.setEnabled(enabled);
    }

    /**
     * Appends one indented block for the ad unit and one per banner, numbered from 0, to the given
     * builder and returns that same builder.
     */
    private static final StringBuilder appendAdUnitInfo(AdUnitBanners adUnitBanners, StringBuilder sb) {
        sb.append("--AdUnit\n");
        AdUnitBanners.AdUnitInfo adUnitInfo = adUnitBanners.getAdUnit();
        sb.append("----adUnitID="+adUnitInfo.getAdUnitId()+"\n");
        sb.append("----rotationPeriod="+adUnitInfo.getRotationPeriod()+"\n");
        sb.append("----adUnitVersion="+adUnitInfo.getAdUnitVersion()+"\n");
        sb.append("----maxDisplayCount="+adUnitInfo.getMaxDisplayCount()+"\n");

        sb.append("--Banners"+"\n");
        for (int i = 0; i < adUnitBanners.getBanners().size(); i++) {
            AdUnitBanners.Banner banner = adUnitBanners.getBanners().get(i);
            sb.append("----["+i+"]\n");
            sb.append("------adUnitItemID="+banner.getAdUnitItemId()+"\n");
            sb.append("------endDate="+banner.getEndDate()+"\n");
            sb.append("------rotationMS="+banner.getRotationMs()+"\n");
            sb.append("------adImageURL="+banner.getAdImageUrl()+"\n");
            sb.append("------lastModified="+banner.getLastModified()+"\n");
            sb.append("------type="+banner.getType()+"\n");
            sb.append("------actionURL="+banner.getActionUrl()+"\n");
            sb.append("------maxAppVersion="+banner.getMaxAppVersion()+"\n");
            sb.append("------minAppVersion="+banner.getMinAppVersion()+"\n");
        }
        return sb;
    }

    /**
     * Shows the parsed current and next launcher banner caches, with a button that copies the raw
     * JSON text.
     */
    private void showBannerCacheDialog(View view) {
        final Gson gson = new GsonBuilder().disableHtmlEscaping().create();

        final StringBuilder sb = new StringBuilder();
        sb.append("LauncherBannerLastSeenId="+ PreferenceHelper.getLauncherBannerLastSeenId()+"\n");
        sb.append("isRacingMode="+ PreferenceHelper.isRacingMode()+"\n");
        sb.append("\n");

        String current, next;

        // Which cache key holds the current banners depends on the useAlternateBannerCache
        // setting.
        current = (QuickLaunchPreferenceHelper.QuickLaunchSettings2.useAlternateBannerCache() ? CacheKeys.LAUNCHER_BANNER_ALT : CacheKeys.LAUNCHER_BANNER).get();
        if (!TextUtils.isEmpty(current)) {
            // Only the first AdUnitBanners entry of the parsed response is shown.
            AdUnitBanners adUnitBanners = gson.fromJson(current, BannerResponse.class).getBanners().get(0);
            sb.append("Current Cache\n");
            appendAdUnitInfo(adUnitBanners, sb);
            sb.append("\n");
        }
        next = CacheKeys.NEXT_LAUNCHER_BANNER.get();
        if (!TextUtils.isEmpty(next)) {
            AdUnitBanners adUnitBanners = gson.fromJson(next, BannerResponse.class).getBanners().get(0);
            sb.append("Next Cache\n");
            appendAdUnitInfo(adUnitBanners, sb);
            sb.append("\n");
        }

        // A cache that was null is written here as the text null by string concatenation.
        final String raw = "Current Cache\n" + current + "\n" + "Next Cache\n" + next + "\n";
        new AlertDialog.Builder(this)
            .setMessage(sb.toString())
            .setNeutralButton("Copy Raw", (dialog, which) -> copyToClipboard(raw, dialog, which))
            .setLayout(R.layout.pf_alert_dialog_android_style_no_title_scrollable)
            .show();
    }

    /**
     * Copies the text as plain clip data with a null label, then shows the same text in a toast.
     */
    private void copyToClipboard(final String str, final DialogInterface dialog, final int which) {
        ClipboardManager clipboard = (ClipboardManager)Checks.checkNotNull(getSystemService(Context.CLIPBOARD_SERVICE));
        ClipData clip = ClipData.newPlainText(null, str);
        clipboard.setPrimaryClip(clip);
        Toaster.show(str);
    }

    /**
     * Persists only the server choice, clears caches and ends the process; used by the server
     * switch dialog.
     */
    private void applySettingsAndRestart(final boolean useTestServer)
    {
        TestConfigHelper helper = TestConfigHelper.getInstance();
        helper.setTestServer(useTestServer);
        helper.save();
        // Caches are cleared after the save, so they refill from the server chosen here.
        CleanHelper.clearAll();
        new Toaster.Builder().withDefaultStyle()
                .message(AppContext.getContext().getResources().getText(R.string.common_done))
                .show();
        Globals.getInstance();
        // beforeRelaunch runs before finish and killProcess, the same order as in
        // showRelaunchDialog.
        Globals.beforeRelaunch();
        finish();
        android.os.Process.killProcess(android.os.Process.myPid());
        try
        {
            Thread.sleep(30000);
        }
        catch (InterruptedException e)
        {
        }
    }

    /**
     * Wraps saveSettings in a Completable that runs on an I/O thread once subscribed.
     */
    private Completable saveSettingsAsync() {
        return Completable
            .fromRunnable((Runnable) () -> saveSettings())
            .subscribeOn(Schedulers.io());
    }

    /**
     * Copies the row values into the helper, saves it and clears caches. The camera library,
     * orientation, config, mirror, preview size and download category are not copied here; they
     * reach the helper from their dialogs.
     */
    private void saveSettings() {
        TestConfigHelper helper = TestConfigHelper.getInstance();
        helper.setTestServer(testServerPreference.isChecked());
        helper.setCountry(countryPreference.getValue().toString());
        helper.setForceIpCountry(forceIpCountryPreference.getValue().toString());
        helper.setSkuBypassDateCheck(skuBypassDateCheckPreference.isChecked());

        helper.setForceAdSource(forceAdSourcePreference.getValue().toString());
        helper.setForceAdmobMediationSource(forceAdmobMediationPreference.getValue().toString());
        helper.setForceBannerMediationSource(forceBannerMediationPreference.getValue().toString());

        helper.setTestUpgradeFailed(testUpgradeFailedPreference.isChecked());
        // The row holds the display name, so it is turned back into the enum through
        // fromDisplayName.
        helper.setDBIntegrity(TestConfigHelper.DBIntegrity.fromDisplayName(testDbIntegrityPreference.getValue().toString()));
        helper.setAdvertisingId(advertisingIdPreference.getValue().toString());
        helper.setDebugLiveFps(debugLiveFpsPreference.isChecked());
        helper.setConsultationFastPass(consultationFastPassPreference.isChecked());
        helper.setForceSendConsultationCountlyEvent(forceSendConsultationCountlyEventPreference.isChecked());
        helper.setMemoryToastEnabled(enableMemoryToastPreference.isChecked());
        helper.setRetrieveSkinRecordEnabled(enableRetrieveSkinRecordPreference.isChecked());
        helper.setSkinCareScoreInputDialogEnabled(enableSkinCareScoreInputDialogPreference.isChecked());
        helper.setBannerAdUnitItemId(bannerAdUnitItemIdPreference.getValue().toString());
        helper.setForceEnableOpeningTutorial(forceEnableOpeningTutorialPreference.isChecked());
        helper.setShowSkuDownloadToast(showSkuDownloadToastPreference.isChecked());
        helper.setShowSkuDebugInfoToast(showSkuDebugInfoToastPreference.isChecked());
        helper.setGcButtonEnabled(enableGcButtonPreference.isChecked());
        helper.setVideoConsultationFree(videoConsultationFreeButtonPreference.isChecked());
        helper.setVideoConsultFrameDumperEnabled(enableVideoConsultFrameDumperPreference.isChecked());
        helper.setVideoConsultFrameDumperDecodeEnabled(enableVideoConsultFrameDumperDecodePreference.isChecked());
        helper.setAdaptiveCameraFpsByQviEnabled(enableAdaptiveCameraFpsByQviPreference.isChecked());
        helper.setWebContentDebug(webContentDebugPreference.isChecked());
        helper.setMakeupCamSaveOriginalPhoto(enableMakeupCamSaveOriginalPhotoPreference.isChecked());
        helper.setAcneSaveOriginalPhoto(acneSaveOriginalPhotoPreference.isChecked());
        helper.setVideoConsultProvideHd(videoConsultProvideHdPreference.isChecked());
        helper.setVideoConsultRequestHd(videoConsultRequestHdPreference.isChecked());
        helper.setVideoConsultForceCbr(videoConsultForceCbrPreference.isChecked());
        helper.setDeviceStatusCheckingInterval(deviceStatusCheckingIntervalPreference.getValue().toString());
        helper.setDeviceStatusChangingDialogIdleTime(deviceStatusChangingIdleTimePreference.getValue().toString());
        helper.setFilterLayout(filterLayoutPreference.isChecked());
        helper.setForceGpuBenchmark(forceGpuBenchmarkPreference.isChecked());
        helper.setPrintNetworkRequest(printNetworkRequestPreference.isChecked());
        helper.setLiveEyeContactIntensityEnabled(liveEyeContactIntensityPreference.isChecked());

        helper.save();

        // Caches are cleared after the save, so later loads follow the new config.
        CleanHelper.clearAll();
    }

    /**
     * The save runs on an I/O thread; reloadAfterApply runs on the main thread once it completes.
     */
    private void applySettings() {
        final TestSettingActivity activity = this;
        addDisposable(saveSettingsAsync()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(() -> activity.reloadAfterApply()));
    }

    /**
     * Rebuilds the rows from the saved config, refreshes the advertising id and delete button,
     * then asks for a relaunch.
     */
    private void reloadAfterApply() throws Exception {
        populateSettingList();
        refreshAdvertisingState();
        new Toaster.Builder().withDefaultStyle()
                .message(AppContext.getContext().getResources().getText(R.string.common_done))
                .show();
        showRelaunchDialog();
    }

    /**
     * Apply is disabled first so edits made before the delete are not saved over the cleared
     * config; the busy session closes in doFinally, after success or error.
     */
    private void deleteFiles() {
        applyButton.setEnabled(false);
        final BusySession session = acquireDefaultSession();
        final TestSettingActivity activity = this;
        Completable
            .fromRunnable((Runnable) () -> deleteFilesWork())
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doFinally(() -> session.close())
            .subscribe(() -> activity.reloadAfterDelete(), RxSchedulers.ERROR_CONSUMER);
    }

    /**
     * Runs on an I/O thread: the config file is deleted before the caches are cleared.
     */
    private static void deleteFilesWork() {
        TestConfigHelper.getInstance().delete();
        CleanHelper.clearAll();
    }

    /**
     * Rows are rebuilt from the reloaded helper, so they show whatever it reports once the file is
     * gone.
     */
    private void reloadAfterDelete() throws Exception {
        populateSettingList();
        refreshAdvertisingState();
        new Toaster.Builder().withDefaultStyle()
                .message(AppContext.getContext().getResources().getText(R.string.common_done))
                .show();
        showRelaunchDialog();
    }

    /**
     * Confirmation before deleteFiles; Cancel does nothing.
     */
    private void confirmDeleteFile()
    {
        new AlertDialog.Builder(this)
                .withoutTitle()
                .setMessage(R.string.test_setting_delete_file_warning)
                .setPositiveButton(R.string.dialog_Ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        deleteFiles();
                    }
                })
                .setNegativeButton(R.string.dialog_Cancel, null)
                .show();
    }


    /**
     * OK records the relaunch with Globals.beforeRelaunch, finishes and kills the process; Cancel
     * leaves the app running with the new settings saved.
     */
    public void showRelaunchDialog()
    {
        new AlertDialog.Builder(this)
                .withoutTitle()
                .setMessage(R.string.test_setting_relaunch_request)
                .setPositiveButton(R.string.dialog_Ok, new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        Globals.getInstance();
                        Globals.beforeRelaunch();
                        finish();
                        android.os.Process.killProcess(android.os.Process.myPid());
                        try {
                            Thread.sleep(30000);
                        } catch (InterruptedException e) {
                        }
                        //should not arrive here, the process is killed above
                        throw new AssertionError("Must not be here because the above should kill this process!");
                    }
                })
                .setNegativeButton(R.string.dialog_Cancel, null)
                .show();

    }

    private static void clearIabConfig(final View view)
    {
        IabConfig.clear();
        Toaster.show("Delete complete!");
    }

    private static void consumeProPurchase(final View view)
    {
        new IapUtils().queryPromotionItem();
        Toaster.show("Consume pro purchase complete!");
    }

    private void showPaymentUnsuccessful(final View view)
    {
        // Shows the account hold dialog with a null second argument and true as the third, so it
        // can be seen without a real payment failure.
        BaseFragmentActivity.ActivityCallbacks.showAccountHoldDialog(this, null, true);
    }

    private void showPaymentSuccessful(final View view)
    {
        BaseFragmentActivity.ActivityCallbacks.showPaymentSuccessDialog(this, true);
    }

    /**
     * Inverse of the camera config picker: e.g. a rear config at 270 degrees gives 4 + 3 = 7; a
     * null config gives the last index, 8.
     */
    private int cameraConfigIndex(TestConfigHelper.CameraConfig cameraConfig) {
        if (cameraConfig != null) {
            return ((cameraConfig.isFront) ? 0 : 4) + (cameraConfig.orientation / 90);
        }

        return cameraConfigOptions.size() - 1;
    }

    /**
     * Text input limited to five characters; confirming updates the row, sets
     * hardCodeCountryChanged for the apply path and enables apply.
     */
    private void showHardCodeCountryDialog(final View preference)
    {
        new AlertDialog.Builder(this)
                .withInput().singleLineInput()
                .setMessage((CharSequence)"Hard Code Country Code")
                .setInputText(countryPreference.getValue().toString())
                .setInputMaxLength(5)
                .setCancelable(true)
                .setNegativeButton(R.string.dialog_Cancel, null)
                .setPositiveButton(R.string.dialog_Ok, new AlertDialog.InputListener()
                {
                    @Override
                    public void onInput(final DialogInterface dialogInterface, final int which, final String message)
                    {
                        applyButton.setEnabled(true);
                        countryPreference.setValue(message);
                        hardCodeCountryChanged = true;
                        ((PreferenceView) preference).setAlert(true);
                    }
                })
                .show();
    }

    /**
     * Same input shape as the hard coded country dialog, but it sets forceIpCountryChanged.
     */
    private void showForceIpCountryDialog(final View preference)
    {
        new AlertDialog.Builder(this)
                .withInput().singleLineInput()
                .setMessage(R.string.test_setting_force_ip_country)
                .setInputText(forceIpCountryPreference.getValue().toString())
                .setInputMaxLength(5)
                .setCancelable(true)
                .setNegativeButton(R.string.dialog_Cancel, null)
                .setPositiveButton(R.string.dialog_Ok, new AlertDialog.InputListener()
                {
                    @Override
                    public void onInput(final DialogInterface dialogInterface, final int which, final String message)
                    {
                        applyButton.setEnabled(true);
                        forceIpCountryPreference.setValue(message);
                        forceIpCountryChanged = true;
                        ((PreferenceView) preference).setAlert(true);
                    }
                })
                .show();
    }

    /**
     * Computes the device year class off the main thread and opens the device info screen on the
     * main thread with the result; errors are only logged.
     */
    private void detectDeviceYearClass(View view) {
        final TestSettingActivity activity = this;
        addDisposable(Single.fromCallable((Callable<Integer>) () -> activity.fetchDeviceYearClass())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe((Consumer<Integer>) yearClass -> activity.logYearClass(yearClass), (Consumer<Throwable>) e -> logYearClassError(e)));
    }

    /**
     * YearClass.get uses the application context, so no activity reference is held while it runs.
     */
    private Integer fetchDeviceYearClass() throws Exception {
        Context context = getApplicationContext();
        int yearClass = YearClass.get(context);
        return yearClass;
    }

    private void logYearClass(Integer yearClass) throws Exception {
        Log.debug("TestSettingActivity", "get device year class: " + yearClass);
        // Passes the stored device info and the computed year class to the device info screen.
        Intents.openDeviceInfo(this, QuickLaunchPreferenceHelper.QuickLaunchSettings.getDeviceInfo(), yearClass);
    }

    private static void logYearClassError(Throwable e) throws Exception {
        Log.error("TestSettingActivity", "get device year class error: ", e);
    }

    /**
     * Called from onResume and from the server dialog callback.
     */
    private void refreshBcServerValue()
    {
        if(bcServerPreference != null)
        {
            bcServerPreference.setValue(BcLib.getServerName());
        }
    }

    /**
     * Notify the value of preference has changed
     */
    private void markChanged(final View preference)
    {
        // Used by the selection dialogs and switches; an enabled apply button is also what
        // handleBackPressed treats as unsaved changes.
        applyButton.setEnabled(true);
        if (preference instanceof PreferenceView)
        {
            ((PreferenceView) preference).setAlert(true);
        }
    }

    private void updateForceAdSource(String mode) {
        // The null checks cover calls made before populateSettingList has created the row.
        if(forceAdSourcePreference != null) {
            forceAdSourcePreference.setValue(mode);
        }
    }

    private void updateAdmobMediation(String mediation) {
        if(forceAdmobMediationPreference != null) {
            forceAdmobMediationPreference.setValue(mediation);
        }
    }

    private void updateBannerMediation(String mediation) {
        if(forceBannerMediationPreference != null) {
            forceBannerMediationPreference.setValue(mediation);
        }
    }

    /**
     * Package-visible entry used by the apply path and the banner ad unit dialog; it only
     * delegates to clearLauncherBannerCaches.
     */
    static void clearBannerCaches() {
        clearLauncherBannerCaches();
    }

    private static void clearLauncherBannerCache(View view) {
        clearLauncherBannerCaches();
        Toaster.show("Clear YMK_LAUNCHER_BANNER cache!");
    }

    /**
     * Clears the three launcher banner cache keys and resets the launcher banner preference state.
     */
    private static void clearLauncherBannerCaches() {
        CacheKeys.LAUNCHER_BANNER.clear();
        CacheKeys.NEXT_LAUNCHER_BANNER.clear();
        CacheKeys.LAUNCHER_BANNER_EXTRA.clear();
        PreferenceHelper.resetLauncherBanner();
    }

    private void openPhotoOutputSizeInfo(View view) {
        // Opens a screen listing photo output sizes; the advertisement and content version
        // handlers below work the same way.
        final Intent intent = new Intent(this, PhotoOutputSizeInfoActivity.class);
        startActivity(intent);
    }

    private void openAdvertisementInfo(View view) {
        final Intent intent = new Intent(this, AdvertisementActivity.class);
        startActivity(intent);
    }

    private void openContentVersionInfo(View view) {
        final Intent intent = new Intent(this, ContentVersionInfoActivity.class);
        startActivity(intent);
    }

    private void showAllCameraInfo(View view) {
        // Does nothing once the activity is no longer alive.
        if (ActivityUtils.isAlive(this) == false)
        {
            return;
        }

        Log.debug("TestSettingActivity", "createCameraPermissions");

        // Requests the permissions CameraCtrl requires; denial shows a toast, a grant opens the
        // camera info screen.
        final PermissionRequest request = createPermissionHelper(this);

        Log.debug("TestSettingActivity", "RuntimePermissions#requestPermissions");
        addDisposable(request.requestPermissions()
                .subscribe(new PermissionRequest.PermissionCallback(request)
                {
                    @Override
                    public void onPermissionDenied()
                    {
                        Toast.makeText(TestSettingActivity.this, R.string.no_permission, Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onPermissionGranted()
                    {
                        Intent intent = new Intent(TestSettingActivity.this, ShowAllCameraInfoActivity.class);
                        startActivity(intent);
                    }
                }, RxSchedulers.ERROR_CONSUMER));
    }

    /**
     * The dialog built here shows the camera permission failure text when needed.
     */
    private PermissionRequest createPermissionHelper(Activity activity)
    {
        Checks.checkNotNull(activity);
        return PermissionHelper.buildPermissionDialog(activity, R.string.permission_camera_fail)
                .setRequiredPermissions(CameraCtrl.getRequiredPermissions())
                .build();
    }

    /**
     * Lists all CategoryType values; picking one stores it at once, and the Download button starts
     * a download for the chosen category.
     */
    private void showDownloadMoreMakeupDialog(View view) {
        int selectedIndex = Lists.newArrayList(CategoryType.values()).indexOf(CategoryType.valueOf(downloadMoreMakeupPreference.getValue().toString()));

        final List<String> options = new ArrayList<>();
        for (CategoryType type : CategoryType.values()) {
            options.add(type.toString());
        }

        final TestSettingActivity activity = this;
        new AlertDialog.Builder(this)
                .setSingleChoiceItems(options, selectedIndex, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        // Picking an entry writes the helper and the row at once and leaves the
                        // dialog open for the Download button.
                        TestConfigHelper.getInstance().setDownloadMoreMakeupCategory(options.get(which));
                        downloadMoreMakeupPreference.setValue(options.get(which));
                    }
                })
                .setPositiveButton(R.string.common_download, (dialog, which) -> activity.downloadSelectedMakeup(dialog, which))
                .setTitle(R.string.test_setting_download_more_makeup)
                .show();
    }

    /**
     * Reads the category back from the row text, so the Download button uses the last entry picked
     * in the dialog.
     */
    private void downloadSelectedMakeup(DialogInterface dialog, int which) {
        CategoryType type = CategoryType.valueOf(downloadMoreMakeupPreference.getValue().toString());
        switch (type) {
            // Looks and effects are refused with a toast; other categories start a
            // MoreMakeupDownloader whose callbacks only log completion and errors.
            case LOOKS:
            case EFFECTS:
                Toaster.show("Please select another item to download!");
                break;
            default:
                new MoreMakeupDownloader(this, type, new DownloadItemUtility.Callback() {
                    @Override
                    public void onComplete(MakeupItemMetadata item) {
                        Log.debug("TestSettingActivity", "downloadMoreMakeup completes " + item.getItemId());
                    }

                    @Override
                    public void onError(MakeupItemMetadata item, Throwable throwable) {
                        Log.debug("TestSettingActivity", "downloadMoreMakeup error " + item.getItemId(), throwable);
                    }

                    @Override
                    public void onProgress(MakeupItemMetadata item, double percentage) {

                    }
                }).start();
                break;
        }
        // The dialog closes in every branch, including the refused ones.
        dialog.dismiss();
    }

    /**
     * Display text used both for the picker options and for the row value.
     */
    private static String integrityDisplayName(TestConfigHelper.DBIntegrity integrity) {
        return integrity.displayName;
    }

    /**
     * indexOf gives -1 when the row text is not a DBIntegrity display name.
     */
    private void showDbIntegrityDialog(final View view) {
        int selectedIndex = dbIntegrityOptions.indexOf(testDbIntegrityPreference.getValue().toString());

        final TestSettingActivity activity = this;
        new AlertDialog
                .Builder(this)
                .setSingleChoiceItems(dbIntegrityOptions,
                        selectedIndex,
                        (dialog, which) -> activity.applyDbIntegrity(view, dialog, which))
                    .setTitle(R.string.test_setting_test_db_integrity)
                        .create()
                        .show();
    }

    /**
     * Stores the choice in the helper at once and in the row; saveSettings later writes the same
     * value from the row text.
     */
    private void applyDbIntegrity(View view, DialogInterface dialog, int which) {
        markChanged(view);
        String option = dbIntegrityOptions.get(which);
        testDbIntegrityPreference.setValue(option);
        TestConfigHelper.getInstance().setDBIntegrity(TestConfigHelper.DBIntegrity.fromDisplayName(option));
        dialog.dismiss();
    }

    private void openShadeGroupFinder(View view) {
        Intent intent = new Intent(this, ShadeGroupFinderActivity.class);
        this.startActivity(intent);
    }
    //endregion

    public static class PreferenceItemBuilder extends PreferenceView.Builder
    {
        /**
         * Adds nothing to PreferenceView.Builder; rows built through it are the same as those
         * built by the base builder.
         */
        public PreferenceItemBuilder(Context context)
        {
            super(context);
        }
    }
}
