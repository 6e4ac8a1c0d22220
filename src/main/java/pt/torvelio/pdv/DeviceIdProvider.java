/*
 * Returns a short uppercase device identifier taken from ANDROID_ID, with a fixed fallback.
 */
package pt.torvelio.pdv;

import android.content.Context;
import android.provider.Settings;

public class DeviceIdProvider {
  public static String getDeviceId(Context context) {
    String result = "";
    try {
      result = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
      if (result != null && !result.isEmpty()) {
        // Keeps at most twelve characters, e.g. abcdef0123456789 becomes ABCDEF012345.
        if (result.length() > 12) {
          result = result.substring(0, 12);
        }
        result = result.toUpperCase();
      }
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      // A null value, an empty value or a failed lookup all fall back to twelve zeros.
      if (result == null || result.isEmpty()) {
        result = "000000000000";
      }
    }

    return result;
  }
}
