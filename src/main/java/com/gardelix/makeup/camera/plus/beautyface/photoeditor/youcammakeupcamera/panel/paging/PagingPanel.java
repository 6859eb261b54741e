/*
 * Runs the live camera's paged look list. onCreateView makes a horizontal RecyclerView,
 * onActivityCreated attaches the adapter and starts reload, and reload sets loaded once the
 * adapter finishes, then tries the pending selection. The adapter pages in look ids and calls
 * loadItems, which turns each id into a row, using the shared lists that the adapters fill. The
 * lists and pendingSelection are therefore shared between the panel, its adapter and the row
 * builder.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.panel.paging;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.iap.IAPListingHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.livemakeup.LiveMakeupPanel;
import com.pf.common.rx.RxSchedulers;
import com.pf.ymk.model.BeautyMode;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.android.schedulers.AndroidSchedulers;
import util.paging.PagingUtils;

/**
 * The live camera's look list, loaded page by page: the collections the user may download, a
 * divider, then premium and downloaded looks. It keeps what the list was built from (the lists
 * below) for its adapter, and builds the rows of the looks the adapter pages in.
 */
public class PagingPanel extends LiveMakeupPanel implements PagingUtils.Loader<String, LookEffectItem.BaseItem> {

    /**
     * Fixed ids that createItem turns into the original-look row and the divider row rather than
     * treating them as looks.
     */
    static final String ORIGINAL_LOOK_ID = "default_original_looks";
    static final String COLLECTION_DIVIDER_ID = "collection_divider";

    /** A look to select once the list has loaded, with the collection it belongs to. */
    public static final class LookSelection {
        public final String lookGuid;
        public final String collectionGuid;
        /** The look is not shown in the list by itself, only inside its collection. */
        public final boolean insideCollection;

        public LookSelection(String lookGuid, String collectionGuid, boolean insideCollection) {
            this.lookGuid = lookGuid;
            this.collectionGuid = collectionGuid;
            this.insideCollection = insideCollection;
        }
    }

    // ---- what the list is built from; the adapters fill these ----
    final List<IAPListingHelper.ListingItem> collectionListings = new ArrayList<>();
    final List<String> shopCollectionGuids = new ArrayList<>();
    final List<String> defaultSourceIds = new ArrayList<>();
    final List<String> shopItemIds = new ArrayList<>();
    final List<String> defaultLookIds = new ArrayList<>();
    final List<String> premiumLookIds = new ArrayList<>();
    final List<String> favoriteLookIds = new ArrayList<>();

    protected LookEffectAdapter<LookEffectItem.BaseItem> lookAdapter;
    /** Selected once the list has loaded. */
    protected LookSelection pendingSelection;
    protected RecyclerView recyclerView;

    /**
     * Volatile, so a read from any thread sees the value the main-thread reload callback wrote
     * last.
     */
    private volatile boolean loaded;
    private boolean redDotVisible;

