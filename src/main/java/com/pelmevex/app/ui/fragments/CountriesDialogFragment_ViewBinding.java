/*
 * Binds the list and the search field of CountriesDialogFragment from its inflated layout. Both
 * are required, so a layout missing either fails the bind with an exception that names the field.
 * No click handlers are wired here, since the fragment adds its listeners in code. unbind nulls
 * the fields and throws if called twice.
 */
package com.pelmevex.app.ui.fragments;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.pelmevex.app.R;

public class CountriesDialogFragment_ViewBinding<T extends CountriesDialogFragment> implements Unbinder {
    protected T target;

    public CountriesDialogFragment_ViewBinding(T target, View source) {
        this.target = target;

        target.countriesLV = Utils.findRequiredViewAsType(source, R.id.countriesLV, "field 'countriesLV'", ListView.class);
        target.searchedCountryED = Utils.findRequiredViewAsType(source, R.id.searchedCountryED, "field 'searchedCountryED'", EditText.class);
    }

    @Override
    public void unbind() {
        T target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");

        target.countriesLV = null;
        target.searchedCountryED = null;

        this.target = null;
    }
}
