// Replaces the BeautyCircle horoscope pager adapter: one page per horoscope post.
package com.cyberlink.beautycircle.controller.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.cyberlink.beautycircle.model.Post;
import com.cyberlink.beautycircle.model.Tags;
import java.util.ArrayList;
import java.util.List;

public class HoroscopeAdapter extends PagerAdapter {
    public interface OnItemClickListener {
        void onSeeMoreClick(Post post);

        void onPostClick(Tags.RelatedPosts related);
    }

    private final List<Post> posts = new ArrayList<>();
    private OnItemClickListener listener;
    private boolean parentScrolled;

    public void setPosts(List<Post> newPosts) {
        posts.clear();
        if (newPosts != null) {
            posts.addAll(newPosts);
        }
        notifyDataSetChanged();
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    /** Whether the page holding the pager has been scrolled since the posts were shown. */
    public void setParentScrolled(boolean scrolled) {
        parentScrolled = scrolled;
    }

    public boolean isParentScrolled() {
        return parentScrolled;
    }

    @Override
    public int getCount() {
        return posts.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        TextView view = new TextView(container.getContext());
        Post post = posts.get(position);
        view.setText(post.title);
        view.setOnClickListener(v -> {
            if (listener != null) {
                listener.onSeeMoreClick(post);
            }
        });
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
