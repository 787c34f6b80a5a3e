package com.ixrevia.hibackup.view.subscaleview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.util.AttributeSet;

import java.lang.reflect.Field;

/**
 * The app's zoomable image view: the library's SubsamplingScaleImageView plus an extra draw
 * matrix, applied over everything it draws (SSIVUtil animates it in the shared-element
 * transition), the rotation it applied to the image, and setImage for the app's ImageSource.
 */
public class SubsamplingScaleImageView extends com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView {

    // The whole decoded image, as the library holds it in its private field of the same name
    // (null while nothing is loaded or the image is drawn in tiles). SSIVUtil.getBitmap reads this
    // field of this class by reflection.
    private Bitmap bitmap;
    private Matrix drawMatrix = new Matrix();

    public SubsamplingScaleImageView(Context context) {
        super(context);
    }

    public SubsamplingScaleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public final void setImage(ImageSource imageSource) {
        setImage(imageSource.getSource());
        // A bitmap source is loaded at once; a uri source later, see onImageLoaded.
        bitmap = libraryBitmap();
    }

    @Override
    protected void onImageLoaded() {
        super.onImageLoaded();
        bitmap = libraryBitmap();
    }

    @Override
    public void recycle() {
        super.recycle();
        bitmap = null;
    }

    /** Rotation applied to the image, in degrees: 0, 90, 180 or 270. */
    public int getSRotation() {
        return getAppliedOrientation();
    }

    public Matrix getDrawMatrix() {
        return drawMatrix;
    }

    public void setDrawMatrix(Matrix drawMatrix) {
        this.drawMatrix = drawMatrix;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int saved = canvas.save();
        canvas.concat(drawMatrix);
        super.onDraw(canvas);
        canvas.restoreToCount(saved);
    }

    private Bitmap libraryBitmap() {
        try {
            Field field = com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView.class.getDeclaredField("bitmap");
            field.setAccessible(true);
            return (Bitmap) field.get(this);
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }
}
