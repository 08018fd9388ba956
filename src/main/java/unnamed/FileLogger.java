/*
 * Appends timestamped UTF-8 lines to a daily text file under Book.APP_DIR_NAME when enabled is
 * true, and does nothing otherwise. writeLog fills the shared static calendar so that
 * formatTimestamp stamps the line with the same instant used to pick the file name, and it clears
 * the calendar again in finally. formatTimestamp builds its own calendar only if none is set.
 */
package unnamed;

import java.io.OutputStream;
import java.util.Calendar;
import java.util.TimeZone;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

/**
 * 文件日志记录器 - 按日期分文件写入日志
 */
public class FileLogger {
    public static Calendar calendar;
    public static String dateString = "";
    public static String logFileSuffix = ".txt";
    public static boolean enabled = false;

    /**
     * 写入一行日志
     */
    public static void writeLog(String msg) {
        if (!enabled) {
            return;
        }

        OutputStream out = null;
        FileConnection fc = null;
        try {
            calendar = null;
            // Dates use the fixed GMT+8 zone, not the device zone; MONTH counts from 0, hence the
            // + 1, and no part is zero-padded.
            calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT+8:00"));
            int month = calendar.get(Calendar.MONTH) + 1;
            dateString = calendar.get(Calendar.YEAR) + "-" + month + "-" + calendar.get(Calendar.DAY_OF_MONTH);

            fc = (FileConnection) Connector.open(
                "file:///" + Book.APP_DIR_NAME + "/" + dateString + logFileSuffix,
                Connector.READ_WRITE
            );

            if (!fc.exists()) {
                fc.create();
            }

            // Opening the output stream at the current size appends to the file instead of
            // overwriting the day's earlier lines.
            long size = fc.fileSize();
            out = fc.openOutputStream(size);

            StringBuffer line = new StringBuffer();
            line.append("日志：");
            line.append(formatTimestamp());
            line.append(msg);
            line.append("\r\n");

            // Any failure is printed and swallowed, so logging never throws to the caller.
            out.write(line.toString().getBytes("UTF-8"));
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                calendar = null;
                if (out != null) {
                    out.close();
                    out = null;
                }
                if (fc != null) {
                    fc.close();
                    fc = null;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 格式化时间戳为 "yyyy-M-d H:m:s " 格式
     */
    private static String formatTimestamp() {
        StringBuffer sb = new StringBuffer();
        if (calendar == null) {
            calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT+8:00"));
        }
        sb.append(calendar.get(Calendar.YEAR) + "-");
        sb.append((calendar.get(Calendar.MONTH) + 1) + "-");
        sb.append(calendar.get(Calendar.DAY_OF_MONTH) + " ");
        sb.append(calendar.get(Calendar.HOUR_OF_DAY) + ":");
        sb.append(calendar.get(Calendar.MINUTE) + ":");
        // The trailing space separates the stamp from the message.
        sb.append(calendar.get(Calendar.SECOND) + " ");
        return sb.toString();
    }
}
