package pt.torvelio.pdv.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

import pt.torvelio.pdv.Logger;

/**
 * Keeps a serial port connection to the selected printer and tells the handler whether it is there:
 * what=1 with arg1=2 while connecting and arg1=3 once connected, what=6 when it cannot connect,
 * what=5 when an open connection drops.
 */
public class BluetoothService {
    public static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private static final int STATE_NONE = 0;
    private static final int STATE_CONNECTING = 2;
    public static final int STATE_CONNECTED = 3;

    private final Context context;
    private final BluetoothHandler handler;
    private BluetoothSocket socket;
    private int state = STATE_NONE;
    private int attempt;

    public BluetoothService(Context context, BluetoothHandler handler) {
        this.context = context;
        this.handler = handler;
    }

    public synchronized int getState() {
        return state;
    }

    private synchronized void setState(int state, int what) {
        this.state = state;
        handler.obtainMessage(what, state, -1).sendToTarget();
    }

    public synchronized void connect(final BluetoothDevice device) {
        cancel();
        setState(STATE_CONNECTING, 1);
        final int current = ++attempt;
        new Thread(() -> run(device, current)).start();
    }

    // Only the latest attempt reports: a late failure of an earlier printer must not hide the new one.
    private void run(BluetoothDevice device, int current) {
        BluetoothSocket s = null;
        try {
            s = device.createRfcommSocketToServiceRecord(SERIAL_PORT);
            synchronized (this) {
                if (current != attempt) {
                    s.close();
                    return;
                }
                socket = s;
            }
            s.connect();
            synchronized (this) {
                if (current == attempt) setState(STATE_CONNECTED, 1);
            }
        } catch (IOException e) {
            Logger.log(context, "Bluetooth connection failed: " + e.getMessage());
            synchronized (this) {
                if (current == attempt) setState(STATE_NONE, 6);
            }
            return;
        }

        // The printer sends nothing of note: reading only tells when the connection drops.
        try {
            InputStream in = s.getInputStream();
            byte[] buffer = new byte[256];
            while (in.read(buffer) >= 0) { }
        } catch (IOException e) {
            Logger.log(context, "Bluetooth connection lost: " + e.getMessage());
        }
        synchronized (this) {
            if (socket == s) {
                socket = null;
                setState(STATE_NONE, 5);
            }
        }
    }

    public synchronized boolean isAvailable() {
        return socket != null;
    }

    // Closes the socket without reporting the loss.
    public synchronized void cancel() {
        if (socket == null) return;
        try {
            socket.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        socket = null;
    }

    public synchronized void stop() {
        cancel();
        state = STATE_NONE;
    }

    public void disconnect() {
        stop();
    }
}
