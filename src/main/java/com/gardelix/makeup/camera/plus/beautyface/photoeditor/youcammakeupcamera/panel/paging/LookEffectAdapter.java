/*
 * Turns a paged list of look keys into RecyclerView rows for the camera look panel: key 0 is the
 * original look, followed by collections and a divider, shop collections, downloaded looks and
 * default looks. Collection items add sub-item rows, so indexOfLook, getItemCount and locate
 * convert between rows and key indexes by adding sub-item counts. reload gathers shop, IAP and
 * look GUIDs, builds the key list and installs a new PagingUtils whose loaded items arrive through
 * onItemsLoaded; prepareUpdate and checkDefaultsChanged tell whether a reload is due. Deletion
 * removes the look or collection, its key and row, then tidies the divider.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.panel.paging;

import android.text.TextUtils;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;

import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableList.Builder;
import com.google.common.collect.Lists;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.AppSchedulers;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.preference.PreferenceStore;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.preference.PreferenceHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.preference.QuickLaunchPreferenceHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.template.PanelDataCenter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.template.PanelDataCenter.SupportMode;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.event.shop.CloudLookManager;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.event.shop.ShopItem;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.iap.CheckPurchaseTask;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.iap.IAPInfo;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.iap.IAPInplaceHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.iap.IAPListingHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.iap.MakeupCollectionDownloader;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.LiveCameraView;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.panel.paging.LookEffectItem.BaseItem;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.panel.paging.LookEffectItem.CollectionItem;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.panel.paging.LookEffectItem.PlaceholderItem;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupconsultation.ConsultationLookHowToUnit;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupconsultation.ConsultationModeUnit;
import com.pf.common.checks.Checks;
import com.pf.common.rx.RxSchedulers;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;
import com.pf.ymk.model.YMKPrimitiveData;
import com.pf.ymk.model.YMKPrimitiveData.SourceType;

import io.reactivex.disposables.Disposable;
import io.reactivex.Single;
import io.reactivex.SingleSource;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import util.paging.PagingUtils;

/**
 * Rows come from pagingUtils rather than from the list given to the FlexibleAdapter constructor,
 * because getItem and getItemCount are overridden to walk the paging keys.
 */
public class LookEffectAdapter<T extends LookEffectItem.BaseItem> extends eu.davidea.flexibleadapter.FlexibleAdapter implements PagingUtils.Listener<LookEffectItem.BaseItem> {
    /**
     * Look id that indexOfDefault searches for; setEditing replaces it with the look selected when
     * editing starts.
     */
    private String originalLookId = PagingPanel.ORIGINAL_LOOK_ID;
    /**
     * Null until setLookItems runs; getItemCount, getLookCount and indexOfLook treat null as an
     * empty list.
     */
    private PagingUtils<String, LookEffectItem.BaseItem> pagingUtils;
    private ConsultationLookHowToUnit.OnItemActivatedListener itemActivatedListener;
    private final PagingPanel dataHolder;
    final LiveCameraView cameraHost;
    /**
     * GUIDs with a download in progress: trackPending adds them, and the download callbacks remove
     * them on completion or file deletion.
     */
    final Set<String> pendingItems = new HashSet<>();
    /**
     * Read in buildLookList and prepareUpdate, the first of which runs on the database scheduler;
     * volatile makes a write from another thread visible there.
     */
    private volatile boolean showCollections = true;
    private boolean editing;
    TouchListener touchListener = TouchListener.NONE;
    /**
     * Created once with the adapter; every reloadLooks chains from this same Single.
     */
    final Single<Collection<ShopItem>> shopItemsObservable = CloudLookManager.fetchShopItems();

    LookEffectAdapter(PagingPanel dataHolder, LiveCameraView cameraHost) {
        super(new ArrayList<>());
        this.dataHolder = dataHolder;
        this.cameraHost = cameraHost;
    }

    PagingPanel getDataHolder() {
        return dataHolder;
    }

    void markPending(String guid) {
        pendingItems.add(guid);
    }

