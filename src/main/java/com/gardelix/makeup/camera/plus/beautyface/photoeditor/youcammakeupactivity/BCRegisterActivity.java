/*
 * Sign-up screen that sends each button press to a sign-in route. Each route records a
 * popup-download analytics event first. Most routes then call BcLib.prepareSignIn and start the
 * account activity with their own argument triple, while the three "more" buttons open a dialog
 * instead. Globals holds this screen's paused name: it is cleared on resume and set on pause. The
 * on-screen back button and the hardware back key both go through tryFinishActivity, which records
 * a cancel event. A matching activity result runs the pending registration action and closes the
 * screen.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupactivity;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import com.cyberlink.beautycircle.BcLib;
import com.cyberlink.beautycircle.Intents;
import com.cyberlink.beautycircle.controller.clflurry.RegisterPageClickEvent;
import com.cyberlink.beautycircle.controller.clflurry.RegisterPageShowEvent;
import com.cyberlink.beautycircle.utility.DialogUtils;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.BaseFragmentActivity;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.Globals;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry.YMKPopupDownloadEvent;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.BCRegistrationUtils;
import com.pf.common.utility.IdParser;

public class BCRegisterActivity extends BaseFragmentActivity {

    /**
     * Every listener that starts the account activity calls BcLib.prepareSignIn first, so that
     * call always comes before the launch. Each listener passes a different argument triple, and
     * only this one sends the SIGN_UP operation.
     */
    private View.OnClickListener emailLoginListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            new YMKPopupDownloadEvent(YMKPopupDownloadEvent.Operation.SIGN_UP).send();
            BcLib.prepareSignIn();
            Intents.startAccountActivity(BCRegisterActivity.this, 0, 0, 0);
            new RegisterPageClickEvent("email");
        }
    };

    private View.OnClickListener weiboLoginListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            new YMKPopupDownloadEvent(YMKPopupDownloadEvent.Operation.CONNECT_WITH_SOCIAL).send();
            BcLib.prepareSignIn();
            Intents.startAccountActivity(BCRegisterActivity.this, 2, 2, 0);
            new RegisterPageClickEvent("weibo");
        }
    };
    /**
     * One instance serves all three "more" buttons (Weibo, WeChat and Facebook). It neither
     * prepares sign-in nor starts the account activity; it only opens the other-login dialog.
     */
    private View.OnClickListener moreLoginListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            new YMKPopupDownloadEvent(YMKPopupDownloadEvent.Operation.OTHERS).send();
            DialogUtils.showOtherLoginDialog(BCRegisterActivity.this);
        }
    };
    private View.OnClickListener wechatLoginListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            new YMKPopupDownloadEvent(YMKPopupDownloadEvent.Operation.CONNECT_WITH_SOCIAL).send();
            BcLib.prepareSignIn();
            Intents.startAccountActivity(BCRegisterActivity.this, 2, 5, 0);
            new RegisterPageClickEvent("wechat");
        }
    };
    private View.OnClickListener facebookLoginListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            new YMKPopupDownloadEvent(YMKPopupDownloadEvent.Operation.CONNECT_WITH_SOCIAL).send();
            BcLib.prepareSignIn();
            Intents.startAccountActivity(BCRegisterActivity.this, 2, 1, 0);
            new RegisterPageClickEvent("facebook");
        }
    };
    /**
     * The existing-account link sends LOG_IN rather than SIGN_UP, and its first launch argument
     * differs from the social and email routes.
     */
    private View.OnClickListener logInHereListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            new YMKPopupDownloadEvent(YMKPopupDownloadEvent.Operation.LOG_IN).send();
            BcLib.prepareSignIn();
            Intents.startAccountActivity(BCRegisterActivity.this, 1, 0, 0);
            new RegisterPageClickEvent("log_in_here");
        }
    };
    /**
     * Goes through tryFinishActivity rather than finish, so the CANCEL event is recorded just as
     * it is for the hardware back key.
     */
    private View.OnClickListener backListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            tryFinishActivity();
            new RegisterPageClickEvent("back");
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        // The paused name is null while this screen is in the foreground and is set again in
        // onPause.
        Globals.getInstance().setPausedActivityName(null);
        new YMKPopupDownloadEvent(YMKPopupDownloadEvent.Operation.SHOW).send();
        new RegisterPageShowEvent(false);
    }

    @Override
    protected void onPause() {
        // The name is stored before super.onPause runs, so it is already set during the base
        // class's pause handling.
        Globals.getInstance().setPausedActivityName("bcRegisterActivity");
        super.onPause();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_bc_register);

        // The Weibo, WeChat and Facebook listeners are attached even though the branch below hides
        // some panels, so which buttons can be pressed depends on panel visibility.
        findViewById(R.id.bc_email_login).setOnClickListener(emailLoginListener);
        findViewById(R.id.bc_weibo_login).setOnClickListener(weiboLoginListener);
        findViewById(R.id.bc_weibo_more).setOnClickListener(moreLoginListener);
        findViewById(R.id.bc_wechat_login).setOnClickListener(wechatLoginListener);
        findViewById(R.id.bc_wechat_more).setOnClickListener(moreLoginListener);
        findViewById(R.id.bc_fb_login).setOnClickListener(facebookLoginListener);
        findViewById(R.id.bc_fb_more).setOnClickListener(moreLoginListener);
        findViewById(R.id.bc_have_an_account).setOnClickListener(logInHereListener);

        // Exactly one social panel stays visible: WeChat when IdParser.isChina() is true, Facebook
        // otherwise; Weibo is hidden in both branches.
        if (IdParser.isChina()) {
            findViewById(R.id.bc_fb_login_panel).setVisibility(View.GONE);
            findViewById(R.id.bc_weibo_login_panel).setVisibility(View.GONE);
        } else {
            findViewById(R.id.bc_weibo_login_panel).setVisibility(View.GONE);
            findViewById(R.id.bc_wechat_login_panel).setVisibility(View.GONE);
        }
        findViewById(R.id.bcRegisterBackBtn).setOnClickListener(backListener);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back-key down, with a repeat count of zero, is consumed. startTracking is
        // what lets onKeyUp see isTracking() as true, and held-key repeats fall through to the
        // superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            event.startTracking();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // The screen closes on back-key release only when no fragment is on the back stack and the
        // press was tracked and not canceled. Any other case, including a non-empty back stack, is
        // passed to the superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK
                && getSupportFragmentManager().getBackStackEntryCount() == 0
                && event.isTracking() && !event.isCanceled()) {
            tryFinishActivity();
            return true;
        }

        return super.onKeyUp(keyCode, event);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // On the expected request/result pair, run the pending registration action and close
        if (requestCode == 48144
                && resultCode == 48256) {
            // The pending action runs before finish(), while this activity is still alive.
            BCRegistrationUtils.runPendingAction();
            finish();
        }
    }

    @Override
    public boolean shouldFinishWhenRoot() {
        // The launcher is started from the application context before this method returns true.
        startActivity(new Intent(this.getApplicationContext(), LauncherActivity.class));
        return true;
    }

    @Override
    @Deprecated
    public boolean tryFinishActivity() {
        // CANCEL is sent on every call, whether it comes from the back button or the back key. The
        // method returns true in every case and falls back to finish() when the base class reports
        // false.
        new YMKPopupDownloadEvent(YMKPopupDownloadEvent.Operation.CANCEL).send();
        if (!super.tryFinishActivity()) {
            finish();
        }
        return true;
    }

}
