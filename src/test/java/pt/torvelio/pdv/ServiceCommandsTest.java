/*
 * Attaches one printer of each kind and starts HardwareService. It then checks that command 100
 * answers ten thousand asterisks, and that command 101 gives the same list on two runs, naming
 * each printer once with the number of its kind (USB 0, Bluetooth 1, network 2). Finally,
 * destroying the service must end its print-queue and command-server threads.
 */
package pt.torvelio.pdv;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import pt.torvelio.pdv.stubs.PairedPrinter;

/** Commands 100 and 101 on port 8888, with a printer of each kind present. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PairedPrinter.class)
public class ServiceCommandsTest {
    @Test
    public void answersTheTestCommandAndListsEachPrinterOnce() throws Exception {
        TestSupport.attachPrinterOfEachKind();

        try (TestSupport.NetworkPrinter printer = new TestSupport.NetworkPrinter("127.0.0.6", 9100)) {
            HardwareService service = TestSupport.startService(null);
            assertEquals("*".repeat(10000), TestSupport.send("ANDROID_START|100|ANDROID_END"));
            String list = "Epson TM-T20=0|Impressora=1|127.0.0.6=2|";
            assertEquals(list, TestSupport.send("ANDROID_START|101|ANDROID_END"));
            // each search lists the printers anew
            assertEquals(list, TestSupport.send("ANDROID_START|101|ANDROID_END"));

            service.onDestroy();
            TestSupport.waitUntil("the print queue and the command server end", () -> Thread.getAllStackTraces().keySet().stream()
                    .noneMatch(thread -> thread instanceof HardwareService.PrintQueueThread || thread instanceof HardwareService.ServerThread));
        }
    }
}
