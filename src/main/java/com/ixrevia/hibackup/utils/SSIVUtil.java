/*
 * Adds display helpers for SubsamplingScaleImageView: a drawable-to-bitmap copy, reflective access
 * to the view's bitmap, a recursive vertical-scroll test, and scene transitions. The static flag
 * valid picks which transitions animate. When it is true, ChangeSSIVScaleType, MyChangeTransform
 * and MyChangeBounds run; when it is false, only MyFade runs. ChangeSSIVScaleType drives the
 * view's draw matrix through MATRIX_PROPERTY, using the static viewWidth and viewHeight as the
 * target size. GifTarget plays a Glide GIF on the view by setting it to a fresh bitmap copy of the
 * drawable on every frame of a repeating animator.
 */
package com.ixrevia.hibackup.utils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.FloatArrayEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.transition.ChangeBounds;
import android.transition.ChangeTransform;
import android.transition.Transition;
import android.transition.TransitionValues;
import android.util.Property;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.request.target.SimpleTarget;
import com.ixrevia.hibackup.view.subscaleview.ImageSource;
import com.ixrevia.hibackup.view.subscaleview.SubsamplingScaleImageView;
import com.socks.library.KLog;

import java.lang.reflect.Field;
import java.util.Map;

public class SSIVUtil {
    /**
     * Shared mutable state, set outside this class: createAnimator reads only viewHeight,
     * viewWidth and valid. A wrong value there changes the computed matrix or which transitions
     * run.
     */
    public static int drawableHeight;
    public static int drawableWidth;
    public static int viewHeight;
    public static int viewWidth;
    public static boolean valid;