    void unmarkPending(String guid) {
        pendingItems.remove(guid);
    }

    /**
     * Compares against the row count, which includes collection sub-item rows, not against the
     * number of keys.
     */
    boolean isValidPosition(int position) {
        return position > -1 && position < getItemCount();
    }

    // -------------------------------------------------- 功能菜单 --------------------------------------------------

    void setShowCollections(boolean showCollections) {
        this.showCollections = showCollections;
    }

    boolean isShowCollections() {
        return showCollections;
    }

    boolean isNewFlagEnabled() {
        return false;
    }

    // -------------------------------------------------- 选择状态 --------------------------------------------------

    public int indexOfLook(String lookId) {
        // Walks the keys in order, tracking the row each occupies; a collection row is followed by
        // its sub-item rows. Example: keys [original, C, divider, X] with C expanded over
        // sub-items a and b give original 0, C 1, a 2, b 3, divider 4, X 5. Returns -1 when
        // nothing matches or no keys are loaded.
        int position = 0;
        int size = getLookCount();
        if (pagingUtils != null && size > 0) {
            for (int i = 0; i < size; i++) {
                if (Checks.isEqual(lookId, pagingUtils.getKeys().get(i))) {
                    return position;
                }
                // Keys 1 to collectionListings.size() follow the original look and hold the
                // collections when they are shown; the instanceof test skips keys there that are
                // not collections or whose item has not loaded yet.
                if (!CollectionUtils.isEmpty(dataHolder.collectionListings) && i > 0 && i <= dataHolder.collectionListings.size()) {
                    Optional<BaseItem> baseItem = pagingUtils.getItem(i);
                    BaseItem item = baseItem.isPresent() ? baseItem.get() : null;
                    if (item instanceof CollectionItem) {
                        CollectionItem collectionItem = (CollectionItem) item;
                        // Sub-item rows are counted for every collection, as getItemCount and locate add
                        // getSubItemsCount() rows without checking isExpanded().
                        if (collectionItem.isExpanded()) {
                            for (BaseItem subItem : collectionItem.getSubItems()) {
                                position++;
                                if (Checks.isEqual(subItem.getId(), lookId)) {
                                    return position;
                                }
                            }
                        } else {
                            position += collectionItem.getSubItemsCount();
                        }
                    }
                }
                // Moves past the key's own row, so together with any sub-item rows added above,
                // position now points at the next key's row.
                position++;
            }
        }
        return -1;
    }

    public int getLookCount() {
        // Counts keys, while getItemCount counts rows including collection sub-items.
        return pagingUtils != null ? pagingUtils.size() : 0;
    }

    public int getSelectedPosition() {
        // getSelectedPositions().get(0) holds the first selected row, so with several rows selected only the first
        // one is reported.
        return getSelectedItemCount() > 0 ? (Integer) getSelectedPositions().get(0) : -1;
    }

    public int indexOfDefault() {
        return indexOfLook(originalLookId);
    }

    /**
     * Selects the row, redraws all rows and reports the look id to the listener, or an empty
     * string when no item resolves.
     */
    void activateItem(int position) {
        if (!isValidPosition(position)) {
            // An invalid position clears the selection and skips the listener call.
            clearSelection();
            return;
        }
        toggleSelection(position);
        notifyDataSetChanged();
        BaseItem lookEffectItem = getLookItem(position);
        String lookId = lookEffectItem != null ? lookEffectItem.getId() : "";
        if (itemActivatedListener != null) {
            itemActivatedListener.onItemActivated(lookId);
        }
    }

    @Override
    public eu.davidea.flexibleadapter.items.IFlexible getItem(int position) {
        return getLookItem(position);
    }

    @Override
    public void onItemsLoaded(List list) {
        // Called by PagingUtils once a batch of items has loaded for its keys; the list is handed
        // to FlexibleAdapter.
        updateDataSet(list);
    }

