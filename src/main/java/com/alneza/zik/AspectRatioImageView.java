package com.alneza.zik;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * Resizes the image so that it is constrained by width and/or height,
 * preserving the original aspect ratio, optionally limited by a ratio of
 * the size of a given ancestor view.
 *
 * @see android.widget.ImageView
 */
public class AspectRatioImageView extends ImageView {
    /**
     * Fractions of the ancestor's size; 0.5 caps that dimension at half the ancestor's. A value of
     * 1 on both ratios turns the ancestor limit off.
     */
    private final double widthRatio;
    private final double heightRatio;
    /**
     * This is -1 when no ancestor is configured, and onMeasure tests for exactly that value.
     */
    private final int parentId;
    private final boolean adjustWidth;
    private final boolean adjustHeight;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray a =
                context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // attribute indices: 0 adjust flags, 1 height ratio, 2 parent id, 3 width ratio
        adjustHeight = (a.getInt(0, 0) & 1) == 1;
        // The flags are a bit mask: 1 adjusts height, 2 adjusts width, and 3 does both.
        adjustWidth = (a.getInt(0, 0) & 2) == 2;
        parentId = a.getResourceId(2, -1);
        // Missing ratios default to 1, so leaving them out means no limit.
        widthRatio = a.getFloat(3, 1f);
        heightRatio = a.getFloat(1, 1f);
        // The TypedArray must not be read after recycle, so every attribute is copied into a field
        // first.
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        final int sourceWidth = MeasureSpec.getSize(widthMeasureSpec);
        final int sourceHeight = MeasureSpec.getSize(heightMeasureSpec);
        int paddingX = getPaddingLeft() + getPaddingRight();
        int paddingY = getPaddingTop() + getPaddingBottom();
        // This is the available content size, which is negative when padding exceeds the spec
        // size.
        double measuredWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingX;
        double measuredHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingY;
        if (parentId != -1) {
            // This is skipped when both ratios are exactly 1, so an ancestor ID alone has no
            // effect.
            if ((widthRatio != 1) || (heightRatio != 1)) {
                // desired width and/or height constrained by specified parent and ratio
                for (View v = getParent() instanceof View ? (View) getParent() : null; v != null;
                        v = v.getParent() instanceof View ? (View) v.getParent() : null) {
                    // Only the nearest ancestor with this ID is used; the loop stops there even if
                    // it has no LayoutParams.
                    if (v.getId() == parentId) {
                        ViewGroup.LayoutParams p = v.getLayoutParams();
                        if (p != null) {
                            // found parent and have LayoutParams for it
                            double maxWidth;
                            double maxHeight;
                            // A fixed layout size is preferred. For wrap or match, the ancestor's
                            // last measured size is used, which is 0 before its first measure
                            // pass.
                            if (p.width > 0) {
                                maxWidth = p.width;
                            } else {
                                // wrap content or fill parent
                                maxWidth = v.getMeasuredWidth();
                            }
                            // Example: an ancestor 600 px wide, widthRatio 0.5 and paddingX 20
                            // give maxWidth 280.
                            maxWidth = (maxWidth * widthRatio) - paddingX;
                            if (p.height > 0) {
                                maxHeight = p.height;
                            } else {
                                // wrap content or fill parent
                                maxHeight = v.getMeasuredHeight();
                            }
                            maxHeight = (maxHeight * heightRatio) - paddingY;
                            // Limits only shrink the available size and never enlarge it. A limit
                            // of 0 or less, as from an unmeasured ancestor, is ignored.
                            if ((maxWidth > 0) && (measuredWidth > maxWidth)) {
                                measuredWidth = maxWidth;
                            }
                            if ((maxHeight > 0) && (measuredHeight > maxHeight)) {
                                measuredHeight = maxHeight;
                            }
                        }
                        break;
                    }
                }
            }
        }
        Drawable d = getDrawable();
        if (d != null) {
            if (adjustHeight && adjustWidth) {
                // constrain proportionally by both available measured height and available
                // measured width
                double width = d.getIntrinsicWidth();
                double height = d.getIntrinsicHeight();
                // Drawables without an intrinsic size report -1, so they fall back to the default
                // measure.
                if ((width > 0) && (height > 0)) {
                    // image has actual width > 0 and height > 0
                    double factor = Math.min(Math.abs(measuredWidth / width),
                            Math.abs(measuredHeight / height));
                    // Example: with 300 x 400 available and a 200 x 100 image, factor = min(1.5,
                    // 4) = 1.5. That gives 300 x 150 plus padding, both EXACTLY.
                    width = factor * width;
                    height = factor * height;
                    // Adding 0.5 before the int cast rounds to the nearest value for non-negative
                    // sizes.
                    super.onMeasure(MeasureSpec.makeMeasureSpec((int) (width + 0.5) + paddingX,
                                    MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec((int) (height + 0.5) + paddingY,
                                    MeasureSpec.EXACTLY));
                } else {
                    // default behaviour
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (adjustHeight) {
                // image height is constrained proportionally by image intrinsic aspect
                // ratio to available measured width
                double width = d.getIntrinsicWidth();
                if (width > 0) {
                    // image has actual width > 0
                    double height = d.getIntrinsicHeight();
                    // The width spec passes through unchanged and the height follows the image
                    // ratio. Example: 300 available width with a 200 x 100 image gives 150 plus
                    // paddingY.
                    super.onMeasure(widthMeasureSpec, MeasureSpec
                            .makeMeasureSpec((int) (measuredWidth * height / width + 0.5) + paddingY,
                                    MeasureSpec.EXACTLY));
                } else {
                    // default behaviour
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (adjustWidth) {
                // image width is constrained proportionally by image intrinsic aspect
                // ratio to available measured height
                double height = d.getIntrinsicHeight();
                if (height > 0) {
                    // image has actual height > 0
                    double width = d.getIntrinsicWidth();
                    // Mirror of the height case: 400 available height with a 200 x 100 image gives
                    // width 800 plus paddingX.
                    super.onMeasure(MeasureSpec
                            .makeMeasureSpec((int) (measuredHeight * width / height + 0.5) + paddingX,
                                    MeasureSpec.EXACTLY), heightMeasureSpec);
                } else {
                    // default behaviour
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else {
                // default behaviour
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            // default behaviour
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
