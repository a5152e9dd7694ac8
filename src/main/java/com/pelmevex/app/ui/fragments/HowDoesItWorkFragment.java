/*
 * An explanation screen whose upgrade button calls selectTab(2) on the host activity. onAttach
 * casts the host to HostCallbacks. setupViews does nothing, and BaseFragment handles inflation,
 * binding and the Realm instance.
 */
package com.pelmevex.app.ui.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import butterknife.OnClick;

import com.pelmevex.app.R;
import com.pelmevex.app.callbacks.HostCallbacks;

public class HowDoesItWorkFragment extends BaseFragment {
    public static HowDoesItWorkFragment newInstance() {
        Bundle args = new Bundle();
        HowDoesItWorkFragment fragment = new HowDoesItWorkFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Set only in onAttach, and only when the context is an Activity.
     */
    HostCallbacks purchaseCallback;

    @OnClick(R.id.updateToPremiumButtonLayout)
    public void onUpdateToPremiumButtonClick() {
        purchaseCallback.selectTab(2);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity)
            purchaseCallback = (HostCallbacks) context;
    }

    @Override
    protected void setupViews() {

    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_how_does_it_work;
    }
}
