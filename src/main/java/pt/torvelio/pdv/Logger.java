/*
 * Appends timestamped lines to log files in a logs folder beside the app's external files
 * directory, and writes a separate report per crash there. log and logMessage each forward
 * to SystemLog, then open their file in append mode, write one CRLF-terminated line and close it.
 * logException first records the message through one of them, then writes its own report. I/O failures
 * are printed and swallowed, so callers never see them.
 */
package pt.torvelio.pdv;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/** A class with convenience methods to create log files. */
public class Logger {
  /**
   * Method that appends a timestamped line to a log file called PDVdroidService.log
   */
  public static void log(Context context, String message) {
    try {
      SystemLog.log("PDVdroidService", message, 0);
      SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");

      // getParent gives the folder above the external files directory; mkdir creates only the last
      // level, so that parent must already exist.
      String directory = context.getExternalFilesDir("/").getParent() + "/logs/";
      File dir = new File(directory);
      if (!dir.exists()) {
        dir.mkdir();
      }

      FileWriter fwriter = new FileWriter(new File(directory + "PDVdroidService" + ".log"), true);
      fwriter.write(dateFormat.format(new Date()) + " - " + message + "\r\n");
      fwriter.close();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public static void logMessage(Context context, String tag, String message) {
    try {
      SystemLog.log(tag, message, 0);
      SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");

      String directory = context.getExternalFilesDir("/").getParent() + "/logs/";
      File dir = new File(directory);
      if (!dir.exists()) {
        dir.mkdir();
      }

      FileWriter fwriter = new FileWriter(new File(directory + "PDVdroid" + ".log"), true);
      fwriter.write(dateFormat.format(new Date()) + " - " + tag + ": " + message + "\r\n");
      fwriter.close();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public static void logException(Context context, String tag, String message,
      StackTraceElement[] stacktrace) {
    // The tag is dereferenced outside the try, so it must not be null; the HardwareService tag
    // goes to the service log and any other tag to the general log.
    if (tag.equals("HardwareService")) {
      Logger.log(context, message);
    } else {
      Logger.logMessage(context, tag, message);
    }

    try {
      SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
      // Stripping the separators from the timestamp gives ddMMyyyyHHmmss, so the name reads
      // PDVdroid-crashlog-ddMMyyyyHHmmss.log; two crashes in the same second share one file, and
      // the append flag stacks their reports.
      String filename = String.format("%s-%s.log", "PDVdroid-crashlog",
          dateFormat.format(new Date()).replace("/", "")
              .replace("-", "").replace(" ", "")
              .replace(":", ""));

      String directory = context.getExternalFilesDir("/").getParent() + "/logs/";
      File dir = new File(directory);
      if (!dir.exists()) {
        dir.mkdir();
      }
      FileWriter fwriter = new FileWriter(new File(directory + filename), true);

      var pm = context.getPackageManager();
      var pi = pm.getPackageInfo(context.getPackageName(), 0);
      String version = pi.versionName;

      StringBuilder sb = new StringBuilder();
      // Each stack frame is written on its own CRLF-terminated line.
      for (StackTraceElement e : stacktrace) {
        sb.append(e);
        sb.append("\r\n");
      }

      String content = String.format(
          "Version: %s\r\nLocation: %s\r\nMessage: %s\r\nStacktrace: %s",
          version, tag, message, sb.toString());
      fwriter.write(content);
      fwriter.close();
    } catch (Exception exception) {
      exception.printStackTrace();
    }
  }
}
