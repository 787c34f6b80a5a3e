/*
 * Builds a titled text-input dialog from the dialog_rename layout and hands its parts to the
 * caller. The confirm and cancel buttons get their click handlers through the two setters. A
 * handler reads the entered name with getFilename and can hide the keyboard with closeSoftInput
 * before dismissing the dialog.
 */
package com.ixrevia.hibackup.view;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.ixrevia.hibackup.R;

/**
 * Name input dialog: renaming a file (type 10002, the old name filled in) or naming a new folder
 * (type 10003). The callers check the name and close the dialog.
 */
public class RenameDialog extends Dialog {
    private static final int TYPE_NEW_FOLDER = 10003;
    private final EditText etName;
    private final TextView tvConfirm;
    private final TextView tvCancel;

    public RenameDialog(Context context, boolean isRename, String oldName, int type) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_rename);
        ((TextView) findViewById(R.id.rename_title)).setText(type == TYPE_NEW_FOLDER ? R.string.new_folder : R.string.rename);
        etName = findViewById(R.id.rename_input);
        tvConfirm = findViewById(R.id.rename_confirm);
        tvCancel = findViewById(R.id.rename_cancel);
        if (isRename) {
            etName.setText(oldName);
            // the name is selected without its extension
            int dot = oldName.lastIndexOf('.');
            // Example: "photo.jpg" has its dot at 5, so characters 0 to 5 ("photo") are selected.
            // ".bashrc" has its dot at 0 and "notes" has none (-1), so in both cases the whole
            // name is selected. oldName must not be null when isRename is true.
            etName.setSelection(0, dot > 0 ? dot : oldName.length());
        }
        // Asks for the soft keyboard to show when the dialog window gets focus, so the user can
        // start typing at once.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }

    public RenameDialog(Context context, int type) {
        this(context, false, "", type);
    }

    public String getFilename() {
        // Leading and trailing spaces are dropped, so a name made only of spaces comes back as an
        // empty string.
        return etName.getText().toString().trim();
    }

    public void closeSoftInput() {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // hideSoftInputFromWindow needs the token of the window that holds the input field, which
        // is taken from the field itself.
        imm.hideSoftInputFromWindow(etName.getWindowToken(), 0);
    }

    public void setConfirmBtnListener(View.OnClickListener listener) {
        tvConfirm.setOnClickListener(listener);
    }

    public void setCancelBtnListener(View.OnClickListener listener) {
        tvCancel.setOnClickListener(listener);
    }
}
