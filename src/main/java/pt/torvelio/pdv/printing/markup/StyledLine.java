/*
 * Wraps one Line, built with the width settings of the Document that owns the stack. print replays
 * every glyph of every element in order and then ends the line.
 */
package pt.torvelio.pdv.printing.markup;

import pt.torvelio.pdv.printer.PrinterCommands;
import pt.torvelio.pdv.printer.layout.Element;
import pt.torvelio.pdv.printer.layout.Glyph;
import pt.torvelio.pdv.printer.layout.Line;
import pt.torvelio.pdv.printing.Document;

/**
 * One line of the owner document's markup, its styles kept on the document's stack.
 */
public class StyledLine {
    private final Line line;

    public StyledLine(StyleStack stack, String text) {
        // The stack needs an owner Document, as Document's own stack has.
        Document owner = stack.getOwner();
        this.line = new Line(stack, text, owner.getCharsPerLine(), owner.getWidthPx());
    }

    public void print(PrinterCommands commands) {
        for (Element e : line.getElements()) {
            for (Glyph g : e.getGlyphs()) g.print(commands);
        }
        // Every line, including a cut line, is followed by a line feed.
        commands.newLine();
    }
}
