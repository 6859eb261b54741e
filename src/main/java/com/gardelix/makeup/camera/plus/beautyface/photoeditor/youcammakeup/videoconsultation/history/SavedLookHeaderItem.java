/*
 * Builds the call history header for saved looks and the one row under it. init, refresh and
 * addLookSection all go through loadLooks. loadLooks builds a CallingHistorySavedLooksAdapter on
 * the io scheduler from the signed-in account's id (-1 with no account) and the guest look ids.
 * Back on the main thread it stores the adapter, subscribes to the adapter's size changes and
 * pushes the current count to the listener. addLookSection reuses a stored adapter or loads one,
 * then replaces the sub items with a single LookSectionItem bound to that same adapter, so later
 * count changes reach the listener without a reload. Set the listener before loading, since each
 * load pushes its first count only once.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.videoconsultation.history;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.perfectcorp.model.network.account.UserInfo;
import com.cyberlink.beautycircle.utility.AccountManager;
import com.cyberlink.beautycircle.utility.doserver.DoNetworkBrand;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

/**
 * The header of the looks saved during calls with an advisor; its one sub item is a row that
 * lists the looks. A guest sees the looks of the guest call, a signed-in user the looks stored
 * for the account.
 */
final class SavedLookHeaderItem extends CallHistoryItem {

    /** Told the number of saved looks whenever it changes. */
    interface OnSizeChangedListener {
        /**
         * Called on the main thread with the adapter's item count, once after each load and again
         * on every size change the adapter reports.
         */
        void onItemSizeChanged(int size);
    }

    /**
     * Handed to every adapter built by createAdapter; the constructor also uses it to resolve the
     * header title.
     */
    private final Activity activity;
    private final List<DoNetworkBrand.Look> advisorLooks;
    private final List<String> guestLooks;
    @Nullable
    private OnSizeChangedListener countListener;
    @Nullable
    private CallingHistorySavedLooksAdapter looksAdapter;

    SavedLookHeaderItem(@NonNull Activity activity, @Nullable List<DoNetworkBrand.Look> advisorLooks,
                        @Nullable List<String> guestLooks) {
        // The header's title comes from the string resource of the activity passed in.
        super(activity.getString(R.string.item_look_title));
        this.activity = activity;
        // A null list becomes an immutable empty list; any other list is copied into a new
        // ArrayList, so later edits by the caller don't reach the header.
        this.advisorLooks = advisorLooks == null ? Collections.<DoNetworkBrand.Look>emptyList() : new ArrayList<>(advisorLooks);
        this.guestLooks = guestLooks == null ? Collections.<String>emptyList() : new ArrayList<>(guestLooks);
    }

    void setOnItemCountChangedListener(@Nullable OnSizeChangedListener listener) {
        countListener = listener;
    }

    /** The looks the advisor showed in the calls. */
    List<DoNetworkBrand.Look> getAdvisorLooks() {
        return Collections.unmodifiableList(advisorLooks);
    }

    /** Loads the saved looks (off the main thread) and reports their number on the main thread. */
    Single<CallingHistorySavedLooksAdapter> init() {
        return loadLooks();
    }

    /** Loads the saved looks again, for example after a look was saved or deleted elsewhere. */
    Single<CallingHistorySavedLooksAdapter> refresh() {
        return loadLooks();
    }

    /** Puts the row of saved looks under the header, loading the looks first when needed. */
    Single<CallingHistorySavedLooksAdapter> addLookSection() {
        // A stored adapter skips the io round trip. With none stored, the load's own doOnSuccess
        // (onLooksLoaded) runs before the one below, so the count is reported before the row is
        // added.
        final Single<CallingHistorySavedLooksAdapter> adapter = looksAdapter != null ? Single.just(looksAdapter) : loadLooks();
        return adapter.doOnSuccess(loaded -> {
            // Clearing first keeps exactly one row under the header, however often the section is
            // added.
            clearSubItems();
            addSubItem(new LookSectionItem(loaded));
        });
    }

    private Single<CallingHistorySavedLooksAdapter> loadLooks() {
        // fromCallable defers createAdapter until subscription, so every subscription builds a
        // fresh adapter; subscribing twice loads twice.
        return Single.fromCallable(this::createAdapter)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSuccess(this::onLooksLoaded);
    }

    private CallingHistorySavedLooksAdapter createAdapter() {
        // Runs on the io thread. With no account, -1 is passed as the customer id; the guest look
        // ids are always passed as given.
        final UserInfo account = AccountManager.getAccountInfo();
        final long customerId = account != null ? account.id : -1L;
        return new CallingHistorySavedLooksAdapter(activity, customerId, guestLooks);
    }

    private void onLooksLoaded(CallingHistorySavedLooksAdapter adapter) {
        looksAdapter = adapter;
        // From now on the adapter's size changes reach the count listener through notifyCount.
        adapter.setSizeChangedListener(this::notifyCount);
        // Pushes the freshly loaded count once, even when it is 0.
        notifyCount(adapter.getItemCount());
    }

    private void notifyCount(int count) {
        if (countListener != null) {
            countListener.onItemSizeChanged(count);
        }
    }

    /** The row that lists the saved looks side by side. */
    private static final class LookSectionItem extends eu.davidea.flexibleadapter.items.AbstractFlexibleItem {
        /**
         * The same adapter the header stores, so the row and the count listener see one list.
         */
        private final CallingHistorySavedLooksAdapter adapter;

        LookSectionItem(CallingHistorySavedLooksAdapter adapter) {
            this.adapter = adapter;
        }

        @Override
        public int getLayoutRes() {
            return R.layout.history_saved_look_section;
        }

        @Override
        public RecyclerView.ViewHolder createViewHolder(final View view, final FlexibleAdapter flexibleAdapter) {
            return new LookSectionHolder(view, flexibleAdapter);
        }

        /**
         * Every bind sets the shared adapter on the row's RecyclerView, so a recycled holder
         * always shows the current list.
         */
        @Override
        public void bindViewHolder(final FlexibleAdapter flexibleAdapter, final RecyclerView.ViewHolder holder,
                                   final int position, final List payloads) {
            ((LookSectionHolder) holder).recyclerView.setAdapter(adapter);
        }

        /** Identity equality: each header has its own row. */
        @Override
        public boolean equals(Object obj) {
            return this == obj;
        }
    }

    /**
     * Holds the row's inner RecyclerView; it is found once per holder rather than on each bind.
     */
    private static final class LookSectionHolder extends eu.davidea.viewholders.FlexibleViewHolder {
        final RecyclerView recyclerView;

        LookSectionHolder(View view, FlexibleAdapter adapter) {
            super(view, adapter);
            recyclerView = (RecyclerView) view.findViewById(R.id.bc_flexible_recyclerview);
            // A horizontal, non-reversed layout is set once when the holder is created, which lays
            // the looks out side by side.
            recyclerView.setLayoutManager(new LinearLayoutManager(view.getContext(), LinearLayoutManager.HORIZONTAL, false));
        }
    }
}
