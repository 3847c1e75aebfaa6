/*
 * Appends diagnostic lines to a log file in the app's external files directory, tagging each line
 * with a timestamp and the current event id. traceError turns a Throwable into its stack-trace
 * text, writes it through trace and returns it, which lets the crash handler upload it as well.
 */
package com.raltalix.quavovel;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

public class QuavovelLogUtils {
    public static void trace(Quavovel context, String message) {
        File logFile = new File(context.getExternalFilesDir(null), "log.txt");
        FileWriter fw = null;

        // Any failure is caught and ignored, so logging never throws into the caller, including
        // from inside the crash handler.
        try {
            if (!logFile.exists()) {
                logFile.createNewFile();
            }

            long evtId = context.getApplicationData().ID_EVENTO();

            // Opened in append mode. Each entry is the timestamp, "EVT" followed by the event id,
            // and the message, separated by tabs and ended with CRLF.
            fw = new FileWriter(logFile, true);

            fw.write(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
            fw.write("\t");
            fw.write("EVT" + evtId);
            fw.write("\t");
            fw.write(message);
            fw.write("\r\n");
            fw.flush();
        } catch (Exception exc) {
        } finally {
            if (fw != null) {
                try {
                    fw.close();
                } catch (Exception exc) {
                }
            }
        }
    }

    public static String traceError(Quavovel context, Throwable exc) {
        StringWriter sw = new StringWriter();
        exc.printStackTrace(new PrintWriter(sw));
        String stackTrace = sw.getBuffer().toString();

        trace(context, stackTrace);

        return stackTrace;
    }
}
