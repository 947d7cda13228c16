/*
 * Appends text and crash stack traces to one log file per day under the Log folder of
 * Constants.SDCARD_HOME_PATH, and deletes daily files older than two weeks. appendLog hands the
 * write to ThreadUtils.execute, so callers return before the file is touched. The background write
 * opens today's file in append mode, first creating the folder and the file if needed. Files are
 * named by date as yyyyMMdd, which is also how clearExpiredLog reads each file's age back.
 */
package com.solbevik.pigface;

import android.text.format.DateFormat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class Log2FileUtil {

    private static String mLogDir = Constants.SDCARD_HOME_PATH+File.separator+"Log/";
    /**
     * Retention limit in days; a file is deleted only when its date is more than 14 calendar days
     * before today.
     */
    private static long TWO_WEEK=14;

    /**
     * Crash entries always carry the time and version header.
     */
    public static void appendCrashInfo2File(final String tag, final String msg, final Throwable ex) {
        appendLog(tag,getLogStringFromCrashInfo(msg,ex), true);
    }

    //获取 抛出异常的打印信息
    private static String getLogStringFromCrashInfo(final String msg, final Throwable ex) {
        Writer info = new StringWriter();
        PrintWriter printWriter = new PrintWriter(info);
        // The loop below also prints each cause in the chain as its own block after the main
        // trace.
        ex.printStackTrace(printWriter);
        Throwable cause = ex.getCause();
        while (cause != null) {
            cause.printStackTrace(printWriter);
            cause = cause.getCause();
        }
        String logString  =msg+"\n"+ info.toString();
        printWriter.close();
        return logString;
    }

    public static void appendLog(final String tag, final String logString, final boolean isAddHeadInfo) {
        ThreadUtils.execute(new Runnable() {
            @Override
            public void run() {
                // A trailing newline is added so consecutive entries don't run together.
                Log2FileUtil.appendLog2File(tag, logString + "\n", isAddHeadInfo);
            }
        });
    }

    private static void appendLog2File(String tag, String logString, boolean isAddHeadInfo) {
        FileOutputStream out;
        try {
            // The true flag opens the file in append mode, so the day's earlier entries are kept.
            out = new FileOutputStream(getLogFile(),true);
            OutputStreamWriter writer = new OutputStreamWriter(out);
            writer.write("TAG: "+tag+" ");
            writer.write(isAddHeadInfo?getLogStringWithHeadInfo(logString):logString);
            writer.flush();
            out.flush();
            writer.close();
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static File getLogFile() {
        // The folder check runs on every write, so a folder removed at runtime is recreated.
        makeSureLogParentFileExist();
        File logFile = new File(mLogDir + getTodayLogFileName());
        try {
            if (!logFile.exists()) {
                logFile.createNewFile();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return logFile;
    }

    private static void makeSureLogParentFileExist() {
        File pathFile = new File(mLogDir);
        if (!pathFile.exists()) {
            pathFile.mkdirs();
        }
        // If a plain file occupies the folder's path, it is deleted and replaced by a directory.
        if (!pathFile.isDirectory()) {
            pathFile.delete();
            pathFile.mkdirs();
        }
    }

    //以 日期命名日志文件
    private static String getTodayLogFileName() {
        // Locale.US keeps the digits ASCII whatever the device locale, so deleteLogFileIfExpire
        // can parse the names back.
        SimpleDateFormat formater = new SimpleDateFormat("yyyyMMdd", Locale.US);
        return formater.format(new Date());
    }

    //设置日志报头信息
    private static String getLogStringWithHeadInfo(String logString) {
        // The header adds a separator line, a 24-hour timestamp and the app's version code before
        // the message.
        int verCode = CommonUtils.getAppVersionCode(PigFaceApplication.getAppContext());
        CharSequence timeInfo = DateFormat.format("yyyy-MM-dd kk:mm:ss", System.currentTimeMillis());
        String timeLine = "Time: "+timeInfo+"\n";
        String verCodeLine = "verCode: "+verCode+"\n";
        return ("----------------------------------------\n")+
                timeLine + verCodeLine + logString + "\n\n";
    }

    //清理过期日志文件
    public static void  clearExpiredLog() {
        File logDir = new File(mLogDir);
        // A missing folder, or listFiles returning null, means there is nothing to clean.
        if (!logDir.exists() || !logDir.isDirectory()) {
            return;
        }
        File[] childFiles = logDir.listFiles();
        if(childFiles==null){
            return;
        }
        for (File logFile : childFiles) {
            deleteLogFileIfExpire(logFile);
        }
    }

    private static void deleteLogFileIfExpire(File logFile) {
        try {
            // 按日历天数比较文件名中的日期
            SimpleDateFormat formater = new SimpleDateFormat("yyyyMMdd", Locale.US);
            // Both names are parsed to local midnight, so the difference counts calendar days; for
            // example, a file dated 15 days ago gives 15 > 14 and is deleted, while one dated 14
            // days ago stays. A name that can't be parsed as a date throws and is skipped by the
            // catch.
            long ageMillis = formater.parse(getTodayLogFileName()).getTime() - formater.parse(logFile.getName()).getTime();
            if (TimeUnit.MILLISECONDS.toDays(ageMillis) > TWO_WEEK) {
                FileUtils.delete(logFile);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }
}
