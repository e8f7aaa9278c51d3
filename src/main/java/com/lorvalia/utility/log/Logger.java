/*
 * Writes levelled log lines, each tagged with the thread id and a millisecond timestamp, to a
 * per-day .log file in the app's external files directory. Lines are written only when the stored
 * preference is on and storage-write permission is granted. Crash stack traces go to separate
 * timestamped files. sendLogFile zips the .log files from the last three days and hands the zip to
 * an ACTION_SEND intent through a FileProvider URI. setContext must run first, because appContext
 * and logDir are static state that the permission check, the preference and every file operation
 * depend on.
 */
package com.lorvalia.utility.log;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.lorvalia.business.Preferences;
import com.lorvalia.business.R;
import com.gt.common.SdkLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class Logger {
    public static void v(String tag, String s) {
        log(LogLevel.Verbose, tag, s);
    }

    public static void d(String tag, String s) {
        log(LogLevel.Debug, tag, s);
    }

    public static void i(String tag, String s) {
        log(LogLevel.Info, tag, s);
    }

    public static void w(String tag, String s) {
        log(LogLevel.Warning, tag, s);
    }

    public static void e(String tag, String s) {
        log(LogLevel.Error, tag, s);
    }

    /**
     * Messages ranked below this level are dropped, so Verbose is never written unless this value
     * changes.
     */
    private static LogLevel minLevel = LogLevel.Debug;

    private static File logDir = null;
    /**
     * Created lazily on the first write and kept for the life of the process, so its name reflects
     * the day of that first write.
     */
    private static File logFile = null;
    private static Context appContext = null;

    public static void setContext(Context context) {
        // Keeps the application context rather than the caller's, so a short-lived activity is not
        // held by this static field.
        appContext = context.getApplicationContext();
        logDir = context.getExternalFilesDir(null);
    }

    public enum LogLevel {
        Verbose,
        Debug,
        Info,
        Warning,
        Error,
    }

    public static void enableOutputToFile(boolean enable) {
        // The flag is persisted, so it survives restarts until it is turned off again.
        Preferences.setLogToFileEnabled(appContext, enable);
        Logger.d("Logger", "enable output to file : " + (enable ? "true" : "false"));
    }

    public static boolean isOutputFileEnabled() {
        return Preferences.isLogToFileEnabled(appContext);
    }

    public static synchronized void log(LogLevel logLevel, String tag, String s) {
        // This relies on the declaration order Verbose to Error. For example, Debug (ordinal 1) is
        // above Verbose (0), so Verbose calls return here.
        if (minLevel.ordinal() > logLevel.ordinal()) return;

        // The preference is read on every call, so a toggle takes effect on the next line.
        if (isOutputFileEnabled()) {
            // Produces text such as "(12) LogEnable onKeyDown: 24"; writeLogLine then adds the
            // timestamp in front.
            writeLogLine(String.format("(%d) %s %s", Thread.currentThread().getId(), tag, s));
        }
    }

    /**
     * Logs a {@link Throwable} object
     *
     * @param tag a tag for the log message
     * @param e   the {@link Throwable} to be logged
     */
    public static void t(String tag, Throwable e) {
        // The stack trace is captured in memory and logged as one multi-line Error entry.
        final ByteArrayOutputStream os = new ByteArrayOutputStream();
        e.printStackTrace(new PrintStream(os));
        final String errorMessage = os.toString();
        log(LogLevel.Error, tag, errorMessage);
    }

    public static synchronized void logCrashToFile(Throwable e) {
        if (!checkRequiredPermissionIsGranted()) {
            return;
        }

        if (!isOutputFileEnabled()) {
            return;
        }

        // The name includes the time down to the second, so each crash gets its own file, ending
        // in _crash.log.
        String fileName = createCrashLogFileName();
        try {
            if (!logDir.exists() || !logDir.isDirectory()) {
                logDir.mkdirs();
            }

            File file = new File(logDir, fileName);

            // PrintWriter(File) truncates any existing file of the same name.
            PrintWriter eStr = new PrintWriter(file);
            eStr.write(formatTimestamp() + " ");
            e.printStackTrace(eStr);
            eStr.close();
        } catch (IOException e1) {
            e1.printStackTrace();
        }
    }

    private static void deleteExpiredLogs() {
        // 3 × 24 × 3600 × 1000 = 259,200,000 ms; the L suffix keeps the product in long
        // arithmetic.
        long threeDaysInMillis = 3 * 24 * 3600 * 1000L; // 3天

        try {
            long expiredTime = System.currentTimeMillis() - threeDaysInMillis;
            for (File f : logDir.listFiles()) {
                if (!f.isFile()) continue;
                if (f.getName() == null) continue;
                // Crash files also end in .log, so they expire under the same three-day rule.
                if (f.getName().endsWith(".log") && f.lastModified() < expiredTime) {
                    f.delete();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Called from log while holding its lock, and also directly from sendLogFile.
     */
    private static void writeLogLine(String s) {
        // Without permission the line is silently discarded.
        if (!checkRequiredPermissionIsGranted()) return;

        if (logDir == null) {
            logDir = appContext.getExternalFilesDir(null);
        }

        if (!logDir.exists() || !logDir.isDirectory()) {
            logDir.mkdirs();
        }

        if (logFile == null) {
            logFile = new File(logDir, createLogFileName());
        }

        if (!logFile.exists()) {
            try {
                logFile.createNewFile();
                Log.d("Logger", "logFile=" + logFile.getAbsolutePath());
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        try {
            String ts = formatTimestamp();
            // SdkLog is pointed at the same file before every write.
            SdkLog.enableLogToFile(appContext, logFile);
            // Opens in append mode and closes after each line, so every line reaches the file
            // before the next one is written.
            try (FileWriter fr = new FileWriter(logFile, true)) {
                fr.append(ts + " " + s + "\n");
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static boolean checkRequiredPermissionIsGranted() {
        if (appContext == null) return false;

        // 確認有儲存卡權限
        int per = ContextCompat.checkSelfPermission(appContext, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (per != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        return true;
    }

    private static File[] getLogFiles() {
        List<File> logs = new ArrayList<>();
        try {
            // Uses the same three-day cutoff as deleteExpiredLogs but keeps the opposite side:
            // files modified at or after the cutoff, including crash files.
            long expiredTime = System.currentTimeMillis() - 3 * 24 * 3600000L;
            for (File f : logDir.listFiles()) {
                if (!f.isFile()) continue;
                if (f.getName() == null) continue;
                if (f.getName().endsWith(".log") && f.lastModified() >= expiredTime) {
                    logs.add(f);
                    Log.d("Logger", "add file: " + f.getName());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // If listing fails, the array contains only the files collected before the exception,
        // which may be none.
        return logs.toArray(new File[0]);
    }

    private static boolean zipFiles(File[] files, File zipFile) {
        // Any exception while creating or filling the zip makes this return false, and the caller
        // then abandons sending.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipFile))) {

            for (File f : files) {
                try (InputStream origin = new FileInputStream(f)) {

                    ZipEntry entry = new ZipEntry(f.getName());
                    out.putNextEntry(entry);
                    byte data[] = new byte[1024];
                    int count;

                    // read returns -1 at end of stream, which ends the loop; each pass copies at
                    // most 1024 bytes.
                    while ((count = origin.read(data)) > 0) {
                        out.write(data, 0, count);
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    // 建立檔案名稱
    private static String createLogFileName() {
        // Gives a name made of the year, a hyphen, then month and day with no separator.
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MMdd");

        Calendar calendar = Calendar.getInstance();
        return df.format(calendar.getTime()) + ".log";
    }

    // 建立crash檔案名稱
    private static String createCrashLogFileName() {
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");

        Calendar calendar = Calendar.getInstance();
        return df.format(calendar.getTime()) + "_crash.log";
    }

    private static String formatTimestamp() {
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

        Calendar calendar = Calendar.getInstance();
        return df.format(calendar.getTime());
    }

    // 建立機器訊息
    private static String buildDeviceInfo() {
        try {
            String device = "\n===" + "\nPhone Model    : " + android.os.Build.MANUFACTURER
                    + " " + android.os.Build.MODEL + "\nAndroid Version: "
                    + android.os.Build.VERSION.SDK_INT;

            device += "\nApp ID         : com.lorvalia.business";
            device += "\nApp Version    : 3.0.0.8";
            device += "\n===";

            return device;
        } catch (Exception e) {
            e.printStackTrace();
            return e.getMessage();
        }
    }

    public static void sendLogFile(Context activity) {
        String recipient[] = {"dev1@mail.example", "dev2@mail.example"};

        try {
            // Sending needs both a log file created in this process and at least one recent .log
            // file on disk.
            if (logFile == null || getLogFiles().length == 0) {
                Log.w("Logger", "Log file not yet created!");
                Toast.makeText(appContext, "No file", Toast.LENGTH_SHORT).show();
                return;
            }

            String deviceInfo = buildDeviceInfo();
            // The device summary is appended to the current log before zipping, so it is included
            // in the archive.
            writeLogLine(deviceInfo);

            File destDir = new File(appContext.getFilesDir() + "/logs");
            if (!destDir.exists()) destDir.mkdirs();

            // 刪除暫存區內的檔案
            for (File f : destDir.listFiles()) {
                f.delete();
            }

            // 壓縮到暫存區
            File zipFile = new File(destDir, logFile.getName() + ".zip");
            if (!zipFiles(getLogFiles(), zipFile)) {
                Log.w("Logger", "Log file coping failed");
                return;
            }

            // Runs after zipping; the zip already holds only recent files, so this just trims the
            // external directory.
            deleteExpiredLogs();

            String PROVIDER_AUTHORITY = appContext.getString(R.string.file_provider_authority);
            // The authority comes from a string resource and has to match a FileProvider declared
            // for the app, otherwise getUriForFile throws.
            Uri contentUri = FileProvider.getUriForFile(appContext, PROVIDER_AUTHORITY, zipFile);
            Log.d("Logger", "Content URI = " + contentUri);

            Intent sdintent = new Intent(android.content.Intent.ACTION_SEND);
            sdintent.putExtra(android.content.Intent.EXTRA_EMAIL, recipient);

            String s = "text/plain";
            sdintent.setType(s);
            sdintent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Android log file: " + logFile.getName());
            sdintent.putExtra(android.content.Intent.EXTRA_TEXT, deviceInfo);
            sdintent.putExtra(Intent.EXTRA_STREAM, contentUri);

            activity.startActivity(sdintent);
        } catch (Exception e) {
            // Failures are reported through Logger itself, so they reach the log file only when
            // file output is enabled.
            Logger.e("Logger", e.getMessage());
            e.printStackTrace();
        }
    }
}
