/*
 * Draws a divider drawable beneath each child the RecyclerView currently holds, spanning the
 * list's width inside its horizontal padding.
 */
package com.seldenix.geekbench.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.seldenix.geekbench.R;

public class RecyclerDivider extends RecyclerView.ItemDecoration {
    private Drawable divider_;

    public RecyclerDivider(Context context) {
        divider_ = context.getDrawable(R.drawable.shape_divider);
    }

    /**
     * This runs after the items are drawn, so dividers paint on top of them, and no item offsets
     * are reserved for them. For a 1080-wide list with padding 16 on each side, a child bottom of
     * 200, a bottom margin of 8 and an intrinsic height of 2, the bounds run from 16,208 to
     * 1064,210.
     */
    @Override
    public void onDrawOver(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        int left = parent.getPaddingLeft();
        int right = parent.getWidth() - parent.getPaddingRight();
        int childCount = parent.getChildCount();

        for (int i = 0; i < childCount; i++) {
            View child = parent.getChildAt(i);

            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams)child.getLayoutParams();

            int top = child.getBottom() + params.bottomMargin;
            int bottom = top + divider_.getIntrinsicHeight();

            divider_.setBounds(left, top, right, bottom);
            divider_.draw(canvas);
        }
    }
}
