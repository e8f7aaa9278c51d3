/*
 * Stand-in for top.defaults:drawabletoolbox (no registry serves it): only the builder calls the app
 * makes. Builds a real GradientDrawable per state in a StateListDrawable, or a RippleDrawable.
 */
package top.defaults.drawabletoolbox;

import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;

public class DrawableBuilder {
    private Integer solidColor, solidColorPressed, solidColorDisabled, strokeColor;
    private int strokeWidth;
    private float cornerRadius;
    private boolean ripple;
    private int rippleColor = 0x33000000;

    public DrawableBuilder rectangle() { return this; }
    public DrawableBuilder solidColor(int color) { solidColor = color; return this; }
    public DrawableBuilder solidColorPressed(int color) { solidColorPressed = color; return this; }
    public DrawableBuilder solidColorDisabled(int color) { solidColorDisabled = color; return this; }
    public DrawableBuilder strokeColor(int color) { strokeColor = color; return this; }
    public DrawableBuilder strokeWidth(int width) { strokeWidth = width; return this; }
    public DrawableBuilder cornerRadius(int radius) { cornerRadius = radius; return this; }
    public DrawableBuilder ripple(boolean ripple) { this.ripple = ripple; return this; }
    public DrawableBuilder rippleColor(int color) { rippleColor = color; return this; }

    public Drawable build() {
        if (ripple) return new RippleDrawable(ColorStateList.valueOf(rippleColor), shape(solidColor), null);
        if (solidColorPressed == null && solidColorDisabled == null) return shape(solidColor);
        StateListDrawable states = new StateListDrawable();
        if (solidColorDisabled != null) states.addState(new int[]{-android.R.attr.state_enabled}, shape(solidColorDisabled));
        if (solidColorPressed != null) states.addState(new int[]{android.R.attr.state_pressed}, shape(solidColorPressed));
        states.addState(new int[]{}, shape(solidColor));
        return states;
    }

    private GradientDrawable shape(Integer color) {
        GradientDrawable d = new GradientDrawable();
        d.setShape(GradientDrawable.RECTANGLE);
        if (color != null) d.setColor(color);
        d.setCornerRadius(cornerRadius);
        if (strokeWidth > 0 && strokeColor != null) d.setStroke(strokeWidth, strokeColor);
        return d;
    }
}
