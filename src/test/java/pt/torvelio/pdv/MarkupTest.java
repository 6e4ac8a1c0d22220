/*
 * Checks the exact ESC/POS bytes, as hex, that POS markup turns into, mostly through
 * TestSupport.printed with 48 mm paper and 16 characters per line. Expected strings are built from
 * RESET, the style bytes and TestSupport.hexOf of the text, so any change in the order in which
 * styles are sent breaks them. The last test sends the same markup to the built-in printer through
 * PrinterManager and PrinterServiceStandIn, which must yield identical bytes.
 */
package pt.torvelio.pdv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import pt.torvelio.pdv.printer.escpos.EscPosImageEncoder;
import pt.torvelio.pdv.printing.Document;
import pt.torvelio.pdv.stubs.PrinterServiceStandIn;
import pt.torvelio.pdv.transport.xcheng.PrinterManager;

/** The ESC/POS bytes that the POS markup prints as: 16 characters on 48 mm at 203 dpi (384 px). */
@RunWith(RobolectricTestRunner.class)
public class MarkupTest {
    // printTextLine's reset before each text: code page, normal font, bold off, underline off
    private static final String RESET = "1b74061b21031b45001b2d00";

    private static String print(String markup) {
        return TestSupport.printed(markup, 48, 16);
    }

    @Test
    public void columnsShareTheLineAndTextIsPaddedInItsStyles() throws Exception {
        String normal = "1b2103";
        // Item takes 4 of the 16 columns and 1,00 another 4. The 8 spaces between them go out as
        // two runs of 4, each after a reset, and the line ends with a line feed.
        assertEquals(RESET + normal + "1b4501" + "1b2d00" + TestSupport.hexOf("Item")
                + RESET + TestSupport.hexOf("    ")
                + RESET + TestSupport.hexOf("    ")
                + RESET + normal + "1b4500" + "1b2d00" + TestSupport.hexOf("1,00") + "0a",
                print("[L]<b>Item</b>[R]1,00"));
    }

    @Test
    public void nestedFontAndUnderlineAndWideTextTakesTwoColumns() throws Exception {
        String bytes = print("<u><font size='wide'>AB</font></u>x");
        assertTrue(bytes.contains("1b2120" + "1b4500" + "1b2d02" + TestSupport.hexOf("AB")));
        // after the closing tags x is plain again, and 16 - 4 - 1 spaces pad the column
        assertTrue(bytes.contains("1b2103" + "1b4500" + "1b2d00" + TestSupport.hexOf("x")
                + RESET + TestSupport.hexOf(" ".repeat(11)) + "0a"));
    }

    @Test
    public void accentedTextIsSentInTheCodePageChosen() {
        TestSupport.Memory channel = new TestSupport.Memory();
        // PrintJob is built directly on an in-memory channel so that the code page argument can be
        // chosen.
        new pt.torvelio.pdv.printer.PrintJob(channel, 203, 48, 16, 16).print("[L]Açúcar");
        // code page 16 is Windows-1252: one byte each for ç and ú
        assertTrue(channel.hex().startsWith("1b7410" + "1b21031b45001b2d00" + "1b2103" + "1b4500" + "1b2d00" + "41e7fa636172"));
    }

    @Test
    public void barcodeIsCentredWithItsCheckDigit() throws Exception {
        String bytes = print("[C]<barcode type='ean13' height='80'>590123412345</barcode>");
        // Twelve digits are given and the thirteenth, 7, is the EAN-13 check digit added on the
        // way. Height 80 is sent as the byte 0x50, and the centring is undone after the code.
        assertEquals("1b6101" + "1d6850" + "1d6b02" + TestSupport.hexOf("5901234123457") + "00" + "1b6100" + "0a", bytes);
    }

    @Test
    public void qrCodeIsARasterImageAsWideAsThePaper() {
        // "hello" is a 21-module code; size 100 scales it by 5: 105 rows of 48 bytes
        assertTrue(print("[C]<qrcode size='100'>hello</qrcode>").startsWith("1d763000" + "3000" + "6900"));
        // 60 bytes make a 33-module code; 384 / 33 rounds to 12, past the paper, so it is scaled by 11
        assertTrue(print("[C]<qrcode size='384'>" + "x".repeat(60) + "</qrcode>").startsWith("1d763000" + "3000" + "6b01"));
    }

    @Test
    public void imageIsCentredAndSentAsItIs() {
        Bitmap bitmap = Bitmap.createBitmap(16, 2, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        bitmap.setPixel(0, 0, Color.BLACK);
        // A 32 px width is 4 bytes. The 16 px image starts (32 - 16) / 2 = 8 px in, so its black
        // first pixel is the top bit of the second byte of the first row.
        String image = EscPosImageEncoder.encode(bitmap, 32);
        assertEquals("1d763000" + "0400" + "0200" + "00800000" + "00000000", image);
        // Hex inside img is copied through unchanged and followed by a line feed.
        assertEquals(image + "0a", print("[C]<img>" + image + "</img>"));
    }

    @Test
    public void cutFeedsFourLinesThenCuts() throws Exception {
        // Total takes 5 columns, so 11 spaces pad it to 16 before the four feeds and the cut.
        assertTrue(print("Total\n</cut>").endsWith(TestSupport.hexOf(" ".repeat(11)) + "0a" + "0a0a0a0a" + "1b69" + "0a"));
    }

    @Test
    public void builtInPrinterGetsTheSameBytesThroughItsService() throws Exception {
        File output = File.createTempFile("builtin", ".bin");
        PrinterServiceStandIn service = PrinterServiceStandIn.install(RuntimeEnvironment.getApplication(), output);
        Document document = new Document(new PrinterManager(RuntimeEnvironment.getApplication()), 203, 48, 16, 0);
        // PrinterServiceStandIn records the callback once PrinterManager has bound to it, and
        // printing waits for that.
        TestSupport.waitUntil("the link registers its callback", () -> service.registeredCallback != null);

        String markup = "[C]<b>Hi</b>\n[L]a[R]b\n</cut>";
        document.print(markup);
        assertEquals(print(markup), TestSupport.hexOf(output));
    }
}
