/*
 * The countries are copied out of the map once and sorted by name, so positions stay fixed for
 * findPosition and setSelectedPosition. getView makes only the row at selectedPosition bold.
 */
package com.torletro.you.activity;

import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/** The country list of the sign-up screen, by name; the selected country's row is bold. */
class CountryCodeAdapter extends BaseAdapter {
    private final RegistrationPhoneActivity activity;
    private final List<CountryCode> countries;
    /**
     * -1 means no country is selected, so no row is bold.
     */
    private int selectedPosition = -1;

    CountryCodeAdapter(RegistrationPhoneActivity activity, Map<String, CountryCode> countryCodes) {
        this.activity = activity;
        // The map's values are copied into a list, so the map's own order does not matter and
        // sorting leaves the map untouched.
        countries = new ArrayList<CountryCode>(countryCodes.values());
        Collections.sort(countries, new Comparator<CountryCode>() {
            @Override
            public int compare(CountryCode a, CountryCode b) {
                // Plain String order, which is case-sensitive: "Zambia" sorts before "albania".
                return a.name.compareTo(b.name);
            }
        });
    }

    /** The position of the country with this region id, or -1. */
    int findPosition(String id) {
        // A linear scan where the first match wins. An id not in the list gives -1, which passed
        // to setSelectedPosition clears the bold row.
        for (int i = 0; i < countries.size(); i++) {
            if (countries.get(i).id.equals(id)) {
                return i;
            }
        }
        return -1;
    }

    void setSelectedPosition(int position) {
        selectedPosition = position;
        // Redrawing is needed so the old bold row turns normal again.
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return countries.size();
    }

    @Override
    public CountryCode getItem(int position) {
        return countries.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView view = (TextView) convertView;
        if (view == null) {
            view = (TextView) LayoutInflater.from(activity).inflate(android.R.layout.simple_list_item_1, parent, false);
        }
        CountryCode info = countries.get(position);
        // For example, name "France" with code "33" shows as "France (+33)".
        view.setText(info.name + " (+" + info.code + ")");
        // The typeface is set both ways because a recycled view may still be bold from another
        // row.
        view.setTypeface(null, position == selectedPosition ? Typeface.BOLD : Typeface.NORMAL);
        return view;
    }
}
