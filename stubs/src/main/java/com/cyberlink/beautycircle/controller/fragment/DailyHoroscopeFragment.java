// Replaces the BeautyCircle daily-horoscope card: loads today's horoscope posts and reports loaded or empty.
package com.cyberlink.beautycircle.controller.fragment;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import com.cyberlink.beautycircle.controller.adapter.HoroscopeAdapter;
import com.cyberlink.beautycircle.model.Post;
import com.cyberlink.beautycircle.model.network.BcServer;
import com.cyberlink.beautycircle.model.network.NetworkCommon;
import com.google.gson.reflect.TypeToken;
import com.pf.common.utility.PromisedTask;

public class DailyHoroscopeFragment extends Fragment {
    private final HoroscopeAdapter adapter = new HoroscopeAdapter();
    private ViewPager pager;
    private Runnable onLoaded;
    private Runnable onLoadedOffScreen;
    private Runnable onEmpty;
    private Runnable onShow;
    private ViewPager.OnPageChangeListener pageChangeListener;
    private boolean autoDismiss = true;
    private int parentScrollCount;

    /** onLoaded runs when posts arrived while the card is shown, onLoadedOffScreen otherwise. */
    public void setOnLoadListeners(Runnable onLoaded, Runnable onLoadedOffScreen) {
        this.onLoaded = onLoaded;
        this.onLoadedOffScreen = onLoadedOffScreen;
    }

    public void setOnEmptyListener(Runnable onEmpty) {
        this.onEmpty = onEmpty;
    }

    public void setOnShowListener(Runnable onShow) {
        this.onShow = onShow;
    }

    public void setOnItemClickListener(HoroscopeAdapter.OnItemClickListener listener) {
        adapter.setOnItemClickListener(listener);
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        pageChangeListener = listener;
        if (pager != null) {
            pager.addOnPageChangeListener(listener);
        }
    }

    public void setAutoDismiss(boolean autoDismiss) {
        this.autoDismiss = autoDismiss;
    }

    public boolean isAutoDismiss() {
        return autoDismiss;
    }

    public HoroscopeAdapter getHoroscopeAdapter() {
        return adapter;
    }

    public void onParentScroll() {
        parentScrollCount++;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        pager = new ViewPager(inflater.getContext());
        pager.setId(View.generateViewId());
        pager.setAdapter(adapter);
        if (pageChangeListener != null) {
            pager.addOnPageChangeListener(pageChangeListener);
        }
        return pager;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        reload();
    }

    /** Asks the server for today's horoscope posts. */
    public void reload() {
        BcServer.<NetworkCommon.ListResult<Post>>promise(() -> BcServer.getJson("/horoscope/daily", null,
                new TypeToken<NetworkCommon.ListResult<Post>>() { }.getType()))
                .done(new PromisedTask.Callback<NetworkCommon.ListResult<Post>>() {
                    @Override
                    protected void onDone(NetworkCommon.ListResult<Post> result) {
                        post(() -> {
                            if (result == null || result.results == null || result.results.isEmpty()) {
                                run(onEmpty);
                                return;
                            }
                            adapter.setPosts(result.results);
                            run(isResumed() ? onLoaded : onLoadedOffScreen);
                            if (isResumed()) {
                                run(onShow);
                            }
                        });
                    }

                    @Override
                    protected void onError(PromisedTask.TaskError error) {
                        post(() -> run(onEmpty));
                    }
                });
    }

    private void post(Runnable runnable) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(runnable);
        }
    }

    private static void run(Runnable runnable) {
        if (runnable != null) {
            runnable.run();
        }
    }
}
