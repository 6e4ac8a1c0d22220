package pt.torvelio.pdv;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import pt.torvelio.pdv.stubs.PairedPrinter;

/** Remote jobs 109 (a markup file) and 103 (an image) from a local stand-in for the POS server. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PairedPrinter.class)
public class RemoteJobsTest {
    @Test
    public void downloadsMarkupAndImagesAndPrintsThemOnThePrinterNamed() throws Exception {
        File output = File.createTempFile("printer", ".bin");
        PairedPrinter.pair("Impressora", "00:11:22:33:44:55", output);
        TestSupport.startService(null);
        HttpServer pos = TestSupport.serve(Map.of("/recibo.txt", "[C]Recibo 15\\n</cut>".getBytes("UTF-8"),
                "/logo.png", TestSupport.png(100, 50)));
        String server = "http://127.0.0.1:" + pos.getAddress().getPort();

        assertEquals("OK", TestSupport.send("ANDROID_START|109|Impressora|58|" + server + "/recibo.txt|ANDROID_END"));
        String receipt = TestSupport.printed("[C]Recibo 15\n</cut>", 48, 32);
        TestSupport.waitUntil("the receipt is printed", () -> TestSupport.hexOf(output).equals(receipt));

        assertEquals("OK", TestSupport.send("ANDROID_START|103|Impressora|x|C:\\docs\\recibo.pdf|" + server + "/logo.png|58|ANDROID_END"));
        // 100 x 50 px on 58 mm paper: scaled to 383 x 192 and centred on a 384 px (48 byte) raster
        TestSupport.waitUntil("the image is printed",
                () -> TestSupport.hexOf(output).startsWith(receipt + "1d763000" + "3000" + "c000"));
        pos.stop(0);
    }
}
