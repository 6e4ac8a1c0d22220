package pt.torvelio.pdv.printing;

import pt.torvelio.pdv.printer.PrinterCommands;

/**
 * The plain styles at the bottom of StyleStack's stacks.
 */
public class DefaultStyles {
    public static final byte[] DEFAULT_FONT = PrinterCommands.FONT_NORMAL;
    public static final byte[] DEFAULT_BOLD = PrinterCommands.BOLD_OFF;
    public static final byte[] DEFAULT_UNDERLINE = PrinterCommands.UNDERLINE_OFF;
}
