/*
 * A dialog that lists countries from CountryRepository, with a search box that narrows the list as
 * the user types. onCreateView binds the views and fills the adapter with the full list. It then
 * attaches a text watcher that replaces the adapter's data on every change. A tap looks up the
 * tapped country's dial code in the repository and passes the entry found, with its index, to the
 * listener set through setOnCountrySelectedListener, then closes the dialog. With no listener set,
 * taps do nothing. onStart sizes and dims the dialog window.
 */
package com.pelmevex.app.ui.fragments;

import android.app.Dialog;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.pelmevex.app.R;
import com.pelmevex.app.utils.CountryRepository;
import com.pelmevex.app.ui.adapters.CountryListAdapter;
import com.pelmevex.app.vo.ContactInfo;

import java.util.ArrayList;
import java.util.List;

public class CountriesDialogFragment extends DialogFragment {


    @BindView(R.id.countriesLV)
    ListView countriesLV;
    @BindView(R.id.searchedCountryED)
    EditText searchedCountryED;
    Unbinder unbinder;
    /**
     * Not saved in the arguments, so a recreated instance has null here until a caller sets it
     * again.
     */
    OnCountrySelectedListener listener;

    public static CountriesDialogFragment newInstance() {
        Bundle args = new Bundle();

        CountriesDialogFragment fragment = new CountriesDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        setStyle(STYLE_NORMAL, R.style.DialogOpeningAnimation);
        return super.onCreateDialog(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_countries_dialog, container, false);
        unbinder = ButterKnife.bind(this, rootView);
        // setupList must run before the watcher is attached, because the watcher casts the list's
        // adapter to CountryListAdapter.
        setupList();
        searchedCountryED.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                String search = s.toString();
                // Filtering starts at two characters. With zero or one, the full list is restored.
                // Matching is a case-insensitive prefix test on getName(), so "ge" matches a
                // name beginning "Ge".
                if (search.length() > 1) {
                    List<ContactInfo> countries = new ArrayList<>();
                    // The scan follows the repository order, so the filtered list keeps that
                    // order.
                    for (int i = 0; i < CountryRepository.getCountries().size(); i++) {
                        ContactInfo c = CountryRepository.getCountries().get(i);
                        if (c.getName().toLowerCase().startsWith(search.toLowerCase()))
                            countries.add(c);
                    }
                    ((CountryListAdapter) countriesLV.getAdapter()).updateCountries(countries);
                } else {
                    ((CountryListAdapter) countriesLV.getAdapter()).updateCountries(CountryRepository.getCountries());
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        return rootView;
    }


    public void setOnCountrySelectedListener(OnCountrySelectedListener listener) {
        this.listener = listener;
    }

    private void setupList() {
        CountryListAdapter countryListAdapter = new CountryListAdapter(getActivity(), CountryRepository.getCountries());
        countriesLV.setAdapter(countryListAdapter);
        countriesLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (listener != null) {
                    // getItemAtPosition reads the adapter's current data, so after filtering the
                    // position refers to the filtered list.
                    ContactInfo c = (ContactInfo) parent.getItemAtPosition(position);
                    int dialCode = c.getDialCode();
                    // The listener gets the repository entry found by dial code, not the clicked
                    // item itself.
                    CountryRepository.CountryEntry entry = CountryRepository.findByDialCode(dialCode);
                    listener.onCountrySelected(entry.getCountry(), entry.getIndex());
                    // The dialog closes only after the listener has returned.
                    getDialog().dismiss();
                }
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();

        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        int height = size.y;


        WindowManager.LayoutParams wlmp = getDialog().getWindow().getAttributes();
        wlmp.gravity = Gravity.CENTER;
        wlmp.dimAmount = 0.50f;
        wlmp.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        getDialog().getWindow().setAttributes(wlmp);
        // The window is 200 px narrower and 400 px shorter than the display, so a 1080x1920
        // display gives 880x1520.
        getDialog().getWindow().setLayout(width - 200, height - 400);
        getDialog().setCanceledOnTouchOutside(true);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // unbinder was set in onCreateView.
        unbinder.unbind();
    }

    /**
     * Implemented by the caller and registered through setOnCountrySelectedListener.
     */
    public interface OnCountrySelectedListener {
        void onCountrySelected(ContactInfo country, int index);
    }
}
