package pt.torvelio.pdv.printer.layout;

import pt.torvelio.pdv.printer.PrinterCommands;

/**
 * One printable piece of a column: styled text, raster bytes or a barcode.
 */
public interface Glyph {
    void print(PrinterCommands commands);
}
