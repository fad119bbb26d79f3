/*
 * Applies a lasting alpha, scale and translation to a view through an Animation whose result is
 * kept after it ends. getInstance keeps one animation per view in a static WeakHashMap, and the
 * constructor attaches it to that view. applyTransformation sets the alpha and calls
 * applyTransform to build the matrix whenever the framework evaluates the animation. setAlpha
 * stores a new value and invalidates the view so the next draw picks it up.
 */
package in.dorsanex.common;

import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.Build;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import java.lang.ref.WeakReference;
import java.util.WeakHashMap;

public final class ViewTransformAnimation extends Animation {

    private static final WeakHashMap<View, ViewTransformAnimation> instances;

    /**
     * Held weakly because a map value that strongly referenced its key view would stop the
     * WeakHashMap from ever dropping the entry.
     */
    private final WeakReference<View> view;
    private float alpha = 1f;
    private float scaleX = 1f;
    private float scaleY = 1f;
    private float translationX;
    private float translationY;

    private void applyTransform(Matrix matrix, View view) {
        final float width = view.getWidth();
        final float height = view.getHeight();
        // Scale around the view's centre rather than its top-left corner.
        if (scaleX != 1f || scaleY != 1f) {
            // Offset that re-centres the scaled view: width 100 at scaleX 1.2 gives dx = (120 -
            // 100) / 2 = 10, so the centre at 50 scales to 60 and is moved back to 50.
            final float dx = (scaleX * width - width) / 2;
            final float dy = (scaleY * height - height) / 2;
            matrix.postScale(scaleX, scaleY);
            matrix.postTranslate(-dx, -dy);
        }
        matrix.postTranslate(translationX, this.translationY);
    }

    public static ViewTransformAnimation getInstance(final View view) {
        final WeakHashMap<View, ViewTransformAnimation> instances = ViewTransformAnimation.instances;
        ViewTransformAnimation animation = instances.get(view);

        if (animation == null) {
            animation = new ViewTransformAnimation(view);
            instances.put(view, animation);
        }

        return animation;
    }

    private ViewTransformAnimation(final View view) {
        new RectF();
        new RectF();
        new Matrix();
        // Zero duration with fill-after keeps the final transformation applied once the animation
        // finishes.
        setDuration(0);
        setFillAfter(true);
        view.setAnimation(this);
        this.view = new WeakReference<View>(view);
    }

    @Override
    protected void applyTransformation(final float interpolatedTime, final Transformation transformation) {
        final View view = this.view.get();
        if (view != null) {
            transformation.setAlpha(alpha);
            final Matrix matrix = transformation.getMatrix();
            applyTransform(matrix, view);
        }
    }

    @Override
    public void reset() {
    }

    public void setAlpha(float alpha) {
        if (this.alpha != alpha) {
            this.alpha = alpha;
            final View view = this.view.get();
            if (view != null) {
                view.invalidate();
            }
        }
    }

    static {
        final int sdkInt = Build.VERSION.SDK_INT;
        instances = new WeakHashMap<View, ViewTransformAnimation>();
    }

}