    @Override
    public int getItemCount() {
        // Sums one row per key plus the sub-item count of each loaded collection in the collection
        // key range.
        if (pagingUtils == null) {
            return 0;
        }
        int count = 0;
        for (int i = 0; i < pagingUtils.size(); i++) {
            if (!CollectionUtils.isEmpty(dataHolder.collectionListings) && i > 0 && i <= dataHolder.collectionListings.size()) {
                Optional<BaseItem> baseItem = pagingUtils.getItem(i);
                BaseItem item = baseItem.isPresent() ? baseItem.get() : null;
                // Example: keys [original, C, divider, X] where C has getSubItemsCount()==2 gives 1 + (2+1) + 1 +
                // 1 = 6 rows.
                if (item instanceof CollectionItem)
                    count += ((CollectionItem) item).getSubItemsCount();
            }
            count++;
        }
        return count;
    }

    // -------------------------------------------------- 数据 --------------------------------------------------

    private Pair<Integer, Integer> locate(int lookPosition) {
        // Maps a row to (key index, sub-item index), with -1 as the second value for a key's own
        // row and (-1, -1) past the end. Example with keys [original, C, divider, X] and C having
        // 2 sub-items: row 0 gives (0,-1), row 1 (1,-1), row 2 (1,0), row 3 (1,1), row 4 (2,-1),
        // row 5 (3,-1), row 6 (-1,-1). With no keys loaded the loop does not run.
        int count = 0;
        for (int i = 0; i < getLookCount(); i++) {
            if (!CollectionUtils.isEmpty(dataHolder.collectionListings) && i > 0 && i <= dataHolder.collectionListings.size()) {
                Optional<BaseItem> baseItem = pagingUtils.getItem(i);
                BaseItem item = baseItem.isPresent() ? baseItem.get() : null;
                if (item instanceof CollectionItem) {
                    CollectionItem collectionItem = (CollectionItem) item;
                    // With the rows before this collection in count, rows count+1..count+getSubItemsCount() are
                    // its sub-items. For example, with count=1 and getSubItemsCount()=2, rows 2 and 3 map to
                    // (i,0) and (i,1).
                    if (collectionItem.getSubItemsCount() + count >= lookPosition) { // find the look in collection
                        // When lookPosition equals count this yields -1, so the collection's own
                        // row resolves to its key like any other row.
                        return new Pair<>(i, lookPosition - count - 1);
                    } else {
                        count += collectionItem.getSubItemsCount();
                    }
                }
            }

            if (count == lookPosition) { // the position is at look header.
                return new Pair<>(i, -1);
            } else {
                count++;
            }
        }
        return new Pair<>(-1, -1);
    }

    /**
     * Resolves a row through locate: a sub-item index picks from the collection's sub-items;
     * otherwise the loaded item for the key is returned, or a PlaceholderItem carrying the key
     * when the pager has not loaded it. Rows that locate cannot place, and any exception while
     * building the placeholder, yield a placeholder for the original look.
     */
    public BaseItem getLookItem(int position) {
        final Pair<Integer, Integer> pair = locate(position);
        if (pair.first >= 0) {
            Optional<BaseItem> baseItemOptional = pagingUtils.getItem(pair.first);
            if (pair.second >= 0 && baseItemOptional.isPresent() && baseItemOptional.get() instanceof CollectionItem) {
                CollectionItem collectionItem = (CollectionItem) baseItemOptional.get();
                return (LookEffectItem.BaseItem) collectionItem.getSubItems().get(pair.second);
            }
            try {
                return baseItemOptional.isPresent() ? baseItemOptional.get()
                        : new PlaceholderItem(isValidPosition(pair.first)
                        ? pagingUtils.getKeys().get(pair.first)
                        : PagingPanel.ORIGINAL_LOOK_ID);
            } catch (Throwable e) {
                Log.debug("LookEffectAdapter", "", e);
                return new PlaceholderItem(PagingPanel.ORIGINAL_LOOK_ID);
            }
        }
        return new PlaceholderItem(PagingPanel.ORIGINAL_LOOK_ID);
    }

    public void setItemEnabled(int position, boolean enabled) {
        BaseItem lookEffectItem = Checks.checkNotNull(getLookItem(position));
        lookEffectItem.setEnabled(enabled);
    }

