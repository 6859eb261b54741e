/*
 * Shows looks in a horizontal RecyclerView. setupViews builds the adapter, wires taps to
 * onLookClick and loads the data through reload. A tapped look's primitive is loaded, turned into
 * an apply input by createLookInput and applied by makeupCamera, and reload also applies once a
 * look named by the activity's intent. All subscriptions go through addDisposable, and onDestroy
 * releases the adapter.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.panel;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.template.PanelDataCenter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.VideoConsultationUtility;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.livemakeup.LiveMakeupPanel;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;
import com.pf.common.rx.RxSchedulers;
import com.pf.makeupcam.camera.ApplyEffectCtrl;
import com.pf.ymk.model.YMKPrimitiveData;
import com.pf.ymk.model.BeautyMode;

/**
 * The live camera's look grid, loaded in one go (the paged one is
 * {@link com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.panel.paging.PagingPanel}).
 * It lists the favorite looks unless a subclass gives another {@link DataPanel}.
 */
public class BasePanel extends LiveMakeupPanel {
    protected RecyclerView recyclerView;
    protected DataPanel<? extends LookEffectItem.BaseItem> lookAdapter;
    private boolean panelEnabled = true;

    /**
     * The apply input of a whole look (its effects come from the look primitive), ready at once.
     */
    public static ListenableFuture<ApplyEffectCtrl.ApplyEffectInput> createLookInput(ApplyEffectCtrl applyEffectCtrl, YMKPrimitiveData.LookPrimitive look) {
        // The future is already complete, so a transformAsync chained on it starts the apply
        // without waiting.
        return Futures.immediateFuture(applyEffectCtrl.newBuilder().setLook(look).build());
    }

    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.UNDEFINED;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        recyclerView = new RecyclerView(inflater.getContext());
        // Looks scroll in one horizontal row, not reversed.
        recyclerView.setLayoutManager(new LinearLayoutManager(inflater.getContext(), LinearLayoutManager.HORIZONTAL, false));
        return recyclerView;
    }

    /** Builds the adapter and loads the grid; subclasses call it once their view exists. */
    protected void setupViews() {
        lookAdapter = createLookAdapter();
        lookAdapter.setOnItemClickListener(this::onLookClick);
        recyclerView.setAdapter(lookAdapter);
        // Reapplies an enabled flag that was set before the view existed.
        setPanelEnabled(panelEnabled);
        // reload needs lookAdapter, so it comes last.
        reload();
    }

    protected DataPanel<? extends LookEffectItem.BaseItem> createLookAdapter() {
        return new LookGuidPanel(this, makeupCamera);
    }

    /** A tap on a look of an enabled grid selects its cell and applies the look to the camera. */
    private boolean onLookClick(View view, int position) {
        if (!panelEnabled) {
            return false;
        }
        lookAdapter.setSelectedPosition(position);
        // The cell is selected before the look loads. Loading, building the input and applying run
        // as one chain on the direct executor, so the apply starts on whichever thread delivered
        // the primitive; load errors go to ERROR_CONSUMER.
        addDisposable(((LookEffectItem) lookAdapter.getItem(position)).loadPrimitive().subscribe(look -> Futures.transformAsync(
                createLookInput(makeupCamera.getApplyEffectCtrl(), look), makeupCamera::applyEffect, MoreExecutors.directExecutor()), RxSchedulers.ERROR_CONSUMER));
        return true;
    }

    @Override
    public void reload() {
        // Before setupViews there is nothing to load, and the intent's look is left for a later
        // reload.
        if (lookAdapter == null) {
            return;
        }
        // The completion handler is empty; only errors are handled.
        addDisposable(lookAdapter.reload().subscribe(() -> {
        }, RxSchedulers.ERROR_CONSUMER));
        // A call's try-on of a look (its "Guid" with IS_APPLY_EFFECT) is applied as a tap applies it; one not on the device fails it.
        Intent intent = getActivity() == null ? null : getActivity().getIntent();
        if (intent != null && intent.getBooleanExtra("IS_APPLY_EFFECT", false)) {
            // The flag is removed before loading, so a later reload doesn't apply the same look
            // again. firstOrError takes one emission, and its error goes to onApplyFailed.
            intent.removeExtra("IS_APPLY_EFFECT");
            addDisposable(PanelDataCenter.loadLookPrimitive(intent.getStringExtra("Guid")).firstOrError().subscribe(look -> Futures.transformAsync(
                    createLookInput(makeupCamera.getApplyEffectCtrl(), look), makeupCamera::applyEffect, MoreExecutors.directExecutor()),
                    VideoConsultationUtility.getInstance()::onApplyFailed));
        }
    }

    /** The panel shows a tab of favorite looks. */
    public boolean hasFavoriteTab() {
        return false;
    }

    /** A disabled grid is dimmed and ignores taps. */
    public void setPanelEnabled(boolean enabled) {
        panelEnabled = enabled;
        if (recyclerView != null) {
            recyclerView.setEnabled(enabled);
            // The flag is stored even before the view exists, and setupViews applies it then.
            recyclerView.setAlpha(enabled ? 1.0F : 0.5F);
        }
    }

    public boolean isPanelEnabled() {
        return panelEnabled;
    }

    @Override
    public void onDestroy() {
        // The adapter is released before the base class's teardown; it is null when setupViews
        // never ran.
        if (lookAdapter != null) {
            lookAdapter.release();
        }
        super.onDestroy();
    }
}
