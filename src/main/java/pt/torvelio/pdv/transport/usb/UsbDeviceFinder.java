/*
 * Wraps each USB device the system reports in an unopened UsbChannel that shares this finder's
 * UsbManager.
 */
package pt.torvelio.pdv.transport.usb;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.util.ArrayList;
import java.util.Collection;

public class UsbDeviceFinder {

    protected UsbManager usbManager = null;

    public UsbDeviceFinder(Context context) {
        this.usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
    }

    public ArrayList<UsbChannel> listDevices() {
        // Returns null, not an empty list, when the USB service is unavailable, so callers must
        // check for both.
        if (this.usbManager == null) return null;

        Collection<UsbDevice> usbDevices = this.usbManager.getDeviceList().values();

        ArrayList<UsbChannel> usbChannels = new ArrayList<>();
        // No devices yields an empty list.
        if (usbDevices.size() > 0) {
            for (UsbDevice d : usbDevices) {
                usbChannels.add(new UsbChannel(this.usbManager, d));
            }
        }

        return usbChannels;
    }

}
