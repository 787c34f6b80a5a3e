/*
 * Shows a dialog whose only content is an ImageView, into which Glide loads the loading resource.
 * The dialog has no title bar and a transparent window background, so only the image shows.
 * Because setCancelable(false) stops Back and outside taps from closing it, the caller has to
 * dismiss it.
 */
package com.ixrevia.hibackup.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Window;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.ixrevia.hibackup.R;

/**
 * Modal loading dialog: the animated loading image, not cancellable.
 */
public class GifLoadingDialog extends Dialog {
    public GifLoadingDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        ImageView image = new ImageView(context);
        Glide.with(context).load(R.mipmap.loading).into(image);
        setContentView(image);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setCancelable(false);
    }
}