    String getItemGuid(int position) {
        BaseItem lookEffectItem = Checks.checkNotNull(getLookItem(position));
        return lookEffectItem.getId();
    }

    /**
     * Collections go through removeCollectionItem and other looks through removeItem; callback
     * runs when removal finishes, and at once if the row resolves to no item.
     */
    void deleteItem(final int position, final FinishCallback callback) {
        LookEffectItem.BaseItem item = getLookItem(position);
        if(item == null){
            callback.doFinally();
            return;
        }

        if (item.lookType == LookType.MAKEUP_COLLECTION) {
            removeCollectionItem(item, position, callback);
        }else {
            removeItem(item, position, callback);
        }
    }
    private void removeItem(final LookEffectItem item, final int position, final FinishCallback callback) {
        // The subscription is handed to the panel for disposal; doFinally runs onItemRemoved on
        // the main thread after success or error, so the row is removed and callback runs even
        // when the stored look fails to delete.
        dataHolder.addDisposable(PanelDataCenter.deleteLook(item.getId(), item.getSource(),false)
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .doFinally(() -> onItemRemoved(item, position, callback))
                .subscribe(this::onDeleteResult, LookEffectAdapter::onDeleteError)
        );
    }
    private void onItemRemoved(LookEffectItem item, int position, FinishCallback callback) throws Exception {
        item.setNew(false);
        // The row is removed only when the key was actually in the pager; position is the row
        // given to deleteItem.
        if ( pagingUtils.remove(item.getId())) {
            removeItem(position);
        }
        // CloudLookManager is told about a deleted shop look only when it still lists that look.
        if (item.isShop() && CloudLookManager.containsLook(item.getId())) {
            CloudLookManager.onLookDeleted(item.getId());
        }
        // Only panels showing a divider need it tidied after a single look is deleted.
        if (dataHolder.hasCollectionDivider()) {
            cleanupDivider();
        }
        callback.doFinally();
    }

    /**
     * The Boolean from deleteLook decides whether the panel's red dot is hidden.
     */
    private void onDeleteResult(Boolean hideRedDot) throws Exception {
        Log.debug("LookEffectAdapter", "deleteItem succeed hide red dot: " + hideRedDot);
        if (hideRedDot) {
            dataHolder.setRedDotVisible(false);
        }
    }

    private static void onDeleteError(Throwable throwable) throws Exception {
        Log.error("LookEffectAdapter", "deleteItem error: ", throwable);
    }

    private void removeCollectionItem(final LookEffectItem item, final int position, final FinishCallback callback) {
        // Unlike removeItem, onCollectionRemoved runs only on completion: an error goes to
        // RxSchedulers.ERROR_CONSUMER, the row stays and callback is not called.
        dataHolder.addDisposable(PanelDataCenter.deleteCollection(item.getId())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .doOnComplete(() -> onCollectionRemoved(item, position, callback))
                .subscribe(io.reactivex.internal.functions.Functions.EMPTY_ACTION, RxSchedulers.ERROR_CONSUMER)
        );
    }

    private void onCollectionRemoved(LookEffectItem item, int position, FinishCallback callback) throws Exception {
        if ( pagingUtils.remove(item.getId())) {
            removeItem(position);
        }
        // Removing a collection can leave the divider directly after the original look, which
        // cleanupDivider then drops.
        cleanupDivider();
        PreferenceHelper.removeCollectionGuid(item.getId());
        callback.doFinally();
    }

