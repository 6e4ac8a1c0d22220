package pt.torvelio.pdv.printer;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.net.wifi.WifiManager;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import pt.torvelio.pdv.Logger;
import pt.torvelio.pdv.PrinterConstants.ConnectionType;
import pt.torvelio.pdv.transport.usb.UsbChannel;
import pt.torvelio.pdv.transport.usb.UsbPrinterFinder;

/**
 * Lists the printers that this device can reach: paired or discovered Bluetooth printers, USB
 * printers, and raw TCP printers on the Wi-Fi network.
 */
public class PrinterScanner {
    private static final int TCP_PORT = 9100;
    private static final int CONNECT_TIMEOUT_MS = 300;

    private final Context context;
    private final BluetoothManager bluetoothManager;

    public PrinterScanner(Context context, BluetoothManager bluetoothManager) {
        this.context = context;
        this.bluetoothManager = bluetoothManager;
    }

    public ArrayList<PrinterInfo> getBluetoothPrinters() {
        return new ArrayList<>(bluetoothManager.getPrinters());
    }

    public ArrayList<PrinterInfo> getUsbPrinters() {
        ArrayList<PrinterInfo> printers = new ArrayList<>();
        ArrayList<UsbChannel> channels = new UsbPrinterFinder(context).listDevices();
        if (channels == null) return printers;

        for (UsbChannel channel : channels) {
            // Named as UsbPrinterFinder.findPrinter matches them, so a chosen name is found again.
            UsbDevice d = channel.getDevice();
            String name = (d.getManufacturerName() != null && d.getProductName() != null)
                    ? String.format("%s %s", d.getManufacturerName(), d.getProductName()) : d.getDeviceName();
            printers.add(new PrinterInfo(name, ConnectionType.USB.getValue(), "", d.getDeviceName()));
        }
        return printers;
    }

    /**
     * Tries the printer port on every address of the /24 of the Wi-Fi address, in parallel; each
     * host that accepts the connection is a TCP printer named by its address.
     */
    public ArrayList<PrinterInfo> getTcpPrinters() {
        ArrayList<PrinterInfo> printers = new ArrayList<>();
        WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        int ip = wifi == null ? 0 : wifi.getConnectionInfo().getIpAddress();
        if (ip == 0) return printers;

        // The int holds the address with its first byte lowest.
        String network = String.format("%d.%d.%d.", ip & 0xff, (ip >> 8) & 0xff, (ip >> 16) & 0xff);
        ExecutorService pool = Executors.newFixedThreadPool(32);
        try {
            List<Future<Boolean>> answers = new ArrayList<>();
            for (int host = 1; host < 255; host++) {
                final String address = network + host;
                answers.add(pool.submit(() -> {
                    try (Socket socket = new Socket()) {
                        socket.connect(new InetSocketAddress(address, TCP_PORT), CONNECT_TIMEOUT_MS);
                        return true;
                    } catch (Exception e) {
                        return false;
                    }
                }));
            }
            for (int host = 1; host < 255; host++) {
                if (answers.get(host - 1).get()) {
                    String address = network + host;
                    printers.add(new PrinterInfo(address, ConnectionType.TCP.getValue(), address, ""));
                }
            }
        } catch (Exception e) {
            Logger.log(context, "Network printer search error: " + e.getMessage());
        } finally {
            pool.shutdownNow();
        }
        return printers;
    }
}
