/*
 * Shows a welcome screen and a three-page walkthrough built entirely in code, then hands off to
 * MainActivity. onCreate builds a root ConstraintLayout holding the title, info text, a hidden
 * Skip button and a hidden image, adds a hidden get-started panel and a pager panel, and opens the
 * pager on page 0, or on page 2 when EXTRA_GOTO_LASTPAGE_BOOLEAN is set. Each page change rewrites
 * the shared title and info text through setupPageContent, and the OK button appears only on the
 * last page. OK or Skip records the welcome as shown and starts MainActivity with a flag telling
 * whether the walkthrough was skipped.
 */
package com.lorvalia.business.ui;

import static androidx.constraintlayout.widget.ConstraintSet.BOTTOM;
import static androidx.constraintlayout.widget.ConstraintSet.END;
import static androidx.constraintlayout.widget.ConstraintSet.PARENT_ID;
import static androidx.constraintlayout.widget.ConstraintSet.START;
import static androidx.constraintlayout.widget.ConstraintSet.TOP;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.app.ActivityCompat;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.lorvalia.business.Preferences;
import com.lorvalia.business.R;
import com.lorvalia.business.Utils;
import com.lorvalia.business.model.Globals;
import com.lorvalia.business.uikit.DotPageIndicator;
import com.lorvalia.utility.log.LogEnable;
import com.lorvalia.utility.log.Logger;

/**
 * Acts as the click listener for its own buttons; onClick routes by view id.
 */
public class WelcomeActivity extends Activity implements View.OnClickListener {
    /**
     * Boolean intent extra; when true, onCreate moves the pager to the last page, index 2.
     */
    public static final String EXTRA_GOTO_LASTPAGE_BOOLEAN = "ExtraGotoLastPage";

    private final String tag = WelcomeActivity.class.getSimpleName();
    private ConstraintLayout rootLayout;
    /**
     * Child panels of rootLayout, kept in fields so showPage can toggle them without a lookup.
     */
    private ConstraintLayout getStartedLayout, pagerLayout;
    /**
     * Pixel sizes set in onCreate before any init method reads them.
     */
    private int bottomMargin, sideMargin, strokeWidth, buttonHeight;
    /**
     * Sent to MainActivity as ExtraSkipWalkThough; onClick sets it anew on every click.
     */
    boolean skipWalkthrough = false;

    /**
     * Queries secure-lock and network state through Globals, then proceeds to MainActivity
     * whatever those calls return.
     */
    private void checkEnvironment() {
        Globals.isSecureLockActivated(this);
        Globals.isNetworkOn(this);
        gotoMainActivity();
    }

    /**
     * Fills the shared title and info views for a page index; an index outside 0 to 2 leaves both
     * empty and hides OK. Only page 2 makes the OK button visible, so the walkthrough ends there.
     */
    private void setupPageContent(int pageId) {
        Logger.i(tag, "setupPageContent > " + pageId);
        String title = "";
        String info = "";
        int visHideButton = View.INVISIBLE;
        switch (pageId) {
            case 0:
                // Pages 0 and 1 pass their text through Utils.rebrandStringIfHaveTalreLio together
                // with the app name; page 2 does not.
                title = Utils.rebrandStringIfHaveTalreLio(getString(R.string.welcome_title), getString(R.string.app_name));
                info = getString(R.string.welcome_description);
                break;
            case 1:
                title = getString(R.string.walkthough_page_one_title);
                info = getString(R.string.walkthough_page_one_info);
                info = Utils.rebrandStringIfHaveTalreLio(info, getString(R.string.app_name));
                break;
            case 2:
                title = getString(R.string.walkthough_page_two_title);
                info = getString(R.string.walkthough_page_two_info);
                visHideButton = View.VISIBLE;
                break;
        }

        TextView tv = rootLayout.findViewById(R.id.tvTitle);
        if (tv != null) tv.setText(title);
        tv = rootLayout.findViewById(R.id.tvInfo);
        if (tv != null) tv.setText(info);
        Button btn = pagerLayout.findViewById(R.id.btnOK);
        if (btn != null) btn.setVisibility(visHideButton);
    }

