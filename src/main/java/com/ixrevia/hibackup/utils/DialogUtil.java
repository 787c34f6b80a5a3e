package com.ixrevia.hibackup.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.annotation.StringRes;

import com.ixrevia.hibackup.R;
import com.ixrevia.hibackup.view.CustomDialog;

/**
 * The app's dialogs. The OK listeners close the dialog themselves; Cancel just closes it.
 */
public class DialogUtil {

    /**
     * Confirm / Cancel. A title of 0 shows none.
     */
    public static void confirmMessage(Context context, @StringRes int title, String message, DialogInterface.OnClickListener ok) {
        confirm(context, title, message, context.getString(R.string.confirm), ok);
    }

    public static void confirmMessage(Context context, @StringRes int title, @StringRes int message, DialogInterface.OnClickListener ok) {
        confirm(context, title, context.getString(message), context.getString(R.string.confirm), ok);
    }

    public static void confirmMessage(Context context, @StringRes int title, @StringRes int message, String okText, DialogInterface.OnClickListener ok) {
        confirm(context, title, context.getString(message), okText, ok);
    }

    private static void confirm(Context context, int title, String message, String okText, DialogInterface.OnClickListener ok) {
        new CustomDialog.Builder(context)
                .setTitle(title == 0 ? null : context.getString(title))
                .setMessage(message)
                .setPositiveButton(okText, ok)
                .setNegativeButton(context.getString(R.string.cancel), null)
                .create().show();
    }

    /**
     * Two-button dialog of the given type (BIND_TYPE: consent, with links in the message).
     */
    public static void AlertTypeDialog(Context context, CustomDialog.DialogType type, String title, CharSequence message,
                                       @StringRes int positive, @StringRes int negative,
                                       DialogInterface.OnClickListener positiveListener,
                                       DialogInterface.OnClickListener negativeListener) {
        new CustomDialog.Builder(context)
                .setType(type)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(context.getString(positive), positiveListener)
                .setNegativeButton(context.getString(negative), negativeListener)
                .create().show();
    }

    /**
     * A centred dialog holding view; the caller shows it.
     */
    public static Dialog showDialog(Activity activity, View view) {
        Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(view);
        return dialog;
    }

    /**
     * A full-width dialog at the bottom of the screen holding view; the caller shows it.
     */
    public static Dialog showBottomDialog(Activity activity, View view) {
        Dialog dialog = showDialog(activity, view);
        Window window = dialog.getWindow();
        window.setGravity(Gravity.BOTTOM);
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        return dialog;
    }

    /**
     * A centred dialog that Back and outside taps do not close; the caller shows it.
     */
    public static Dialog showDialogNotBack(Activity activity, View view) {
        Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (view != null) {
            dialog.setContentView(view);
        }
        dialog.setCancelable(false);
        return dialog;
    }
}
