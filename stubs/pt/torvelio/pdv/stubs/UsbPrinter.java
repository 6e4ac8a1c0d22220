/*
 * Stand-in for a USB printer (a device, not to be had here), built on Robolectric's USB shadows.
 * attach() attaches a device under the given manufacturer and product names, not yet allowed, whose
 * first interface is a keypad's and whose second is a printer-class interface with a bulk OUT endpoint. As the shadow of UsbManager (UsbPrinter.Manager)
 * it answers requestPermission as Android does when the user allows: it grants the permission and
 * sends the PendingIntent with the device and EXTRA_PERMISSION_GRANTED true. As the shadow of
 * UsbRequest (UsbPrinter.Request) it appends what is queued on a bulk OUT endpoint to the file given
 * to attach(). Both go in @Config(shadows = …).
 */
package pt.torvelio.pdv.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbManager;
import org.robolectric.shadows.ShadowUsbRequest;

public class UsbPrinter {
    private static volatile File output;

    public static void attach(String manufacturer, String product, File output) {
        UsbPrinter.output = output;
        UsbInterface keypad = new UsbInterface(0, 0, "keypad", UsbConstants.USB_CLASS_HID, 0, 0);
        keypad.setEndpoints(new UsbEndpoint[] {new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_INT, 8, 10)});
        UsbInterface printer = new UsbInterface(1, 0, "printer", UsbConstants.USB_CLASS_PRINTER, 1, 2);
        printer.setEndpoints(new UsbEndpoint[] {new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "config", 0, 50);
        configuration.setInterfaces(new UsbInterface[] {keypad, printer});
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x0416, 0x5011, 0, 0, 0, manufacturer, product, "1.0",
                new UsbConfiguration[] {configuration}, "serial", false, false, false, false, false).build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "serial";
                    }
                });
        shadowOf((UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE))
                .addOrUpdateUsbDevice(device, false);
    }

    @Implements(UsbManager.class)
    public static class Manager extends ShadowUsbManager {
        @Implementation
        protected void requestPermission(UsbDevice device, PendingIntent pendingIntent) {
            grantPermission(device);
            Intent answer = new Intent().putExtra(UsbManager.EXTRA_DEVICE, device)
                    .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true);
            try {
                pendingIntent.send(RuntimeEnvironment.getApplication(), 0, answer);
            } catch (PendingIntent.CanceledException e) {
                // the app cancelled it: nobody waits for the answer
            }
        }
    }

    @Implements(UsbRequest.class)
    public static class Request extends ShadowUsbRequest {
        private UsbEndpoint endpoint;

        @Implementation
        @Override
        protected boolean initialize(UsbDeviceConnection connection, UsbEndpoint endpoint) {
            this.endpoint = endpoint;
            return super.initialize(connection, endpoint);
        }

        @Implementation
        @Override
        protected boolean queue(ByteBuffer buffer, int length) {
            if (endpoint.getDirection() != UsbConstants.USB_DIR_OUT) return super.queue(buffer, length);
            byte[] bytes = new byte[length];
            buffer.get(bytes);
            try (FileOutputStream out = new FileOutputStream(output, true)) {
                out.write(bytes);
                return true;
            } catch (IOException e) {
                return false;
            }
        }
    }
}
