/*
 * Copies the views for BaseFragment's fields out of an inflated root view and wires the retry
 * button, then clears both in unbind. errorLayout must exist in the layout. tryAgainButton may be
 * missing, and then no listener is set and unbind skips it.
 */
package com.pelmevex.app.ui.fragments;

import android.view.View;
import android.widget.LinearLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.pelmevex.app.R;

public class BaseFragment_ViewBinding<T extends BaseFragment> implements Unbinder {
    protected T target;
    private View tryAgainButtonView;

    public BaseFragment_ViewBinding(T target, View source) {
        this.target = target;

        target.errorLayout = Utils.findRequiredViewAsType(source, R.id.errorLayout, "field 'errorLayout'", LinearLayout.class);
        View view;
        // A plain lookup is used because the button is @Optional, so a missing view gives null
        // rather than an exception.
        view = source.findViewById(R.id.tryAgainButton);
        if (view != null) {
            tryAgainButtonView = view;
            view.setOnClickListener(new DebouncingOnClickListener() {
                @Override
                public void doClick(View source) {
                    target.onTryAgainButtonClick();
                }
            });
        }
    }

    @Override
    public void unbind() {
        T target = this.target;
        // A second unbind call fails here.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");

        target.errorLayout = null;

        if (tryAgainButtonView != null) {
            tryAgainButtonView.setOnClickListener(null);
            tryAgainButtonView = null;
        }

        this.target = null;
    }
}
