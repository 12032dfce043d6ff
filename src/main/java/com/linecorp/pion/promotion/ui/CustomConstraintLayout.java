/*
 * Clips a ConstraintLayout to a rounded rectangle and can stroke a border over it. setBorder and
 * setCornerRadius scale their dp values to pixels, store them and invalidate; each draw then
 * rebuilds the clip path from the current size and those values.
 */
package com.linecorp.pion.promotion.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.support.constraint.ConstraintLayout;
import android.util.AttributeSet;

/**
 * A ConstraintLayout with rounded corners that clip its content, and a border drawn over it.
 */
public class CustomConstraintLayout extends ConstraintLayout implements CustomLayout {
    /**
     * Pixels per dp, read once when the view is constructed.
     */
    private final float density = getResources().getDisplayMetrics().density;
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path clip = new Path();
    private final RectF bounds = new RectF();
    private float radius = 0;

    public CustomConstraintLayout(Context context) {
        super(context);
    }

    public CustomConstraintLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomConstraintLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setBorder(String color, int size) {
        borderPaint.setColor(Color.parseColor(color));
        borderPaint.setStyle(Paint.Style.STROKE);
        // A size of 2 at density 3 gives a 6-pixel stroke.
        borderPaint.setStrokeWidth(size * density);
        invalidate();
    }

    @Override
    public void setCornerRadius(int radius) {
        this.radius = radius * density;
        invalidate();
    }

    @Override
    public void draw(Canvas canvas) {
        bounds.set(0, 0, getWidth(), getHeight());
        clip.reset();
        clip.addRoundRect(bounds, radius, radius, Path.Direction.CW);
        // Clipping before super.draw keeps the background and children inside the corners; the
        // border is drawn after, so it lies on top.
        canvas.clipPath(clip);
        super.draw(canvas);
        // A new Paint has stroke width 0, so nothing is stroked until setBorder is given a
        // positive size.
        if (borderPaint.getStrokeWidth() > 0) {
            canvas.drawRoundRect(bounds, radius, radius, borderPaint);
        }
    }
}
