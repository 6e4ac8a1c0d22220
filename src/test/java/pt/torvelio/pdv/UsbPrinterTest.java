package pt.torvelio.pdv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import pt.torvelio.pdv.stubs.UsbPrinter;

/** The main printer on USB: the file waits for the user's permission, then prints on the printer. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {UsbPrinter.Manager.class, UsbPrinter.Request.class})
public class UsbPrinterTest {
    @Test
    public void printsTheMainPrinterFileOnTheUsbPrinterNamedOnceAllowed() throws Exception {
        File output = File.createTempFile("usb", ".bin");
        UsbPrinter.attach("Epson", "TM-T20", output);
        TestSupport.startService(null);

        assertEquals("OK", TestSupport.send("ANDROID_START|1040|epson tm-t20|0|0|203|32|||ANDROID_END"));
        File order = TestSupport.writeFile("printer", "pedido4.txt", "[L]USB");
        // The permission's answer prints with one character a line fewer
        String printed = TestSupport.printed("[L]USB", 48, 31);
        TestSupport.waitUntil("the order is printed", () -> TestSupport.hexOf(output).equals(printed));
        assertFalse(order.exists());

        // Two files at once: the second no longer takes the place of the first while the answer is awaited
        TestSupport.writeFile("printer", "pedido5.txt", "[L]Sopa");
        TestSupport.writeFile("printer", "pedido6.txt", "[L]Pao");
        TestSupport.waitUntil("both are printed", () -> TestSupport.hexOf(output).contains(TestSupport.hexOf("Sopa"))
                && TestSupport.hexOf(output).contains(TestSupport.hexOf("Pao")));
    }
}
