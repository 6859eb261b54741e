// Replaces the BeautyCircle post-feed adapter: pages of posts from the server into a ListView, with follow state per user.
package com.cyberlink.beautycircle.controller.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import com.cyberlink.beautycircle.model.Post;
import com.cyberlink.beautycircle.model.network.BcServer;
import com.cyberlink.beautycircle.model.network.NetworkCommon;
import com.cyberlink.beautycircle.controller.fragment.PostListFragment;
import com.google.gson.reflect.TypeToken;
import com.pf.common.utility.PromisedTask;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PfBasePostListAdapter extends BaseAdapter {
    private static final int PAGE_SIZE = 20;

    /** Follow state of the post authors shown, by user id. */
    public final Map<Long, Boolean> followMap = new HashMap<>();
    /** Ids of the posts shown so far. */
    public final Set<Long> shownPostIds = new LinkedHashSet<>();
    public boolean needRefresh;

    protected final Activity activity;
    protected final ListView listView;
    protected final int itemLayout;
    protected final PostListFragment.ItemCallback callback;
    private final List<Post> posts = new ArrayList<>();
    private boolean feedEnabled = true;
    private boolean loading;
    private boolean loaded;

    public PfBasePostListAdapter(Activity activity, ListView listView, int itemLayout, PostListFragment.ItemCallback callback) {
        this.activity = activity;
        this.listView = listView;
        this.itemLayout = itemLayout;
        this.callback = callback;
        if (listView != null) {
            listView.setAdapter(this);
        }
    }

    /** Path of the server's post list this feed shows. */
    protected String getFeedPath() {
        return "/post/list";
    }

    public void setFeedEnabled(boolean enabled) {
        feedEnabled = enabled;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void updateFollow(long userId, boolean follow) {
        followMap.put(userId, follow);
    }

    public void notifyChanged() {
        notifyDataSetChanged();
    }

    public void clear() {
        posts.clear();
        shownPostIds.clear();
        loaded = false;
        notifyDataSetChanged();
    }

    /** Loads the first page again. */
    public void reload() {
        clear();
        startLoading();
    }

    public void refreshData() {
        needRefresh = false;
        reload();
    }

    /** Loads the next page of posts, unless loading or switched off. */
    public void startLoading() {
        if (!feedEnabled || loading) {
            return;
        }
        loading = true;
        final int offset = posts.size();
        BcServer.<NetworkCommon.ListResult<Post>>promise(() -> BcServer.getJson(getFeedPath(),
                BcServer.params("offset", offset, "limit", PAGE_SIZE),
                new TypeToken<NetworkCommon.ListResult<Post>>() { }.getType()))
                .done(new PromisedTask.Callback<NetworkCommon.ListResult<Post>>() {
                    @Override
                    protected void onDone(NetworkCommon.ListResult<Post> result) {
                        activity.runOnUiThread(() -> {
                            loading = false;
                            loaded = true;
                            if (result != null && result.results != null) {
                                posts.addAll(result.results);
                            }
                            notifyDataSetChanged();
                        });
                    }

                    @Override
                    protected void onError(PromisedTask.TaskError error) {
                        activity.runOnUiThread(() -> loading = false);
                    }
                });
    }

    @Override
    public int getCount() {
        return posts.size();
    }

    @Override
    public Post getItem(int position) {
        return posts.get(position);
    }

    @Override
    public long getItemId(int position) {
        Long id = posts.get(position).postId;
        return id != null ? id : position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView : activity.getLayoutInflater().inflate(itemLayout, parent, false);
        Post post = posts.get(position);
        if (post.postId != null) {
            shownPostIds.add(post.postId);
        }
        if (view instanceof TextView) {
            ((TextView) view).setText(post.title);
        }
        return view;
    }
}
