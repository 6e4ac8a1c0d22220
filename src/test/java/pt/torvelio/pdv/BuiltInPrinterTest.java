/*
 * Drives HardwareService end to end, with the built-in printer's service replaced by
 * PrinterServiceStandIn, which writes every byte it receives into a temporary file. A
 * configuration message selects that printer. An order file, a product file and a remote image are
 * then printed in turn. Each check compares the whole output file, so every job must append to
 * what the earlier jobs wrote rather than replace it.
 */
package pt.torvelio.pdv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import pt.torvelio.pdv.stubs.PrinterServiceStandIn;

/** The device's built-in printer, through its printer service. */
@RunWith(RobolectricTestRunner.class)
public class BuiltInPrinterTest {
    @Test
    public void printsFilesProductsAndRemoteImagesThroughThePrinterService() throws Exception {
        File output = File.createTempFile("builtin", ".bin");
        PrinterServiceStandIn.install(RuntimeEnvironment.getApplication(), output);
        TestSupport.startService(null);
        assertEquals("OK", TestSupport.send("ANDROID_START|1040|com.xcheng.printerservice|3|0|203|32|||ANDROID_END"));

        File order = TestSupport.writeFile("printer", "pedido3.txt", "[C]<u>Mesa 4</u>\\n</cut>");
        String expected = TestSupport.printed("[C]<u>Mesa 4</u>\n</cut>", 48, 32);
        // The escaped \\n in the file is printed as a real line break, and the order file must be
        // gone once it has printed.
        TestSupport.waitUntil("the order is printed", () -> TestSupport.hexOf(output).equals(expected) && !order.exists());

        TestSupport.writeFile("products", "P3-com.xcheng.printerservice-3-0-203-32", "[R]Sobremesa");
        String dessert = TestSupport.printed("[R]Sobremesa", 48, 32);
        TestSupport.waitUntil("the product is printed", () -> TestSupport.hexOf(output).equals(expected + dessert));

        // 100 x 50 px on 58 mm paper: scaled to 383 x 192 and centred on a 384 px (48 byte) raster
        HttpServer pos = TestSupport.serve(Map.of("/logo.png", TestSupport.png(100, 50)));
        String url = "http://127.0.0.1:" + pos.getAddress().getPort() + "/logo.png";
        // The image is fetched over HTTP from the local server started above, whose port the
        // system chose, so that server is stopped only after the raster has been seen in the
        // output.
        assertEquals("OK", TestSupport.send("ANDROID_START|103|com.xcheng.printerservice|x|C:\\docs\\recibo.pdf|" + url + "|58|ANDROID_END"));
        TestSupport.waitUntil("the image is printed", () -> TestSupport.hexOf(output).contains("1d763000" + "3000" + "c000"));
        assertTrue(TestSupport.hexOf(output).startsWith(expected + dessert));
        pos.stop(0);
    }
}
