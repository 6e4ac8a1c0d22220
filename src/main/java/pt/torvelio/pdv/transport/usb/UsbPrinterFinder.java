/*
 * Narrows the USB device list to printer-class devices and selects one by display name.
 * findPrinter lists the printers and compares each label with the requested name, ignoring case.
 * It returns the first match that opens. The label is the manufacturer and product names joined by
 * a space, or the system device name when either is missing. Any exception is logged and yields
 * null, as does finding no match.
 */
package pt.torvelio.pdv.transport.usb;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;

import java.util.ArrayList;

import pt.torvelio.pdv.Logger;

public class UsbPrinterFinder extends UsbDeviceFinder {

    public UsbPrinterFinder(Context context) {
        super(context);
    }

    public static UsbChannel findPrinter(Context context, String selectedDevice) {
        try {
            Logger.log(context, String.format("Connecting to USB printer: %s", selectedDevice));

            UsbPrinterFinder usbPrinterFinder = new UsbPrinterFinder(context);

            ArrayList<UsbChannel> usbPrinters = usbPrinterFinder.listDevices();

            // Covers both a missing USB service (null) and no printers attached.
            if (usbPrinters != null && usbPrinters.size() > 0) {
                Logger.log(context, String.format("USB printers available: %d", usbPrinters.size()));
                for (UsbChannel usb : usbPrinters) {
                    // For example, manufacturer "ABC" and product "P1" give the label "ABC P1",
                    // which matches a selected name of "abc p1".
                    if (null != usb.getDevice().getManufacturerName() && null != usb.getDevice().getProductName()) {
                        String usbDevice = String.format("%s %s", usb.getDevice().getManufacturerName(), usb.getDevice().getProductName());
                        Logger.log(context, String.format("USB printer: %s", usbDevice));

                        // A null selectedDevice throws here, and the outer catch turns that into a
                        // null result.
                        if (usbDevice.toLowerCase().equals(selectedDevice.toLowerCase())) {
                            Logger.log(context, "USB printer found. Trying to connect...");

                            // If open fails, the loop goes on to later devices, which may carry
                            // the same label.
                            if (usb.open()) {
                                Logger.log(context, "USB printer connected.");
                                return usb;
                            }
                        }
                    } else {
                        // Used when either name is null.
                        String usbDevice = usb.getDevice().getDeviceName();
                        Logger.log(context, String.format("USB printer: %s", usbDevice));

                        if (usbDevice.toLowerCase().equals(selectedDevice.toLowerCase())) {
                            Logger.log(context, "USB printer found. Trying to connect...");

                            if (usb.open()) {
                                Logger.log(context, "USB printer connected.");
                                return usb;
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            Logger.logException(context, "HardwareService", e.getMessage(), e.getStackTrace());
            e.printStackTrace();
        }

        return null;
    }

    @Override
    public ArrayList<UsbChannel> listDevices() {
        // Call the super finder to retrieve all USB devices
        ArrayList<UsbChannel> devices = super.listDevices();
        // Passes on the parent's null when the USB service is unavailable.
        if (devices == null) return null;

        ArrayList<UsbChannel> result = new ArrayList<>();

        // Iterate through devices to filter printers
        for (UsbChannel channel : devices) {
            UsbDevice d = channel.getDevice();

            // A device is added once for each printer-class interface it has, so a device with two
            // such interfaces appears twice.
            for (int i = 0; i < d.getInterfaceCount(); i++) {
                if (d.getInterface(i).getInterfaceClass() == UsbConstants.USB_CLASS_PRINTER) {
                    result.add(new UsbChannel(this.usbManager, d));
                }
            }
        }

        return result;
    }

}
