/*
 * A ConstraintLayout that frames the promotion content. Unless isFullBoard is set, it forces its
 * first child to the available width and to about 1.43 times that width in height, capped by the
 * available height. It draws everything clipped to a rounded rectangle with a stroked border over
 * it. setBorder and setCornerRadius store dp values scaled to pixels and invalidate, so draw picks
 * them up on the next pass.
 */
package com.linecorp.pion.promotion.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Build;
import android.support.annotation.AttrRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.util.AttributeSet;
import android.view.View;

import com.linecorp.pion.promotion.R;

public class WebViewFrameLayout extends ConstraintLayout implements CustomLayout {
    private int cornerRadius = 0;
    private int borderColor = Color.parseColor("#00000000");
    private int borderSize = 0;
    private Path borderPath = new Path();
    private Paint paint = new Paint();
    private float density = this.getResources().getDisplayMetrics().density;
    private RectF borderRect = new RectF();
    /**
     * onMeasure reads this flag on each pass. Setting it directly triggers nothing, so the change
     * takes effect at the next layout pass.
     */
    public boolean isFullBoard = false;

    public WebViewFrameLayout(@NonNull Context context) {
        super(context);
    }

    public WebViewFrameLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        // Only this constructor reads is_full_board from the attributes. The one-argument
        // constructor also skips the software-layer check.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.WebViewFrameLayout);
        this.isFullBoard = a.getBoolean(R.styleable.WebViewFrameLayout_is_full_board, false);
        a.recycle();
        setSoftwareLayerTypeIfNeeded();
    }

    public WebViewFrameLayout(
            @NonNull Context context,
            @Nullable AttributeSet attrs,
            @AttrRes int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        setSoftwareLayerTypeIfNeeded();
    }

    @Override
    public void setBorder(String color, int size) {
        borderColor = Color.parseColor(color);
        // A dp size is multiplied by density and truncated, so size 2 at density 1.5 gives 3 px.
        borderSize = (int)(size * density);
        invalidate();
    }

    @Override
    public void setCornerRadius(int radius) {
        cornerRadius = (int)(radius * density);
        invalidate();
    }

    /**
     * Uses a software layer below android api level 18.
     */
    private void setSoftwareLayerTypeIfNeeded() {
        // API level 18==JELLY_BEAN_MR2(Android 4.3)
        if( Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2 ) {
            // draw relies on Canvas.clipPath, which hardware-accelerated canvases support only
            // from API 18. Below that the view is drawn in software.
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // With isFullBoard, ConstraintLayout's own measurement from super stands.
        if (this.isFullBoard) {
            // Do nothing.
            return;
        }

        int horizontalPadding = getPaddingLeft() + getPaddingRight();
        int verticalPadding = getPaddingTop() + getPaddingBottom();
        int contentHorizontalSize = MeasureSpec.getSize(widthMeasureSpec) - horizontalPadding;
        int contentVerticalSize = MeasureSpec.getSize(heightMeasureSpec) - verticalPadding;

        // With no padding, a 400 px width spec gives (int)(400 * 1.4315068493150684) = 572. A 1000
        // px height spec lets that through, while a 500 px spec caps the height at 500 and keeps
        // the width at 400.
        int contentHeight = (int)(contentHorizontalSize * 1.4315068493150684);
        int contentWidth = 0;

        // A vertical size of zero or less skips the cap, so the ratio height is used even though
        // it exceeds the spec.
        if (contentHeight <= contentVerticalSize || contentVerticalSize <= 0) {
            contentWidth = contentHorizontalSize;
        } else {
            contentWidth = contentHorizontalSize;
            contentHeight = contentVerticalSize;
        }

        if (getChildCount() > 0) {
            getChildAt(0).measure(
                    MeasureSpec.makeMeasureSpec(contentWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(contentHeight, MeasureSpec.EXACTLY));
        }

        // The reported size is the child's forced size plus padding on each axis.
        setMeasuredDimension(
                contentWidth + horizontalPadding,
                contentHeight + verticalPadding);
    }

    @Override
    public void draw(Canvas canvas) {
        borderPath.reset();
        paint.reset();

        paint.setColor(borderColor);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(borderSize);

        float width = canvas.getClipBounds().width();
        float height = canvas.getClipBounds().height();

        borderRect.set(0, 0, width, height);
        borderPath.addRoundRect(borderRect, cornerRadius, cornerRadius, Path.Direction.CW);

        // Clipping first trims the children's corners. The border drawn after super.draw lies over
        // the content and is clipped to its inner half.
        canvas.clipPath(borderPath);

        super.draw(canvas);

        canvas.drawRoundRect(borderRect, cornerRadius, cornerRadius, paint);
    }
}
