package pt.torvelio.pdv.printer;

import pt.torvelio.pdv.printer.layout.Element;
import pt.torvelio.pdv.printer.layout.Glyph;
import pt.torvelio.pdv.printer.layout.Line;
import pt.torvelio.pdv.printer.layout.Parser;

/**
 * converts text and barcodes to byte commands
 * sends data to channel
 */
public class BluetoothPrintJob {
    private BluetoothConnection commands = null; // instance of command sender
    private int dpi = 0; // for converting mm width to pixels
    private float widthMm = 0; // paper width in mm, converted to pixels with dpi
    private int charsPerLine = 0;
    private int widthPx = 0; // canvas pixels width
    private int charWidthPx = 0; // character pixels width (monospace)

    public BluetoothPrintJob(BluetoothConnection pc, int dpi, float widthMm, int charsPerLine, int codePage) {
        // Any non-null connection is kept as the sender without a readiness check, unlike
        // PrintJob.
        if(pc != null) commands = pc;
        this.dpi = dpi;
        this.widthMm = widthMm;
        this.charsPerLine = charsPerLine;
        int wpx = mmToPx(this.widthMm);
        // e.g. wpx 466 gives 466 + 466 % 8 = 466 + 2 = 468.
        widthPx = wpx + wpx % 8; // width padded by its remainder modulo 8
        // A charsPerLine of 0 throws ArithmeticException here, so the check in printText never
        // sees 0. Uses the unpadded wpx, e.g. 464 / 32 = 14.
        charWidthPx = wpx / this.charsPerLine; // may be truncated, so some pixels on the right side of canvas may be lost

        // With codePage 0 no code page is set on the connection.
        if (null != commands && codePage != 0) {
            commands.setCodePage(codePage);
        }
    }

    /**
     * Each byte becomes two lowercase hex digits, e.g. {0x1B, 0x69} gives "1b69".
     */
    public static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for(byte b : bytes) {
            String hex = Integer.toHexString(b & 255);
            if(hex.length() == 1) {
                hex = "0" + hex;
            }
            sb.append(hex);
        }
        return sb.toString();
    }

    public int getCharWidthPx() {
        return charWidthPx;
    }

    public int mmToPx(float mm) {
        // e.g. 58 mm at 203 dpi: 58 * 203 / 25.4 ≈ 463.5, rounded to 464.
        return Math.round((mm * dpi / 25.4f));
    }

    public BluetoothPrintJob print(String rawText) {
        if (null == commands || charsPerLine == 0) return this;
        String text = rawText;
        if (null != rawText && !rawText.isEmpty())
            text = rawText.replace("</cut>", toHex(PrinterCommands.CUT));

        Parser parser = new Parser(this);
        parser.parse(text);
        Line[] lines = parser.getLines();

        for(Line l : lines) {
            Element[] elements = l.getElements();

            for(Element e : elements) {
                Glyph[] glyphs = e.getGlyphs();

                for(Glyph g : glyphs) {
                    g.print(commands);
                }
            }

            // One newLine per parsed line, sent after all glyphs of that line.
            commands.newLine();
        }

        return this;
    }

    public int getCharsPerLine(){
        return this.charsPerLine;
    }

    public int getWidthPx(){
        return widthPx;
    }
}
