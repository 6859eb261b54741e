/*
 * Runs the live camera's filter row. The view is a horizontal RecyclerView built in code, the
 * ColorEffectAdapter is attached once the activity exists, and each tap goes through selectEffect.
 * selectEffect moves the highlight, stores the chosen effect's name in EffectUtility and asks the
 * camera's live makeup control to refresh its effects, so the preview picks up the new filter.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.panel;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.selfie.EffectUtility;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.livemakeup.LiveMakeupPanel;
import com.pf.ymk.model.BeautyMode;

/**
 * The live camera's color effects (filters): a row of effect thumbnails; a tap makes the effect
 * the current one and has the camera redraw its effects.
 */
public class EffectsPanel extends LiveMakeupPanel {
    private RecyclerView recyclerView;
    private ColorEffectAdapter adapter;

    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.UNDEFINED;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        recyclerView = new RecyclerView(inflater.getContext());
        recyclerView.setLayoutManager(new LinearLayoutManager(inflater.getContext(), LinearLayoutManager.HORIZONTAL, false));
        return recyclerView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Created here rather than in onCreateView because it needs the activity; recyclerView is
        // already set by then.
        adapter = new ColorEffectAdapter(getActivity(), makeupCamera);
        adapter.setOnTriggerListener(event -> {
            selectEffect(event.getAdapterPosition());
            return true;
        });
        recyclerView.setAdapter(adapter);
        // With nothing selected yet, the first entry is highlighted; this only redraws the cell
        // and does not call selectEffect, so no effect is stored.
        if (adapter.getItemCount() > 0 && !adapter.hasSelection()) {
            adapter.setSelectedPosition(0);
        }
    }

    /** Makes the effect at the position the current one; the first entries have no effect. */
    public void selectEffect(int position) {
        // Taps that come before the adapter exists, and positions out of range, are ignored.
        if (adapter == null || !adapter.isValidPosition(position)) {
            return;
        }
        onItemTriggered();
        adapter.setSelectedPosition(position);
        ColorEffectAdapter.EffectItem item = adapter.getItem3(position);
        // The original entry is stored under the fixed name "original" rather than its title.
        EffectUtility.setCurrentEffect(item.isOriginal() ? "original" : item.getTitle());
        if (makeupCamera != null) {
            makeupCamera.getLiveMakeupCtrl().refreshEffects();
        }
    }

    @Override
    public void reload() {
        if (adapter != null) {
            // Rebinds every cell from the adapter's current data and leaves the selection as it
            // is.
            adapter.notifyDataSetChanged();
        }
    }
}
