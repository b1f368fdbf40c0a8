/*
 * Draws a divider after every item of a RecyclerView with a linear layout. Vertical lists get a
 * horizontal line below each child, and horizontal lists get a vertical line to the right of each
 * child. getItemOffsets reserves exactly size() pixels on that side so onDraw can paint into the
 * gap, and both methods use the same orientation test.
 */
package me.cytafen.customer.util;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * A line between the items of a linear list, drawn with the theme's list divider (a 1px grey
 * line when the theme has none).
 */
public class DividerItemDecoration extends RecyclerView.ItemDecoration {

    private final Drawable divider;
    private final int orientation;

    /** orientation: LinearLayoutManager.VERTICAL (1) or HORIZONTAL (0). */
    public DividerItemDecoration(Context context, int orientation) {
        TypedArray a = context.obtainStyledAttributes(new int[]{android.R.attr.listDivider});
        Drawable themeDivider = a.getDrawable(0);
        a.recycle();
        // A ColorDrawable has no intrinsic size (it reports -1), which is why size() falls back to
        // 1 pixel.
        this.divider = themeDivider != null ? themeDivider : new ColorDrawable(0xffdddddd);
        this.orientation = orientation;
    }

    private int size() {
        int size = orientation == LinearLayoutManager.VERTICAL ? divider.getIntrinsicHeight() : divider.getIntrinsicWidth();
        // Any non-positive intrinsic size becomes 1, so neither the gap nor the drawn line
        // vanishes.
        return size > 0 ? size : 1;
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        int childCount = parent.getChildCount();
        if (orientation == LinearLayoutManager.VERTICAL) {
            int left = parent.getPaddingLeft();
            // The line spans the list's width inside its left and right padding.
            int right = parent.getWidth() - parent.getPaddingRight();
            for (int i = 0; i < childCount; i++) {
                View child = parent.getChildAt(i);
                RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                // The line starts below the child's bottom margin, matching the gap that
                // getItemOffsets adds beneath it; the last child gets a line too.
                int top = child.getBottom() + params.bottomMargin;
                divider.setBounds(left, top, right, top + size());
                divider.draw(c);
            }
        } else {
            int top = parent.getPaddingTop();
            int bottom = parent.getHeight() - parent.getPaddingBottom();
            for (int i = 0; i < childCount; i++) {
                View child = parent.getChildAt(i);
                RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                // Mirrors the vertical case, placing the line just right of the child's right
                // margin.
                int left = child.getRight() + params.rightMargin;
                divider.setBounds(left, top, left + size(), bottom);
                divider.draw(c);
            }
        }
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        if (orientation == LinearLayoutManager.VERTICAL) {
            outRect.set(0, 0, 0, size());
        } else {
            outRect.set(0, 0, size(), 0);
        }
    }
}
