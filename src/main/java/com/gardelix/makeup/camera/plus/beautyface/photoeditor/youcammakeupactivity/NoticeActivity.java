/*
 * Shows notices in an expandable list whose adapter does the loading; load is called once from
 * onCreate and again from the adapter's retry click, and each call replaces the whole adapter so
 * the fetch starts fresh.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupactivity;

import android.os.Bundle;
import android.widget.ExpandableListView;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.BaseFragmentActivity;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.pages.moreview.NoticeItemAdapter;

/**
 * The notices page (Globals.ActivityType.Notice): the server's notices through
 * {@link NoticeItemAdapter}, with its waiting cursor; the network error's button loads them again.
 */
public class NoticeActivity extends BaseFragmentActivity {

    private ExpandableListView list;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notice);
        list = findViewById(R.id.noticeList);
        load();
    }

    /**
     * A fresh adapter per call discards the old one's state; list must already be set, which
     * onCreate does before the first call.
     */
    private void load() {
        list.setAdapter(new NoticeItemAdapter(this, v -> load()));
    }
}
