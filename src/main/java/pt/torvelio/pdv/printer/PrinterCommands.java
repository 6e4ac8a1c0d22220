package pt.torvelio.pdv.printer;

import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.google.zxing.qrcode.encoder.ByteMatrix;
import com.google.zxing.qrcode.encoder.Encoder;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.EnumMap;
import java.util.Map;

import pt.torvelio.pdv.transport.BufferedChannel;

// ESC byte stream commands; appends single bytes and byte arrays to the output channel
public class PrinterCommands
{
    /**
     * ESC t n, code page selection. Used until setCodePage replaces it.
     */
    public static final byte[] CODE_PAGE = {0x1B, 0x74, 6}; // default code page selection

    /**
     * ESC i. printTextLine also recognises its hex text "1b69" as a cut request.
     */
    public static final byte[] CUT = {0x1B, 0x69}; // start of cut command
    public static final byte[] ALIGN_LEFT = {0x1B, 0x61, 0x00};
    public static final byte[] ALIGN_CENTER = {0x1B, 0x61, 0x01};
    public static final byte[] ALIGN_RIGHT = {0x1B, 0x61, 0x02};
    public static final byte[] BOLD_OFF = {0x1B, 0x45, 0x00};
    public static final byte[] BOLD_ON = {0x1B, 0x45, 0x01};
    public static final byte[] FONT_NORMAL = {0x1B, 0x21, 0x03};
    public static final byte[] FONT_UNDERLINE_MODE = {0x1B, 0x21, 0x08};
    public static final byte[] FONT_DOUBLE_HEIGHT = {0x1B, 0x21, 0x10};
    public static final byte[] FONT_DOUBLE_WIDTH = {0x1B, 0x21, 0x20};
    public static final byte[] FONT_DOUBLE = {0x1B, 0x21, 0x30};
    public static final byte[] UNDERLINE_OFF = {0x1B, 0x2d, 0x00};
    public static final byte[] UNDERLINE_ON = {0x1B, 0x2d, 0x02};

    /**
     * The charsets of ESC t's single-byte tables: 0 PC437, 2 PC850, 3 PC860, 4 PC863, 5 PC865,
     * 16 WPC1252, 17 PC866, 18 PC852, 19 PC858. Other code pages keep UTF-8.
     */
    private static final String[] CODE_PAGE_CHARSETS = {"IBM437", null, "IBM850", "IBM860", "IBM863", "IBM865",
            null, null, null, null, null, null, null, null, null, null, "windows-1252", "IBM866", "IBM852", "IBM00858"};

    private byte[] codePageCommand = CODE_PAGE;
    private String charsetName = "UTF-8"; // the text's bytes in the selected code page, where it is a known single-byte one
    private BufferedChannel output; // byte stream

    public PrinterCommands(BufferedChannel out)
    {
        output = out;
    }

    // compares 2 arrays
    // arrays are equal if they are the same object or each element is equal.
    private boolean arrayEquals(byte[] a1, byte[] a2)
    {
        if (a1 == a2)
            return true;

        int length;

        if (a1 == null || a2 == null || (length = a1.length) != a2.length)
            return false;

        for (int i = 0; i < length; i++)
        {
            if (a1[i] != a2[i])
                return false;
        }
        return true;
    }

    public static byte[] rasterImageHeader(int width, int height)
    {
        // e.g. width 72, height 600: xL 0, xH 72, yL 2, yH 88.
        int xL = width / 256; // high byte of the 16-bit width (width = xL * 256 + xH)
        int yL = height / 256;
        int xH = width - xL * 256; // remainder
        int yH = height - yL * 256; // remainder

        // The buffer holds the 8 header bytes plus width * height data bytes, all zero. Width is
        // counted in bytes per row. (0, 0) yields just the 8-byte header.
        int buffsize = width * height + 8;
        byte[] header = new byte[buffsize];
        // header
        header[0] = 29; //0x1D
        header[1] = 118; //0x76
        header[2] = 48; //0x30
        header[3] = 0; // raster image mode
        header[4] = (byte) xH;
        header[5] = (byte) xL;
        header[6] = (byte) yH;
        header[7] = (byte) yL;
        return header;
    }

    public static byte[] hexToBytes(String rawHexString)
    {
        try
        {
            String hexString = rawHexString.trim();
            // An odd length drops the last character. Non-hex text or a null string returns null.
            // "1b69" and "1B69" both give {0x1B, 0x69}.
            byte[] bts = new byte[hexString.length() / 2];
            for (int i = 0; i < bts.length; i++)
            {
                bts[i] = (byte) Integer.parseInt(hexString.substring(2 * i, 2 * i + 2), 16);
            }
            return bts;
        }
        catch (Exception ignore)
        {
            return null;
        }
    }

