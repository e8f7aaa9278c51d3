/*
 * Checks LogEnable's volume-key gesture: five presses in a row in the same direction turn Logger's
 * file output on (up) or off (down). The test grants the storage permission and gives Logger the
 * application before any key is fed, then sends key codes through press to a bare activity. After
 * enabling, it looks for a logged line in the files under the app's external files directory.
 */
package com.lorvalia.utility.log;

import static org.junit.Assert.*;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.view.KeyEvent;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.io.File;
import java.nio.file.Files;

/** Five volume presses switch logging to file on (vol+) and off (vol-). */
@RunWith(RobolectricTestRunner.class)
public class LogEnableTest {

    private static void press(Activity a, int keyCode, int times) {
        // Calls onKeyDown once per press, straight in, with no real key events.
        for (int i = 0; i < times; i++) LogEnable.onKeyDown(keyCode, a);
    }

    @Test
    public void fivePressesToggleLogToFile() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Logger.setContext(app);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        press(activity, KeyEvent.KEYCODE_VOLUME_UP, 4);
        press(activity, KeyEvent.KEYCODE_VOLUME_DOWN, 1); // a change of direction restarts the count
        // 4 up, 1 down, 4 up: the down press resets the count, so the up count is only 4 and
        // logging stays off.
        press(activity, KeyEvent.KEYCODE_VOLUME_UP, 4);
        assertFalse(Logger.isOutputFileEnabled());
        // The fifth press in a row reaches the threshold.
        press(activity, KeyEvent.KEYCODE_VOLUME_UP, 1);
        assertTrue(Logger.isOutputFileEnabled());

        Logger.i("LogEnableTest", "line for the file");
        // Every file in the directory is read, since the test does not depend on the log file's
        // name.
        File[] logs = app.getExternalFilesDir(null).listFiles();
        StringBuilder all = new StringBuilder();
        for (File f : logs) all.append(new String(Files.readAllBytes(f.toPath()), "UTF-8"));
        assertTrue(all.toString().contains("line for the file"));

        // Five presses down in a row switch file output off again.
        press(activity, KeyEvent.KEYCODE_VOLUME_DOWN, 5);
        assertFalse(Logger.isOutputFileEnabled());
    }
}
