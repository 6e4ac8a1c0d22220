package pt.torvelio.pdv.printer;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import pt.torvelio.pdv.transport.bluetooth.BluetoothChannel;

/**
 * The command sender of a Bluetooth printer, over its own RFCOMM socket.
 */
public class BluetoothConnection extends PrinterCommands {

    public BluetoothConnection(BluetoothAdapter adapter, BluetoothDevice device) {
        super(new BluetoothChannel(adapter, device));
    }

    // Opens the socket.
    public boolean connect() {
        return isReady();
    }
}
