/*
 * Builds one markup line into Elements of Glyph closures. The constructor splits the text at
 * alignment markers into columns and shares charsPerLine among them. column() then scans tags,
 * turning text into styled glyphs and blocks into raw output, and pads the result. Style tags
 * change the shared StyleStack while parsing, so later text and later lines take on those styles.
 * Printing only replays the captured glyphs.
 */
package pt.torvelio.pdv.printer.layout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import pt.torvelio.pdv.printer.PrintJob;
import pt.torvelio.pdv.printer.PrinterCommands;
import pt.torvelio.pdv.printing.markup.HtmlTag;
import pt.torvelio.pdv.printing.markup.StyleStack;

/**
 * One line of markup. [L], [C] and [R] each start a column (text before the first is [L]); the
 * columns share the characters per line, and text is padded with spaces inside its column. Style
 * tags are pushed and popped on the stack; img, barcode and qrcode print as blocks, unpadded.
 */
public class Line {
    /**
     * A line whose trimmed text equals this hex is treated as a cut rather than as columns.
     */
    private static final String CUT = PrintJob.toHex(PrinterCommands.CUT);
    private static final Pattern ALIGNMENT = Pattern.compile(StyleStack.buildTagPattern());
    /**
     * Group 1 names a block tag, group 2 holds its attributes and group 3 its content. The second
     * alternative matches any other single tag.
     */
    private static final Pattern TAG = Pattern.compile("<(img|barcode|qrcode)\\b([^>]*)>(.*?)</\\1>|<[^>]+>");
    private static final List<String> BARCODES = Arrays.asList("upca", "upce", "ean13", "ean8");
    private static final List<String> FONT_SIZES = Arrays.asList("normal", "tall", "wide", "big");
    /**
     * Indexed in step with FONT_SIZES, so "wide" maps to FONT_DOUBLE_WIDTH.
     */
    private static final byte[][] FONTS = {PrinterCommands.FONT_NORMAL, PrinterCommands.FONT_DOUBLE_HEIGHT,
            PrinterCommands.FONT_DOUBLE_WIDTH, PrinterCommands.FONT_DOUBLE};

    private final StyleStack styles;
    private final int widthPx;
    private final List<Element> elements = new ArrayList<>();

    public Line(StyleStack styles, String text, int charsPerLine, int widthPx) {
        this.styles = styles;
        this.widthPx = widthPx;

        // printTextLine feeds and cuts for this text alone
        if (text.trim().equals(CUT)) {
            // The cut produces one element with no padding and no styles.
            elements.add(new Element(new Glyph[] {c -> c.printTextLine(CUT, null, null, null)}));
            return;
        }

        List<String> aligns = new ArrayList<>();
        List<String> columns = new ArrayList<>();
        Matcher marker = ALIGNMENT.matcher(text);
        String align = "L";
        int start = 0;
        while (marker.find()) {
            // A marker at position 0 does not create an empty leading column. Later markers close
            // the previous column even when its text is empty.
            if (start > 0 || marker.start() > 0) {
                aligns.add(align);
                columns.add(text.substring(start, marker.start()));
            }
            align = marker.group().substring(1, 2);
            start = marker.end();
        }
        // Text with no marker becomes a single left column. Empty text with no marker gives no
        // elements at all.
        if (start > 0 || !text.isEmpty()) {
            aligns.add(align);
            columns.add(text.substring(start));
        }

        for (int i = 0; i < columns.size(); i++) {
            // With 32 characters and 3 columns, the widths are 10, 10 and 32 - 20 = 12.
            int width = charsPerLine / columns.size();
            // The last column takes what the division leaves over.
            if (i == columns.size() - 1) width = charsPerLine - width * i;
            elements.add(column(aligns.get(i), columns.get(i), width));
        }
    }

    public Element[] getElements() {
        return elements.toArray(new Element[0]);
    }