    /**
     * <pre>
     * // 将drawable转换为bitmap，内存不足或出错时返回空白的RGB_565 bitmap
     * </pre>
     */
    public static Bitmap drawable2Bitmap(Drawable drawable) {
        try {
            // The config is chosen from opacity: any non-opaque drawable gets ARGB_8888 (4 bytes
            // per pixel), and an opaque one gets RGB_565 (2 bytes per pixel).
            Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), drawable.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565);
            Canvas canvas = new Canvas(bitmap);
            drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            if (!bitmap.isRecycled()) {
                drawable.draw(canvas);
            } else {
                bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.RGB_565);
            }
            return bitmap;
        } catch (OutOfMemoryError e) {
            // The fallback is a blank RGB_565 bitmap of the intrinsic size, which needs half the
            // memory of ARGB_8888. For example, 1000x1000 pixels takes about 2 MB instead of 4 MB.
            // Callers therefore get a bitmap of the right size even when the drawable could not be
            // drawn.
            System.gc();
            return Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.RGB_565);
        } catch (Exception e) {
            return Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.RGB_565);
        }
    }

    /**
     * <pre>
     * // 原生图片
     * </pre>
     */
    public static Bitmap getBitmap(SubsamplingScaleImageView ssiv) {
        // Reads the view's field named "bitmap" by reflection. getDeclaredField only looks at the
        // runtime class itself, so for a subclass instance the field is not found and null is
        // returned, as on any access error.
        Class<? extends SubsamplingScaleImageView> clazz = ssiv.getClass();
        Field bitmapField;
        try {
            bitmapField = clazz.getDeclaredField("bitmap");
            bitmapField.setAccessible(true);
            return (Bitmap) bitmapField.get(ssiv);
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * <pre>
     * // view或其任一子view能否在给定方向上滚动
     * // view.canScrollVertically(1)的值表示是否能向下滚动，false表示不能滚动，true表示可以滚动
     * // view.canScrollVertically(-1)的值表示是否能向上滚动，false表示不能滚动，true表示可以滚动
     * </pre>
     */
    public static boolean canScrollVertically(View view, int direction) {

        // Depth-first: the method returns true as soon as any descendant at any depth can scroll
        // in the given direction. Only if none can does it fall back to the view's own answer, so
        // a non-ViewGroup is asked directly.
        if (view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) view;
            for (int i = 0; i < viewGroup.getChildCount(); i++) {
                View child = viewGroup.getChildAt(i);
                boolean result;
                if (child instanceof ViewGroup)
                    result = canScrollVertically(child, direction);
                else
                    result = child.canScrollVertically(direction);
                if (result) return true;
            }
        }
        return view.canScrollVertically(direction);
    }


    /**
     * A custom transition that animates the image inside the view from its start size to a size
     * computed against SSIVUtil.viewWidth and viewHeight. The matrix is computed from the captured
     * start values only; the end values supply just the view that is animated.
     */
    public static class ChangeSSIVScaleType extends Transition {
        public static final String DRAWABLE_HEIGHT = "DRAWABLE_HEIGHT";
        public static final String DRAWABLE_WIDTH = "DRAWABLE_WIDTH";
        public static final String VIEW_SCALE = "VIEW_SCALE";
        public static final String VIEW_HEIGHT = "VIEW_HEIGHT";
        public static final String VIEW_WIDTH = "VIEW_WIDTH";

        // 设置需要关注的目标view的id
        public ChangeSSIVScaleType() {
            addTarget(com.ixrevia.suneast.R.id.touch_image);
        }

        @Override
        public void captureStartValues(TransitionValues transitionValues) {
            // 取值赋值
            captureMatrix(transitionValues);
        }

        @Override
        public void captureEndValues(TransitionValues transitionValues) {
            captureMatrix(transitionValues);
        }


        private void captureMatrix(@NonNull TransitionValues transitionValues) {
            View view = transitionValues.view;
            if (!(view instanceof SubsamplingScaleImageView)) return;
            SubsamplingScaleImageView ssiv = (SubsamplingScaleImageView) view;
            Map<String, Object> values = transitionValues.values;

            // 旋转90/270度时宽高互换
            if (ssiv.getSRotation() != 0 && ssiv.getSRotation() != 180) {
                values.put(DRAWABLE_HEIGHT, (float) ssiv.getSWidth());
                values.put(DRAWABLE_WIDTH, (float) ssiv.getSHeight());
            } else {
                values.put(DRAWABLE_HEIGHT, (float) ssiv.getSHeight());
                values.put(DRAWABLE_WIDTH, (float) ssiv.getSWidth());
            }

            // The view size is multiplied by its current scale, so the captured size is what is
            // actually on screen. VIEW_SCALE keeps the horizontal scale, which createAnimator uses
            // to divide the offsets.
            values.put(VIEW_HEIGHT, ssiv.getHeight() * ssiv.getScaleY());
            values.put(VIEW_WIDTH, ssiv.getWidth() * ssiv.getScaleX());
            values.put(VIEW_SCALE, ssiv.getScaleX());
        }


        /**
         * <pre>
         * // 根据抓取到的起始值计算目标matrix，生成matrix变化的动画
         * </pre>
         */
        @Override
        public Animator createAnimator(@NonNull ViewGroup sceneRoot, @Nullable TransitionValues startValues, @Nullable TransitionValues endValues) {
            // Returning null means no animator for this view. Both capture passes must have run,
            // and the shared valid flag must be set.
            if (startValues == null || endValues == null || !valid) return null;

            Matrix matrix = new Matrix();

            float drawableWidth = (float) startValues.values.get(DRAWABLE_WIDTH);
            float drawableHeight = (float) startValues.values.get(DRAWABLE_HEIGHT);
            float viewWidth = (float) startValues.values.get(VIEW_WIDTH);
            float viewHeight = (float) startValues.values.get(VIEW_HEIGHT);
            float scale = (float) startValues.values.get(VIEW_SCALE);
            float sx, sy, dx = 0, dy;
            // Example for a wide image: a 200x100 source in a start view 100 wide fits at
            // 100*100/200 = 50 high. With SSIVUtil.viewHeight 400, the scale is 400/50 = 8. With
            // SSIVUtil.viewWidth 400 and scale 1, dx = -400*(2-1)*0.5 = -200. For a tall 100x300
            // source, the scale is SSIVUtil.viewWidth/viewWidth, and dy =
            // -SSIVUtil.viewHeight*(3-1)*0.5/scale.
            if (drawableWidth > drawableHeight) {
                sx = sy = SSIVUtil.viewHeight / (drawableHeight * viewWidth / drawableWidth);
                dx = -SSIVUtil.viewWidth * (drawableWidth / drawableHeight - 1) * 0.5f / scale;
                dy = 0;
            } else {
                sy = sx = SSIVUtil.viewWidth / (viewWidth);
                dx = 0;
                dy = -SSIVUtil.viewHeight * (drawableHeight / drawableWidth - 1) * 0.5f / scale;
            }
            matrix.setScale(sx, sy);
            // The translation is rounded to whole pixels after the scale, so it is applied in the
            // scaled coordinate space.
            matrix.postTranslate(Math.round(dx), Math.round(dy));
            float[] values = new float[9];
            matrix.getValues(values);
            // FloatArrayEvaluator interpolates each of the nine matrix entries on its own, reusing
            // the given 9-element buffer for every frame. MATRIX_PROPERTY receives that array on
            // each tick.
            return ObjectAnimator.ofObject((SubsamplingScaleImageView) endValues.view, MATRIX_PROPERTY, new FloatArrayEvaluator(new float[9]),
                    // 从单位矩阵过渡到计算出的matrix
                    new float[][]{{1, 0, 0, 0, 1, 0, 0, 0, 1}, values});
        }
    }

    /**
     * Binds a 9-float array to the view's draw matrix so an ObjectAnimator can drive it. set
     * rebuilds a Matrix from the array on every frame and logs it.
     */
    private static Property<SubsamplingScaleImageView, float[]> MATRIX_PROPERTY = new Property<SubsamplingScaleImageView, float[]>(float[].class, "matrix") {
        // 动画执行的时候，不断赋值
        @Override
        public void set(SubsamplingScaleImageView imageView, float[] matrixValues) {
            Matrix matrix = new Matrix();
            matrix.setValues(matrixValues);
            imageView.setDrawMatrix(matrix);
            // 设置matrix后需要刷新绘制
            imageView.invalidate();
            KLog.i("ssiv", matrix);
        }

        // 取出当前绘制的matrix值
        @Override
        public float[] get(SubsamplingScaleImageView imageView) {
            // Returns the view's current draw matrix as nine floats in Matrix.getValues order.
            float[] values = new float[9];
            Matrix matrix = imageView.getDrawMatrix();
            matrix.getValues(values);
            return values;
        }
    };

    /**
     * <pre>
     * // 只有valid为true时才执行动画，否则忽略
     * </pre>
     */
    public static class MyChangeTransform extends ChangeTransform {

        @Override
        public Animator createAnimator(ViewGroup sceneRoot, TransitionValues startValues, TransitionValues endValues) {
            // Defers to the platform ChangeTransform only when valid is true. Otherwise it returns
            // null, so this view gets no transform animation.
            return valid ? super.createAnimator(sceneRoot, startValues, endValues) : null;
        }
    }

    /**
     * <pre>
     * // 只有valid为true时才执行动画，否则忽略
     * </pre>
     */
    public static class MyChangeBounds extends ChangeBounds {

        @Override
        public Animator createAnimator(ViewGroup sceneRoot, TransitionValues startValues, TransitionValues endValues) {
            return valid ? super.createAnimator(sceneRoot, startValues, endValues) : null;
        }
    }


    // valid为false时做淡入动画
    public static class MyFade extends Transition {

        @Override
        public void captureStartValues(TransitionValues transitionValues) {

        }

        @Override
        public void captureEndValues(TransitionValues transitionValues) {

        }

        @Override
        public Animator createAnimator(ViewGroup sceneRoot, TransitionValues startValues, TransitionValues endValues) {
            // Captures no values, since only the end view is needed. The fade runs exactly in the
            // case the three transitions above skip, animating alpha from 0 to 1.
            return (!valid && endValues != null) ? ObjectAnimator.ofFloat(endValues.view, "alpha", 0, 1) : null;
        }
    }

    /**
     * A Glide target that plays a GifDrawable in a SubsamplingScaleImageView. The view is given a
     * fresh bitmap snapshot of the drawable on every animator frame.
     */
    public static class GifTarget extends SimpleTarget<GifDrawable> {
        // 先填入第一帧bitmap让ssiv显示出来，再用定时器切换bitmap资源
        // 监听动画取消，将动画赋值为null，实现关闭定时器
        // Each target holds its own animator, which stops when Glide clears the target (the
        // screen is destroyed).
        public ValueAnimator animator;
        /**
         * The view that receives each frame. It must already have a ViewGroup parent when the
         * resource arrives, because a helper view is added to that parent.
         */
        private SubsamplingScaleImageView subsamplingScaleImageView;

        public GifTarget(SubsamplingScaleImageView subsamplingScaleImageView) {
            super();
            this.subsamplingScaleImageView = subsamplingScaleImageView;
        }

        @Override
        public void onResourceReady(@NonNull final GifDrawable drawable, com.bumptech.glide.request.transition.Transition<? super GifDrawable> transition) {
            // A 1x1 ImageView is attached next to the target view to host the drawable, so the
            // drawable has a visible owner while it runs.
            ImageView imageView = new ImageView(subsamplingScaleImageView.getContext());
            ((ViewGroup) subsamplingScaleImageView.getParent()).addView(imageView, new ViewGroup.LayoutParams(1, 1));

            imageView.setVisibility(View.VISIBLE);
            imageView.setImageDrawable(drawable);
            // drawable挂在一个1x1的ImageView上并启动，否则会停在第一帧
            drawable.start();
            // Shows the first frame right away, before the animator's first tick. Tiling is
            // disabled so each bitmap is drawn whole.
            subsamplingScaleImageView.setImage(ImageSource.cachedBitmap(drawable.getFirstFrame()).tilingDisabled());

            // The int range 0 to 15 is never read. The update listener fires on every animation
            // frame, and the one-second duration with INFINITE repeats just keeps it ticking until
            // it is cancelled.
            animator = ValueAnimator.ofInt(0, 15).setDuration(1000);
            animator.setRepeatCount(ValueAnimator.INFINITE);
            animator.addUpdateListener(animator -> {
                // This checks the target's field. The lambda parameter with the same name is the
                // running animator.
                if (GifTarget.this.animator == null) {
                    // Reached only after onAnimationCancel has nulled the field. Detaching the
                    // listeners here stops any further snapshot work.
                    animator.removeAllUpdateListeners();
                    animator.removeAllListeners();
                } else {
                    // Each tick draws the drawable's current frame into a new bitmap and replaces
                    // the view's image with it.
                    Bitmap bitmap = SSIVUtil.drawable2Bitmap(drawable);
                    subsamplingScaleImageView.setImage(ImageSource.cachedBitmap(bitmap).tilingDisabled());
                }
            });
            animator.addListener(new AnimatorListenerAdapter() {

                @Override
                public void onAnimationCancel(@NonNull Animator animation) {
                    // Clearing the field is the signal the update listener checks.
                    GifTarget.this.animator = null;
                }
            });
            animator.start();
        }

        @Override
        public void onLoadCleared(@Nullable Drawable placeholder) {
            if (animator != null) {
                // Glide calls this when the target is cleared. Cancelling triggers the cancel
                // listener above, which ends the frame updates.
                animator.cancel();
            }
        }
    }
}
