/*
 * Stand-in for com.nex3z:flowlayout, which is not served here: a ViewGroup that places its
 * children left to right and wraps them into rows, with spacing between the rows.
 */
package com.nex3z.flowlayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class FlowLayout extends ViewGroup {

    private float rowSpacing;

    public FlowLayout(Context context, AttributeSet attrs) {
        // XML attributes such as row spacing are ignored here, unlike com.nex3z's FlowLayout,
        // which reads them.
        super(context, attrs);
    }

    public void setRowSpacing(float rowSpacing) {
        this.rowSpacing = rowSpacing;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int maxWidth = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED ? Integer.MAX_VALUE : widthSize;
        int height = placeChildren(maxWidth - getPaddingLeft() - getPaddingRight(), true, widthMeasureSpec, heightMeasureSpec);
        int width = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.EXACTLY ? widthSize : maxWidth;
        if (width == Integer.MAX_VALUE) width = getSuggestedMinimumWidth();
        setMeasuredDimension(width, resolveSize(height + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        placeChildren(right - left - getPaddingLeft() - getPaddingRight(), false, 0, 0);
    }

    /**
     * Measures (or lays out) the visible children in rows no wider than maxWidth and returns the
     * rows' total height.
     */
    private int placeChildren(int maxWidth, boolean measure, int widthMeasureSpec, int heightMeasureSpec) {
        int x = 0, y = 0, rowHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) continue;
            if (measure) {
                measureChild(child, widthMeasureSpec, heightMeasureSpec);
            }
            int childWidth = child.getMeasuredWidth(), childHeight = child.getMeasuredHeight();
            if (x > 0 && x + childWidth > maxWidth) {
                x = 0;
                y += rowHeight + Math.round(rowSpacing);
                rowHeight = 0;
            }
            if (!measure) {
                child.layout(getPaddingLeft() + x, getPaddingTop() + y, getPaddingLeft() + x + childWidth, getPaddingTop() + y + childHeight);
            }
            // Children sit flush; com.nex3z's FlowLayout adds its child spacing between them.
            x += childWidth;
            rowHeight = Math.max(rowHeight, childHeight);
        }
        return y + rowHeight;
    }
}
