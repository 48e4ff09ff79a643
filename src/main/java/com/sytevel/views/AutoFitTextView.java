/*
 * A one-line text view that picks the largest text size, no bigger than the size it was built with
 * and no smaller than 8 sp, at which its text fits inside the horizontal padding. Every fit goes
 * through refitText, which runs when the view is measured with a bounded width, when the text
 * changes and when the width changes. Sizes are measured on a private Paint copy, and the view's
 * own size is changed only when the result differs.
 */
package com.sytevel.views;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * A one-line TextView that shrinks its text size until the text fits its width. The size set in
 * the layout is the largest it uses.
 */
public class AutoFitTextView extends TextView {
    /**
     * Given in sp and turned into pixels once, in init, so the floor follows the display's density
     * and font scale.
     */
    private static final float MIN_TEXT_SIZE_SP = 8f;

    private float maxTextSize;
    private float minTextSize;
    private Paint testPaint;

    public AutoFitTextView(Context context) {
        super(context);
        init();
    }

    public AutoFitTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public AutoFitTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // Only init assigns this, so it keeps the size from construction even after refitText has
        // called setTextSize.
        maxTextSize = getTextSize();
        minTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, MIN_TEXT_SIZE_SP,
                getResources().getDisplayMetrics());
        // A layout size below 8 sp becomes the floor as well, so the loop in refitText never runs
        // for it.
        if (minTextSize > maxTextSize) {
            minTextSize = maxTextSize;
        }
        testPaint = new Paint();
        testPaint.set(getPaint());
        setSingleLine(true);
    }

    private void refitText(String text, int viewWidth) {
        // TextView's constructor sets the text before init() has run.
        if (testPaint == null || viewWidth <= 0 || text == null) {
            return;
        }
        // Only the area inside the padding counts, so a view 300 px wide with 20 px padding on
        // each side fits text into 260 px.
        int targetWidth = viewWidth - getPaddingLeft() - getPaddingRight();
        if (targetWidth <= 0) {
            return;
        }
        float size = maxTextSize;
        testPaint.set(getPaint());
        testPaint.setTextSize(size);
        // Step down half a pixel at a time until the text fits or the minimum is reached.
        while (size > minTextSize && testPaint.measureText(text) > targetWidth) {
            size -= 0.5f;
            testPaint.setTextSize(size);
        }
        if (size < minTextSize) {
            size = minTextSize;
        }
        // Skipping an unchanged size avoids asking for another layout pass from inside onMeasure.
        if (size != getTextSize()) {
            setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // An UNSPECIFIED width gives no bound to fit against, so the size from the last fit is
        // kept.
        if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED) {
            refitText(getText().toString(), MeasureSpec.getSize(widthMeasureSpec));
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        // getWidth is 0 until the first layout, so a change before then is skipped here and fitted
        // in onMeasure instead.
        refitText(text.toString(), getWidth());
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Only the width affects the fit, so a change in height alone does not refit.
        if (w != oldw) {
            refitText(getText().toString(), w);
        }
    }
}
