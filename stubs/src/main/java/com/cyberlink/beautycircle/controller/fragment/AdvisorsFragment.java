// Replaces the BeautyCircle beauty-advisor list page. The one-on-one tab lists the advisors the signed-in user
// has called (as the consultation server answers); a tap opens the app's call history with that advisor.
package com.cyberlink.beautycircle.controller.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.cyberlink.beautycircle.utility.AccountManager;
import com.cyberlink.beautycircle.utility.doserver.DoNetworkUser;
import com.google.gson.Gson;
import com.pf.common.utility.PromisedTask;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

public class AdvisorsFragment extends Fragment {
    /** The host app's call history page, which takes the advisor as "BAInfo" (URL-encoded JSON). */
    static final String CALLING_HISTORY_ACTIVITY =
            "com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.videoconsultation.CallingHistoryActivity";
    private static final int CALLED_BA_LIMIT = 20;

    private LinearLayout list;

    public enum Page {
        ADVISORS_TAB(0), ONE_ON_ONE_TAB(1);

        private final int value;

        Page(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public static AdvisorsFragment newInstance(int page) {
        AdvisorsFragment fragment = new AdvisorsFragment();
        Bundle args = new Bundle();
        args.putInt("page", page);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ScrollView scroll = new ScrollView(inflater.getContext());
        list = new LinearLayout(inflater.getContext());
        list.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(list);
        return scroll;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Long userId = AccountManager.getUserId();
        if (getArguments() == null || getArguments().getInt("page") != Page.ONE_ON_ONE_TAB.getValue() || userId == null) {
            return;
        }
        DoNetworkUser.listCalledBA(userId, CALLED_BA_LIMIT, null, false).done(new PromisedTask.Callback<DoNetworkUser.Result<List<DoNetworkUser.BAInfo>>>() {
            @Override
            protected void onDone(DoNetworkUser.Result<List<DoNetworkUser.BAInfo>> result) {
                if (result != null && result.getResult() != null && isAdded()) {
                    list.post(() -> showAdvisors(result.getResult()));
                }
            }
        });
    }

    private void showAdvisors(List<DoNetworkUser.BAInfo> advisors) {
        list.removeAllViews();
        for (DoNetworkUser.BAInfo advisor : advisors) {
            TextView row = new TextView(list.getContext());
            row.setText(advisor.getUser() != null ? advisor.getUser().getDisplayName() : "");
            row.setOnClickListener(v -> openHistory(advisor));
            list.addView(row);
        }
    }

    private void openHistory(DoNetworkUser.BAInfo advisor) {
        if (getActivity() == null) {
            return;
        }
        try {
            startActivity(new Intent().setClassName(getActivity(), CALLING_HISTORY_ACTIVITY)
                    .putExtra("BAInfo", URLEncoder.encode(new Gson().toJson(advisor), "UTF-8")));
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
