/*
 * Shows ContactInfo entries as single text rows in the country picker. Each row is formatted with
 * the country_with_d_code string from the country name and dial code.
 */
package com.pelmevex.app.ui.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.pelmevex.app.R;
import com.pelmevex.app.vo.ContactInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of the country picker: name and dial code.
 */
public class CountryListAdapter extends ArrayAdapter<ContactInfo> {

    public CountryListAdapter(Context context, List<ContactInfo> countries) {
        // The list is copied because clear and addAll in updateCountries change the adapter's own
        // list. Without the copy they would also change the caller's list.
        super(context, R.layout.item_country, new ArrayList<>(countries));
    }

    public void updateCountries(List<ContactInfo> countries) {
        clear();
        addAll(countries);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The base adapter inflates or reuses item_country and expects it to be a TextView; its
        // text is then replaced with the formatted label.
        TextView view = (TextView) super.getView(position, convertView, parent);
        ContactInfo country = getItem(position);
        view.setText(getContext().getString(R.string.country_with_d_code, country.getName(), country.getDialCode()));
        return view;
    }
}