    /**
     * Marks the welcome as shown before starting MainActivity, so a later pager setup labels OK as
     * got it. This activity is not finished here.
     */
    private void gotoMainActivity() {
        Logger.i(tag, "gotoMainActivity : From WelcomeActivity " + this);
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.putExtra("EXTRA_START_DEVICE_REG", true);
        intent.putExtra("ExtraSkipWalkThough", skipWalkthrough);
        Preferences.setWelcomeShown(this);
        startActivity(intent);
    }

    private void initRootLayout() {
        // Sizes come from DensityUtil.dip2px; pageMarginTop also sizes the square Skip arrow icon.
        int pageMarginTop = DensityUtil.dip2px(this, 24);
        int paddingSmall = DensityUtil.dip2px(this, 5);
        DisplayMetrics dm = Theme.getDisplayMetrics(this);
        // Side margin for the title and info text is 9% of screen width; for example, 1080 px wide
        // gives (int) 97.2 = 97 px.
        int pageMarginH = (int) (dm.widthPixels * 0.09);

        ConstraintSet cs;
        Button btn;
        TextView tv;

        rootLayout = new ConstraintLayout(this);
        rootLayout.setBackgroundColor(Theme.backgroundColor);
        // The root is set as content first; each view below is added, then given its constraints
        // by its own ConstraintSet.
        setContentView(rootLayout);
        Drawable drawable = getDrawable(R.drawable.ic_arrow_forward_selector);
        // setCompoundDrawables draws with the drawable's current bounds, so a square of
        // pageMarginTop pixels must be set first.
        drawable.setBounds(0, 0, pageMarginTop, pageMarginTop);
        btn = Theme.newButton(this);
        btn.setId(R.id.btnSkip);
        btn.setText(R.string.btn_skip);
        btn.setTextColor(Theme.newButtonTextColors(Theme.lightGrayTextColor, Color.GRAY, Color.DKGRAY));
        btn.setBackgroundColor(Theme.backgroundColor);
        btn.setCompoundDrawables(null, null, drawable, null);
        btn.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        btn.setOnClickListener(this);
        rootLayout.addView(btn);
        // A fresh set per view: applyTo only changes children the set has entries for, so views
        // added earlier keep their constraints.
        cs = new ConstraintSet();
        cs.connect(btn.getId(), TOP, PARENT_ID, TOP, paddingSmall);
        cs.connect(btn.getId(), END, PARENT_ID, END, pageMarginTop);
        cs.constrainHeight(btn.getId(), buttonHeight);
        cs.constrainWidth(btn.getId(), 0);
        cs.applyTo(rootLayout);
        // Skip starts hidden, and showPage hides it again.
        btn.setVisibility(View.INVISIBLE);


        // Typeface is requested by family name; Typeface.create falls back to the default family
        // when that name is not available.
        Typeface tf = Typeface.create("SF Pro Text", Typeface.BOLD);
        tv = new TextView(this);
        tv.setId(R.id.tvTitle);
        tv.setGravity(Gravity.CENTER_HORIZONTAL);
        tv.setTypeface(tf);
        tv.setTextColor(Color.WHITE);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 26);
        tv.setText(Utils.rebrandStringIfHaveTalreLio(getString(R.string.welcome_title), getString(R.string.app_name)));
        rootLayout.addView(tv);
        cs = new ConstraintSet();
        cs.connect(tv.getId(), TOP, PARENT_ID, TOP, 0);
        cs.connect(tv.getId(), BOTTOM, PARENT_ID, BOTTOM, 0);
        cs.connect(tv.getId(), START, PARENT_ID, START, pageMarginH);
        cs.connect(tv.getId(), END, PARENT_ID, END, pageMarginH);
        // Title is tied to both top and bottom, then biased to 12% of the free vertical space from
        // the top.
        cs.setVerticalBias(tv.getId(), 0.12f);
        cs.centerHorizontally(tv.getId(), ConstraintSet.MATCH_CONSTRAINT);
        cs.constrainHeight(tv.getId(), ConstraintSet.WRAP_CONTENT);
        cs.constrainWidth(tv.getId(), ConstraintSet.MATCH_CONSTRAINT_SPREAD);
        cs.applyTo(rootLayout);


