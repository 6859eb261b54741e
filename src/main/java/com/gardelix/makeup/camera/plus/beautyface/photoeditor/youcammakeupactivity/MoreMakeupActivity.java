/*
 * Builds a list page whose rows come from one network fetch of categories, and turns taps on
 * category rows into background downloads and taps on the premium row into a store visit. onCreate
 * wires the two fixed entries, then creates the adapter empty and registers a handler per row type
 * before attaching it, so rows that arrive later already have handlers. The fetch result is
 * delivered on the main thread into adapter.updateItems, and a failure is only logged, leaving the
 * list empty. Every downloader started is kept in downloaders so that onDestroy can cancel all of
 * them.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupactivity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.ActivityHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.BaseFragmentActivity;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.makeup.MakeupCategory;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.makeup.MakeupItemMetadata;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.types.CategoryType;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.preference.PreferenceHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.pages.moreview.DownloadItemUtility;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.pages.moreview.MoreMakeupAdapter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.pages.moreview.MoreMakeupDownloader;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.iap.IAPWebStoreHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.networkcache.NetworkRequests;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.common.HolderTypeFactory;
import com.pf.common.utility.Log;
import com.pf.common.utility.Toaster;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import io.reactivex.android.schedulers.AndroidSchedulers;

/**
 * The "more makeup" page opened from the launcher: the downloadable makeup categories the server
 * lists (through {@link MoreMakeupAdapter}; a tap downloads the category's items through
 * {@link MoreMakeupDownloader}), the premium collections row (opens the store's collections and
 * clears its new badge), and the entries of the beauty tips and notices pages.
 * Back returns to the launcher, which closed itself when it opened this page.
 */
public class MoreMakeupActivity extends BaseFragmentActivity {

    /**
     * Log tag shared by the category fetch failure and the per-item download logs.
     */
    private static final String TAG = "MoreMakeupActivity";

    /** The kind of content this page lists, for the new-item badges. */
    public static final String MAKEUP_TYPE = "makeup";
    /** Cache key of the category id map the makeup tree publishes. */
    public static final String ID_MAP_KEY = "MoreMakeupActivity.ID_MAP";
    /** Content version of the category list this build understands, sent with tree requests. */
    public static volatile int categoryContentVersion = 1;

    /**
     * Created in onCreate; download and openPremiumCollections read rows and positions from it, so
     * both depend on onCreate having run.
     */
    private MoreMakeupAdapter adapter;
    /**
     * Every downloader started by a tap, in start order; onDestroy cancels all of them, finished
     * or not.
     */
    private final List<MoreMakeupDownloader> downloaders = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_more_makeup);
        // Both pages open on top of this one, which is not finished, so back from them returns
        // here.
        findViewById(R.id.moreMakeupBeautyTips).setOnClickListener(v -> startActivity(new Intent(this, BeautyTipCategoryActivity.class)));
        findViewById(R.id.moreMakeupNotices).setOnClickListener(v -> startActivity(new Intent(this, NoticeActivity.class)));

        RecyclerView list = findViewById(R.id.moreMakeupList);
        list.setLayoutManager(new LinearLayoutManager(this));
        // Starts with no categories so the list can be shown before the fetch returns; updateItems
        // later fills it.
        adapter = new MoreMakeupAdapter(this, Collections.<MakeupCategory>emptyList());
        // Handlers are keyed by the ViewType ordinal; the one-column and two-column category
        // layouts share the same download handler.
        adapter.setOnTriggerListener(MoreMakeupAdapter.ViewType.ONE_COLUMN_CATEGORY.ordinal(), this::download);
        adapter.setOnTriggerListener(MoreMakeupAdapter.ViewType.TWO_COLUMN_CATEGORY.ordinal(), this::download);
        adapter.setOnTriggerListener(MoreMakeupAdapter.ViewType.PREMIUM_COLLECTIONS.ordinal(), this::openPremiumCollections);
        list.setAdapter(adapter);

        // The subscription is handed to addDisposable; results move to the main thread before
        // updateItems touches the adapter, and on error the empty list stays as it is.
        addDisposable(new NetworkRequests.DefaultRequest().bindTo(this).fetch()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> adapter.updateItems(response.getCategories()), t -> Log.error(TAG, "query categories", t)));
    }

    /**
     * Looks up the category of the tapped row by its current adapter position, builds a downloader
     * for the CategoryType matching that category's id and starts it; it always returns true.
     */
    private boolean download(HolderTypeFactory.TriggerEvent holder) {
        MakeupCategory category = adapter.getItem3(holder.getAdapterPosition()).getCategory();
        // The wait toast is the only feedback; per-item completion and errors go to the log only.
        Toaster.show(R.string.more_downloading_wait);
        MoreMakeupDownloader downloader = new MoreMakeupDownloader(this, CategoryType.fromId(category.getId()), new DownloadItemUtility.Callback() {
            @Override
            public void onComplete(MakeupItemMetadata item) {
                Log.debug(TAG, "downloaded " + item.getGuid());
            }

            @Override
            public void onError(MakeupItemMetadata item, Throwable throwable) {
                Log.error(TAG, "download " + item.getGuid(), throwable);
            }

            // Progress is ignored; the page shows no per-item progress.
            @Override
            public void onProgress(MakeupItemMetadata item, double percentage) {
            }
        });
        // Recorded before start so onDestroy can cancel it even if the page closes while it runs.
        downloaders.add(downloader);
        downloader.start();
        return true;
    }

    /**
     * Opens the web store at the collections URL, then records the visit in preferences before
     * rebinding the tapped row, so the rebind reads the new flag.
     */
    private boolean openPremiumCollections(HolderTypeFactory.TriggerEvent holder) {
        ActivityHelper.openWebStore(this, IAPWebStoreHelper.buildCollectionTypeUrl(), null);
        PreferenceHelper.setPremiumCollectionsVisited(true);
        adapter.notifyItemChanged(holder.getAdapterPosition());
        return true;
    }

    @Override
    protected void onDestroy() {
        // Cancels each download started here so none of them keeps running after the page is gone.
        for (MoreMakeupDownloader downloader : downloaders) {
            downloader.cancel();
        }
        super.onDestroy();
    }

    /**
     * Starts the launcher and finishes this page instead of popping the back stack.
     */
    @Override
    public void handleBackPressed() {
        startActivity(new Intent(getApplicationContext(), LauncherActivity.class));
        finish();
    }
}
