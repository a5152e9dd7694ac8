/*
 * Extends the base binding, so errorLayout and the optional retry button are bound first. It then
 * wires the two required purchase buttons to their click handlers. unbind runs the base unbind
 * before removing the purchase listeners. The base unbind throws on a repeated call, so this one
 * does too, before it touches its own views.
 */
package com.pelmevex.app.ui.fragments;

import android.view.View;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.pelmevex.app.R;

public class BuyPremiumFragment_ViewBinding<T extends BuyPremiumFragment> extends BaseFragment_ViewBinding<T> {
    private View buyMonthlyPremiumButtonView;
    private View buyWeeklyPremiumButtonView;

    public BuyPremiumFragment_ViewBinding(T target, View source) {
        // super must run first because it stores target and binds the base fields.
        super(target, source);

       View view;
        // A required lookup, so a layout without this button throws with the method name in the
        // message.
        view = Utils.findRequiredView(source, R.id.buyMonthlyPremiumButton, "method 'onBuyMonthlyPremiumButtonClick'");
        buyMonthlyPremiumButtonView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View source) {
                target.onBuyMonthlyPremiumButtonClick();
            }
        });
        view = Utils.findRequiredView(source, R.id.buyWeeklyPremiumButton, "method 'onBuyWeeklyPremiumButtonClick'");
        buyWeeklyPremiumButtonView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View source) {
                target.onBuyWeeklyPremiumButtonClick();
            }
        });
    }

    @Override
    public void unbind() {
        // If the bindings were already cleared, this throws and the lines below do not run.
        super.unbind();
        
        buyMonthlyPremiumButtonView.setOnClickListener(null);
        buyMonthlyPremiumButtonView = null;
        buyWeeklyPremiumButtonView.setOnClickListener(null);
        buyWeeklyPremiumButtonView = null;
    }
}
