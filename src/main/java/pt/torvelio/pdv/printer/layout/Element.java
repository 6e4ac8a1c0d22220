package pt.torvelio.pdv.printer.layout;

/**
 * One column of a line, its text already padded to the column's width.
 */
public class Element {
    private final Glyph[] glyphs;

    public Element(Glyph[] glyphs) {
        this.glyphs = glyphs;
    }

    public Glyph[] getGlyphs() {
        return glyphs;
    }
}
