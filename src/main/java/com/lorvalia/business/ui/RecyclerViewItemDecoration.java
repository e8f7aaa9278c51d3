/*
 * Draws a thin translucent black line along the bottom edge of list rows, over the item views,
 * inset by the RecyclerView's left and right padding.
 */
package com.lorvalia.business.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class RecyclerViewItemDecoration extends RecyclerView.ItemDecoration {

    private Paint paint = new Paint();

    public RecyclerViewItemDecoration(Context context) {
        // An alpha of 100 out of 255 makes the line about 40% opaque.
        paint.setColor(Color.argb(100, 0, 0, 0));
    }

    @Override
    public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
        int left = parent.getPaddingLeft();
        int right = parent.getPaddingRight();

        // No divider below the last item
        int childCount = parent.getChildCount();
        if (childCount > 1) {
            childCount--;
        }
        for (int i = 0; i < childCount; i++) {
            View child = parent.getChildAt(i);
            // Each line lies on the child's bottom edge, in the parent's coordinates.
            int top = child.getBottom();
            c.drawLine(child.getLeft() + left, (float) top, (float) child.getRight() - right, (float) top, paint);
        }
    }
}
