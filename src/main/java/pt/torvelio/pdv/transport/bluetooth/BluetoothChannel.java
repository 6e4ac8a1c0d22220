/*
 * Opens an RFCOMM socket to the serial port profile UUID shared with BluetoothService. It then
 * exposes the socket's output stream to BufferedChannel, which writes the buffered bytes. A failed
 * open closes the half-made socket and clears the output, so the next open starts over.
 */
package pt.torvelio.pdv.transport.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;

import pt.torvelio.pdv.bluetooth.BluetoothService;
import pt.torvelio.pdv.transport.BufferedChannel;

/**
 * Sends the buffered bytes over an RFCOMM socket to the printer's serial port profile.
 */
public class BluetoothChannel extends BufferedChannel {

    private final BluetoothAdapter adapter;
    private final BluetoothDevice device;
    /**
     * Stays null until an open succeeds.
     */
    private BluetoothSocket socket = null;

    public BluetoothChannel(BluetoothAdapter adapter, BluetoothDevice device) {
        super();
        this.adapter = adapter;
        this.device = device;
    }

    @Override
    public boolean open() {
        // An open channel is reused rather than given a second socket.
        if (isOpen()) return true;

        try {
            socket = device.createRfcommSocketToServiceRecord(BluetoothService.SERIAL_PORT);
            // Discovery slows the connection down.
            if (adapter != null) adapter.cancelDiscovery();
            socket.connect();
            this.output = socket.getOutputStream();
            // Each successful open starts with an empty buffer.
            this.buffer = new byte[0];
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            // Closes the socket from the failed attempt. A failure while closing is ignored,
            // because the open already reports false.
            try {
                if (socket != null) socket.close();
            } catch (IOException ignored) { }
            socket = null;
            this.output = null;
            return false;
        }
    }
}
