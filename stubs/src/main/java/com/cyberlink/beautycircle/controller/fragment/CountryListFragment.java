// Replaces the BeautyCircle country picker list: a ListFragment of countries with the activated one.
package com.cyberlink.beautycircle.controller.fragment;

import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import com.cyberlink.beautycircle.model.Country;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class CountryListFragment extends ListFragment {
    private final List<Country> countries = new ArrayList<>();
    private Country activatedCountry;
    private int activatedPosition = ListView.INVALID_POSITION;
    private AdapterView.OnItemClickListener itemClickListener;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (countries.isEmpty()) {
            Locale display = Locale.getDefault();
            for (String code : Locale.getISOCountries()) {
                countries.add(new Country(new Locale("", code), display));
            }
        }
        setListAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_activated_1, countries));
        getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        activatedPosition = position;
        activatedCountry = (Country) l.getItemAtPosition(position);
        if (itemClickListener != null) {
            itemClickListener.onItemClick(l, v, position, id);
        }
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        itemClickListener = listener;
    }

    public Country getActivatedCountry() {
        return activatedCountry;
    }

    public void resetSelection() {
        if (activatedPosition != ListView.INVALID_POSITION && getView() != null) {
            getListView().setItemChecked(activatedPosition, false);
        }
        activatedPosition = ListView.INVALID_POSITION;
        activatedCountry = null;
    }
}
