package pt.torvelio.pdv.printer;

/**
 * A printer found on this device: its name, its PrinterConstants.ConnectionType value, and its IP
 * or MAC address where it has one.
 */
public class PrinterInfo {
    private final String name;
    private final int type;
    private final String ip;
    private final String address;

    public PrinterInfo(String name, int type, String ip, String address) {
        this.name = name;
        this.type = type;
        this.ip = ip;
        this.address = address;
    }

    public String getName() {
        return name;
    }

    public int getType() {
        return type;
    }
}
