package pt.torvelio.pdv;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.hardware.usb.UsbManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.io.File;
import java.net.InetAddress;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWifiInfo;

import pt.torvelio.pdv.stubs.PairedPrinter;

/** Commands 100 and 101 on port 8888, with a printer of each kind present. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PairedPrinter.class)
public class ServiceCommandsTest {
    @Test
    public void answersTheTestCommandAndListsEachPrinterOnce() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PairedPrinter.pair("Impressora", "00:11:22:33:44:55", File.createTempFile("printer", ".bin"));
        shadowOf((UsbManager) app.getSystemService(Context.USB_SERVICE))
                .addOrUpdateUsbDevice(TestSupport.usbPrinter("Epson", "TM-T20"), true);
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setInetAddress(InetAddress.getByName("127.0.0.1"));
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);

        try (TestSupport.NetworkPrinter printer = new TestSupport.NetworkPrinter("127.0.0.6", 9100)) {
            TestSupport.startService(null);
            assertEquals("*".repeat(10000), TestSupport.send("ANDROID_START|100|ANDROID_END"));
            String list = "Epson TM-T20=0|Impressora=1|127.0.0.6=2|";
            assertEquals(list, TestSupport.send("ANDROID_START|101|ANDROID_END"));
            // each search lists the printers anew
            assertEquals(list, TestSupport.send("ANDROID_START|101|ANDROID_END"));
        }
    }
}
