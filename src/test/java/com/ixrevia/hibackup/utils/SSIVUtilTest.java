/*
 * Robolectric test of SSIVUtil.ChangeSSIVScaleType. An image view is inflated from item_image
 * inside a real activity and given a bitmap and a laid-out size. The transition then captures
 * start and end values, builds an animator and runs it to its end, and the test checks the view's
 * draw matrix. The target size comes from static fields of SSIVUtil, which are set before the
 * capture calls.
 */
package com.ixrevia.hibackup.utils;

import static org.junit.Assert.assertArrayEquals;

import android.animation.Animator;
import android.app.Activity;
import android.graphics.Bitmap;
import android.transition.TransitionValues;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.ixrevia.hibackup.R;
import com.ixrevia.hibackup.view.subscaleview.ImageSource;
import com.ixrevia.hibackup.view.subscaleview.SubsamplingScaleImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SSIVUtilTest {

    // The viewer page's image, set up as the viewers do (EXIF orientation), grows in the shared
    // element transition from its 100x100 box to SSIVUtil's 400x400 target: a 200x100 image keeps
    // its width-to-height ratio, so it scales by 8 and moves left by half its overflow.
    @Test
    public void scaleTypeTransitionAnimatesDrawMatrixToTarget() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        View page = LayoutInflater.from(activity).inflate(R.layout.item_image, root, false);
        root.addView(page);
        activity.setContentView(root);
        SubsamplingScaleImageView image = page.findViewById(R.id.touch_image);
        image.setOrientation(SubsamplingScaleImageView.ORIENTATION_USE_EXIF);
        image.setImage(ImageSource.cachedBitmap(Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)));
        int exactly100 = View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY);
        // Measure and layout give the view its 100x100 size before any values are captured.
        image.measure(exactly100, exactly100);
        image.layout(0, 0, 100, 100);

        SSIVUtil.valid = true;
        SSIVUtil.viewWidth = 400;
        SSIVUtil.viewHeight = 400;
        SSIVUtil.ChangeSSIVScaleType transition = new SSIVUtil.ChangeSSIVScaleType();
        TransitionValues start = new TransitionValues();
        start.view = image;
        TransitionValues end = new TransitionValues();
        end.view = image;
        transition.captureStartValues(start);
        transition.captureEndValues(end);
        Animator animator = transition.createAnimator(root, start, end);
        animator.start();
        // end() sets the animator to its final values at once, so the matrix can be read without
        // running any frames.
        animator.end();

        float[] values = new float[9];
        image.getDrawMatrix().getValues(values);
        // getValues fills the array in row order: scale x, skew x, translate x, skew y, scale y,
        // translate y, then the three perspective entries.
        assertArrayEquals(new float[]{8, 0, -200, 0, 8, 0, 0, 0, 1}, values, 0.001f);
    }
}
