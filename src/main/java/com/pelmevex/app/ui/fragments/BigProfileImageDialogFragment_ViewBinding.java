/*
 * Looks up the image view and the save button for BigProfileImageDialogFragment in the inflated
 * layout and sends taps on the button to onSaveImageButtonClick through ButterKnife's debouncing
 * listener. Both views are required, so a layout missing either fails the bind with an exception
 * that names the field. unbind clears the fields and the listener and may run only once.
 */
package com.pelmevex.app.ui.fragments;

import android.view.View;
import android.widget.Button;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.pelmevex.app.R;

import de.hdodenhof.circleimageview.CircleImageView;


public class BigProfileImageDialogFragment_ViewBinding<T extends BigProfileImageDialogFragment> implements Unbinder {
    protected T target;
    private View saveImageButtonView;

    public BigProfileImageDialogFragment_ViewBinding(final T target, View source) {
        this.target = target;

        target.profileImageIV = Utils.findRequiredViewAsType(source, R.id.profileImageIV, "field 'profileImageIV'", CircleImageView.class);
        View view;
        // One lookup serves both the field and the click binding, so the error text names both.
        view = Utils.findRequiredView(source, R.id.saveImageButton, "field 'saveImageButton' and method 'onSaveImageButtonClick'");
        target.saveImageButton = Utils.castView(view, R.id.saveImageButton, "field 'saveImageButton'", Button.class);
        saveImageButtonView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View source) {
                target.onSaveImageButtonClick();
            }
        });
    }

    @Override
    public void unbind() {
        T target = this.target;
        // Calling unbind a second time throws instead of clearing again.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");

        target.profileImageIV = null;
        target.saveImageButton = null;

        saveImageButtonView.setOnClickListener(null);
        saveImageButtonView = null;

        this.target = null;
    }
}
