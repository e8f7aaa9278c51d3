/*
 * Stand-in for com.wang.avi:library (no registry serves it): a View that spins a ring of fading
 * dots in the indicator colour. setIndicator takes the indicator's name; this stand-in draws one kind.
 */
package com.wang.avi;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

public class AVLoadingIndicatorView extends View {
    private static final int DOTS = 8;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int step;

    public AVLoadingIndicatorView(Context context) {
        super(context);
        paint.setColor(Color.WHITE);
    }

    public void setIndicator(String indicatorName) { invalidate(); }

    public void setIndicatorColor(int color) { paint.setColor(color); invalidate(); }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f, cy = getHeight() / 2f, r = Math.min(cx, cy) * 0.75f;
        int color = paint.getColor();
        for (int i = 0; i < DOTS; i++) {
            double a = 2 * Math.PI * i / DOTS;
            paint.setAlpha(255 * (1 + (i + step) % DOTS) / DOTS);
            canvas.drawCircle(cx + (float) (r * Math.cos(a)), cy + (float) (r * Math.sin(a)), r / 5, paint);
        }
        paint.setColor(color);
        step = (step + 1) % DOTS;
        if (getVisibility() == VISIBLE) postInvalidateDelayed(100);
    }
}
