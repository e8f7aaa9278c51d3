/*
 * Launches the app on first run, waits until the welcome walkthrough is on top, moves its pager to
 * page 1 and draws the page indicator into a bitmap to check pixel colours. NATIVE graphics mode
 * makes Robolectric really render, which getPixel needs in order to return drawn colours.
 */
package com.lorvalia.business.uikit;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import androidx.viewpager.widget.ViewPager;

import com.lorvalia.business.R;
import com.lorvalia.business.ui.WelcomeActivity;
import com.lorvalia.testhost.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The welcome walkthrough's dots follow the page shown. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DotPageIndicatorTest {

    @Test
    public void selectedPageDotIsDrawnInTheSelectedColour() {
        Phone phone = new Phone(null).launch(); // first run: the walkthrough
        // Waits for at most 20 × 500 ms of simulated time for startup to show the walkthrough.
        for (int i = 0; i < 20 && !(phone.top() instanceof WelcomeActivity); i++) phone.advance(500);
        Activity welcome = phone.top();
        ViewPager pager = welcome.findViewById(R.id.pager);
        DotPageIndicator dots = welcome.findViewById(R.id.indicator);
        pager.setCurrentItem(1);
        // Idling lets the page change reach the indicator before it is drawn.
        phone.idle();
        Bitmap bitmap = Bitmap.createBitmap(dots.getWidth(), dots.getHeight(), Bitmap.Config.ARGB_8888);
        dots.draw(new Canvas(bitmap));
        // With three dots, the centre pixel falls in the middle dot (page 1) and the pixels one
        // view height to either side fall in its neighbours, which assumes the dots are spaced one
        // height apart.
        int x = dots.getWidth() / 2, y = dots.getHeight() / 2, step = dots.getHeight(); // 3 pages
        assertEquals(Color.GRAY, bitmap.getPixel(x - step, y));
        assertEquals(Color.WHITE, bitmap.getPixel(x, y)); // page 1, shown
        assertEquals(Color.GRAY, bitmap.getPixel(x + step, y));
    }
}
