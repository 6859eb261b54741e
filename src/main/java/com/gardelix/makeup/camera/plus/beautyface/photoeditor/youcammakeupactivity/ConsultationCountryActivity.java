/*
 * Country picker for consultation mode: it supplies a CountryDialogFragment as the picker, and
 * once the parent has handled a selection it activates a brand and relaunches through
 * ConsultationModeUnit.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupactivity;

import com.cyberlink.beautycircle.controller.fragment.CountryPickerFragment;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupconsultation.ConsultationModeUnit;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupconsultation.CountryDialogFragment;

public class ConsultationCountryActivity extends CountryPickerActivity
{
    @Override
    protected CountryPickerFragment createCountryFragment()
    {
        return new CountryDialogFragment();
    }

    @Override
    protected void finishSelection()
    {
        super.finishSelection();
        // The relaunch runs only after the parent's selection handling has finished.
        ConsultationModeUnit.activateBrandAndRelaunch(this, "", 0L);
    }
}
