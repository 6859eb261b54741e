/*
 * DialogFragment whose content is built in code rather than inflated: a scrolling TextView listing
 * fixed library and licence lines, padded by 16 dp on each side.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.about;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * The legal notices of the about page: the open-source libraries the app is built with and
 * their licences.
 */
public class LegalDialog extends DialogFragment {

    private static final String[] NOTICES = {
            "RxJava, RxAndroid - Apache License 2.0",
            "Guava - Apache License 2.0",
            "Gson - Apache License 2.0",
            "Glide - BSD, part MIT and Apache License 2.0",
            "Lottie - Apache License 2.0",
            "ZXing - Apache License 2.0",
            "Apache Commons IO, Commons Lang - Apache License 2.0",
            "Android Support Library - Apache License 2.0",
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // 16 dp converted to pixels; at density 2.0 this is 32 px on every side.
        int padding = (int) (16 * inflater.getContext().getResources().getDisplayMetrics().density);
        TextView text = new TextView(inflater.getContext());
        text.setPadding(padding, padding, padding, padding);
        // Puts a blank line between notices. The ScrollView wrapped around the text lets the list
        // scroll when it is taller than the dialog.
        text.setText(android.text.TextUtils.join("\n\n", NOTICES));
        ScrollView scroll = new ScrollView(inflater.getContext());
        scroll.addView(text);
        return scroll;
    }
}