    private void cleanupDivider() {
        // Row of the divider, or -1 when no divider key exists.
        final int dividerPosition = indexOfLook(PagingPanel.COLLECTION_DIVIDER_ID);
        // 当系统删除 divider 上一个位置的 collection item，或当在collection item删除最后一个item时，不应该存在divider
        if(dividerPosition -1 > 0) {
            BaseItem item = getLookItem(dividerPosition - 1);
            if (item != null && item.lookType == LookType.MAKEUP_COLLECTION) {
                CollectionItem collectionItem = (CollectionItem) item;
                LookEffectItem.BaseItem lastDataItem = (LookEffectItem.BaseItem) collectionItem.getSubItems().get(collectionItem.getSubItems().size() - 1);
                if (lastDataItem.lookType == LookType.DIVIDER)
                    collectionItem.getSubItems().remove(lastDataItem);
            }
        }
        // The divider key is dropped when it is the last key, or when it sits at key 1 right after
        // the original look. Example: keys [original, divider, X] lose the divider; keys
        // [original, C, divider, X] keep it.
        if (Checks.isEqual( pagingUtils.getKeys().get( pagingUtils.size() - 1), PagingPanel.COLLECTION_DIVIDER_ID)
                || ( pagingUtils.getKeys().size() > 1 && Checks.isEqual( pagingUtils.getKeys().get(1), PagingPanel.COLLECTION_DIVIDER_ID))) {
            // Remove items
            pagingUtils.remove(PagingPanel.COLLECTION_DIVIDER_ID);
            removeItem(dividerPosition);
        }
    }

    void clearNewFlag(int position) {
        // Gated by isNewFlagEnabled, which returns false in this class.
        if (!isNewFlagEnabled())
            return;
        BaseItem item = getLookItem(position);
        if (item == null)
            return;
        item.setNew(false);
    }

    // -------------------------------------------------- 加载 --------------------------------------------------
    Single<Boolean> prepareUpdate() {
        // Rebuilds the key list in the order buildLookList uses but without key 0, so its size can
        // be compared with getItemCount() - 1. Returns TRUE when the sizes differ; otherwise the
        // selected look's stored version is compared.
        List<String> keys = new ArrayList<>();
        if (!QuickLaunchPreferenceHelper.QuickLaunchSettings2.isConsultationModeEnabled()) {
            if (showCollections && !IAPInfo.getInstance().isPurchased()) {
                // Holds each collection GUID plus its unchanged sub-item GUIDs, matching the
                // collection's sub-item rows in the count.
                List<String> guids = getSelectedGuids();
                keys.addAll(guids);
                if (!CollectionUtils.isEmpty(guids)) {
                    keys.add(PagingPanel.COLLECTION_DIVIDER_ID);
                }
            }
            keys.addAll(getShopCollectionGuids());
        }
        keys.addAll(excludeShopItems(PanelDataCenter.getLookGuids(getLookTypes(),
                ImmutableList.of(SupportMode.ALL.name(), SupportMode.LIVE.name()), SourceType.DOWNLOAD)));
        keys.addAll(PanelDataCenter.getLookGuidsBySourceTypes(ImmutableList.of(SourceType.DEFAULT),
                ImmutableList.of(SupportMode.ALL, SupportMode.LIVE)));

        // 如果 列表数量 前后不一样 直接更新
        if (keys.size() != getItemCount() - 1) {
            // Example: one collection with 2 sub-items, a divider, 3 downloaded and 2 default
            // looks give 1+2+1+3+2 = 9 keys against 10 rows minus the original; if one sub-item's
            // download state has changed it drops out, leaving 8 and forcing an update.
            return Single.just(Boolean.TRUE);
        }

        // The version check reads the database, so it runs on the database scheduler.
        return Single.fromCallable(this::isSelectedLookStale).subscribeOn(AppSchedulers.DATABASE);
    }

    protected List<String> getSelectedGuids() {
        // For each collection listing, adds its GUID and, when its row holds a loaded
        // CollectionItem, the GUID of each sub-item whose downloaded state still equals
        // isDataLoaded; a sub-item whose state has changed is left out, so prepareUpdate's count
        // differs. Each check blocks the calling thread through blockingGet.
        final List<String> lookList = new ArrayList<>();
        // 收藏夹内容是否改变。
        for (IAPListingHelper.ListingItem collectionItem : dataHolder.collectionListings) {
            lookList.add(collectionItem.getPayload().collectionGUID);
            final int position = indexOfLook(collectionItem.getPayload().collectionGUID);
            // A placeholder means the collection has not loaded yet, so only its GUID is added.
            if (!(getLookItem(position) instanceof PlaceholderItem)) {
                CollectionItem item = (CollectionItem) getLookItem(position);
                if (item == null)
                    continue;
                // 有一个内容没下载就加入这个guid id, 这样新下载的内容也会被加载
                for (BaseItem subItem : item.getSubItems()) {
                    if (MakeupCollectionDownloader.checkCollectionDownloaded(subItem.getId()).blockingGet() == subItem.isDataLoaded()) {
                        lookList.add(subItem.getId());
                    }
                }
            }
        }
        return lookList;
    }

