/*
 * Shows its image clipped to a circle with a circular border, and offers a static helper that
 * crops a bitmap to a circle. onDraw paints with the stroke paint, and showBolder sets that
 * paint's width and color.
 */
package com.lorvalia.business.uikit;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

public class CircledImageView extends androidx.appcompat.widget.AppCompatImageView {

    /**
     * Only the context constructor sets a 4 px white border; views inflated from XML keep Paint's
     * default width and color until showBolder is called.
     */
    private Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    {
        strokePaint.setStyle(Paint.Style.STROKE);   // every constructor, XML inflation included
    }

    public CircledImageView(Context context) {
        super(context);

        setBackgroundColor(Color.TRANSPARENT);

        showBolder(4, Color.WHITE);
    }

    public CircledImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CircledImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * The output side is the shorter input side, and the shader maps the source from its top-left,
     * so a 200x100 bitmap gives a 100x100 circle of its left 100 columns.
     */
    public static Bitmap getCircleBitmap(Bitmap bitmap) {
        int minSize = Math.min(bitmap.getWidth(), bitmap.getHeight());
        Bitmap circleBitmap = Bitmap.createBitmap(minSize, minSize, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(circleBitmap);
        BitmapShader shader = new BitmapShader(bitmap,  Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setShader(shader);
        canvas.drawRoundRect(new RectF(0, 0, minSize, minSize), minSize / 2, minSize / 2, paint);

        return circleBitmap;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.save();
        final int width = Math.min(getWidth(), getHeight());
        if (width > 0) {
            // 外边框
            float strokeWidth = strokePaint.getStrokeWidth();
            float cxy = width / 2f;
            // A radius of (width - stroke)/2 keeps the whole stroke inside the square: width 100
            // and stroke 4 give radius 48, so the stroke spans 46 to 50.
            canvas.drawCircle(cxy, cxy, (width - strokeWidth)/2, strokePaint);

            // 裁圆
            Path path = new Path();
            path.addCircle(cxy, cxy, (width - strokeWidth)/2, Path.Direction.CW);
            // The image drawn next is clipped at the stroke's centre line and covers its inner
            // half; restore removes the clip afterwards.
            canvas.clipPath(path);
        }
        super.onDraw(canvas);
        canvas.restore();
    }

    public void showBolder(int strokeWidth, int strokeColor) {
        strokePaint.setStrokeWidth(strokeWidth);
        strokePaint.setColor(strokeColor);
    }
}
