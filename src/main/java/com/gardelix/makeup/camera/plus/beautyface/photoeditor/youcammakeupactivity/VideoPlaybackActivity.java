package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupactivity;

import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.BaseFragmentActivity;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.category.Film;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.status.StatusManager;

import java.util.List;

/**
 * Plays a makeup tips film from a video site in a web view: the film given as the intent's data,
 * or else the first film of the list the film page handed over.
 */
public class VideoPlaybackActivity extends BaseFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Uri link = getIntent().getData();
        if (link == null) {
            List<Film> films = StatusManager.getInstance().getMakeupRecords();
            if (films != null && !films.isEmpty() && films.get(0).getLink() != null) {
                link = Uri.parse(films.get(0).getLink().toString());
            }
        }
        if (link == null) {
            finish();
            return;
        }
        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        setContentView(webView);
        webView.loadUrl(link.toString());
    }
}
