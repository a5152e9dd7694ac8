/*
 * Creates and shows SweetAlertDialog instances and returns them so the caller can change or
 * dismiss them later. The helpers are layered: showConfirm calls showMessageWithAction, which
 * calls showMessage. Because of this, every dialog is already showing when its confirm listener,
 * cancel text and cancel listener are attached.
 */
package com.pelmevex.app.utils;

import android.content.Context;
import android.support.v4.content.ContextCompat;

import cn.pedant.SweetAlert.SweetAlertDialog;

/**
 * SweetAlertDialog helpers. The type is one of SweetAlertDialog's *_TYPE constants.
 */
public class DialogUtils {

    public static SweetAlertDialog showLoading(Context context, String title, int colorRes) {
        SweetAlertDialog dialog = new SweetAlertDialog(context, SweetAlertDialog.PROGRESS_TYPE);
        // colorRes must be a color resource id; ContextCompat.getColor resolves it and throws
        // Resources.NotFoundException for a raw color value.
        dialog.getProgressHelper().setBarColor(ContextCompat.getColor(context, colorRes));
        dialog.setTitleText(title);
        // The back button can't close the loading dialog, so the caller must dismiss the returned
        // dialog when the work ends.
        dialog.setCancelable(false);
        dialog.show();
        return dialog;
    }

    public static SweetAlertDialog showMessage(Context context, String title, String message, String confirm, int type) {
        SweetAlertDialog dialog = new SweetAlertDialog(context, type)
                .setTitleText(title)
                .setContentText(message)
                .setConfirmText(confirm);
        dialog.show();
        return dialog;
    }

    public static SweetAlertDialog showMessageWithAction(Context context, String title, String message, String confirm, int type,
                                                         SweetAlertDialog.OnSweetClickListener confirmListener) {
        SweetAlertDialog dialog = showMessage(context, title, message, confirm, type);
        dialog.setConfirmClickListener(confirmListener);
        return dialog;
    }

    public static SweetAlertDialog showConfirm(Context context, String title, String message, String confirm, String cancel,
                                               SweetAlertDialog.OnSweetClickListener confirmListener,
                                               SweetAlertDialog.OnSweetClickListener cancelListener, int type) {
        SweetAlertDialog dialog = showMessageWithAction(context, title, message, confirm, type, confirmListener);
        dialog.setCancelText(cancel);
        dialog.setCancelClickListener(cancelListener);
        return dialog;
    }
}
