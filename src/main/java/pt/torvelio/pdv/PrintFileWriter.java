/*
 * Writes a string to a named file in a subfolder of the app's internal files directory. Each
 * outcome is logged rather than thrown, so callers cannot tell success from failure.
 */
package pt.torvelio.pdv;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;

public class PrintFileWriter {
  public static void writeFile(Context context, String data, String filename, String dirname) {
    // Check if dir exists
    Logger.logMessage(context, "Utils", "Creating print file...");
    File dir = new File(context.getFilesDir(), dirname);
    if (!dir.exists()) {
      // mkdirs creates any missing parent folders; if it fails, nothing is written.
      if (!dir.mkdirs()) {
        Logger.logMessage(context, "Utils", "Failed to create directory: " + dir.getAbsolutePath());
        return;
      }
    }

    File file = new File(dir, filename);
    // Written beside the folder, then moved in, so the print queue never reads it half written.
    File partial = new File(context.getFilesDir(), filename + ".part");
    FileOutputStream fos = null;
    OutputStreamWriter fwriter = null;
    try {
      // Append is false, so an existing file is replaced; the writer uses the platform default
      // charset.
      fos = new FileOutputStream(partial, false);
      fwriter = new OutputStreamWriter(fos);
      fwriter.write(data);
      fwriter.flush();
      fwriter.close();
      partial.renameTo(file);
      Logger.logMessage(context, "Utils", String.format("File %s created.", filename));
    } catch (Exception exception) {
      exception.printStackTrace();
      Logger.logMessage(context, "Utils", "Error writing file: " + exception.getMessage());
    } finally {
      // Closing the writer also closes the stream; the second close and any errors from closing
      // are ignored.
      if (fwriter != null) try {
        fwriter.close();
      } catch (Exception exception) {}
      if (fos != null) try {
        fos.close();
      } catch (Exception exception) {}
    }
  }
}