    /**
     * Builds one column's glyphs and counts the character cells its text uses. Once any block tag
     * appears, padding is skipped for the whole column.
     */
    private Element column(String align, String text, int width) {
        List<Glyph> glyphs = new ArrayList<>();
        int used = 0;
        boolean block = false;
        Matcher m = TAG.matcher(text);
        int pos = 0;
        while (m.find()) {
            used += text(glyphs, text.substring(pos, m.start()));
            pos = m.end();
            if (m.group(1) != null) {
                glyphs.add(block(new HtmlTag("<" + m.group(1) + m.group(2) + ">"), m.group(3), align));
                block = true;
            } else {
                HtmlTag tag = new HtmlTag(m.group());
                // Tags that are neither blocks nor style tags are dropped without output.
                if (StyleStack.isStyleTag(tag.getName())) style(tag);
            }
        }
        used += text(glyphs, text.substring(pos));

        if (!block) {
            // For width 10, 4 cells used and [C] alignment: pad is 6, so 3 spaces go before and 3
            // after. With [R], all 6 go before. Overflowing text gets no padding.
            int pad = Math.max(0, width - used);
            int before = align.equals("R") ? pad : align.equals("C") ? pad / 2 : 0;
            if (pad - before > 0) glyphs.add(spaces(pad - before));
            // Leading spaces are inserted at index 0, ahead of every text glyph. They print with
            // null styles.
            if (before > 0) glyphs.add(0, spaces(before));
        }
        return new Element(glyphs.toArray(new Glyph[0]));
    }

    // Adds the text in the styles on top of the stack; returns the columns it takes.
    private int text(List<Glyph> glyphs, String text) {
        if (text.isEmpty()) return 0;
        // The styles are captured when the glyph is built, so later pushes and pops do not affect
        // it.
        final byte[] font = styles.peekFont();
        final byte[] bold = styles.peekBold();
        final byte[] underline = styles.peekUnderline();
        glyphs.add(c -> c.printTextLine(text, font, bold, underline));
        // The check compares by reference, so only these PrinterCommands arrays count as double
        // width. In that case each character takes 2 cells.
        boolean wide = font == PrinterCommands.FONT_DOUBLE_WIDTH || font == PrinterCommands.FONT_DOUBLE;
        return text.length() * (wide ? 2 : 1);
    }

    private static Glyph spaces(int count) {
        String text = " ".repeat(count);
        return c -> c.printTextLine(text, null, null, null);
    }

    private void style(HtmlTag tag) {
        switch (tag.getName()) {
            case "b":
                if (tag.isClosing()) styles.popBold(PrinterCommands.BOLD_ON);
                else styles.pushBold(PrinterCommands.BOLD_ON);
                break;
            case "u":
                if (tag.isClosing()) styles.popUnderline(PrinterCommands.UNDERLINE_ON);
                else styles.pushUnderline(PrinterCommands.UNDERLINE_ON);
                break;
            case "font":
                if (tag.isClosing()) styles.popFont();
                else styles.pushFont(FONTS[Math.max(0, FONT_SIZES.indexOf(tag.getAttribute("size")))]);
                break;
        }
    }

    private Glyph block(HtmlTag tag, String content, String align) {
        switch (tag.getName()) {
            case "img": {
                final byte[] bytes = PrinterCommands.hexToBytes(content);
                return c -> {
                    // Content that hexToBytes returns as null prints nothing.
                    if (bytes != null) c.writeRaw(bytes);
                };
            }
            case "barcode": {
                // A type outside the list gives -1, which is passed on as it is.
                final int format = BARCODES.indexOf(tag.getAttribute("type"));
                final int height = tag.hasAttribute("height") ? Integer.parseInt(tag.getAttribute("height")) : 100;
                final byte[] alignment = align.equals("C") ? PrinterCommands.ALIGN_CENTER
                        : align.equals("R") ? PrinterCommands.ALIGN_RIGHT : PrinterCommands.ALIGN_LEFT;
                return c -> {
                    // The alignment applies to the barcode only and is reset to left afterwards,
                    // so the following lines print unaffected.
                    c.writeRaw(alignment);
                    c.printBarcode(format, content, height);
                    c.writeRaw(PrinterCommands.ALIGN_LEFT);
                };
            }
            default: {
                int size = tag.hasAttribute("size") ? Integer.parseInt(tag.getAttribute("size")) : 200;
                // Anything other than img or barcode is encoded here at parse time, 200 by
                // default, against the canvas width.
                final byte[] bytes = PrinterCommands.encodeBarcodeBitmap(content, size, widthPx);
                return c -> c.writeRaw(bytes);
            }
        }
    }
}
