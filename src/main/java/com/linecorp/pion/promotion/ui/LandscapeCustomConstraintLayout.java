/*
 * Draws its content clipped to a rounded rectangle with a stroked border on top, and takes its
 * width from its first child. setBorder and setCornerRadius take dp values, scale them by the
 * display density and invalidate. draw reads them on the next pass.
 */
package com.linecorp.pion.promotion.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;

public class LandscapeCustomConstraintLayout extends CustomConstraintLayout {
    private int cornerRadius = 0;
    private int borderColor = Color.parseColor("#00000000");
    private int borderSize = 0;
    private Path borderPath = new Path();
    private Paint paint = new Paint();
    /**
     * Read once at construction and used to turn dp into pixels.
     */
    private float density = this.getResources().getDisplayMetrics().density;
    private RectF borderRect = new RectF();

    public LandscapeCustomConstraintLayout(Context context) {
        super(context);
    }

    public LandscapeCustomConstraintLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LandscapeCustomConstraintLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setBorder(String color, int size) {
        borderColor = Color.parseColor(color);
        // The cast truncates, so size 2 at density 2.75 gives 5.5 and then 5 px; Color.parseColor
        // throws IllegalArgumentException for an unknown color string.
        borderSize = (int)(size * density);
        invalidate();
    }

    @Override
    public void setCornerRadius(int radius) {
        cornerRadius = (int)(radius * density);
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int originalWidth = MeasureSpec.getSize(widthMeasureSpec);

        // After super has measured the children, the width becomes the first child's measured
        // width plus horizontal padding, for example 300 + 16 + 16 = 332. With no child the spec
        // size is used. The height from super is kept.
        int newWidth = getChildCount() > 0 ? getChildAt(0).getMeasuredWidth() : originalWidth;
        newWidth += getPaddingLeft() + getPaddingRight();

        setMeasuredDimension(newWidth, getMeasuredHeight());
    }

    @Override
    public void draw(Canvas canvas) {
        // The path and paint are reset and reused on each draw, so values from the last frame
        // never carry over.
        borderPath.reset();
        paint.reset();

        paint.setColor(borderColor);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(borderSize);

        float width = canvas.getClipBounds().width();
        float height = canvas.getClipBounds().height();

        borderRect.set(0, 0, width, height);
        borderPath.addRoundRect(borderRect, cornerRadius, cornerRadius, Path.Direction.CW);

        // The clip comes before super.draw so the children's corners are cut. The border is
        // stroked afterwards so it lies over them. The clip stays in force and the stroke is
        // centred on the rectangle's edge, so only the inner half of the border shows.
        canvas.clipPath(borderPath);

        super.draw(canvas);

        canvas.drawRoundRect(borderRect, cornerRadius, cornerRadius, paint);
    }
}
