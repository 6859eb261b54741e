/*
 * A base activity that runs SplashActivity setup before the framework onCreate and notifies the
 * network layer when the current user id differs from the saved one. It also shows a loading
 * spinner in the layout's dialogContainer; showLoading returns a BusySession whose close removes
 * the spinner.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup;

import android.os.Bundle;
import android.view.ViewGroup;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.YMKNetworkAPI;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.preference.PreferenceHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.BusySession;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupactivity.SplashActivity;
import com.pf.common.utility.IdNormalizer;

import w.LoadingCircleView;

public class NetworkBaseActivity extends BaseFragmentActivity {

    private LoadingCircleView loadingView;
    private boolean accountChanged = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Setup runs before super.onCreate, so whatever it configures is in place when the base
        // activity initializes.
        SplashActivity.setupActivity(this);
        super.onCreate(savedInstanceState);


        String userId = IdNormalizer.getUserId();
        // A missing saved id reads as "", so a non-empty or null current id counts as a change and
        // notifies YMKNetworkAPI.
        if(!PreferenceHelper.getSavedUserId("").equals(userId)) {
            accountChanged = true;
            YMKNetworkAPI.onUserIdChanged();
        }
    }

    public BusySession showLoading() {
        // Only one spinner exists at a time. Repeated calls reuse it but each returns a new
        // session, and closing any one session removes the spinner for all. Making the container
        // clickable lets it take touches, so views underneath cannot be tapped while loading.
        if(loadingView == null) {
            ViewGroup dialogContainer = (ViewGroup) findViewById(R.id.dialogContainer);
            loadingView = LoadingCircleView.create(this, dialogContainer);
            dialogContainer.addView(loadingView);
            dialogContainer.setClickable(true);
            loadingView.start();
        }
        return new LoadingSession();
    }

    private class LoadingSession implements BusySession {
        @Override
        public void close() {
            if(loadingView != null) {
                ViewGroup dialogContainer = (ViewGroup) findViewById(R.id.dialogContainer);
                // removeAllViews clears every child of dialogContainer, not only the spinner.
                dialogContainer.removeAllViews();
                dialogContainer.setClickable(false);
                loadingView = null;
            }
        }
    }
}
