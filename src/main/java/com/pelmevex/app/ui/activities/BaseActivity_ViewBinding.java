/*
 * Attaches a BaseActivity to its layout. The constructor looks up the error layout and the
 * try-again button, failing if either is missing, and sends debounced clicks on the button to
 * onTryAgainButtonClick. unbind clears the field and the listener.
 */
package com.pelmevex.app.ui.activities;

import android.view.View;
import android.widget.LinearLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.pelmevex.app.R;

public class BaseActivity_ViewBinding<T extends BaseActivity> implements Unbinder {
    protected T target;
    private View tryAgainButtonView;

    public BaseActivity_ViewBinding(final T target, View source) {
        this.target = target;

        target.errorLayout = Utils.findRequiredViewAsType(source, R.id.errorLayout, "field 'errorLayout'", LinearLayout.class);
        View view = Utils.findRequiredView(source, R.id.tryAgainButton, "method 'onTryAgainButtonClick'");
        tryAgainButtonView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View source) {
                target.onTryAgainButtonClick();
            }
        });
    }

    @Override
    public void unbind() {
        T target = this.target;
        // target is nulled at the end of unbind, so a second call throws here instead of doing
        // nothing.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");

        target.errorLayout = null;
        // Removing the listener drops the anonymous class's hold on the activity once unbound.
        tryAgainButtonView.setOnClickListener(null);
        tryAgainButtonView = null;

        this.target = null;
    }
}
