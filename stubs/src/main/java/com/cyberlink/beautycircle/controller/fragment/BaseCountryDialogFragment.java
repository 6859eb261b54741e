// Replaces the BeautyCircle country dialog: a country picker whose list adapter subclasses create.
package com.cyberlink.beautycircle.controller.fragment;

import android.os.Bundle;
import com.cyberlink.beautycircle.controller.adapter.CountryAdapter;

public class BaseCountryDialogFragment extends CountryPickerFragment {
    protected CountryAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initAdapter();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (adapter != null) {
            setListAdapter(adapter);
        }
    }

    protected void initAdapter() {
    }
}
