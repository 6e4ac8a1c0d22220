package pt.torvelio.pdv.printer;

import pt.torvelio.pdv.SystemLog;
import pt.torvelio.pdv.printer.layout.Element;
import pt.torvelio.pdv.printer.layout.Glyph;
import pt.torvelio.pdv.printer.layout.Line;
import pt.torvelio.pdv.printer.layout.Parser;
import pt.torvelio.pdv.transport.BufferedChannel;

// converts text and barcodes to byte commands
// sends data to channel
public class PrintJob
{
    private PrinterCommands commands = null; // instance of command sender
    private int dpi = 0; // for converting mm width to pixels
    private float widthMm = 0; // paper width in mm, converted to pixels with dpi
    private int charsPerLine = 0;
    private int widthPx = 0; // canvas pixels width
    private int charWidthPx = 0; // character pixels width (monospace)

    /**
     * Wraps the channel in a PrinterCommands sender. A null channel leaves the job with no sender,
     * so printText does nothing.
     */
    public PrintJob(BufferedChannel outputStream, int dpi, float widthMm, int charsPerLine, int codePage)
    {
        this(outputStream != null ? new PrinterCommands(outputStream) : null, dpi, widthMm, charsPerLine, codePage);
    }

    public PrintJob(PrinterCommands pc, int dpi, float widthMm, int charsPerLine, int codePage)
    {
        SystemLog.log("PrinterDPI", String.valueOf(dpi), 0);
        SystemLog.log("PrinterWidthMM", String.valueOf(widthMm), 0);
        SystemLog.log("CharsPerLine", String.valueOf(charsPerLine), 0);

        // isReady opens the channel when it is closed. If that fails, commands stays null and
        // every printText call returns at once.
        if (null != pc && pc.isReady())
            commands = pc;
        this.dpi = dpi;
        this.widthMm = widthMm;
        this.charsPerLine = charsPerLine;
        int wpx = mmToPx(this.widthMm);
        // e.g. wpx 466 gives 466 + 466 % 8 = 466 + 2 = 468.
        widthPx = wpx + wpx % 8; // width padded by its remainder modulo 8
        SystemLog.log("PrinterWidthPX", String.valueOf(wpx), 0);
        // A charsPerLine of 0 throws ArithmeticException here, before printText can check it. This
        // uses the unpadded wpx, e.g. 464 / 32 = 14.
        charWidthPx = wpx / this.charsPerLine; // may be truncated, so some pixels on the right side of canvas may be lost

        // With codePage 0 the sender keeps PrinterCommands.CODE_PAGE.
        if (null != commands && codePage != 0)
            commands.setCodePage(codePage);
    }

    /**
     * Each byte becomes two lowercase hex digits, e.g. {0x1B, 0x69} gives "1b69".
     */
    public static String toHex(byte[] bytes)
    {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes)
        {
            String hex = Integer.toHexString(b & 0xff);
            if (hex.length() == 1)
                hex = "0" + hex;
            sb.append(hex);
        }
        return sb.toString();
    }
    public int getCharWidthPx() { return charWidthPx; }
    /**
     * e.g. 58 mm at 203 dpi: 58 * 203 / 25.4 ≈ 463.5, rounded to 464.
     */
    public int mmToPx(float mm) { return Math.round((mm * dpi / 25.4f)); }
    public PrintJob print(String rawText)
    {
        // A null rawText is not rejected here; it is handed to the parser as is.
        if (null == commands || charsPerLine == 0) return this;
        String text = rawText;
        // The cut marker becomes the hex text "1b69". printTextLine cuts when a text parses to
        // exactly those bytes.
        if (null != rawText && !rawText.isEmpty())
            text = rawText.replace("</cut>", toHex(PrinterCommands.CUT));

        Parser parser = new Parser(this);
        parser.parse(text);
        Line[] lines = parser.getLines();
        for (Line l : lines)
        {
            Element[] els = l.getElements();
            for (Element e : els)
            {
                Glyph[] gs = e.getGlyphs();
                for (Glyph g : gs)
                    g.print(commands);
            }
            // newLine sends LF and flushes, so output is pushed once per parsed line, including a
            // line with no elements.
            commands.newLine();
        }
        return this;
    }

    public int getCharsPerLine()
    {
        return this.charsPerLine;
    }

    public int getWidthPx() { return widthPx; }
}
