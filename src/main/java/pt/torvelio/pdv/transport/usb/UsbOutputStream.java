package pt.torvelio.pdv.transport.usb;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

/**
 * OutputStream that sends each write as one bulk OUT transfer on the printer-class interface of the device.
 */
public class UsbOutputStream extends OutputStream {

    private UsbDeviceConnection connection;
    private UsbInterface usbInterface;
    private UsbEndpoint endpoint;

    public UsbOutputStream(UsbManager manager, UsbDevice printerDevice) throws IOException {
        UsbInterface printerInterface = printerDevice.getInterface(0);
        for(int i = 0; i < printerDevice.getInterfaceCount(); i++) {
            if (printerDevice.getInterface(i).getInterfaceClass() == UsbConstants.USB_CLASS_PRINTER) {
                printerInterface = printerDevice.getInterface(i);
                break;
            }
        }

        // Uses the first bulk OUT endpoint found; if there is none, the stream can't be opened.
        for(int i = 0; i < printerInterface.getEndpointCount(); i++) {
            UsbEndpoint ep = printerInterface.getEndpoint(i);

            if (ep.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK && ep.getDirection() == UsbConstants.USB_DIR_OUT) {
                this.endpoint = ep;
                break;
            }
        }

        if (this.endpoint == null) {
            throw new IOException("No bulk OUT endpoint.");
        }

        this.usbInterface = printerInterface;
        // openDevice returns null, for example without USB permission
        this.connection = manager.openDevice(printerDevice);
        if (this.connection == null) {
            throw new IOException("Could not open the USB device.");
        }
    }

    @Override
    public void close() {
        if (this.connection != null) {
            this.connection.close();

            this.usbInterface = null;
            this.endpoint = null;
            this.connection = null;
        }
    }

    @Override
    public void flush() { }

    @Override
    public void write(int b) throws IOException {
        this.write(new byte[] { (byte) b });
    }

    @Override
    public void write(byte[] bytes) throws IOException {
        this.write(bytes, 0, bytes.length);
    }

    @Override
    public void write(byte[] bytes, int offset, int length) throws IOException {
        // Claims the interface on every write, forcing the kernel driver off. If the stream is
        // closed or the claim fails, the write fails.
        if (this.usbInterface != null && this.endpoint != null
                && this.connection != null && this.connection.claimInterface(this.usbInterface, true)) {

            // The whole array is wrapped and bytes.length is queued, so the offset and length
            // arguments have no effect.
            ByteBuffer buf = ByteBuffer.wrap(bytes);

            UsbRequest request = new UsbRequest();

            try {
                request.initialize(this.connection, this.endpoint);

                if (!request.queue(buf, bytes.length)) {
                    throw new IOException("Error queueing request.");
                }

                // Blocks until a queued request on this connection completes.
                this.connection.requestWait();

            } finally {
                // Frees the request whether queueing succeeded or threw.
                request.close();
            }
        } else {
            throw new IOException("USB interface not claimed.");
        }
    }

}
