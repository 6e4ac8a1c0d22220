/*
 * Encodes the password that is saved and put into the login URL, and decodes it back for the form.
 */
package pt.torvelio.pdv;

import android.util.Base64;

public class PasswordCodec {
  public static String encode(byte[] password) {
    return Base64.encodeToString(password, Base64.NO_WRAP);
  }

  public static String decode(String encoded) {
    return new String(Base64.decode(encoded, Base64.NO_WRAP));
  }
}
