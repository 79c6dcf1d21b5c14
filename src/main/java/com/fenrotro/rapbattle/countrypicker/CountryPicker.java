/*
 * A dialog fragment that shows a searchable list of countries and reports the tapped one to a
 * listener. newInstance keeps the title in the fragment's arguments, and onCreateView reads it
 * back from there. setCountriesList must be called before the view is created, because the
 * CountryListAdapter copies the list's entries when it is built. Each edit of the search field
 * calls adapter.search, which rebuilds the adapter's shown list. A tap resolves its position
 * against that filtered list and hands the country's name, code, dial code and flag to the
 * listener set with setListener.
 */
package com.fenrotro.rapbattle.countrypicker;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.fenrotro.rapbattle.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Dialog listing the countries given by setCountriesList, filtered by the name typed in its search
 * field; a tap hands the country to the listener.
 */
public class CountryPicker extends DialogFragment {
    /**
     * Starts empty, so a picker shown without setCountriesList lists no rows.
     */
    private List<Country> countriesList = new ArrayList<>();
    private CountryPickerListener listener;

    /**
     * The title goes into the arguments Bundle rather than a field, because the system restores
     * arguments when it re-creates the fragment.
     */
    public static CountryPicker newInstance(String dialogTitle) {
        CountryPicker picker = new CountryPicker();
        Bundle args = new Bundle();
        args.putString("dialogTitle", dialogTitle);
        picker.setArguments(args);
        return picker;
    }

    public void setCountriesList(List<Country> countriesList) {
        this.countriesList = countriesList;
    }

    public void setListener(CountryPickerListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.country_picker, container, false);
        getDialog().setTitle(getArguments().getString("dialogTitle"));
        int width = getResources().getDimensionPixelSize(R.dimen.cp_dialog_width);
        int height = getResources().getDimensionPixelSize(R.dimen.cp_dialog_height);
        // Sizes the dialog window from dimension resources, so it does not wrap its content.
        getDialog().getWindow().setLayout(width, height);

        final CountryListAdapter adapter = new CountryListAdapter(getActivity(), countriesList);
        ListView listView = view.findViewById(R.id.country_picker_listview);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
                // position indexes the adapter's filtered list, so reading countriesList here
                // would give the wrong country once a search is active.
                Country country = adapter.getItem(position);
                listener.onSelectCountry(country.getName(), country.getCode(), country.getDialCode(), country.getFlag());
            }
        });

        EditText search = view.findViewById(R.id.country_picker_search);
        search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every edit refilters from the full list, so deleting characters widens the
                // results again.
                adapter.search(s.toString());
            }
        });
        return view;
    }

    /**
     * Rows of flag and name (cell_country_item); also used by the country tab.
     */
    public static class CountryListAdapter extends BaseAdapter {
        /**
         * The full list; search reads it but never changes it.
         */
        private final List<Country> countries;
        /**
         * The rows currently visible, rebuilt from countries on each search; getCount, getItem and
         * getView all read this list.
         */
        private final List<Country> shown = new ArrayList<>();
        private final LayoutInflater inflater;

        public CountryListAdapter(Context context, List<Country> countries) {
            this.countries = countries;
            // Before any search, every country is shown.
            shown.addAll(countries);
            inflater = LayoutInflater.from(context);
        }

        /**
         * Shows only the countries whose name contains text, ignoring case; "" shows them all.
         */
        public void search(String text) {
            // Both sides are lower-cased with a fixed locale, so matching does not change with the
            // device language. For example, "FRAN" becomes "fran" and matches "France". The empty
            // string is contained in every name, so "" shows all countries.
            String query = text.toLowerCase(Locale.ENGLISH);
            shown.clear();
            for (Country country : countries) {
                if (country.getName().toLowerCase(Locale.ENGLISH).contains(query)) shown.add(country);
            }
            // Without this notification, the ListView keeps drawing the old rows and counts.
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return shown.size();
        }

        @Override
        public Country getItem(int position) {
            return shown.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The id is the position in the filtered list, so the same country can get a different
            // id after a search.
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            // Inflates a row only when the ListView has no recycled view to reuse; a reused view
            // has both its name and flag overwritten.
            if (view == null) view = inflater.inflate(R.layout.cell_country_item, parent, false);
            Country country = shown.get(position);
            ((TextView) view.findViewById(R.id.txtName)).setText(country.getName());
            ((ImageView) view.findViewById(R.id.imgFlag)).setImageResource(country.getFlag());
            return view;
        }
    }
}
