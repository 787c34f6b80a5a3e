package com.ixrevia.hibackup.view.subscaleview;

import android.graphics.Bitmap;
import android.net.Uri;

/**
 * The app's image source for SubsamplingScaleImageView: wraps the library's ImageSource.
 */
public final class ImageSource {
    private final com.davemorrissey.labs.subscaleview.ImageSource source;

    private ImageSource(com.davemorrissey.labs.subscaleview.ImageSource source) {
        this.source = source;
    }

    public static ImageSource uri(Uri uri) {
        return new ImageSource(com.davemorrissey.labs.subscaleview.ImageSource.uri(uri));
    }

    /** A bitmap the caller keeps; the view never recycles it. */
    public static ImageSource cachedBitmap(Bitmap bitmap) {
        return new ImageSource(com.davemorrissey.labs.subscaleview.ImageSource.cachedBitmap(bitmap));
    }

    /** Decodes the whole image at once instead of in tiles. */
    public ImageSource tilingDisabled() {
        source.tilingDisabled();
        return this;
    }

    com.davemorrissey.labs.subscaleview.ImageSource getSource() {
        return source;
    }
}
