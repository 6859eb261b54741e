// Replaces the BeautyCircle post-list page: a tab page with a list, a footer, pull-to-refresh and a loading state.
package com.cyberlink.beautycircle.controller.fragment;

import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;

public class PostListFragment extends TabFragment {
    /** What a post list reports back about its items. */
    public static class ItemCallback {
    }

    protected boolean isCurrentTab;
    protected boolean isFirstSelection = true;
    protected boolean isViewInitialized;
    protected AbsListView contentListView;
    protected View footerView;
    protected SwipeRefreshLayout refreshLayout;
    protected BaseAdapter listAdapter;
    private ProgressBar loadingView;

    /** Finds the list (and pull-to-refresh) in the page, and adds the header and footer layouts. */
    protected void initListView(LayoutInflater inflater, View root, Integer headerLayout, Integer footerLayout) {
        contentListView = find(root, AbsListView.class);
        refreshLayout = find(root, SwipeRefreshLayout.class);
        if (refreshLayout == null) {
            refreshLayout = new SwipeRefreshLayout(inflater.getContext());
        }
        if (contentListView instanceof ListView) {
            ListView listView = (ListView) contentListView;
            if (headerLayout != null) {
                listView.addHeaderView(inflater.inflate(headerLayout, listView, false));
            }
            if (footerLayout != null) {
                footerView = inflater.inflate(footerLayout, listView, false);
                listView.addFooterView(footerView);
                setupFooter();
            }
        }
        loadingView = new ProgressBar(inflater.getContext());
        loadingView.setVisibility(View.GONE);
    }

    private static <T> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Sets up the footer view added by initListView. */
    public void setupFooter() {
        if (footerView != null) {
            footerView.setVisibility(View.VISIBLE);
        }
    }

    protected void showLoading(boolean show) {
        if (loadingView != null) {
            loadingView.setVisibility(show ? View.VISIBLE : View.GONE);
        }
        if (refreshLayout != null && !show) {
            refreshLayout.setRefreshing(false);
        }
    }

    @Override
    public void onTabSelected(int index) {
        super.onTabSelected(index);
        isCurrentTab = true;
    }

    public void setTabSelected(boolean selected) {
        isCurrentTab = selected;
    }

    @Override
    public void onTabUnselected() {
        super.onTabUnselected();
        isCurrentTab = false;
        isFirstSelection = false;
    }

    /** The network is back: the list loads again if it has nothing. */
    public void onNetworkAvailable() {
        if (listAdapter != null && listAdapter.getCount() == 0) {
            showLoading(true);
        }
    }
}
