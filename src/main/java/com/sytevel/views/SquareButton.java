/*
 * A Button that measures to a square as wide as the space its width spec allows.
 */
package com.sytevel.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * A button whose height always equals its width.
 */
public class SquareButton extends Button {

    public SquareButton(Context context) {
        super(context);
    }

    public SquareButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SquareButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The width spec is given for both dimensions, so the content is measured against the
        // width; the measured width then sets both sides.
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
        int size = getMeasuredWidth();
        setMeasuredDimension(size, size);
    }
}
