/*
 * Holds one lazily created PrinterLink and forwards raw bytes to it. connect creates and connects
 * the link once and runs init when the link reports a connection. writeBytes returns the byte
 * count or a negative code.
 */
package pt.torvelio.pdv.transport.xcheng;

import android.content.Context;

import pt.torvelio.pdv.Logger;

public class PrinterManager {

    private Context context;

    private PrinterLink printer = null;

    public PrinterManager(Context context) {
        this.context = context;
    }

    public int writeBytes(byte[] data) {
        int len = data == null ? 0 : data.length;
        // Codes: -4 means no link, -175 means null data, and -176 means an empty array.
        if (printer == null) return -4;

        if (data != null) {
            // Write data
            printer.write(data);
        } else {
            return -175;
        }

        // An empty array is still passed to write before -176 is returned. For 10 bytes the result
        // is 10.
        return len <= 0 ? -176 : len;
    }

    public void setPrinterName(String printerName) {
        if (printer != null) {
            printer.setPrinterName(printerName);
        }
    }

    public boolean connect() {
        Logger.log(context, "M8Connection connecting to printer...");

        // A created link counts as connected, even before onConnected has fired.
        if (printer != null) return true;

        printer = new PrinterLink(context, new PrinterLink.ConnectionCallback() {
            @Override
            public void onConnected() {
                Logger.log(context, "M8Connection connected to printer. Init.");
                printer.init();
            }
        });

        printer.connect();

        return true;
    }

    public boolean isConnected() {
        // Creating the link is enough for true, so init may not have run yet.
        return printer != null;
    }

}
