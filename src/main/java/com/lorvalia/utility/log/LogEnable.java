/*
 * Counts rapid volume-key presses passed in from an activity's key handler and uses them to switch
 * log-to-file output on or off. Volume up builds a positive streak and volume down a negative one;
 * a press more than 700 ms after the last one ends the streak. Once a streak reaches five,
 * toggleLogToFile stores the choice through Logger, requests storage permission or shows a toast,
 * and clears the counters. The counters are static, so presses from separate onKeyDown calls and
 * activities add up.
 */
package com.lorvalia.utility.log;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.view.KeyEvent;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.gt.common.SdkLog;

/**
 * 切換是否輸出log

 * 方式: 快速連按 5 次 vol+ 啟用, 快速連按 5 次 vol- 停用

 */
public class LogEnable {

    /**
     * The sign gives the direction (positive for consecutive vol+, negative for vol-) and the
     * magnitude gives the streak length.
     */
    private static short pressCount = 0;
    /**
     * Zero means no streak is in progress, so the first press skips the timeout check.
     */
    private static long lastPressTime = 0;

    private static void toggleLogToFile(Activity activity) {
        // The sign of the finished streak decides the action: +5 enables and -5 disables.
        boolean enableLogToFile = pressCount > 0; // 要啟用或停用 ?

        // 檢查是否需要設定偏好
        if (enableLogToFile != Logger.isOutputFileEnabled()) {
            Logger.enableOutputToFile(pressCount > 0);
        }

        if (enableLogToFile) {
            // 確認有儲存權限
            int per = ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            // Without the permission the preference is already on, but Logger writes nothing until
            // permission is granted, because writeLogLine checks it on every line.
            if (per != PackageManager.PERMISSION_GRANTED) {
                // request permission
                ActivityCompat.requestPermissions(
                        activity,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        8003);
            } else {
                Toast.makeText(activity, "LOG File: On", Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(activity, "LOG File: Off", Toast.LENGTH_SHORT).show();

            // 停用輸出
            SdkLog.disableLogToFile();

        }

        // Resetting here means the next toggle needs a fresh streak of five presses.
        pressCount = 0;     // reset
        lastPressTime = 0;
    }

    /**
     * 在 activity的 onKeyDown event 呼叫, 可判斷是否要啟用log導到檔
     *
     * @param keyCode  keyCode
     * @param activity current ui activity
     */
    public static boolean onKeyDown(int keyCode, Activity activity) {
        Logger.d("LogEnable", "onKeyDown: " + keyCode);

        // The late press is dropped, not counted. With presses at 0, 400 and 1200 ms, the third
        // one resets the count to 0 and returns false, so the user has to start over.
        if (lastPressTime > 0 && System.currentTimeMillis() - lastPressTime > 700) {
            Logger.d("LogEnable", "間隔太久");
            pressCount = 0; // 超過 700ms, 重設
            lastPressTime = 0;

            return false;
        }

        boolean handled = true;
        switch (keyCode) {

            case KeyEvent.KEYCODE_VOLUME_UP:
                // Changing direction restarts the streak: after +3, a vol+ continues the count,
                // but a vol- resets it to 0 and then makes it -1.
                if (pressCount < 0) pressCount = 0;
                pressCount += 1;
                lastPressTime = System.currentTimeMillis();
                break;

            case KeyEvent.KEYCODE_VOLUME_DOWN:
                if (pressCount > 0) pressCount = 0;
                pressCount -= 1;
                lastPressTime = System.currentTimeMillis();
                break;

            default:
                handled = false;
                break;
        }

        // Math.abs lets both +5 and -5 trigger the toggle.
        if (Math.abs(pressCount) >= 5) {
            toggleLogToFile(activity);
        }

        // True only for the volume keys, so the caller can consume those events.
        return handled;
    }
}
