/*
 * Prints markup on the built-in printer. The constructor connects the PrinterManager and wraps it
 * in a BufferedChannel whose stream forwards every write to manager.writeBytes. PrinterCommands
 * builds its bytes on that channel. print() hands the text to this document's StyleStack, which
 * splits it into StyledLines. Each of those reads charsPerLine and widthPx back from this
 * document, and then prints.
 */
package pt.torvelio.pdv.printing;

import java.io.OutputStream;
import java.util.Arrays;

import pt.torvelio.pdv.printer.PrintJob;
import pt.torvelio.pdv.printer.PrinterCommands;
import pt.torvelio.pdv.printing.markup.StyleStack;
import pt.torvelio.pdv.printing.markup.StyledLine;
import pt.torvelio.pdv.transport.BufferedChannel;
import pt.torvelio.pdv.transport.xcheng.PrinterManager;

/**
 * Prints markup on the device's built-in printer: each line's bytes go to the PrinterManager.
 */
public class Document {
    /**
     * Owned by this document, which is how StyledLine finds the line width settings.
     */
    private final StyleStack styles = new StyleStack(this);
    private final PrinterCommands commands;
    private final int charsPerLine;
    private final int widthPx;

    public Document(final PrinterManager manager, int dpi, float widthMm, int charsPerLine, int codePage) {
        manager.connect();
        this.charsPerLine = charsPerLine;
        // Converts millimetres to dots: 48 mm at 203 dpi gives 383.6, which rounds to 384, and 384
        // % 8 = 0 leaves it at 384.
        int wpx = Math.round(widthMm * dpi / 25.4f);
        this.widthPx = wpx + wpx % 8;
        this.commands = new PrinterCommands(new BufferedChannel() {
            {
                // An instance initializer sets the channel's inherited output field.
                output = new OutputStream() {
                    @Override
                    public void write(int b) {
                        manager.writeBytes(new byte[] {(byte) b});
                    }

                    @Override
                    public void write(byte[] b, int off, int len) {
                        // Copies only the requested slice, because writeBytes takes a whole array.
                        // Zero-length writes are skipped.
                        if (len > 0) manager.writeBytes(Arrays.copyOfRange(b, off, off + len));
                    }
                };
            }

            @Override
            public boolean open() {
                // The manager was already connected in the constructor, so there is nothing to
                // open here.
                return true;
            }
        });
        // A code page of 0 leaves the printer on its own default.
        if (codePage != 0) commands.setCodePage(codePage);
    }

    public void print(String text) {
        // </cut> becomes the cut hex before splitting, so that text on a line of its own matches
        // Line's cut test.
        styles.setText(text.replace("</cut>", PrintJob.toHex(PrinterCommands.CUT)));
        for (StyledLine line : styles.splitLines()) {
            line.print(commands);
        }
    }

    public int getCharsPerLine() {
        return charsPerLine;
    }

    public int getWidthPx() {
        return widthPx;
    }
}
