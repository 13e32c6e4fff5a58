package com.lanviza.util;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

public class DialogHelper {

    /**
     * Builders and dialogs are made here, so dialog creation can be swapped in one place.
     */
    public static AlertDialog.Builder createAlertDialogBuilder(Context context) {
        return new AlertDialog.Builder(context);
    }

    public static ProgressDialog createProgressDialog(Context context) {
        return new ProgressDialog(context);
    }

    /**
     * Dismisses the dialog; a dialog whose window is already gone is ignored.
     */
    public static void dismissDialog(DialogInterface dialog) {
        // Callers can dismiss from callbacks that may run after the activity's window has gone.
        try {
            dialog.dismiss();
        } catch (Exception ignored) {
            // the window is gone
        }
    }
}