    Single<Boolean> checkDefaultsChanged() {
        // Emits true when the current DEFAULT and DOWNLOAD look GUIDs differ from those stored by
        // loadDefaults.
        return PanelDataCenter.queryLookGuidsBySourceTypes(getDefaultSourceTypes()).flatMap(this::hasChanged);
    }

    private SingleSource hasChanged(List<String> guids) throws Exception {
        // Example: stored [a, b] and queried [a, c] have equal sizes, but containsAll fails, so
        // the result is true.
        return Single.just(guids.size() != dataHolder.defaultSourceIds.size() || !guids.containsAll(dataHolder.defaultSourceIds));
    }

    List<String> getDefaultSourceTypes() {
        return Lists.newArrayList(SourceType.DEFAULT.name(),
                SourceType.DOWNLOAD.name());
    }

    private boolean isSelectedLookStale() {
        // True when the selected look's loaded data carries a different version from the look now
        // held by PanelDataCenter.
        BaseItem item = getLookItem(getSelectedPosition());
        if (item == null) {
            return false;
        }
        return Float.compare(item.getSourceData().getVersion(), PanelDataCenter
                .getLook(item.getId()).getVersion()) != 0;
    }

    Single<List<String>> reloadLooks() {
        // Resets the current pager, then chains the steps in a fixed order: shop GUIDs and IAP
        // collections are refreshed first, default GUIDs are stored for checkDefaultsChanged, and
        // the collection listings are filled before buildLookList reads them. Single.defer delays
        // reading shopItemsObservable until subscription.
        if ( pagingUtils != null) {
            pagingUtils.reset();
        }
        return Single.defer(this::getShopItems)
                .flatMap(this::refreshShopItems)
                .flatMap(this::loadDefaults)
                .flatMap(this::loadCollectionItems);
    }

    private SingleSource<Collection<ShopItem>> getShopItems() throws Exception {
        return shopItemsObservable;
    }

    private SingleSource<Boolean> refreshShopItems(Collection<ShopItem> shopItems) throws Exception {
        // Fills shopCollectionGuids from CloudLookManager before buildLookList appends them.
        dataHolder.shopCollectionGuids.clear();
        if (CloudLookManager.hasShopItems()) {
            dataHolder.shopCollectionGuids.addAll(getShopCollectionGuids());
        }
        // The Boolean passed on is TRUE once the IAP collections refresh completes; an error there
        // fails the whole reload.
        return IAPInplaceHelper.refreshCollections().andThen(Single.just(Boolean.TRUE));
    }

    private SingleSource<Boolean> loadDefaults(Boolean shopModel) throws Exception {
        return PanelDataCenter.queryLookGuidsBySourceTypes(getDefaultSourceTypes()).map(guids -> storeDefaults(shopModel, guids));
    }

    private Boolean storeDefaults(Boolean shopModel, List<String> guids) throws Exception {
        // Kept in dataHolder so checkDefaultsChanged can later compare against this snapshot.
        dataHolder.defaultSourceIds.clear();
        dataHolder.defaultSourceIds.addAll(guids);
        return shopModel;
    }

