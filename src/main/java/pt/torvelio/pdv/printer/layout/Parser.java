/*
 * Turns print-file text into Line objects. One StyleStack lives for the whole Parser, so tags left
 * open on one row, or in one parse call, still style the rows that come after. Each parse call
 * replaces the previous lines array and returns this, so the calls can be chained.
 */
package pt.torvelio.pdv.printer.layout;

import pt.torvelio.pdv.printer.BluetoothPrintJob;
import pt.torvelio.pdv.printer.PrintJob;
import pt.torvelio.pdv.printing.markup.StyleStack;

/**
 * Reads the POS markup of a print file into lines; styles opened on one line go on to the next.
 */
public class Parser {
    private final int charsPerLine;
    private final int widthPx;
    /**
     * Built without an owner Document.
     */
    private final StyleStack styles = new StyleStack(null);
    private Line[] lines = new Line[0];

    public Parser(PrintJob job) {
        this(job.getCharsPerLine(), job.getWidthPx());
    }

    public Parser(BluetoothPrintJob job) {
        this(job.getCharsPerLine(), job.getWidthPx());
    }

    private Parser(int charsPerLine, int widthPx) {
        this.charsPerLine = charsPerLine;
        this.widthPx = widthPx;
    }

    public Parser parse(String text) {
        // Null text gives no lines. Splitting accepts both \n and \r\n. Since split drops trailing
        // empty strings, a final newline adds no empty row.
        String[] rows = text == null ? new String[0] : text.split("\n|\r\n");
        lines = new Line[rows.length];
        for (int i = 0; i < rows.length; i++) {
            lines[i] = new Line(styles, rows[i], charsPerLine, widthPx);
        }
        return this;
    }

    public Line[] getLines() {
        return lines;
    }
}
