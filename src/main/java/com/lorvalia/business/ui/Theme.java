/*
 * Provides shared styling for the app's UI: color and font constants, factories that build styled
 * Buttons with drawable backgrounds and state-based text colors, and MaterialDialog builders
 * preset with the same palette. The button factories all start from newButton, which fixes size
 * and typeface, and then replace the background and text colors. The dialog helpers all start from
 * newMaterialDialogBuilder and add their own title, content and button callbacks. Every member is
 * static and holds no mutable state, so each call returns a new, independent view or dialog.
 */
package com.lorvalia.business.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.Settings;
import android.text.TextPaint;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.WindowManager;
import android.widget.Button;

import androidx.annotation.NonNull;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.GravityEnum;
import com.afollestad.materialdialogs.MaterialDialog;
import com.lorvalia.business.R;

import top.defaults.drawabletoolbox.DrawableBuilder;

public class Theme {
    /**
     * Family names handed to Typeface.create; if a family is not installed on the device, the
     * platform falls back to a default typeface.
     */
    public static final String FONT_Roboto = "Roboto";
    public static final String FONT_SFPro = "SF Pro Text";

    /**
     * Applied in scaled pixels by newButton, so button text follows the user's font-size setting.
     */
    public static final int BUTTON_TEXT_SIZE_SP = 16;

    /**
     * Packed ARGB ints with full alpha, as Color.rgb builds them, used directly as drawable fills,
     * text colors and window colors.
     */
    public static final int whiteTextColor = Color.WHITE;
    public static final int redAppName = Color.rgb(217, 0, 32);
    public static final int greenAccentColor = Color.rgb(0, 200, 117);
    public static final int backgroundColor = Color.rgb(25, 38, 62);
    public static final int actionBarBgColor = Color.rgb(23, 35, 56);
    public static final int grayTextColor = Color.rgb(145, 151, 159);
    public static final int lightGrayTextColor = Color.rgb(212, 215, 219);
    /**
     * Light green text color that newSolidButton and newHollowButton pass to newButtonTextColors
     * for their disabled state.
     */
    public static final int disabledButtonTextColor = Color.rgb(112, 191, 158);
    /**
     * Yellow backdrop that the troubleshooting screen uses for its root layout and its status bar.
     */
    public static final int troubleShootingBackground = Color.rgb(229, 192, 69);
    public static final int troubleShootingTextColor = Color.rgb(150, 116, 0);
    public static final int listItemBgColor = Color.rgb(29, 43, 69);

    /**
     * Opens the system detail page for one package by pairing the app-details settings action with
     * a "package:" URI; showDenyCameraPermissionDialog passes this app's own package name.
     */
    static void openAppSettings(Activity activity, String packageName) {
        Intent localIntent = new Intent();
        localIntent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
        Uri localUri = Uri.parse("package:" + packageName);
        localIntent.setData(localUri);
        activity.startActivity(localIntent);
    }

