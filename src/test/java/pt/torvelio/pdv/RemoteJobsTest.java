package pt.torvelio.pdv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.math.BigInteger;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import pt.torvelio.pdv.stubs.PairedPrinter;

/** Remote jobs 109 (a markup file) and 103 (an image) from a local stand-in for the POS server. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PairedPrinter.class)
public class RemoteJobsTest {
    @Test
    public void downloadsMarkupAndImagesAndPrintsThemOnThePrinterNamed() throws Exception {
        File output = File.createTempFile("printer", ".bin");
        PairedPrinter.pair("Impressora", "00:11:22:33:44:55", output);
        File counter = File.createTempFile("counter", ".bin");
        PairedPrinter.pair("Balcao", "00:11:22:33:44:77", counter);
        TestSupport.startService(null);
        // the main printer is connected first; the remote jobs still go to the printer that they name
        assertEquals("OK", TestSupport.send("ANDROID_START|1040|Balcao|1|0|203|32|||ANDROID_END"));
        TestSupport.waitUntil("the printer connects", () -> "Bluetooth was paired".equals(ShadowToast.getTextOfLatestToast()));
        TestSupport.writeFile("printer", "pedido.txt", "[L]Pedido 9");
        TestSupport.waitUntil("the order is printed", () -> TestSupport.hexOf(counter).equals(TestSupport.printed("[L]Pedido 9", 48, 32)));
        HttpServer pos = TestSupport.serve(Map.of("/recibo.txt", "[C]Recibo 15\\n</cut>".getBytes("UTF-8"),
                "/logo.png", TestSupport.png(100, 50), "/wedge.png", wedge()));
        String server = "http://127.0.0.1:" + pos.getAddress().getPort();

        assertEquals("OK", TestSupport.send("ANDROID_START|109|Impressora|58|" + server + "/recibo.txt|ANDROID_END"));
        String receipt = TestSupport.printed("[C]Recibo 15\n</cut>", 48, 32);
        TestSupport.waitUntil("the receipt is printed", () -> TestSupport.hexOf(output).equals(receipt));

        assertEquals("OK", TestSupport.send("ANDROID_START|103|Impressora|x|C:\\docs\\recibo.pdf|" + server + "/logo.png|58|ANDROID_END"));
        // 100 x 50 px on 58 mm paper: scaled to 383 x 192 and centred on a 384 px (48 byte) raster
        TestSupport.waitUntil("the image is printed",
                () -> TestSupport.hexOf(output).startsWith(receipt + "1d763000" + "3000" + "c000"));

        // 110 x 800 px, black left of a diagonal: 11 strips on 58 mm, each one's first row darker than the last's
        // The service prints a file name once only: strips named in a later second than the logo's
        long second = System.currentTimeMillis() / 1000;
        while (System.currentTimeMillis() / 1000 == second) Thread.sleep(10);
        String before = TestSupport.hexOf(output);
        assertEquals("OK", TestSupport.send("ANDROID_START|103|Impressora|x|C:\\docs\\wedge.pdf|" + server + "/wedge.png|58|ANDROID_END"));
        TestSupport.waitUntil("11 strips are printed", () -> TestSupport.hexOf(output).split("1d763000", -1).length == 13);
        String strips = TestSupport.hexOf(output).substring(before.length());
        int darkness = -1;
        for (int at = strips.indexOf("1d763000"); at >= 0; at = strips.indexOf("1d763000", at + 1)) {
            int black = new BigInteger("0" + strips.substring(at + 16, at + 16 + 2 * 48), 16).bitCount();
            assertTrue("strips out of order", black > darkness);
            darkness = black;
        }
        pos.stop(0);
    }

    private static byte[] wedge() {
        Bitmap bitmap = Bitmap.createBitmap(110, 800, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        for (int y = 0; y < 800; y++) {
            for (int x = 0; x < y * 110 / 800; x++) bitmap.setPixel(x, y, Color.BLACK);
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        return png.toByteArray();
    }
}
