package com.torletro.you.activity;

import android.view.View;
import android.widget.AdapterView;

/** Picking a country sets the region and its calling code, then goes back to the Setup page. */
class CountryItemClickListener implements AdapterView.OnItemClickListener {
    final RegistrationPhoneActivity activity;

    CountryItemClickListener(RegistrationPhoneActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // position indexes the adapter's sorted list, so the lookup goes through the adapter, not
        // the map.
        CountryCode info = activity.countryAdapter.getItem(position);
        activity.regionCode = info.id;
        activity.countryCode = info.code;
        // Bolds the row before leaving.
        activity.countryAdapter.setSelectedPosition(position);
        activity.handleBackPress();
    }
}
