/*
 * Accepts a tag, message and level; the method body does nothing with them.
 */
package pt.torvelio.pdv;

public class SystemLog {
  public static void log(String tag, String msg, int level) {
  }
}
