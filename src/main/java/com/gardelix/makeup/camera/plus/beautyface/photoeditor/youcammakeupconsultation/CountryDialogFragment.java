/*
 * Builds the country picker's adapter from the loaded country list and the pre-activated country
 * code taken from the fragment arguments. It blocks until the list finishes loading. When
 * arguments are absent, or the load fails and is only logged, the adapter field is left untouched.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupconsultation;

import com.cyberlink.beautycircle.controller.adapter.CountryAdapter;
import com.cyberlink.beautycircle.controller.fragment.BaseCountryDialogFragment;
import com.google.common.util.concurrent.Uninterruptibles;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.AppUtils;
import com.pf.common.utility.Log;

import java.util.concurrent.ExecutionException;

public class CountryDialogFragment extends BaseCountryDialogFragment {
    @Override
    protected void initAdapter() {
        if (getArguments() != null) {
            String preActivatedCountryCode = getArguments().getString("BUNDLE_KEY_PRE_ACTIVATED_COUNTRY_CODE");
            try {
                // getUninterruptibly waits for the future and ignores interrupts, so the calling
                // thread can stall for the whole load.
                adapter = new CountryAdapter(getActivity(), Uninterruptibles.getUninterruptibly(AppUtils.loadCountries()), preActivatedCountryCode);
                return;
            } catch (ExecutionException e) {
                Log.debug("CountryDialogFragment", "", e);
                return;
            }
        }
    }
}
