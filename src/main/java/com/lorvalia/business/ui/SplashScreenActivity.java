/*
 * Shows a brief launch screen built in code, then moves on to the main or welcome screen. The
 * static launched flag, set once the first splash is scheduled, makes any later onCreate in the
 * same process skip the layout and the delay. The forward step is posted 700 ms later on a
 * DispatchQueue, which onDestroy closes.
 */
package com.lorvalia.business.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;

import com.lorvalia.business.Preferences;
import com.lorvalia.business.R;
import com.lorvalia.utility.DispatchQueue;

public class SplashScreenActivity extends Activity {
    private DispatchQueue dispatchQueue;
    /**
     * Static, so it lasts for the life of the process; it stays false until the first onCreate has
     * scheduled the splash.
     */
    static boolean launched;

    /**
     * The app name is centred, the logo sits above it with an 18 dp gap, and the slogan sits below
     * it with a 2 dp gap. All three are centred horizontally, so the name alone places the group.
     */
    private void buildSplashLayout() {
        int padding = DensityUtil.dip2px(SplashScreenActivity.this, 18);
        int smallPadding = DensityUtil.dip2px(SplashScreenActivity.this, 2);

        ConstraintLayout rootLayout = new ConstraintLayout(SplashScreenActivity.this);
        rootLayout.setBackgroundColor(Theme.backgroundColor);
        setContentView(rootLayout);

        //launch name
        String appName = getString(R.string.launch_app_name);
        Typeface launchFig = Typeface.create("SF Pro Text", Typeface.BOLD);
        TextView appNameView = new TextView(SplashScreenActivity.this);
        final int appNameId = 0x7FFE0402;
        appNameView.setId(appNameId);
        appNameView.setTypeface(launchFig);
        appNameView.setTextColor(Theme.redAppName);
        appNameView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 30);
        appNameView.setText(appName);
        rootLayout.addView(appNameView);

        ConstraintSet nameCS = new ConstraintSet();
        nameCS.centerHorizontally(appNameView.getId(), ConstraintSet.PARENT_ID);
        nameCS.centerVertically(appNameView.getId(), ConstraintSet.PARENT_ID);
        nameCS.constrainHeight(appNameView.getId(), ConstraintSet.WRAP_CONTENT);
        nameCS.constrainWidth(appNameView.getId(), ConstraintSet.WRAP_CONTENT);
        nameCS.applyTo(rootLayout);

        //launch logo
        ImageView logoImageView = new ImageView(SplashScreenActivity.this);
        final int logoId = 0x7FFE0401;
        logoImageView.setId(logoId);
        logoImageView.setImageResource(R.drawable.ic_landing);
        rootLayout.addView(logoImageView);

        ConstraintSet logoCS = new ConstraintSet();
        logoCS.centerHorizontally(logoImageView.getId(), ConstraintSet.PARENT_ID);

        // Only the bottom edge is tied, so the logo extends upward from the name.
        logoCS.connect(logoImageView.getId(), ConstraintSet.BOTTOM, appNameView.getId(), ConstraintSet.TOP, padding);
        logoCS.constrainHeight(logoImageView.getId(), ConstraintSet.WRAP_CONTENT);
        logoCS.constrainWidth(logoImageView.getId(), ConstraintSet.WRAP_CONTENT);
        logoCS.applyTo(rootLayout);

        //slogan
        TextView sloganView = new TextView(SplashScreenActivity.this);
        final int sloganId = 0x7FFE0403;
        sloganView.setId(sloganId);
        sloganView.setTypeface(Typeface.create("SF Pro Text", Typeface.NORMAL));
        sloganView.setTextColor(Color.WHITE);
        sloganView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        sloganView.setText("For Business");
        rootLayout.addView(sloganView);

        ConstraintSet subCS = new ConstraintSet();
        subCS.centerHorizontally(sloganView.getId(), ConstraintSet.PARENT_ID);
        subCS.connect(sloganView.getId(), ConstraintSet.TOP, appNameView.getId(), ConstraintSet.BOTTOM, smallPadding);
        subCS.constrainHeight(sloganView.getId(), ConstraintSet.WRAP_CONTENT);
        subCS.constrainWidth(sloganView.getId(), ConstraintSet.WRAP_CONTENT);
        subCS.applyTo(rootLayout);
    }

    /**
     * MainActivity is chosen once the welcome screen has been recorded as shown, and
     * WelcomeActivity before that. The next screen starts without a transition animation, and the
     * splash is finished so Back does not return to it.
     */
    private void openNextScreen() {
        Intent intent;
        boolean welcomeShown = Preferences.isWelcomeShown(SplashScreenActivity.this);
        if (welcomeShown) {
            intent = new Intent(SplashScreenActivity.this, MainActivity.class);
        } else {
            intent = new Intent(SplashScreenActivity.this, WelcomeActivity.class);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        finish();
        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After the first launch the splash is skipped, and dispatchQueue stays null, which
        // onDestroy checks.
        if (launched) {
            openNextScreen();
            return;
        }

        // setStatusBarColor exists only from API 21, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(Theme.actionBarBgColor);
        }

        dispatchQueue = new DispatchQueue("Splash");
        buildSplashLayout();
        // The forward step waits 700 ms so the layout built above stays on screen.
        dispatchQueue.postDelay(700, new Runnable() {
            @Override
            public void run() {
                openNextScreen();
            }
        });
        launched = true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Null when onCreate took the early exit; it is set to null after closing so the queue is
        // closed at most once.
        if (dispatchQueue != null) {
            dispatchQueue.close();
            dispatchQueue = null;
        }
    }
}