    // convert a barcode string into a QR code raster image byte array (GS v 0 sequence)
    public static byte[] encodeBarcodeBitmap(String barcodeValue, int matrixSize, int canvasSize)
    {
        ByteMatrix matrix = null;
        // barcode data to matrix of module values
        try
        {
            Map<EncodeHintType, Object> barcodeHints = new EnumMap<>(EncodeHintType.class);
            barcodeHints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
            matrix = Encoder.encode(barcodeValue, ErrorCorrectionLevel.L, barcodeHints).getMatrix();
        }
        catch (WriterException e)
        {
            e.printStackTrace();
        }

        if (null == matrix)
            return PrinterCommands.rasterImageHeader(0, 0); // return empty image

        int encodedWidth = matrix.getWidth(); // barcode encoded width
        int encodedHeight = matrix.getHeight(); // barcode encoded height
        // e.g. matrixSize 200 over an encoded width of 25 gives scale 8. A ratio below 0.5 rounds
        // to 0, and an empty image is returned.
        int scale = Math.round((float)matrixSize / (float)encodedWidth); // dot pixels per encoded value
        if (encodedWidth * scale > canvasSize)
            scale = canvasSize / encodedWidth; // rounded up past the canvas: the largest scale that fits

        if(scale < 1)
            return PrinterCommands.rasterImageHeader(0, 0); // return empty image

        int barcodeByteWidth = (int) Math.ceil((((float) encodedWidth * (float) scale) / 8.0f)); // raster image width in bytes
        // Sample numbers: a 384 px canvas is 48 bytes, and 25 modules at scale 8 are 25 bytes, so
        // startCopy is (48 - 25) / 2 = 11 and 12 bytes pad the right.
        int imageByteWidth = (int) Math.ceil(((float) canvasSize / 8.0f)); // image width in bytes (fit to raster image)

        int startCopy = (imageByteWidth - barcodeByteWidth) / 2 ; // raster image offset
        byte[] barcodeImageBuffer = PrinterCommands.rasterImageHeader(imageByteWidth, encodedHeight * scale); // byte array for image data
        byte[] blank = new byte[startCopy];

        int idx = 8; // position of cursor in image buffer
        for (int y = 0; y < encodedHeight; y++)
        {
            byte[] bytes = new byte[barcodeByteWidth];
            int b = 0x00; // bit value in integer (like 0000 0000 0000 0000 0000 0000 ..xxxxxx)
            int bx = 0;   // byte index in the line
            int ix = -1;  // position in encoded image starting from 0 [0;encWidth-1]
            boolean pixel = false; // pixel value from encoded barcode row
            int gx = scale; // zoom scale counter [0;scale]

            while (bx < bytes.length) // cycle of adding bits to bytes until the end of line
            {
                for (int b2 = 0; b2 < 8; b2++) // increase bit counter, until fill a byte
                {
                    if (gx == scale)
                    {
                        ix++;
                        // Bits past the encoded width stay white. This fills the last byte when
                        // encodedWidth * scale is not a multiple of 8.
                        pixel = ((ix < encodedWidth) && (matrix.get(ix, y) == 1));
                        gx = 0;
                    }
                    // The leftmost pixel goes into the most significant bit.
                    if (pixel) b |= (0x1 << (7 - b2)); // add bit with index 7-b2
                    gx ++;
                }
                bytes[bx] = (byte) b; // store completed byte
                bx++;
                b = 0x0;
            }
            // result is a byte array, each bit in each byte represents whether the colour of the resulting pixel is to be white or black
            // each line is stored from left to right, from top to bottom

            // output each encoded line scale times
            for (int i = 0; i < scale; i++)
            {
                System.arraycopy(blank, 0, barcodeImageBuffer, idx, blank.length);
                idx += blank.length;
                System.arraycopy(bytes, 0, barcodeImageBuffer, idx, bytes.length);
                idx += bytes.length;
                System.arraycopy(new byte[imageByteWidth - blank.length - bytes.length], 0, barcodeImageBuffer, idx, (imageByteWidth - blank.length - bytes.length));
                idx += (imageByteWidth - blank.length - bytes.length);
            }
        }
        return barcodeImageBuffer;
    }

