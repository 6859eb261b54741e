// Replaces the BeautyCircle "following" feed: the posts of followed users.
package com.cyberlink.beautycircle.controller.adapter;

import android.app.Activity;
import android.widget.ListView;
import com.cyberlink.beautycircle.controller.fragment.PostListFragment;

public class FollowingPostAdapter extends PfBasePostListAdapter {
    public FollowingPostAdapter(Activity activity, ListView listView, int itemLayout, Object header, Object footer,
                                PostListFragment.ItemCallback callback) {
        super(activity, listView, itemLayout, callback);
    }

    @Override
    protected String getFeedPath() {
        return "/post/list-following";
    }
}