    public static void alertHowSetupScreenLock(final Activity activity) {
        // Not cancelable, so a back press or an outside tap does not close it; the user picks
        // Cancel, which dismisses it, or the settings button, which opens the general system
        // Settings screen.
        MaterialDialog dialog = newMaterialDialogBuilder(activity)
                .cancelable(false)
                .title(activity.getString(R.string.how_setup_screen_lock_title))
                .content(activity.getString(R.string.how_setup_screen_lock_message))
                .negativeText(R.string.btn_cancel)
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();
                    }
                })
                .positiveText(R.string.setting_title)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        activity.startActivity(new Intent(Settings.ACTION_SETTINGS));
                    }
                })
                .build();
        dialog.show();
    }

    /**
     * Fills a fresh DisplayMetrics from the default display obtained through WindowManager; its
     * widthPixels value is in physical pixels and is what newIconSolidButton centers against.
     */
    public static DisplayMetrics getDisplayMetrics(Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        Display display = windowManager.getDefaultDisplay();
        display.getMetrics(metrics);
        return metrics;
    }

    /**
     * Base for every button factory here: 16sp bold Roboto with 1px of top padding; the callers
     * then replace the background and text colors.
     */
    public static Button newButton(final Context context) {
        Button button = new Button(context);
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, BUTTON_TEXT_SIZE_SP);
        button.setTypeface(Typeface.create(FONT_Roboto, Typeface.BOLD));
        button.setPaddingRelative(0, 1, 0, 0);
        return button;
    }

    /**
     * The colors and states arrays are parallel, and ColorStateList returns the first entry whose
     * state set matches, so order matters; a negated attribute means that state must be absent. By
     * position, the second argument is used while pressed and the third while disabled.
     */
    public static ColorStateList newButtonTextColors(int normal, int disabled, int focused) {
        int[] colors = new int[] { normal, disabled, focused };
        int[][] states = new int[][] {
                new int[] { android.R.attr.state_enabled, -(android.R.attr.state_pressed) },
                new int[] { android.R.attr.state_enabled, (android.R.attr.state_pressed) },
                new int[] { -(android.R.attr.state_enabled) }
        };
        ColorStateList colorsList = new ColorStateList(states, colors);
        return colorsList;
    }

    /**
     * Flat rectangle with no corner radius in the list-item color that turns darker while pressed,
     * with plain white text in every state.
     */
    public static Button newDenyButton(final Context context) {
        Button btnDeny = newButton(context);
        Drawable denyDrawable = new DrawableBuilder()
                .rectangle()
                .solidColor( listItemBgColor )
                .solidColorPressed( Color.rgb(28, 33, 41) )
                .build();
        btnDeny.setBackground(denyDrawable);
        btnDeny.setTextColor( Theme.whiteTextColor);
        return btnDeny;
    }

    /**
     * Plain square-cornered rectangle filled with one color and no pressed or disabled variants.
     */
    public static Drawable newDrawable(int solidColor) {
        return new DrawableBuilder().rectangle().solidColor(solidColor).build();
    }

    /**
     * strokeWidth is used as raw pixels, while the 3dp corner radius is converted to pixels. The
     * pressed fill is the same green as the stroke, so a press turns the outline button solid
     * green.
     */
    public static Button newHollowButton(final Context context, int strokeWidth) {
        int corner = DensityUtil.dip2px(context, 3);
        Button button = newButton(context);
        Drawable solidDrawable = new DrawableBuilder()
                .rectangle()
                .strokeWidth(strokeWidth)
                .cornerRadius(corner)
                .strokeColor(greenAccentColor)
                .solidColor( backgroundColor)
                .solidColorPressed( Color.rgb(0, 200, 117) )
                .build();
        button.setBackground(solidDrawable);
        // Example: green text when idle, white while pressed so it shows on the green pressed
        // fill, light green when disabled.
        button.setTextColor(
                newButtonTextColors( greenAccentColor, Theme.whiteTextColor,
                        disabledButtonTextColor ));
        return button;
    }

    /**
     * Solid, square-cornered button with its label and a 44dp square icon placed on the start side
     * of the text.
     */
    public static Button newIconSolidButton(final Context context, int textId, int iconId) {
        int width = DensityUtil.dip2px(context, 44);
        Drawable icon = context.getResources().getDrawable(iconId);
        String text = context.getString(textId);

        Button button = newSolidButton(context, false);
        button.setText(text);

        // Center icon on button.
        Rect bounds = new Rect();
        TextPaint paint = button.getPaint();
        // Measures the upper-cased label, the form the button is assumed to display, so the offset
        // below matches the drawn text width.
        paint.getTextBounds(text.toUpperCase(), 0, text.length(), bounds);
        int screenWidth = Theme.getDisplayMetrics(context).widthPixels;
        // Example: a 1080px screen, 300px of text and a 132px icon give startX = (1080 - 300 -
        // 132) / 2 = 324. The math uses the full screen width, so the icon and text appear
        // centered only when the button spans the screen.
        int startX = (screenWidth - bounds.width() - width) / 2;
        icon.setBounds(startX, 0, startX + width, width);
        // setCompoundDrawables keeps the bounds set above, so the startX offset shifts the icon
        // rightward inside the button.
        button.setCompoundDrawables(icon, null, null, null);
        return button;
    }

    /**
     * Returns the unbuilt builder so callers can chain the title, content and buttons onto a white
     * dialog with black titles, dark-gray content, green actions and start-aligned text. The bold
     * Roboto face goes to the medium text slots and the normal face to the regular ones.
     */
    public static MaterialDialog.Builder newMaterialDialogBuilder(Context context) {
        int greenActionColor = Theme.greenAccentColor;
        return (new MaterialDialog.Builder(context))
                .backgroundColor(Color.WHITE)
                .titleColor(Color.BLACK)
                .contentColor(Color.DKGRAY)
                .negativeColor(greenActionColor)
                .positiveColor(greenActionColor)
                .titleGravity(GravityEnum.START)
                .contentGravity(GravityEnum.START)
                .typeface(
                        Typeface.create(FONT_Roboto, Typeface.BOLD),
                        Typeface.create(FONT_Roboto, Typeface.NORMAL));

    }

    /**
     * roundLook adds 3dp corners. The fill darkens to a deeper green while pressed and lightens
     * when disabled, and the text stays white except when disabled.
     */
    public static Button newSolidButton(final Context context, boolean roundLook) {
        Button button = Theme.newButton(context);
        int corner = DensityUtil.dip2px(context, 3);
        DrawableBuilder drawableBuilder = new DrawableBuilder()
                .rectangle()
                .solidColor( Theme.greenAccentColor)
                .solidColorPressed( Color.rgb(16, 162, 101))
                .solidColorDisabled( Color.rgb(123, 213, 175));
        if (roundLook) drawableBuilder.cornerRadius(corner);
        Drawable d1 = drawableBuilder.build();
        button.setBackground(d1);
        button.setTextColor(newButtonTextColors(
                Theme.whiteTextColor, Theme.whiteTextColor, disabledButtonTextColor));
        return button;
    }

    /**
     * Single-button informational dialog; okTitleId is a string resource used as the positive
     * label, and the dialog keeps the builder's default cancel behavior.
     */
    public static void showAlertDialog(Context context, String title, String message, int okTitleId) {
        MaterialDialog.Builder builder = Theme.newMaterialDialogBuilder(context);
        MaterialDialog dialog = builder
                .title(title)
                .content(message)
                .positiveText(okTitleId)
                .build();
        dialog.show();
    }

    /**
     * Not cancelable, and shows a no-permission icon. The positive button sends the user to this
     * app's system detail page, where the camera permission can be granted.
     */
    public static void showDenyCameraPermissionDialog(final Activity activity) {
        MaterialDialog dialog = Theme.newMaterialDialogBuilder(activity)
                .cancelable(false)
                .iconRes(R.drawable.sl_no_permission)
                .title(R.string.permission_settings_title)
                .content(R.string.alert_camera_permission)
                .negativeText(R.string.btn_cancel)
                .onNeutral(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog,
                                        @NonNull DialogAction which) {
                        dialog.dismiss();
                    }
                })
                .positiveText(R.string.setting_title)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog,
                                        @NonNull DialogAction which) {
                        // The package name comes from the application context, so the settings
                        // page opened is this app's own.
                        Context context = activity.getApplicationContext();
                        String packageName = context.getPackageName();
                        Theme.openAppSettings(activity, packageName);
                    }
                })
                .build();
        dialog.show();
    }

}
