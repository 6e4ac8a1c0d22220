/*
 * Holds a shared default port and the connection types, each carrying a fixed integer code.
 */
package pt.torvelio.pdv;

public class PrinterConstants {
  /** Default port */
  public static final Integer SERVER_PORT = 8888;

  /** Application connection type enumerator */
  public enum ConnectionType {
    USB(0), BLUETOOTH(1), TCP(2), LOCAL(3), SHARED(4);

    /**
     * Codes are stored explicitly, so reordering the constants leaves them unchanged, unlike
     * ordinal().
     */
    private final int code;
    private ConnectionType(final int code) {
      this.code = code;
    }
    public int getValue() {
      return this.code;
    }
  }
}
