package com.fenrotro.rapbattle.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.fenrotro.rapbattle.R;
import com.fenrotro.rapbattle.classes.AppManager;
import com.fenrotro.rapbattle.classes.MenuSearchListener;
import com.fenrotro.rapbattle.countrypicker.Country;
import com.fenrotro.rapbattle.countrypicker.CountryPicker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Lists every country, World Wide first, and filters them by name as the search text changes. A
 * tap shows the channels of that region in a ChannelPicker.
 */
public class FindCountryFragment extends Fragment implements MenuSearchListener {
    private CountryPicker.CountryListAdapter adapter;

    public FindCountryFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Built as CreateChannelActivity builds its list: the leading space sorts World Wide first.
        List<Country> countries = new ArrayList<>(Country.getAllCountries());
        countries.add(new Country("WW", " World Wide", "+00", R.drawable.flag_ww));
        Collections.sort(countries, new Comparator<Country>() {
            @Override
            public int compare(Country o1, Country o2) {
                return o1.getName().compareToIgnoreCase(o2.getName());
            }
        });
        adapter = new CountryPicker.CountryListAdapter(getActivity(), countries);

        ListView listView = new ListView(inflater.getContext());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ChannelPicker.newInstance(adapter.getItem(position).getCode()).show(getFragmentManager(), "CHANNEL_PICKER");
            }
        });
        return listView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registers this fragment to receive search text.
        AppManager.getInstance().searchCountryListener = this;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The search text no longer reaches this fragment; onResume registers it again.
        if (AppManager.getInstance().searchCountryListener == this) AppManager.getInstance().searchCountryListener = null;
    }

    @Override
    public void searchBarTextDidChange(EditText editText) {
        adapter.search(editText.getText().toString());
    }
}
