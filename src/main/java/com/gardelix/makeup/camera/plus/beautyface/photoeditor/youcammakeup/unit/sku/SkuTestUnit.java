/*
 * Provides a test dialog for SKU data. It has a switch that stores whether SKU information is
 * shown, plus two actions that copy the SKU database and the downloaded SKU asset files to a
 * backup folder under the config root and back again. Each action takes a busy session from the
 * host activity and builds a ListenableFutureTask that does the file work on
 * AsyncTask.THREAD_POOL_EXECUTOR. A callback then toasts the outcome and closes the session.
 * Restore reads from the same folder: a file named after the live helper's database name, and a
 * sku subfolder.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.sku;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.google.common.util.concurrent.ListenableFutureTask;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.BaseFragmentActivity;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.Globals;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.DatabaseOpenHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.BaseConfigHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.utilities.DownloadFolderHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.BusySession;
import com.pf.common.futures.FutureCallback2;
import com.pf.common.futures.FutureUtils;
import com.pf.common.utility.FileUtils2;
import com.pf.common.utility.SharedPrefsWrapper;
import com.pf.common.utility.Toaster;

import java.io.File;
import java.util.concurrent.Callable;

public class SkuTestUnit {
    /**
     * Preference store named after this class; the switch writes KEY_ENABLE_SKU_INFO into it.
     */
    private static final SharedPrefsWrapper log = new SharedPrefsWrapper("SkuTestUnit");
    /**
     * There is one fixed backup folder, and each backup replaces its whole contents.
     */
    private static final String backupPath = BaseConfigHelper.ROOT_FOLDER + "sku_backup/";

    static String getBackupPath() {
        return backupPath;
    }
    public static class SkuTestDialog extends w.dialogs.BaseDialog {

        public SkuTestDialog(final Activity act) {
            super(act, R.layout.dialog_test_sku_features);
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setupViews();
        }

        @SuppressLint("SetTextI18n")
        private void setupViews() {
            findViewById(R.id.close_sku_testing).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });

            View showSkuInfo = findViewById(R.id.show_sku_information);
            TextView title = showSkuInfo.findViewById(R.id.bc_selector_left_text);
            title.setText("Show Sku Information");
            CompoundButton button = showSkuInfo.findViewById(R.id.item_switch);
            button.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    log.putBoolean("KEY_ENABLE_SKU_INFO", isChecked);
                }
            });

            View backupDataToSd = findViewById(R.id.backup_data_to_sd);
            title = backupDataToSd.findViewById(R.id.bc_goto_left_text);
            title.setText("Backup Sku Data To SD card");
            backupDataToSd.setOnClickListener(backupClickListener);

            View restoreDataFromSd = findViewById(R.id.restore_data_from_sd);
            title = restoreDataFromSd.findViewById(R.id.bc_goto_left_text);
            title.setText("Restore Sku Data From SD card");
            restoreDataFromSd.setOnClickListener(restoreClickListener);
        }

        private final View.OnClickListener backupClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View click) {
                // Busy session is closed in onSuccess or onFailure once the backup ends.
                final BusySession session = ((BaseFragmentActivity) getActivity()).acquireDefaultSession();
                final ListenableFutureTask task = ListenableFutureTask.create(new Callable<Void>() {
                    public Void call() throws Exception {
                        // Deleting the folder first keeps files from an earlier backup out of this
                        // one. mkdirs then recreates the folder, parent folders included.
                        File path = new File(getBackupPath());
                        FileUtils2.delete(path);
                        path.mkdirs();
                        // Copies the database files into the backup folder before the asset files,
                        // through the helper returned by getLiveHelper().
                        DatabaseOpenHelper.UnionOpenHelper.INSTANCE.getLiveHelper().exportDatabase(path);
                        File skuAssets = new File(DownloadFolderHelper.getDownloadFolder(), "sku");
                        // Copies the whole downloaded sku folder into a sku subfolder, which is
                        // where restore reads assets from.
                        FileUtils2.copy(skuAssets, new File(path, "sku"));
                        return null;
                    }
                });
                // Any exception thrown in call, whether from deletion, export or copy, reaches
                // onFailure, so the session is closed in either case.
                FutureUtils.addCallback(task, new com.pf.common.futures.FutureCallback2<Void>() {
                    @Override
                    public void onSuccess(Void result) {
                        Toaster.show("back sku data to sd card");
                        session.close();
                    }

                    @Override
                    public void onFailure(Throwable t) {
                        Toaster.show("back sku data to sd card failed: " + t);
                        session.close();
                    }
                });
                // Runs the file work off the calling thread on the shared AsyncTask pool. The task
                // starts only here, after its callback is attached.
                AsyncTask.THREAD_POOL_EXECUTOR.execute(task);
            }
        };

        private final View.OnClickListener restoreClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Busy session is closed in onSuccess or onFailure once the restore ends.
                final BusySession session = ((BaseFragmentActivity) getActivity()).acquireDefaultSession();
                final ListenableFutureTask task = ListenableFutureTask.create(new Callable<Void>() {
                    public Void call() throws Exception {
                        // The database file inside the backup folder is looked up by the live
                        // helper's database name.
                        File sdDatabase = new File(getBackupPath());
                        DatabaseOpenHelper helper = DatabaseOpenHelper.UnionOpenHelper.INSTANCE.getLiveHelper();
                        // The helper is closed before its file is overwritten and reopened
                        // afterwards, so the copy does not happen under an open database.
                        helper.close();
                        helper.prepareRecreate();
                        File db = new File(sdDatabase, helper.getDatabaseName());
                        File localDatabase = Globals.getInstance().getDatabasePath(helper.getDatabaseName());
                        FileUtils2.copy(db, localDatabase);
                        // Blocks this worker thread until the helper's open future completes, so
                        // assets are replaced only once the database is ready. A failed open
                        // surfaces here as an ExecutionException and goes to onFailure.
                        helper.getOpenFuture().get();
                        File localAssets = new File(DownloadFolderHelper.getDownloadFolder(), "sku");
                        // Local sku assets are deleted before the copy so that files absent from
                        // the backup do not remain.
                        FileUtils2.delete(localAssets);
                        File sdAssets = new File(sdDatabase, "sku");
                        FileUtils2.copy(sdAssets, localAssets);             //restore sku files
                        return null;
                    }
                });
                FutureUtils.addCallback(task, new com.pf.common.futures.FutureCallback2<Void>() {
                    @Override
                    public void onSuccess(Void result) {
                        Toaster.show("restore sku data from sd card");
                        session.close();
                    }

                    @Override
                    public void onFailure(Throwable t) {
                        Toaster.show("restore sku data from sd card failed: " + t);
                        session.close();
                    }
                });
                AsyncTask.THREAD_POOL_EXECUTOR.execute(task);
            }
        };
    }
}