    /** Selects the pending look in the list, scrolling to it. */
    protected final Runnable applyLookRunnable = new Runnable() {
        @Override
        public void run() {
            LookSelection selection = pendingSelection;
            if (selection == null || lookAdapter == null) {
                return;
            }
            // A look shown only inside its collection is found by the collection's guid; otherwise
            // its own guid is tried first, then the collection's.
            int position = lookAdapter.indexOfLook(selection.insideCollection ? selection.collectionGuid : selection.lookGuid);
            if (position < 0 && selection.collectionGuid != null) {
                position = lookAdapter.indexOfLook(selection.collectionGuid);
            }
            if (position >= 0) {
                // The pending selection is cleared only once its row is found; if it is missing,
                // the selection stays for the next reload to try again.
                pendingSelection = null;
                lookAdapter.activateItem(position);
                if (recyclerView != null) {
                    recyclerView.scrollToPosition(position);
                }
            }
        }
    };

    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.UNDEFINED;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // A horizontal list that does not run reversed.
        recyclerView = new RecyclerView(inflater.getContext());
        recyclerView.setLayoutManager(new LinearLayoutManager(inflater.getContext(), LinearLayoutManager.HORIZONTAL, false));
        return recyclerView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The adapter exists only from here on, so reload and applyLookRunnable return without
        // doing anything before this.
        lookAdapter = createLookAdapter();
        recyclerView.setAdapter(lookAdapter);
        loadInitialPanel();
    }

    protected LookEffectAdapter<LookEffectItem.BaseItem> createLookAdapter() {
        return new LookPagingPanel(this, makeupCamera);
    }

    /** Loads the list, then selects the pending look. */
    protected void loadInitialPanel() {
        reload();
    }

    @Override
    public void reload() {
        if (lookAdapter == null) {
            return;
        }
        // Cleared before the reload starts, so isLoaded reports false until this reload completes.
        loaded = false;
        // The callback runs on the main thread and is registered through addDisposable; errors go
        // to the shared error consumer and leave loaded false.
        addDisposable(lookAdapter.reload()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(() -> {
                    loaded = true;
                    applyLookRunnable.run();
                }, RxSchedulers.ERROR_CONSUMER));
    }

    /** The "more premium looks" button; subclasses that sell looks open their store. */
    protected View.OnClickListener createMorePremiumListener() {
        return v -> {
        };
    }

    /** Stops a look download the panel started; true when one was running. */
    protected boolean cancelDownloadTask() {
        return false;
    }

    /** Whether the user can page through the list with the arrows. */
    protected boolean isNavigationEnabled() {
        return false;
    }

    /** The collection that holds the look, or null when none of the listed ones does. */
    @Nullable
    protected String findCollectionGuid(String lookGuid) {
        // The first listing whose payload holds the look wins; listings with no payload or no
        // sub-items are skipped.
        for (IAPListingHelper.ListingItem item : collectionListings) {
            if (item.getPayload() != null && item.getPayload().subItems != null && item.getPayload().findSubItem(lookGuid) != null) {
                return item.getPayload().collectionGUID;
            }
        }
        return null;
    }

    /** Whether the list has loaded since the last reload. */
    public boolean isLoaded() {
        return loaded;
    }

    /** The list shows a divider between the collections and the premium looks. */
    boolean hasCollectionDivider() {
        // With only collections or only premium looks, no divider is shown.
        return !collectionListings.isEmpty() && !premiumLookIds.isEmpty();
    }

    /** The new-item dot of the premium tab. */
    void setRedDotVisible(boolean visible) {
        redDotVisible = visible;
    }

    public boolean isRedDotVisible() {
        return redDotVisible;
    }

    /** Forgets what the list was built from, before it is built again. */
    void reset() {
        collectionListings.clear();
        premiumLookIds.clear();
        favoriteLookIds.clear();
    }

    @Override
    public boolean onBackPressed() {
        // Back is consumed only when a running download was cancelled; the base panel never has
        // one, so here it always returns false.
        return cancelDownloadTask();
    }

    /** The rows of the given looks, in order: built on the pager's thread. */
    @Override
    public List<LookEffectItem.BaseItem> loadItems(List<String> lookIds) {
        // The result keeps the order and size of lookIds, one row per id.
        List<LookEffectItem.BaseItem> items = new ArrayList<>(lookIds.size());
        for (String id : lookIds) {
            items.add(createItem(id));
        }
        return items;
    }

    private LookEffectItem.BaseItem createItem(String id) {
        // The checks run in order: the fixed ids, then collection guids, then premium ids, so an
        // id found in a collection listing becomes a collection row even if it is also a premium
        // id.
        if (COLLECTION_DIVIDER_ID.equals(id)) {
            return new LookEffectItem.DividerItem();
        }
        if (ORIGINAL_LOOK_ID.equals(id)) {
            return new LookEffectItem.OriginalItem();
        }
        for (IAPListingHelper.ListingItem item : collectionListings) {
            if (item.getPayload() != null && id.equals(item.getPayload().collectionGUID)) {
                return new LookEffectItem.CollectionItem(item.getPayload());
            }
        }
        if (premiumLookIds.contains(id)) {
            String collection = findCollectionGuid(id);
            // A premium look outside every listed collection gets an empty collection guid rather
            // than null.
            return new LookEffectItem.PremiumItem(id, collection != null ? collection : "");
        }
        // Any id not matched above, known or not, becomes a downloaded-look row.
        return new LookEffectItem.DownloadedItem(id);
    }
}
