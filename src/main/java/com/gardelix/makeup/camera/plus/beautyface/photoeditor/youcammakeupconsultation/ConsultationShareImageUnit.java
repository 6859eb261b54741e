/*
 * Singleton that uploads share-page images through ConsultationModeUnit.uploadFileForAi, mails
 * them through SendEmailRequests and copies them into the app's files/share folder. When an upload
 * fails while the network is down, upload records the file in a concurrent set.
 * startMonitorNetworkCondition registers one connectivity receiver per process; when the network
 * is available again, it re-runs upload for each recorded file that still exists. sendMail chains
 * upload and then the mail request, so every mail carries the uploaded address of its image.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupconsultation;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Uri;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.NetworkTaskManagerProvider;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.YMKNetworkAPI;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.requests.SendEmailRequests;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.requests.RequestBuilderHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupactivity.SharePageWebViewActivity;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.pf.common.AppContext;
import com.pf.common.utility.Log;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;

import java.io.File;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;

/**
 * The consultation share page's images: uploads them for the web pages and mails, mails them to
 * the customer, and saves them for printing. Uploads that fail for want of network are tried
 * again once the network comes back.
 */
public final class ConsultationShareImageUnit {

    private static final String TAG = "ConsultationShareImageUnit";
    private static final ConsultationShareImageUnit INSTANCE = new ConsultationShareImageUnit();
    private static final Gson GSON = new Gson();
    /**
     * Set once under the class lock in startMonitorNetworkCondition; non-null means the receiver
     * is already registered, so later calls do nothing.
     */
    private static BroadcastReceiver networkReceiver;

    /**
     * Concurrent, so the receiver can iterate it while Rx callbacks of other uploads add or remove
     * entries. Being a set, a file that fails again is kept only once.
     */
    private final Set<File> pendingUploads = ConcurrentHashMap.newKeySet();

    private ConsultationShareImageUnit() {
    }

    public static ConsultationShareImageUnit getInstance() {
        return INSTANCE;
    }

    /** What the share page asks to mail: the photo at photoIndex to email. */
    public static final class MailRequest {
        @SerializedName("photonumber")
        private int photoIndex;
        /**
         * Filled by Gson from the share page's JSON. Because the class has a no-argument
         * constructor, a missing "email" key leaves "" rather than null, and missing "photonumber"
         * or "receiveflag" keys leave 0 and false.
         */
        private String email = "";
        @SerializedName("receiveflag")
        private boolean receiveFlag;

        public int getPhotoIndex() {
            return photoIndex;
        }

        public String getEmail() {
            return email;
        }

        public boolean isReceiveFlag() {
            return receiveFlag;
        }
    }

    /** Watches the network once per process: pending uploads are retried when it is back. */
    public static synchronized void startMonitorNetworkCondition() {
        if (networkReceiver != null) {
            return;
        }
        networkReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (YMKNetworkAPI.isNetworkAvailable()) {
                    INSTANCE.retryPendingUploads();
                }
            }
        };
        // Registered on the application context, so the receiver is not tied to any activity's
        // lifetime.
        AppContext.getContext().registerReceiver(networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /** Uploads the image; emits the address it can be fetched from. */
    public Single<Uri> upload(final File file) {
        // A success removes the file from the queue whether or not it was queued. Only failures
        // seen while the network is unavailable are queued; a failure with the network up is
        // passed on and never retried.
        return ConsultationModeUnit.uploadFileForAi(file.getAbsolutePath())
                .map(Uri::parse)
                .doOnSuccess(uri -> pendingUploads.remove(file))
                .doOnError(e -> {
                    if (!YMKNetworkAPI.isNetworkAvailable()) {
                        pendingUploads.add(file);
                    }
                });
    }

    private void retryPendingUploads() {
        for (File file : pendingUploads) {
            // Files deleted since their failure are dropped instead of retried; the concurrent set
            // allows removal during this loop.
            if (!file.exists()) {
                pendingUploads.remove(file);
                continue;
            }
            // Each retry runs detached and its result is only logged. A retry that fails while
            // still offline leaves the file queued.
            upload(file).subscribeOn(Schedulers.io())
                    .subscribe(uri -> Log.debug(TAG, "uploaded " + uri), e -> Log.error(TAG, "retry upload", e));
        }
    }

    /** Keeps a copy of the image in the app's share folder, for printing; emits its address. */
    public Single<Uri> saveShareImage(final File file) {
        return Single.fromCallable(() -> {
            File dir = new File(AppContext.getContext().getFilesDir(), "share");
            File target = new File(dir, file.getName());
            // Commons IO copyFile creates the share folder when needed and overwrites a file of
            // the same name, so two images with one name keep only the later copy.
            FileUtils.copyFile(file, target);
            return Uri.fromFile(target);
        }).subscribeOn(Schedulers.io());
    }

    /** Mails the photo at imagePath with the products shown on the share page. */
    public Single<SendEmailRequests.Params> sendMail(MailRequest request, String imagePath, List<SharePageWebViewActivity.ProductInfo> products) {
        // Products are serialised with Gson. The two public overloads take receiveFlag and
        // products in opposite order.
        return sendMail(new File(imagePath), request.getEmail(), request.isReceiveFlag(), GSON.toJson(products));
    }

    /** Mails the photo file with the products given as JSON. */
    public Single<SendEmailRequests.Params> sendMail(File file, String email, JSONArray products, boolean receiveFlag) {
        return sendMail(file, email, receiveFlag, products.toString());
    }

    private Single<SendEmailRequests.Params> sendMail(File file, final String email, final boolean receiveFlag, final String productsJson) {
        // The mail is built only after the upload emits. If the upload fails, no mail is sent and
        // the error reaches the caller, even though the file may be queued for a later upload that
        // will not mail it.
        return upload(file).flatMap(uri -> {
            final SendEmailRequests.Params mail = new SendEmailRequests.Builder(email, ConsultationModeUnit.getCurrentBrand().getBrandId(), uri.toString())
                    .receiveFlag(receiveFlag)
                    .products(productsJson)
                    .build();
            // Emits the mail's own parameters, not the server's reply; the reply is only waited
            // for.
            return RequestBuilderHelper.send(mail).build(NetworkTaskManagerProvider.getInstance(), Schedulers.io())
                    .map(result -> mail);
        });
    }
}