    private SingleSource<List<String>> loadCollectionItems(Boolean shopModel) throws Exception {
        // Collections are listed only when nothing has been purchased; otherwise the list stays
        // empty and no collection keys or divider are built.
        dataHolder.collectionListings.clear();
        if (!IAPInfo.getInstance().isPurchased()) {
            dataHolder.collectionListings.addAll(IAPInplaceHelper.getPromotedPayloads(ShopItem.PromotionPlace.PROMOTE_NATURAL));
        }
        // Queries downloaded looks of every type except USERMADE that support ALL or LIVE, on the
        // database scheduler, and builds the key list there.
        return Single.fromCallable(() -> PanelDataCenter.getLookGuids(getLookTypes(), ImmutableList.of(SupportMode.ALL.name(), SupportMode.LIVE.name()),
                SourceType.DOWNLOAD)).subscribeOn(AppSchedulers.DATABASE).map(this::buildLookList);
    }

    private List<String> buildLookList(List<String> list) throws Exception {
        final List<String> defaultLooks = isCollectionVisible() ? PanelDataCenter.getLookGuidsBySourceTypes(ImmutableList.of(SourceType.DEFAULT),
                ImmutableList.of(SupportMode.ALL, SupportMode.LIVE)) : Collections.emptyList();

        dataHolder.shopItemIds.clear();
        dataHolder.shopItemIds.addAll(excludeShopItems(list));
        dataHolder.defaultLookIds.clear();
        dataHolder.defaultLookIds.addAll(defaultLooks);

        // Key order: collection GUIDs and a divider when collections are shown and listed, then
        // shop collections, downloaded non-shop looks and defaults. Example: listings [C1, C2],
        // shop [S], downloaded [A, S] and defaults [D] give [C1, C2, divider, S, A, D];
        // setLookItems later puts the original look in front.
        List<String> result = new LinkedList<>();
        if (showCollections) {
            for (IAPListingHelper.ListingItem item : dataHolder.collectionListings) {
                result.add(item.getPayload().collectionGUID);
            }
            if (!CollectionUtils.isEmpty(dataHolder.collectionListings)) {
                result.add(PagingPanel.COLLECTION_DIVIDER_ID);
            }
        }
        result.addAll(dataHolder.shopCollectionGuids);
        result.addAll(dataHolder.shopItemIds);
        result.addAll(dataHolder.defaultLookIds);
        return result;
    }

    private static List<String> getLookTypes() {
        // Collects the type name of every LookType except USERMADE into an immutable list.
        PanelDataCenter.LookType[] lookTypes = PanelDataCenter.LookType.values();
        Builder<String> builder = new Builder<>();
        for (PanelDataCenter.LookType type : lookTypes) {
            if (type != PanelDataCenter.LookType.USERMADE) {
                builder.add(type.getTypeName());
            }
        }
        return builder.build();
    }

    io.reactivex.Completable reload() {
        // Waits for the purchase check, so loadCollectionItems reads the purchase state after it
        // has finished, loads the keys on the database scheduler, then installs them on the main
        // thread. The Completable completes even when setLookItems returns false.
        return CheckPurchaseTask.INSTANCE.getCompletable()
                .andThen(reloadLooks().subscribeOn(AppSchedulers.DATABASE)
                        .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                        .map(this::setLookItems)
                        .toCompletable());
    }

    private boolean setLookItems(List<String> lookIds) {
        try {
            // The selected look's GUID is read from the old pager before it is replaced, because
            // row positions can change with the new keys.
            BaseItem item = getSelectedPosition() != -1 ? getLookItem(getSelectedPosition()) : null;
            String guid = item != null  ? item.getId() : "";
            List<String> newLookIds = new LinkedList<>();
            // Key 0 is always the original look, which the collection index range and the getItemCount() - 1
            // in prepareUpdate rely on.
            newLookIds.add(PagingPanel.ORIGINAL_LOOK_ID);
            newLookIds.addAll(lookIds);
            // dataHolder loads items for the new keys and this adapter receives them through
            // onItemsLoaded.
            pagingUtils = new PagingUtils<>(newLookIds, dataHolder);
            pagingUtils.setLoader(dataHolder);
            pagingUtils.setListener(this);
            if (!TextUtils.isEmpty(guid)) {
                // found the position by GUID in case the items are dynamically changed.
                activateItem(indexOfLook(guid));
            }
            return true;
        } catch (Throwable throwable) {
            // A failure is only logged; false is returned and reload still completes.
            Log.debug("LookEffectAdapter", "setLookItems failed! ", throwable);
            return false;
        }
    }

