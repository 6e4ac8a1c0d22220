/*
 * Appends one timestamped line per call to PDVdroidVPN.log in a logs folder beside the app's
 * external files directory, printing and swallowing any failure so the caller is never
 * interrupted.
 */
package pt.torvelio.pdv.connection;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ClientLogger {

    public static void log(Context context, String text) {
        try {
            SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
            // If external storage is unavailable this path lookup throws, which the catch below
            // absorbs.
            String userPath = context.getExternalFilesDir("/").getParent() + "/logs/";
            File dir = new File(userPath);

            // Create the directory if it doesn't exist yet
            if (!dir.exists()) {
                dir.mkdir();
            }

            // Append mode keeps earlier entries.
            FileWriter fw = new FileWriter(new File(userPath + "PDVdroidVPN.log"), true);
            String currentDate = dateFormat.format(new Date());
            // Each entry ends in CRLF.
            String logLine = currentDate + " - CLIENT: " + text + "\r\n";
            fw.write(logLine);
            fw.close();
        } catch(Exception e) {
            e.printStackTrace();
        }
    }
}
