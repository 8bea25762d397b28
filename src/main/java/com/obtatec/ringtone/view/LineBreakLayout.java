/*
 * onMeasure and onLayout apply the same wrapping rule to the visible children in order, so the
 * measured height matches the lines that are placed. A child wraps when it is not first on its
 * line and its right edge would pass the content width. GONE children take no space. A child wider
 * than the line still gets a line of its own and overflows it.
 */
package com.obtatec.ringtone.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Lays its children out left to right, each at its own measured size, and starts a new line when
 * the next child does not fit. Used for the search history and hot-word chips.
 */
public class LineBreakLayout extends ViewGroup {
    /** Pixels between two chips, across and down. */
    private static final int SPACE = 10;

    public LineBreakLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int maxWidth = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
        // An UNSPECIFIED width sets no limit, so every child is measured onto one line.
        boolean bounded = MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED;
        int x = 0;
        int lineHeight = 0;
        int height = 0;
        int width = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            // measureChild subtracts this view's padding from the parent spec, so a chip is never
            // measured wider than the content width when that width is bounded.
            measureChild(child, widthMeasureSpec, heightMeasureSpec);
            int w = child.getMeasuredWidth();
            if (bounded && x > 0 && x + w > maxWidth) {
                height += lineHeight + SPACE;
                x = 0;
                lineHeight = 0;
            }
            // x keeps a trailing SPACE after each chip, and width removes it again. With a content
            // width of 200 and chips of 90, 90 and 50, x goes to 100 and then 200. The third chip
            // needs 200 + 50 > 200, so it wraps. The lines are 190 and 50 wide, and the height is
            // the first line's height + 10 + the second line's height.
            x += w + SPACE;
            width = Math.max(width, x - SPACE);
            lineHeight = Math.max(lineHeight, child.getMeasuredHeight());
        }
        // Adds the last line, which the loop never closes; with no visible children this adds 0
        // and only the padding is left.
        height += lineHeight;
        setMeasuredDimension(
                resolveSize(width + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
                resolveSize(height + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // The right limit in this view's own coordinates, because children are laid out relative
        // to its left edge, not the parent's l.
        int maxRight = r - l - getPaddingRight();
        int x = getPaddingLeft();
        int y = getPaddingTop();
        int lineHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            int w = child.getMeasuredWidth();
            int h = child.getMeasuredHeight();
            // The same test as onMeasure, shifted by the left padding, so lines break where they
            // were measured.
            if (x > getPaddingLeft() && x + w > maxRight) {
                y += lineHeight + SPACE;
                x = getPaddingLeft();
                lineHeight = 0;
            }
            child.layout(x, y, x + w, y + h);
            x += w + SPACE;
            lineHeight = Math.max(lineHeight, h);
        }
    }
}
