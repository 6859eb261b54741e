// Replaces the BeautyCircle country picker used in consultation mode.
package com.cyberlink.beautycircle.controller.fragment;

public class CountryPickerFragment extends CountryListFragment {
}
