package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupactivity;

import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.BaseFragmentActivity;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.category.Film;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.status.StatusManager;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.pages.moreview.FilmAdapter;

import java.util.List;

/**
 * The one-film page (Globals.ActivityType.BeautyTipOneFilm): plays a makeup tips film from a video
 * site in a web view (the film given as the intent's data, or else the first film of the list the
 * film page handed over), and lists the category's films below it through {@link FilmAdapter}.
 */
public class VideoPlaybackActivity extends BaseFragmentActivity {

    private FilmAdapter filmAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Uri link = getIntent().getData();
        List<Film> films = StatusManager.getInstance().getMakeupRecords();
        if (link == null) {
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
        ListView filmList = new ListView(this);
        FrameLayout retryContainer = new FrameLayout(this);
        retryContainer.setId(R.id.videoPlaybackRetryDialogContainer);
        retryContainer.setVisibility(View.GONE);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(webView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1F));
        root.addView(filmList, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1F));
        root.addView(retryContainer, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        setContentView(root);
        webView.loadUrl(link.toString());

        long categoryId = films != null && !films.isEmpty() ? films.get(0).getCategoryId() : -1L;
        filmAdapter = new FilmAdapter(this, categoryId, films, v -> recreate(), false);
        filmList.setAdapter(filmAdapter);
    }

    @Override
    protected void onDestroy() {
        if (filmAdapter != null) {
            filmAdapter.release();
        }
        super.onDestroy();
    }
}
