/*
 * A view animation that rotates its target around the centre of the animated area and keeps the
 * final angle once it ends.
 */
package com.sytevel.util;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Turns a view (the expand arrow) around its centre from one angle to another and keeps it at
 * the end angle.
 */
public class RotateAnimation extends Animation {
    private View target;
    private float fromDegrees;
    private float toDegrees;
    private float pivotX;
    private float pivotY;

    public RotateAnimation(View target, float fromDegrees, float toDegrees) {
        this.target = target;
        this.fromDegrees = fromDegrees;
        this.toDegrees = toDegrees;
        // Fill-after keeps the end rotation in place once the animation finishes.
        setFillAfter(true);
    }

    @Override
    public void initialize(int width, int height, int parentWidth, int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);
        // The size passed in is the animated view's; the target's own size is the fallback.
        if (width == 0 && height == 0) {
            width = target.getWidth();
            height = target.getHeight();
        }
        // The pivot is the centre of the area: a 48 by 48 view turns around (24, 24).
        pivotX = width / 2.0f;
        pivotY = height / 2.0f;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        // The angle moves in step with the interpolated time: from 0 to 180 degrees at time 0.5
        // gives 90 degrees.
        float degrees = fromDegrees + ((toDegrees - fromDegrees) * interpolatedTime);
        t.getMatrix().setRotate(degrees, pivotX, pivotY);
    }
}
