/*
 * Starts HardwareService and uses a configuration message to point its main printer at a local raw
 * TCP listener. It then drops an order file and a product file. The listener must receive each
 * file's ESC/POS bytes in turn, and each file must be deleted once printed.
 */
package pt.torvelio.pdv;

import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The main printer and a product printer on the network, as raw TCP printers. */
@RunWith(RobolectricTestRunner.class)
public class NetworkPrinterTest {
    @Test
    public void printsMainAndProductFilesAsEscPos() throws Exception {
        // Port 0 lets the system pick a free port, which is read back below and put into both the
        // message and the product file name.
        try (TestSupport.NetworkPrinter printer = new TestSupport.NetworkPrinter("127.0.0.1", 0)) {
            TestSupport.startService(null);
            int port = printer.server.getLocalPort();
            assertEquals("OK", TestSupport.send("ANDROID_START|1040|Balcao|2|0|203|32|127.0.0.1|" + port + "|ANDROID_END"));

            // print files carry their line breaks as the two characters \n
            File order = TestSupport.writeFile("printer", "pedido1.txt", "[C]<b>Pedido 7</b>\\n[L]Total[R]9,90\\n</cut>");
            String expected = TestSupport.printed("[C]<b>Pedido 7</b>\n[L]Total[R]9,90\n</cut>", 48, 32);
            TestSupport.waitUntil("the order is printed", () -> printer.hex().equals(expected) && !order.exists());

            File product = TestSupport.writeFile("products", "P1-Cozinha-2-0-203-48-127.0.0.1-" + port, "[L]1 x Bifana");
            String kitchen = TestSupport.printed("[L]1 x Bifana", 68, 48);
            TestSupport.waitUntil("the product is printed", () -> printer.hex().equals(expected + kitchen) && !product.exists());
        }
    }
}
