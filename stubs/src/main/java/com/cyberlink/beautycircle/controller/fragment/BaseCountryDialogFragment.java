// Replaces the BeautyCircle country dialog: a support DialogFragment whose list adapter subclasses create.
package com.cyberlink.beautycircle.controller.fragment;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import com.cyberlink.beautycircle.controller.adapter.CountryAdapter;

public class BaseCountryDialogFragment extends DialogFragment {
    protected CountryAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initAdapter();
    }

    protected void initAdapter() {
    }
}