    // prints a barcode with GS k; format 0x00..0x03 selects the expected digit count
    public PrinterCommands printBarcode(int format, String value, int height)
    {
        if (!output.isOpen())
            return this;

        int length = 0;

        // These are the GS k m values 0 to 3 (UPC-A, UPC-E, EAN-13, EAN-8). Values longer than the
        // expected length are cut; shorter ones print nothing.
        if      (format == 0x00) length = 11; // 11 digits, check digit appended
        else if (format == 0x01) length = 6; // 6 digits
        else if (format == 0x02) length = 12; // 12 digits, check digit appended
        else if (format == 0x03) length = 7; // 7 digits, check digit appended

        if (length == 0 || value.length() < length)
            return this;

        String code = value.substring(0, length); // cut to expected length
        String cs = "0";
        switch (format)
        {
        case 0x00:
        case 0x02:
        case 0x03:
            // check digit from the digit sum, every other digit from the right weighted by 3
            try
            {
                int sum = 0;
                int n = 0;
                for (int i = code.length() - 1; i >= 0; i--)
                {
                    // A non-digit throws NumberFormatException, and the catch returns without
                    // sending anything.
                    n = Integer.parseInt(code.substring(i, i + 1), 10);
                    sum += (code.length() - 1 - i) % 2 == 0 ? 3 * n : n;
                }
                // e.g. "1234567": from the right, 7*3 + 6 + 5*3 + 4 + 3*3 + 2 + 1*3 = 60, and 10 -
                // 0 = 10, which becomes "0".
                sum = 10 - sum % 10;
                cs = String.valueOf(sum);
                if (cs.length() == 2) cs = "0"; // a check value of 10 becomes "0"
                code = code + cs; // add checksum
                break;
            }
            catch (Exception e) { e.printStackTrace(); return this; }
        case 0x01:
            // unless the leading digit is 0 or 1, prefix "0" to the first 5 digits
            String s = code.substring(0,1);
            if (s.equals("0") || s.equals("1")) break;
            try
            {
                // e.g. "234567" is sent as "023456"; a code starting with 0 or 1 is sent
                // unchanged.
                code = "0" + code.substring(0,5);
                break;
            }
            catch (Exception e) { e.printStackTrace(); return this; }
        default:
            return this;
        }

        int fsize = code.length();
        byte[] cmd = new byte[3 + fsize + 1]; // GS k m [data] NUL
        int ix = 0;

        System.arraycopy(new byte[] { (byte)0x1D, 0x6B, (byte)format }, 0, cmd, 0, 3);
        // Each digit is sent as its ASCII character (0x30 + n). The last byte stays 0 as the NUL
        // terminator.
        while (ix < fsize) { cmd[ix + 3] = (byte)(Integer.parseInt(code.substring(ix, ix + 1), 10) + 0x30); ix++; }

        // height is cast to a byte, so values above 255 keep only their low 8 bits. Neither
        // command is flushed here.
        output.append(new byte[] { 0x1D, 0x68, (byte) height}); // GS h n > bar code height
        output.append(cmd);
        return this;
    }

    // ignore bytes values if null
    public PrinterCommands printTextLine(String text, byte[] bt1, byte[] bt2, byte[] bt3)
    {
        if (!output.isOpen()) return this;
        try
        {
            // A text with leading or trailing spaces still matches, because hexToBytes trims it.
            byte[] hex = hexToBytes(text); // try parse text to hex decimal bytes if entered string was an ESC sequence
            if (null != hex && hex.length > 0 && arrayEquals(hex, PrinterCommands.CUT))
            {
                newLine(); newLine(); newLine(); newLine(); // feed 4 lines before cutting
                cut(); // send Cut command
            }
            else
            {
                byte[] textBytes = text.getBytes(charsetName);
                // Code page and style are reset on every line, so the bt1..bt3 styles apply to
                // this line only. They are appended after the reset so they override it.
                output.append(codePageCommand); // selected code page
                output.append(PrinterCommands.FONT_NORMAL); // normal font
                output.append(PrinterCommands.BOLD_OFF);
                output.append(PrinterCommands.UNDERLINE_OFF);
                if (null != bt1) output.append(bt1); // style & align 1st
                if (null != bt2) output.append(bt2); // style & align 2nd
                if (null != bt3) output.append(bt3); // style & align 3rd
                output.append(textBytes); // then print text in final style
            }
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        return this;
    }

    // line feed and flush, then raw bytes if given
    public PrinterCommands printBytesLine(byte[] cmdBytes)
    {
        if (!output.isOpen())
            return this;

        // The flush comes before cmdBytes, so cmdBytes stay buffered until the next newLine or
        // cut.
        output.append(new byte[] {0x0A}); // add line feed
        output.flush(); // flush buffered data

        if (cmdBytes != null)
            output.append(cmdBytes);

        return this;
    }

    // selects the code page sent before each text line
    public void setCodePage(Integer codePage)
    {
        // byteValue keeps only the low 8 bits of codePage. A null codePage throws
        // NullPointerException.
        this.codePageCommand = new byte[]{(byte) 0x1B, 0x74, codePage.byteValue()};
        String charset = codePage >= 0 && codePage < CODE_PAGE_CHARSETS.length ? CODE_PAGE_CHARSETS[codePage] : null;
        this.charsetName = charset != null && Charset.isSupported(charset) ? charset : "UTF-8";
    }

    public boolean isReady()
    {
        // open() is tried only when the channel is closed, so this call can open the channel.
        return output.isOpen() || output.open();
    }

    // newLine
    public PrinterCommands newLine()
    {
        return this.printBytesLine(null);
    }

    // cut
    public PrinterCommands cut()
    {
        if (!output.isOpen())
            return this;

        // Only the two bytes of CUT are sent, then the buffer is flushed.
        output.append(PrinterCommands.CUT);
        output.flush(); // flush buffered data

        return this;
    }

    // appends raw bytes
    public PrinterCommands writeRaw(byte[] bytes)
    {
        if (!output.isOpen())
            return this;

        // Appended bytes are not flushed until the next newLine or cut.
        output.append(bytes);
        return this;
    }

    // appends raw bytes (same as writeRaw)
    public PrinterCommands writeBytes(byte[] bytes)
    {
        if (!output.isOpen())
            return this;

        output.append(bytes);
        return this;
    }
}