    private static boolean isCollectionVisible() {
        // True when consultation mode is off or the current brand supports looks, and preferences
        // are not restricted; buildLookList adds default looks only then.
        return (!QuickLaunchPreferenceHelper.QuickLaunchSettings2.isConsultationModeEnabled()
                || ConsultationModeUnit.getCurrentBrand().supportsLooks())
                && !PreferenceStore.getInstance().isRestricted();
    }

    boolean isEditing() {
        return editing;
    }

    void setEditing(boolean editing) {
        this.editing = editing;
        // The selected row is mapped to its look, so collection sub-item rows before it are
        // taken into account.
        if (editing && !CollectionUtils.isEmpty(pagingUtils.getKeys())) {
            int position = getSelectedPosition();
            if (isValidPosition(position)) {
                // indexOfDefault then points at this look.
                originalLookId = getItemGuid(position);
            }
        }
        // Selection mode 0 while editing and 1 otherwise; notifyDataSetChanged rebinds every row
        // for the new state.
        setMode(editing ? 0 : 1);
        notifyDataSetChanged();
    }

    io.reactivex.Observable<List<YMKPrimitiveData.LookPrimitive>> getLookDataList() {
        // Requests primitives for every key, including the original look, divider and collection
        // keys.
        return PanelDataCenter.getLookPrimitives(pagingUtils.getKeys());
    }

    public static boolean isCustomLook(YMKPrimitiveData.LookPrimitive dataItem) {
        return dataItem.getSourceType() == SourceType.CUSTOM;
    }

    private static Collection<String> getShopCollectionGuids() {
        Collection<String> guids = new ArrayList<>();
        for (ShopItem item : CloudLookManager.getShopItems()) {
            guids.add(item.getGuid());
        }
        return guids;
    }

    private static Collection<String> excludeShopItems(Collection<String> lookGuids) {
        // Returns the input itself when there are no shop items; otherwise a copy without GUIDs
        // that match a shop item's GUID ignoring case. Each shop item removes at most one entry.
        // Example: [a, B, c] with shop GUID b yields [a, c].
        if (!CloudLookManager.hasShopItems()) {
            return lookGuids;
        }
        Collection<ShopItem> items = CloudLookManager.getShopItems();
        Collection<String> guids = new ArrayList<>();
        guids.addAll(lookGuids);
        for (ShopItem item : items) {
            for (String guid : lookGuids) {
                // A shop item with an empty GUID matches nothing.
                if (!TextUtils.isEmpty(item.getGuid())
                        && item.getGuid().equalsIgnoreCase(guid)) {
                    guids.remove(guid);
                    break;
                }
            }
        }
        return guids;
    }

    void setItemActivatedListener(ConsultationLookHowToUnit.OnItemActivatedListener itemActivatedListener) {
        this.itemActivatedListener = itemActivatedListener;
    }

    void setTouchListener(TouchListener listener) {
        this.touchListener = listener;
    }

    // touch控制器
    interface TouchListener {
        /**
         * Default listener that never consumes a touch.
         */
        TouchListener NONE = (view, motionEvent, position) -> ignoreTouch(view, motionEvent, position);

        // return value should be consumed touch or not
        boolean onTouch(View view, MotionEvent motionEvent, int position);

        static boolean ignoreTouch(View view, MotionEvent motionEvent, int position) {
            return false;
        }
    }

    void trackPending(Disposable disposable, String guid) {
        // Marks the GUID pending until a download callback unmarks it, and lets the panel dispose
        // the download subscription.
        markPending(guid);
        dataHolder.addDisposable(disposable);
    }

    interface FinishCallback {
        /**
         * Called once a deletion has been handled: for single looks also after a failed delete,
         * for collections only after success.
         */
        void doFinally();
    }
}
