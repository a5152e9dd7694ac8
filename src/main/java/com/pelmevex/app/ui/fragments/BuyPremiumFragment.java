/*
 * A premium purchase screen whose two buttons pass MONTHLY or WEEKLY to the host activity's
 * purchaseProduct. onAttach casts an Activity context to HostCallbacks, so a host activity that
 * does not implement it causes a ClassCastException. setupViews does nothing, and loading keeps
 * BaseFragment's defaults.
 */
package com.pelmevex.app.ui.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import butterknife.OnClick;

import com.pelmevex.app.R;
import com.pelmevex.app.callbacks.HostCallbacks;
import com.pelmevex.app.vo.ProductType;

public class BuyPremiumFragment extends BaseFragment {

    @Override
    protected void setupViews() {

    }
    public static BuyPremiumFragment newInstance() {
        Bundle args = new Bundle();
        BuyPremiumFragment fragment = new BuyPremiumFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @OnClick(R.id.buyMonthlyPremiumButton)
    public void onBuyMonthlyPremiumButtonClick() {
        purchaseCallback.purchaseProduct(ProductType.MONTHLY);
    }

    @OnClick(R.id.buyWeeklyPremiumButton)
    public void onBuyWeeklyPremiumButtonClick() {
        purchaseCallback.purchaseProduct(ProductType.WEEKLY);
    }

    /**
     * Set only in onAttach, and only when the context is an Activity.
     */
    HostCallbacks purchaseCallback;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity)
            purchaseCallback = (HostCallbacks) context;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_buy_premium;
    }
}
