package com.gt.common;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintStream;
import java.text.SimpleDateFormat;

public class SdkLog {

    public static final int LEVEL_VERBOSE = 0;
    public static final int LEVEL_DEBUG = 1;
    public static final int LEVEL_INFO = 2;
    public static final int LEVEL_WARNING = 3;
    public static final int LEVEL_ERROR = 4;
    private static int logLevel;   // 로그 레벨
    private static boolean logToFileEnabled = false;   // 파일로 로그 남기기
    private static Context appContext = null;
    private static File logFile = null;

    /** 로그 파일 쓰기
     */
    private static void writeToFile(int level, String tag, String message) {
        try {
            // 파일 쓰기가 끔 상태면
            if (!logToFileEnabled) {
                return;
            }

            // 애플리케이션 컨텍스트가 널이면
            if (appContext == null) {
                return;
            }

            // 로그 파일이 널이면
            if (logFile == null) {
                Log.e("SdkLog", "logToFile: File is null");
                return;
            }

            // 로그 레벨에 해당 하지 않으면 무시
            if (level < logLevel) {
                return;
            }

            String logText;

            String priority;
            if (level == LEVEL_ERROR) {
                priority = "[E]";
            } else if (level == LEVEL_WARNING) {
                priority = "[W]";
            } else if (level == LEVEL_INFO) {
                priority = "[I]";
            } else if (level == LEVEL_DEBUG) {
                priority = "[D]";
            } else if (level == LEVEL_VERBOSE) {
                priority = "[V]";
            } else {
                priority = "[]";
            }

            //----------------------------------------------
            // 시스템 시간 가져오기 yyyy-MM-dd HH:mm:ss.SSS
            //----------------------------------------------
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
            final String time = format.format(System.currentTimeMillis());

            final long tid = Thread.currentThread().getId();
            logText = String.format("%s (%d) %s/%s: %s\n", time, tid, priority, tag, message);

            // 파일 열기
            FileWriter fw = new FileWriter(logFile, true);
            try {
                // 로그 쓰기
                fw.append(logText);
            } finally {
                // 파일 닫기
                fw.close();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** 디버그
     * @param tag
     * @param msg
     */
    public static void d(String tag, String msg) {
        // 로그캣에 로그
        Log.d(tag, msg);

        // 파일로 로그
        writeToFile(SdkLog.LEVEL_DEBUG, tag, msg);
    }

    /** 파일 기록 비활성화
     */
    public static void disableLogToFile() {
        logToFileEnabled = false;
    }

    /** 에러
     * @param tag
     * @param msg
     */
    public static void e(String tag, String msg) {
        // 로그캣에 로그
        Log.e(tag, msg);

        // 파일로 로그
        writeToFile(SdkLog.LEVEL_ERROR, tag, msg);
    }

    /** 파일 기록 활성화
     */
    public static void enableLogToFile(Context context, File file) {

        // 애플리케이션 컨텍스트 복사해두기
        appContext = context.getApplicationContext();

        // 로그 필드에 파일 객체 복사해두기
        logFile = file;

        // 로그 켬 설정
        logToFileEnabled = true;
    }

    /** 정보
     * @param tag
     * @param msg
     */
    public static void i(String tag, String msg) {
        // 로그캣에 로그
        Log.i(tag, msg);

        // 파일로 로그
        writeToFile(SdkLog.LEVEL_INFO, tag, msg);
    }

    /** 로그 레벨 설정
     */
    public static void setLogLevel(int level) {
        logLevel = level;
    }

    /** 예외 스택트레이스를 경고로 기록
     * @param tag
     * @param e
     */
    public static void t(String tag, Throwable e) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        e.printStackTrace(new PrintStream(baos));
        final String exception = baos.toString();
        w(tag, exception);
    }

    /** 상세
     * @param tag
     * @param msg
     */
    public static void v(String tag, String msg) {
        // 로그캣에 로그
        Log.v(tag, msg);

        // 파일로 로그
        writeToFile(SdkLog.LEVEL_VERBOSE, tag, msg);
    }

    /** 경고
     * @param tag
     * @param msg
     */
    public static void w(String tag, String msg) {
        // 로그캣에 로그
        Log.w(tag, msg);

        // 파일로 로그
        writeToFile(SdkLog.LEVEL_WARNING, tag, msg);
    }

}
