package pt.torvelio.pdv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.hardware.usb.UsbManager;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A USB printer, as far as Robolectric's USB shadows carry it: their UsbRequest reads every
 * request as IN data, so the bulk transfer itself is not run here.
 */
@RunWith(RobolectricTestRunner.class)
public class UsbPrinterTest {
    @Test
    public void findsTheUsbPrinterByNameAndAsksForPermissionForItsFile() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf((UsbManager) app.getSystemService(Context.USB_SERVICE))
                .addOrUpdateUsbDevice(TestSupport.usbPrinter("Epson", "TM-T20"), false);
        TestSupport.startService(null);

        assertEquals("OK", TestSupport.send("ANDROID_START|1040|epson tm-t20|0|0|203|32|||ANDROID_END"));
        assertTrue(shadowOf(app).getRegisteredReceivers().stream()
                .anyMatch(r -> r.intentFilter.hasAction("pt.torvelio.pdv.USB_PERMISSION")));

        File order = TestSupport.writeFile("printer", "pedido4.txt", "[L]USB");
        TestSupport.waitUntil("the file waits for the permission", () -> !order.exists());
    }
}
