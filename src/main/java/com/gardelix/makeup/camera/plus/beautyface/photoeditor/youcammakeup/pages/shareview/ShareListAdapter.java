/*
 * Supplies the rows of a share chooser list. On construction it picks a share provider from
 * consultation mode and the MIME type, then queries that provider's share targets on a background
 * pool thread. When the query completes, the callback stores the list and calls
 * notifyDataSetChanged, so the count stays zero until then. getView renders each target into a
 * ShareItemView, and shareItem hands the chosen target the provider and URIs, keeping the returned
 * future so cancelLoad can cancel it.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.pages.shareview;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListenableFutureTask;
import com.google.common.util.concurrent.SettableFuture;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.ShareActionProvider;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.preference.QuickLaunchPreferenceHelper;
import com.pf.common.futures.FutureCallback2;
import com.pf.common.futures.FutureUtils;
import com.pf.common.utility.Toaster;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

public class ShareListAdapter extends BaseAdapter {
    private final Activity activity;
    private final ShareActionProvider shareProvider;
    private List<ShareActionProvider.ShareTarget> items;
    /**
     * Holds the future from the most recent shareItem call, not the target query; it stays null
     * until a share starts.
     */
    private Future pendingLoad;
    /**
     * Created once when the class loads, so every adapter in the process sees the same value.
     */
    public static final UUID sessionId = UUID.randomUUID();

    /**
     * Receives the query result; replacing items and notifying the list makes the view ask again
     * for getCount and getView.
     */
    private final FutureCallback<List<ShareActionProvider.ShareTarget>> loadCallback = new FutureCallback2<List<ShareActionProvider.ShareTarget>>() {
        @Override
        public void onSuccess(List<ShareActionProvider.ShareTarget> shareTargets) {
            setItems(shareTargets);
        }

        public void setItems(List<ShareActionProvider.ShareTarget> shareItems) {
            items = shareItems;
            notifyDataSetChanged();
        }
    };

    public ShareListAdapter(Activity activity, String mimeType) {
        this.activity = activity;
        shareProvider =
                QuickLaunchPreferenceHelper.QuickLaunchSettings2.isConsultationModeEnabled()
                        ? new ShareActionProvider.PhotoShareProvider(activity)
                        : "image/*".equals(mimeType)
                        ? new ShareActionProvider.PhotoEditShareProvider(activity)
                        : new ShareActionProvider.VideoShareProvider(activity);
        // Starts the query at once; items stays null until it completes.
        reload();
    }


    public int getCount() {
        // Zero while the first load is pending, so the list shows no rows and never calls getView.
        return items != null ? items.size() : 0;
    }

    public ShareActionProvider.ShareTarget getShareItem(int position) {
        // Returns null before the load finishes; once loaded, an out-of-range position throws from
        // List.get.
        return items != null ? items.get(position) : null;
    }

    @Override
    public Object getItem(int position) {
        return getShareItem(position);
    }

    public long getItemId(int position) {
        // Every row reports id 0, so ids cannot tell rows apart.
        return 0;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        ShareActionProvider.ShareTarget item = getShareItem(position);
        // Relies on items having loaded; the list only asks for positions below getCount, which is
        // zero before then.
        Drawable icon = item.getIcon();
        CharSequence label = item.getLabel();
        // A recycled row is reused as is, because every row is the same ShareItemView type.
        if (convertView == null) {
            convertView = new ShareItemView(activity);
        }

        ImageView iconView = convertView.findViewById(R.id.shareItemIcon);
        TextView labelView = convertView.findViewById(R.id.shareItemLabel);
        View dividerView = convertView.findViewById(R.id.shareItemDivider);
        iconView.setImageDrawable(icon);
        labelView.setText(label);

        // Hides the divider under the last row only: with 3 items, position 2 hides it and
        // positions 0 and 1 show it. Both branches set visibility because a recycled row keeps its
        // previous state.
        if (position == getCount() - 1) {
            dividerView.setVisibility(View.GONE);
        } else {
            dividerView.setVisibility(View.VISIBLE);
        }
        return convertView;
    }

    public void shareItem(int position, List<Uri> uris) {
        // A tap that arrives before the target list has loaded does nothing.
        if (items == null) {
            return;
        }

        ShareActionProvider.ShareTarget shareItem = items.get(position);
        // An uninstalled target only shows a toast and leaves pendingLoad unchanged.
        if (shareItem.isInstalled()) {
            pendingLoad = shareItem.share(shareProvider, uris);
        } else {
            Toaster.show(R.string.app_uninstall);
        }
    }

    /**
     * Wraps the query in a task run on AsyncTask's shared pool and returns a separate
     * SettableFuture, which call() completes with the targets just before returning them.
     */
    private ListenableFuture<List<ShareActionProvider.ShareTarget>> loadItemsAsync() {
        final SettableFuture<List<ShareActionProvider.ShareTarget>> load = SettableFuture.create();
        ListenableFutureTask<List<ShareActionProvider.ShareTarget>> future =
                ListenableFutureTask.create(
                        new Callable<List<ShareActionProvider.ShareTarget>>() {
                            @Override
                            public List<ShareActionProvider.ShareTarget> call() throws Exception {
                                List<ShareActionProvider.ShareTarget> shareTargets =
                                        shareProvider.queryShareTargets(
                                                1,
                                                shareProvider.getPackageNames());
                                load.set(shareTargets);
                                return shareTargets;
                            }
                        });

        AsyncTask.THREAD_POOL_EXECUTOR.execute(future);
        return load;
    }

    /**
     * Each call starts a fresh query, and each completed query overwrites items, so the result
     * that arrives last is the one shown.
     */
    public void reload() {
        FutureUtils.addCallback(loadItemsAsync(), loadCallback);
    }

    /**
     * Cancels only the latest share future, not the target query; it does nothing if no share has
     * started yet.
     */
    public void cancelLoad(boolean mayInterruptIfRunning) {
        if (pendingLoad != null) {
            pendingLoad.cancel(mayInterruptIfRunning);
        }
    }
}
