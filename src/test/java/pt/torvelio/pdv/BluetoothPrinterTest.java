/*
 * Runs the printing service against two paired printers: one that prints into a temporary file and
 * one that cannot be reached. After a failed selection and a successful one, an order file and
 * then a product file are each expected to be printed and deleted. The output has to grow by
 * exactly the bytes TestSupport.printed expects.
 */
package pt.torvelio.pdv;

import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import pt.torvelio.pdv.stubs.PairedPrinter;

/** The paired Bluetooth printer as the main and the product printer. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PairedPrinter.class)
public class BluetoothPrinterTest {
    @Test
    public void selectsConnectsAndPrintsFilesAndProducts() throws Exception {
        File output = File.createTempFile("printer", ".bin");
        // The printed bytes are read from output. "Longe" is paired with no file.
        PairedPrinter.pair("Impressora", "00:11:22:33:44:55", output);
        PairedPrinter.pair("Longe", "00:11:22:33:44:66", null);
        TestSupport.startService(null);

        // a printer out of reach fails to connect, and the service goes on
        assertEquals("OK", TestSupport.send("ANDROID_START|1040|Longe|1|0|203|32|||ANDROID_END"));
        // The same request as above, changed only in the printer name.
        assertEquals("OK", TestSupport.send("ANDROID_START|1040|Impressora|1|0|203|32|||ANDROID_END"));
        TestSupport.waitUntil("the printer connects", () -> "Bluetooth was paired".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("OK", TestSupport.send("ANDROID_START|1041|ANDROID_END"));

        // The file holds a literal backslash-n, while the expected markup has a real newline. The
        // service therefore has to turn the escape into a line break.
        File order = TestSupport.writeFile("printer", "pedido2.txt", "[C]<b>Pedido 8</b>\\n</cut>");
        String expected = TestSupport.printed("[C]<b>Pedido 8</b>\n</cut>", 48, 32);
        // Passes only once the bytes match and the file has been removed.
        TestSupport.waitUntil("the order is printed", () -> TestSupport.hexOf(output).equals(expected) && !order.exists());

        File product = TestSupport.writeFile("products", "P2-Impressora-1-0-203-32", "[L]2 x Sumo");
        String drinks = TestSupport.printed("[L]2 x Sumo", 48, 32);
        // The output accumulates, so the product bytes must follow the order bytes on the same
        // printer.
        TestSupport.waitUntil("the product is printed", () -> TestSupport.hexOf(output).equals(expected + drinks) && !product.exists());
    }
}
