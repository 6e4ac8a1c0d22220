/*
 * Sends buffered bytes to one USB device through a UsbOutputStream created on open. The channel
 * counts as open while that stream is set. Here flush writes the whole buffer in one call, with no
 * pause.
 */
package pt.torvelio.pdv.transport.usb;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.io.IOException;

import pt.torvelio.pdv.transport.BufferedChannel;

public class UsbChannel extends BufferedChannel {

    private UsbManager usbManager;
    private UsbDevice device;

    public UsbChannel(UsbManager manager, UsbDevice device) {
        super();
        this.usbManager = manager;
        this.device = device;
    }

    @Override
    public boolean open() {
        if (isOpen()) return true;

        try {
            this.output = new UsbOutputStream(this.usbManager, this.device);
            this.buffer = new byte[0];
            return true;
        } catch (IOException e) {
            e.printStackTrace();

            // The stream constructor threw, so output is still null and this call only clears the
            // buffer.
            this.close();
            this.output = null;

            return false;
        }
    }

    @Override
    public void flush() {
        try {
            // On IOException the buffer is kept and resent on the next flush, together with
            // anything appended since.
            this.output.write(this.buffer);
            this.buffer = new byte[0];
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public boolean close() {
        this.buffer = new byte[0];

        try {
            // When already closed this skips the stream and still returns true.
            if (isOpen()) {
                this.output.close();
                this.output = null;
            }

            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    public UsbDevice getDevice() {
        return device;
    }

}
