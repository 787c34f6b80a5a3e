/*
 * Builds the dialog through a builder: the setters only store values, and create inflates
 * dialog_custom, fills the title, the message and the two buttons, and hides each part that has no
 * text. Each call to create makes a new dialog from the stored values.
 */
package com.ixrevia.hibackup.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.ixrevia.hibackup.R;

/**
 * The app's message dialog: an optional title, a message and up to two buttons.
 */
public class CustomDialog extends Dialog {

    public enum DialogType {
        NORMAL,
        /** Consent: links in the message can be tapped, and the dialog cannot be cancelled. */
        BIND_TYPE
    }

    /**
     * Private, so dialogs are only made through Builder.create.
     */
    private CustomDialog(Context context) {
        super(context);
    }

    /**
     * Each setter returns the builder for chaining; nothing is shown until the caller shows the
     * result of create.
     */
    public static class Builder {
        private final Context context;
        private DialogType type = DialogType.NORMAL;
        private String title;
        private CharSequence message;
        private String positiveText;
        private String negativeText;
        private DialogInterface.OnClickListener positiveListener;
        private DialogInterface.OnClickListener negativeListener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setType(DialogType type) {
            this.type = type;
            return this;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setMessage(CharSequence message) {
            this.message = message;
            return this;
        }

        /**
         * A null text leaves this button hidden; a null listener makes a tap just dismiss the
         * dialog.
         */
        public Builder setPositiveButton(String text, DialogInterface.OnClickListener listener) {
            positiveText = text;
            positiveListener = listener;
            return this;
        }

        public Builder setNegativeButton(String text, DialogInterface.OnClickListener listener) {
            negativeText = text;
            negativeListener = listener;
            return this;
        }

        public CustomDialog create() {
            CustomDialog dialog = new CustomDialog(context);
            // Must come before setContentView, which is called later in this method;
            // requestWindowFeature fails once content has been set.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            View view = LayoutInflater.from(context).inflate(R.layout.dialog_custom, null);
            TextView tvTitle = view.findViewById(R.id.dialog_title);
            tvTitle.setText(title);
            // The title hides on null or empty text, but the buttons hide only on null, so an
            // empty button text still shows an empty button.
            tvTitle.setVisibility(TextUtils.isEmpty(title) ? View.GONE : View.VISIBLE);
            TextView tvMessage = view.findViewById(R.id.dialog_message);
            tvMessage.setText(message);
            tvMessage.setVisibility(TextUtils.isEmpty(message) ? View.GONE : View.VISIBLE);
            if (type == DialogType.BIND_TYPE) {
                // LinkMovementMethod makes link spans in the message tappable, and the transparent
                // highlight stops a tapped link from being tinted. Back and outside taps then do
                // nothing.
                tvMessage.setMovementMethod(LinkMovementMethod.getInstance());
                tvMessage.setHighlightColor(Color.TRANSPARENT);
                dialog.setCancelable(false);
            }
            bindButton(dialog, view.findViewById(R.id.dialog_positive), positiveText, positiveListener, BUTTON_POSITIVE);
            bindButton(dialog, view.findViewById(R.id.dialog_negative), negativeText, negativeListener, BUTTON_NEGATIVE);
            dialog.setContentView(view);
            return dialog;
        }

        private static void bindButton(Dialog dialog, TextView button, String text, DialogInterface.OnClickListener listener, int which) {
            button.setText(text);
            button.setVisibility(text == null ? View.GONE : View.VISIBLE);
            // With a listener set, the listener gets the dialog and BUTTON_POSITIVE or
            // BUTTON_NEGATIVE and must dismiss the dialog itself; otherwise the dialog stays open.
            button.setOnClickListener(v -> {
                if (listener != null) {
                    listener.onClick(dialog, which);
                } else {
                    dialog.dismiss();
                }
            });
        }
    }
}
