/*
 * Opens the parent's web page and lets it drive a QR code display through a JavaScript object
 * named control. The page calls action with a command name and a JSON parameter string. showQRCode
 * and setConsultant reply by running script built from the intent's QR code address or consultant
 * name plus the page's target id, and backToPreviousPage closes the screen on the UI thread. If
 * url is empty after the parent's onCreate, an error dialog is shown and pressing OK finishes the
 * activity.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupactivity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.cyberlink.beautycircle.utility.js.JsBridge;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupconsultation.JavascriptCalls;
import com.pf.common.AppContext;
import com.pf.common.annotation.ConsultationAnnotation;
import com.pf.common.utility.Log;
import com.pf.common.utility.PermissionChecker;

import java.util.concurrent.Callable;

import w.dialogs.AlertDialog;

public class QRCodeWebViewActivity extends WebViewerExActivity {

    private String qrCodeUrl;
    private String consultantName;
    /**
     * Used only to parse the page's parameter strings into the request classes below.
     */
    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        if (intent != null) {
            // Either extra may be missing; the command that needs it is then ignored in action.
            qrCodeUrl = intent.getStringExtra("QR_CODE_URL");
            consultantName = intent.getStringExtra("CONSULTANT_NAME");
        }

        // url belongs to the parent class and is checked only after super.onCreate has run.
        if (TextUtils.isEmpty(url)) {
            new AlertDialog.Builder(this).withDefaultStyle()
                    .setMessage(R.string.bc_dialog_title_error)
                    .setPositiveButton(R.string.dialog_Ok, this::onDialogOk)
                    .show();
        }
    }

    private void onDialogOk(final DialogInterface dialog, final int which) {
        finish();
    }

    @Override
    protected void initWebView(final WebView webView) {
        super.initWebView(webView);
        // The page reaches action through the name control.
        webView.addJavascriptInterface(new JsBridge(), "control");
    }

    @Override
    protected boolean handleBackPress() {
        // finish runs before the parent's handling, and true is returned so the press counts as
        // handled whatever the parent returns.
        finish();
        super.handleBackPress();
        return true;
    }

    private class JsBridge {
        @JavascriptInterface
        public void action(String command, String params) {
            Log.debug("QRCodeWebViewActivity", "action command " + command + " params " + params);

            // Commands match case-insensitively; any other command, or a known one whose intent
            // value is empty, is ignored without a reply.
            if ("showQRCode".equalsIgnoreCase(command) && !TextUtils.isEmpty(qrCodeUrl)) {
                callJavascript(new Callable<com.cyberlink.beautycircle.utility.js.JsBridge.Script>() {

                    @Override
                    public com.cyberlink.beautycircle.utility.js.JsBridge.Script call() throws Exception {
                        // Parsing happens inside the Callable handed to callJavascript, so a
                        // malformed params string becomes an exception thrown from call.
                        ShowQrRequest request = gson.fromJson(params, ShowQrRequest.class);
                        return JavascriptCalls.showQrCode(qrCodeUrl, request.targetId);
                    }
                });
            } else if ("setConsultant".equalsIgnoreCase(command) && !TextUtils.isEmpty(consultantName)) {
                callJavascript(new Callable<com.cyberlink.beautycircle.utility.js.JsBridge.Script>() {

                    @Override
                    public com.cyberlink.beautycircle.utility.js.JsBridge.Script call() throws Exception {
                        TargetIdRequest request = gson.fromJson(params, TargetIdRequest.class);
                        return JavascriptCalls.setConsultant(request.targetId, consultantName);
                    }
                });
            } else if("backToPreviousPage".equalsIgnoreCase(command)) {
                // WebView calls JavascriptInterface methods off the UI thread, so the back
                // handling is posted to it, wrapped with this activity's permission checker.
                AppContext.runOnUiThread(PermissionChecker.wrap(PermissionChecker.forActivity(QRCodeWebViewActivity.this), new Runnable() {
                    @Override
                    public void run() {
                        handleBackPress();
                    }
                }));
            }
        }
    }

    @ConsultationAnnotation
    private static final class TargetIdRequest {
        @SerializedName("targetid")
        private String targetId = "";
    }

    @ConsultationAnnotation
    private static final class ShowQrRequest {
        /**
         * Maps the JSON key targetid; if the page omits it, the field keeps its default empty
         * string.
         */
        @SerializedName("targetid")
        private String targetId = "";

        @SerializedName("photonumber")
        private int photoNumber = 0;
    }
}
