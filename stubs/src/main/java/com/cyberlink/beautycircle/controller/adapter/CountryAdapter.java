// Replaces the BeautyCircle country list adapter: the countries of the effect configuration, one pre-activated.
package com.cyberlink.beautycircle.controller.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;
import com.cyberlink.beautycircle.model.Country;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

public class CountryAdapter extends ArrayAdapter<Country> {
    private final String activatedCountryCode;

    public CountryAdapter(Context context, Object config, String activatedCountryCode) {
        super(context, android.R.layout.simple_list_item_activated_1, countries(config));
        this.activatedCountryCode = activatedCountryCode;
    }

    private static List<Country> countries(Object config) {
        List<Country> list = new ArrayList<>();
        Locale display = Locale.getDefault();
        if (config instanceof Collection) {
            for (Object code : (Collection<?>) config) {
                list.add(new Country(new Locale("", String.valueOf(code)), display));
            }
        } else {
            for (String code : Locale.getISOCountries()) {
                list.add(new Country(new Locale("", code), display));
            }
        }
        return list;
    }

    public int getActivatedPosition() {
        for (int i = 0; i < getCount(); i++) {
            if (getItem(i).getCode().equalsIgnoreCase(activatedCountryCode)) {
                return i;
            }
        }
        return -1;
    }
}
