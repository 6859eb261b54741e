/*
 * Base class for one eyelash sub-panel. It finds a RecyclerView inside a container view and builds
 * a SkuUnit for a single ItemSubType. When a sku is selected, the callback first refreshes the
 * host's sku panel and then calls the subclass's onSelectionChanged. The load methods run SkuUnit
 * or PanelDataCenter queries in a BackgroundTask and return the outcome as ListenableFutures.
 * Pattern, palette, selection and change state are all read from and written to the one shared
 * SkuUnit. Subclasses supply isSupported and onSelectionChanged.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.ng.eyelashes;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.sku.SkuMetadata;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.status.SessionState;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.template.PanelDataCenter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.BusySession;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.sku.SkuItemBinder;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.sku.SkuUnit;
import com.pf.common.futures.FutureCallback2;
import com.pf.common.utility.BackgroundTask;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.ItemSubType;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.List;

abstract class EyelashesPanel
{
    private final EyelashesPanel2 host;
    private final View container;
    protected final RecyclerView recyclerView;
    private final SkuUnit skuManager;
    private final SkuItemBinder skuHelper;

    /**
     * viewId must name a view inside view, and that container must hold R.id.itemGridView, because
     * both lookups are dereferenced at once. refresh only decides whether enableRefresh is called
     * on the builder.
     */
    protected EyelashesPanel(EyelashesPanel2 panel, View view, int viewId,
            ItemSubType type, boolean refresh)
    {
        host = panel;
        container = view.findViewById(viewId);
        recyclerView = (RecyclerView) container.findViewById(R.id.itemGridView);
        // With no item animator, item changes are applied at once and not animated.
        recyclerView.setItemAnimator(null);
        // The lambda calls the private onSkuSelected through this local. The callback is set on
        // the builder before skuManager is assigned.
        EyelashesPanel self = this;
        SkuUnit.SkuUnitBuilder builder = new SkuUnit.SkuUnitBuilder(host, container)
                .setSubTypes(type)
                .setActionCallback((sku, metadata, selected, callback) -> self.onSkuSelected(sku, metadata, selected, callback))
                .setGridLayout(0, host.getGridColumnCount());

        if (refresh)
            builder.enableRefresh();

        skuManager = builder.build();
        // skuHelper can only be made after build(), because it wraps the panel that the built
        // SkuUnit returns.
        skuHelper = new SkuItemBinder(skuManager.getPanel());
    }

    protected final EyelashesPanel2 getHost()
    {
        return host;
    }

    /**
     * The host's sku panel is refreshed before the subclass reacts to the new selection. The sku
     * and metadata arguments are not used here.
     */
    private void onSkuSelected(SkuUnit sku, SkuMetadata metadata, boolean selected, SkuUnit.ActionCallback callback)
    {
        host.refreshSkuPanel();
        onSelectionChanged(selected, callback);
    }

    protected final SkuItemBinder getSkuHelper()
    {
        return skuHelper;
    }

    protected final boolean hasSkuSelection()
    {
        return skuManager.isBuiltinSku();
    }

    /**
     * Runs skuManager.getPatterns() in doInBackground and connects the task's callbacks to a
     * SettableFuture. onResult sets the value and onError sets the exception, so callers attach
     * listeners and never block.
     */
    final ListenableFuture<List<SkuUnit.Pattern2>> loadPatterns()
    {
        SettableFuture<List<SkuUnit.Pattern2>> future = SettableFuture.create();

        new BackgroundTask<Void, Void, List<SkuUnit.Pattern2>>()
        {
            @Override
            protected List<SkuUnit.Pattern2> doInBackground(Void... ignores)
            {
                return skuManager.getPatterns();
            }
        }.execute(new BackgroundTask.Callback<List<SkuUnit.Pattern2>>()
        {
            @Override
            public void onResult(BackgroundTask<?, ?, List<SkuUnit.Pattern2>> task, List<SkuUnit.Pattern2> result)
            {
                future.set(result);
            }

            @Override
            public void onError(BackgroundTask<?, ?, List<SkuUnit.Pattern2>> task, Throwable error)
            {
                future.setException(error);
            }
        });
        return future;
    }

    /**
     * Same pattern as loadPatterns, applied to skuManager.getPalettes().
     */
    final ListenableFuture<List<SkuUnit.Palette>> loadPalettes()
    {
        SettableFuture<List<SkuUnit.Palette>> future = SettableFuture.create();

        new BackgroundTask<Void, Void, List<SkuUnit.Palette>>()
        {
            @Override
            protected List<SkuUnit.Palette> doInBackground(Void... ignores)
            {
                return skuManager.getPalettes();
            }
        }.execute(new BackgroundTask.Callback<List<SkuUnit.Palette>>()
        {
            @Override
            public void onResult(BackgroundTask<?, ?, List<SkuUnit.Palette>> task, List<SkuUnit.Palette> result)
            {
                future.set(result);
            }

            @Override
            public void onError(BackgroundTask<?, ?, List<SkuUnit.Palette>> task, Throwable error)
            {
                future.setException(error);
            }
        });
        return future;
    }

    /**
     * Static because it uses only the given palette primitive and PanelDataCenter, never this
     * panel's SkuUnit.
     */
    static ListenableFuture<List<YMKPrimitiveData.ColorPrimitive>> loadPrimitives(YMKPrimitiveData.PalettePrimitive data)
    {
        SettableFuture<List<YMKPrimitiveData.ColorPrimitive>> future = SettableFuture.create();

        new BackgroundTask<Void, Void, List<YMKPrimitiveData.ColorPrimitive>>()
        {
            @Override
            protected List<YMKPrimitiveData.ColorPrimitive> doInBackground(Void... ignores)
            {
                return PanelDataCenter.getColors(data);
            }
        }.execute(new BackgroundTask.Callback<List<YMKPrimitiveData.ColorPrimitive>>()
        {
            @Override
            public void onResult(BackgroundTask<?, ?, List<YMKPrimitiveData.ColorPrimitive>> task, List<YMKPrimitiveData.ColorPrimitive> result)
            {
                future.set(result);
            }

            @Override
            public void onError(BackgroundTask<?, ?, List<YMKPrimitiveData.ColorPrimitive>> task, Throwable error)
            {
                future.setException(error);
            }
        });
        return future;
    }

    public final SkuUnit getSkuManager()
    {
        return skuManager;
    }

    public final void setPattern(SkuUnit.Pattern2 pattern)
    {
        skuManager.setPattern(pattern);
    }

    public final void setPalette(SkuUnit.Palette palette)
    {
        skuManager.setPalette(palette);
    }

    public final SkuUnit.Pattern2 getSelectedPattern()
    {
        // Passes true to getSelectedPattern. getCurrentPattern reads getPattern instead, so the
        // two can return different patterns.
        return skuManager.getSelectedPattern(true);
    }

    public final SkuUnit.Pattern2 getCurrentPattern()
    {
        return skuManager.getPattern();
    }

    public final SkuUnit.Palette getCurrentPalette()
    {
        return skuManager.getPalette();
    }

    public final BeautyMode getBeautyMode()
    {
        return host.getBeautyMode();
    }

    final void resetSelection()
    {
        skuManager.refreshSkuState();
    }

    /**
     * Returns true only when the session has an image state and that image state carries face
     * data. A missing image state counts as not ready.
     */
    final boolean isSessionReady(SessionState state)
    {
        return state.getImageState() != null && state.getImageState().getFaceData() != null;
    }

    public final boolean hasPendingChanges()
    {
        return skuManager.hasChanges();
    }

    protected abstract boolean isSupported();

    protected abstract void onSelectionChanged(boolean selected, SkuUnit.ActionCallback callback);

    /**
     * Holds a BusySession and closes it in onComplete. Subclasses still implement the result
     * handling from FutureCallback2.
     */
    protected abstract static class ResourceTask<Result> extends FutureCallback2<Result>
    {
        final BusySession resource;

        ResourceTask(BusySession resource)
        {
            this.resource = resource;
        }

        @Override
        public void onComplete()
        {
            resource.close();
        }
    }

    /**
     * The NO_OP constants let callers pass a do-nothing callback where no follow-up work is
     * needed.
     */
    interface FinishCallback
    {
        FinishCallback NO_OP = () -> { };

        void onFinished();
    }

    interface FinishListener
    {
        FinishListener NO_OP = () -> { };

        void onFinished();
    }
}
