/*
 * Adds one required click target to the base binding: the upgrade layout, which is routed to
 * onUpdateToPremiumButtonClick through a debouncing listener. unbind first runs the base unbind,
 * which clears errorLayout and the retry button and throws on a repeated call, and then removes
 * this listener.
 */
package com.pelmevex.app.ui.fragments;

import android.view.View;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.pelmevex.app.R;

public class HowDoesItWorkFragment_ViewBinding<T extends HowDoesItWorkFragment> extends BaseFragment_ViewBinding<T> {
    private View updateToPremiumButtonLayoutView;

    public HowDoesItWorkFragment_ViewBinding(T target, View source) {
        super(target, source);

       View view;
        // A required lookup, so a layout without this view throws at bind time.
        view = Utils.findRequiredView(source, R.id.updateToPremiumButtonLayout, "method 'onUpdateToPremiumButtonClick'");
        updateToPremiumButtonLayoutView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View source) {
                target.onUpdateToPremiumButtonClick();
            }
        });
    }

    @Override
    public void unbind() {
        super.unbind();
        
        updateToPremiumButtonLayoutView.setOnClickListener(null);
        updateToPremiumButtonLayoutView = null;
    }
}
