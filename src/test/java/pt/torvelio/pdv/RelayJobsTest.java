/*
 * Starts HardwareService against RelayServer and drives it from both ends. Commands sent by the
 * relay must be answered, or saved and printed on the paired printer. A message sent to the
 * service locally must reach the relay. Each step waits on the relay's queue or on the printer's
 * output file, so the steps happen in order.
 */
package pt.torvelio.pdv;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.os.Build;

import java.io.File;
import java.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import pt.torvelio.pdv.stubs.PairedPrinter;
import pt.torvelio.pdv.stubs.RelayServer;

/** HardwareService's jobs through the relay to the POS server. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PairedPrinter.class)
public class RelayJobsTest {
    @Test
    public void answersSavesAndPrintsRemoteFilesAndPassesCommandsOn() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File output = File.createTempFile("printer", ".bin");
        PairedPrinter.pair("Impressora", "00:11:22:33:44:55", output);
        String id = DeviceIdProvider.getDeviceId(app);
        try (RelayServer relay = new RelayServer("PASSWORD_PLACEHOLDER", "SALT_PLACEHOLDER")) {
            TestSupport.startService("127.0.0.1");
            TestSupport.waitUntil("the service connects to the relay", () -> id.equals(relay.deviceToken));

            relay.send("VPNCMD|CHECK");
            // The CHECK answer is the device id, a bar, and the device model followed by an
            // underscore.
            assertEquals(id + "|" + Build.MODEL + "_", relay.next(10000));
            relay.send("ANDROID_START|100|ANDROID_END");
            assertEquals("*".repeat(10000), relay.next(10000));

            String markup = Base64.getEncoder().encodeToString("[C]Remoto\\n</cut>".getBytes("UTF-8"));
            // The Base64 text carries markup with the two-character \\n, as print files do, and
            // names the paired Impressora as its printer.
            relay.send("VPNCMD|SAVE|" + id + "|Impressora|x|remoto.txt|" + markup + "|1");
            String remote = TestSupport.printed("[C]Remoto\n</cut>", 68, 48);
            TestSupport.waitUntil("the saved file is printed", () -> TestSupport.hexOf(output).equals(remote));

            // 100 x 50 px for 58 mm paper: 383 x 192 on a 48 byte wide raster
            String image = Base64.getEncoder().encodeToString(TestSupport.png(100, 50));
            relay.send("VPNCMD|SAVE|" + id + "|Impressora|x|logo_58mm.png|" + image + "|2");
            // The image must follow the earlier receipt in the output, not replace it.
            TestSupport.waitUntil("the image is printed", () -> TestSupport.hexOf(output).startsWith(remote + "1d763000" + "3000" + "c000"));

            TestSupport.send("VPN_START|CONSULTA|7|VPN_END");
            String message;
            // Other relay traffic is skipped until the passed-on message shows up; a null from
            // next ends the loop and fails the assertion.
            do {
                message = relay.next(10000);
            } while (message != null && !message.equals("CONSULTA|7"));
            assertEquals("CONSULTA|7", message);
        }
    }
}