        tv = new TextView(this);
        tv.setId(R.id.tvInfo);
        tv.setTypeface(Typeface.create("SF Pro Text", Typeface.BOLD));
        tv.setTextColor(Color.WHITE);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        // Adds paddingSmall pixels of extra line spacing with a multiplier of 1.
        tv.setLineSpacing(paddingSmall, (float) 1);
        tv.setGravity(Gravity.CENTER);
        tv.setText(R.string.welcome_description);
        rootLayout.addView(tv);
        cs = new ConstraintSet();
        cs.centerHorizontally(tv.getId(), ConstraintSet.MATCH_CONSTRAINT);
        // Info hangs below the title, so it moves down as the title grows.
        cs.connect(tv.getId(), TOP, R.id.tvTitle, BOTTOM, paddingSmall * 2);
        cs.connect(tv.getId(), START, PARENT_ID, START, pageMarginH);
        cs.connect(tv.getId(), END, PARENT_ID, END, pageMarginH);
        cs.constrainHeight(tv.getId(), ConstraintSet.WRAP_CONTENT);
        cs.constrainWidth(tv.getId(), ConstraintSet.MATCH_CONSTRAINT_SPREAD);
        cs.applyTo(rootLayout);

        ImageView iv = new ImageView(this);
        iv.setId(R.id.ivBackground);
        iv.setImageResource(R.drawable.sl_welcome_handshake);
        rootLayout.addView(iv);
        cs = new ConstraintSet();
        cs.connect(iv.getId(), START, PARENT_ID, START, 0);
        cs.connect(iv.getId(), END, PARENT_ID, END, 0);
        cs.constrainHeight(iv.getId(), ConstraintSet.WRAP_CONTENT);
        cs.constrainWidth(iv.getId(), ConstraintSet.MATCH_CONSTRAINT_SPREAD);
        cs.connect(iv.getId(), TOP, PARENT_ID, TOP, 0);
        cs.connect(iv.getId(), BOTTOM, PARENT_ID, BOTTOM, 0);
        // Image is biased 60% down the free space; it is created hidden, and showPage hides it
        // again.
        cs.setVerticalBias(iv.getId(), 0.6f);
        cs.applyTo(rootLayout);
        iv.setVisibility(View.INVISIBLE);
    }

    /**
     * Builds a hidden panel filling the space from the bottom of tvInfo to the bottom of the root,
     * holding a hollow Get Started button whose click calls showPage(0). Must run after
     * initRootLayout, since it adds to rootLayout and anchors to tvInfo.
     */
    private void initGetStartedLayout() {
        ConstraintLayout layout = new ConstraintLayout(this);
        layout.setId(R.id.layoutGetStarted);
        rootLayout.addView(layout);
        getStartedLayout = layout;
        ConstraintSet cs = new ConstraintSet();
        cs.connect(layout.getId(), TOP, R.id.tvInfo, BOTTOM, 0);
        cs.connect(layout.getId(), BOTTOM, PARENT_ID, BOTTOM, 0);
        cs.connect(layout.getId(), START, PARENT_ID, START, 0);
        cs.connect(layout.getId(), END, PARENT_ID, END, 0);
        // Zero height and width mean match constraints, so the panel stretches between its
        // anchors.
        cs.constrainHeight(layout.getId(), 0);
        cs.constrainWidth(layout.getId(), 0);
        cs.applyTo(rootLayout);
        layout.setVisibility(View.INVISIBLE);

        Button btn = Theme.newHollowButton(this, strokeWidth);
        btn.setId(R.id.btnGetStarted);
        btn.setText(R.string.button_title_get_started);
        btn.setOnClickListener(this);
        layout.addView(btn);
        cs = new ConstraintSet();
        // Button is pinned to the panel's bottom at bottomMargin, with sideMargin on both sides
        // and a fixed buttonHeight.
        cs.connect(btn.getId(), BOTTOM, PARENT_ID, BOTTOM, bottomMargin);
        cs.connect(btn.getId(), START, PARENT_ID, START, sideMargin);
        cs.connect(btn.getId(), END, PARENT_ID, END, sideMargin);
        cs.constrainHeight(btn.getId(), buttonHeight);
        cs.constrainWidth(btn.getId(), 0);
        cs.applyTo(layout);
        btn.setVisibility(View.INVISIBLE);
    }

    /**
     * Builds the bottom panel, stacked bottom-up: OK button, dot indicator, then pager. With
     * heightPixels 2000, the pager is 800 px tall, the dots 80 px and the margin 40 px, so the
     * dots sit 80 px above the button and the pager 40 px above the dots.
     */
    private void initPagerLayout() {
        final int indicatorRatio = 10;
        DisplayMetrics dm = Theme.getDisplayMetrics(this);
        Logger.i(tag, "initAfterStartLayout display heightPixels = " + dm.heightPixels);
        int pagerHeight = (int) (dm.heightPixels * 0.4);
        int dotSize = pagerHeight / indicatorRatio;
        int margin = (int) (dotSize * 0.5);
        ConstraintSet cs;

        ConstraintLayout layout = new ConstraintLayout(this);
        layout.setId(R.id.pagerLayout);
        rootLayout.addView(layout);
        pagerLayout = layout;
        cs = new ConstraintSet();
        cs.connect(layout.getId(), BOTTOM, PARENT_ID, BOTTOM, 0);
        cs.connect(layout.getId(), START, PARENT_ID, START, 0);
        cs.connect(layout.getId(), END, PARENT_ID, END, 0);
        cs.constrainHeight(layout.getId(), ConstraintSet.WRAP_CONTENT);
        cs.constrainWidth(layout.getId(), 0);
        // The panel starts hidden through the set; showPage makes it visible.
        cs.setVisibility(layout.getId(), View.INVISIBLE);
        cs.applyTo(rootLayout);

        ViewPager pager = new ViewPager(this);
        pager.setId(R.id.pager);
        pager.setAdapter(new WelcomePagerAdapter());
        layout.addView(pager);
        // Only page selection is handled; onPageSelected rewrites the title and info for the new
        // page.
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                setupPageContent(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        cs = new ConstraintSet();
        // The pager refers to the indicator by id before the indicator is added; ConstraintLayout
        // resolves ids when it lays out its children.
        cs.connect(pager.getId(), BOTTOM, R.id.indicator, TOP, margin);
        cs.connect(pager.getId(), START, PARENT_ID, START, 0);
        cs.connect(pager.getId(), END, PARENT_ID, END, 0);
        cs.constrainHeight(pager.getId(), pagerHeight);
        cs.constrainWidth(pager.getId(), ConstraintSet.MATCH_CONSTRAINT_SPREAD);
        cs.applyTo(layout);

        Button btn = Theme.newSolidButton(this, true);
        btn.setId(R.id.btnOK);
        // Label depends on Preferences: got it once the welcome has been shown, which
        // gotoMainActivity records; otherwise get started.
        btn.setText(Preferences.isWelcomeShown(this) ? R.string.btn_got_it : R.string.button_title_get_started);
        btn.setOnClickListener(this);
        layout.addView(btn);
        cs = new ConstraintSet();
        cs.connect(btn.getId(), BOTTOM, PARENT_ID, BOTTOM, bottomMargin);
        cs.connect(btn.getId(), START, PARENT_ID, START, sideMargin);
        cs.connect(btn.getId(), END, PARENT_ID, END, sideMargin);
        cs.constrainHeight(btn.getId(), buttonHeight);
        cs.constrainWidth(btn.getId(), 0);
        // Hidden from the start; setupPageContent shows it only on page 2.
        cs.setVisibility(btn.getId(), View.INVISIBLE);
        cs.applyTo(layout);

        int colorSelected = Color.WHITE;
        DotPageIndicator tv = new DotPageIndicator(this);
        tv.setId(R.id.indicator);
        // Binds the dots to the pager so they follow the current page.
        tv.setViewPager(pager);
        tv.setBackgroundColor(Color.TRANSPARENT);
        tv.setIndicatorBackground(Color.GRAY);
        tv.setIndicatorSelectedBackground(colorSelected);
        layout.addView(tv);
        cs = new ConstraintSet();
        cs.connect(tv.getId(), BOTTOM, btn.getId(), TOP, margin*2);
        cs.connect(tv.getId(), START, PARENT_ID, START, 0);
        cs.connect(tv.getId(), END, PARENT_ID, END, 0);
        cs.constrainHeight(tv.getId(), dotSize);
        cs.constrainWidth(tv.getId(), ConstraintSet.MATCH_CONSTRAINT_SPREAD);
        cs.applyTo(layout);
    }

    /**
     * Switches from the get-started panel to the pager panel at the given page, hides Skip and the
     * background image, and turns the info text from bold to normal.
     */
    private void showPage(int index) {
        getStartedLayout.setVisibility(View.INVISIBLE);
        pagerLayout.setVisibility(View.VISIBLE);
        Button btn;
        btn = rootLayout.findViewById(R.id.btnSkip);
        if (btn != null) btn.setVisibility(View.INVISIBLE);
        ImageView iv = rootLayout.findViewById(R.id.ivBackground);
        if (iv != null) iv.setVisibility(View.INVISIBLE);

        ViewPager pager = pagerLayout.findViewById(R.id.pager);
        if (pager != null) {
            // setCurrentItem on the page that is already current does not call onPageSelected, so
            // in that case the content is filled in directly; otherwise the listener fills it.
            if (pager.getCurrentItem() != index) {
                pager.setCurrentItem(index);
            } else
                setupPageContent(index);
        }

        TextView tv = rootLayout.findViewById(R.id.tvInfo);
        if (tv != null) tv.setTypeface(Typeface.create("SF Pro Text", Typeface.NORMAL));
    }

    @Override
    public void onBackPressed() {
        // Sends the whole task to the background instead of finishing this activity.
        moveTaskToBack(true);
    }

    @Override
    public void onClick(View v) {
        // Cleared on every click so that only a Skip press sends true.
        skipWalkthrough = false;
        switch (v.getId()) {
            case R.id.btnSkip:
                // Skip falls through to the OK case, so both end in checkEnvironment and
                // MainActivity.
                skipWalkthrough = true;
                // fall through
            case R.id.btnOK:
                checkEnvironment();
                break;
            case R.id.btnGetStarted:
                // Get Started swaps the get-started panel for the pager, opened on page 0.
                showPage(0);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // setStatusBarColor exists only from API 21, hence the version check.
            getWindow().setStatusBarColor(Theme.actionBarBgColor);
        }

        // These must be set before the init calls, which read them for button sizes and offsets.
        bottomMargin = DensityUtil.dip2px(this, 28);
        sideMargin = DensityUtil.dip2px(this, 50);
        strokeWidth = DensityUtil.dip2px(this, 1.5f);
        buttonHeight = DensityUtil.dip2px(this, 40);

        // Order matters: the later panels add into rootLayout, and getStartedLayout anchors to
        // tvInfo; both panels must exist before showPage.
        initRootLayout();
        initGetStartedLayout();
        initPagerLayout();

        // Always starts on page 0. The extra below then jumps to page 2, and that page change
        // refreshes the content through onPageSelected.
        showPage(0);

        Intent intent = getIntent();
        if (intent != null) {
            // A missing extra defaults to false, which keeps page 0.
            boolean boo = intent.getBooleanExtra(EXTRA_GOTO_LASTPAGE_BOOLEAN, false);
            if (boo) {
                showPage(2);
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // LogEnable gets the key first; when it returns true, the key is consumed here.
        if (LogEnable.onKeyDown(keyCode, this)) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first requested permission is examined, and only when it is CAMERA.
        if (permissions.length > 0 && Manifest.permission.CAMERA.equals(permissions[0])) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                gotoMainActivity();
                return;
            }
            // After a denial, a false result is the platform's signal not to show a rationale, as
            // when the user opted out of further prompts; the denied dialog is then shown instead.
            boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA);
            if (!showRationale) {
                Theme.showDenyCameraPermissionDialog(this);
            }
        }
    }

    /**
     * Supplies three full-size images, one per walkthrough page; the pages hold no text, which
     * lives in the shared title and info views.
     */
    class WelcomePagerAdapter extends PagerAdapter {
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes the view that instantiateItem returned as the page key.
            container.removeView((View) object);
        }

        @Override
        public int getCount() {
            return 3;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ImageView imageView = new ImageView(container.getContext());

            // position % 3 maps any position onto the three images; position 2 takes the default
            // branch.
            switch (position % 3) {
                case 0:
                    imageView.setImageResource(R.drawable.sl_welcome_handshake);
                    break;
                case 1:
                    imageView.setImageResource(R.drawable.sl_welcome_page1);
                    break;
                default:
                    imageView.setImageResource(R.drawable.sl_welcome_page2);
                    break;
            }

            container.addView(imageView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            return imageView;
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            // Pages are keyed by the view itself, so an identity comparison is enough.
            return view == object;
        }
    }

    /**
     * Opens TroubleShootingActivity with the issue id in the ExtraIssueType extra, without a
     * transition animation.
     */
    public void showTroubleShootingActivity(int issueId) {
        Intent it = new Intent(this, TroubleShootingActivity.class);
        it.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        it.putExtra("ExtraIssueType", issueId);
        startActivity(it);
    }
}
