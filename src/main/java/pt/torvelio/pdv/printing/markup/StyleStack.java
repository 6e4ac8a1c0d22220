package pt.torvelio.pdv.printing.markup;

import java.util.Arrays;

import pt.torvelio.pdv.printing.DefaultStyles;
import pt.torvelio.pdv.printing.Document;

public class StyleStack {
    /**
     * A list of all the possible text aligment possibilities.
     */
    public static final String[] alignments = {"L", "C", "R"};
    private static String tagPattern;
    /**
     * A list of all the HTML tags, which can be applied to text in a single line. In practical terms, these are the
     * font tag, the bold tag (b) and the underline tag (u).
     */
    public static final String[] styleTags = {"font", "b", "u"};
    private byte[][] fontStack = {DefaultStyles.DEFAULT_FONT};
    private byte[][] boldStack = {DefaultStyles.DEFAULT_BOLD};
    private byte[][] underlineStack = {DefaultStyles.DEFAULT_UNDERLINE};
    /**
     * The un-parsed string containing the styles and parts to process.
     */
    private String text = "";
    private Document owner;

    /**
     * Instantiates a specialised stack of style information.
     */
    public StyleStack(Document owner) {
        this.owner = owner;
    }

    /**
     * Pops the top element off the specified two-dimensonal byte array.
     *
     * @param bytes Array to reduce
     * @return The two dimendional array with the top lement removed
     */
    public static byte[][] pop(byte[][] bytes) {
        // Nothing to pop from an empty stack
        if(bytes.length == 0) {
            return bytes;
        }

        // Pop the last element off the stack and return a new array
        byte[][] outByte = new byte[bytes.length - 1][];
        System.arraycopy(bytes, 0, outByte, 0, outByte.length);
        return outByte;
    }

    /**
     * Push an element to the top of the specified two dimensional array.
     *
     * @param bytes One dimensional array is layered on top of the two dimensional one
     * @param newByte The new element to push to the tpo of the two dimesnional array
     * @return A new, larger array
     */
    public static byte[][] push(byte[][] bytes, byte[] newByte) {
        byte[][] outByte = new byte[bytes.length + 1][];
        System.arraycopy(bytes, 0, outByte, 0, bytes.length);
        outByte[bytes.length] = newByte;
        return outByte;
    }

    /**
     * Checks if the specified name corresponds to a style tag (font, bold or underline).
     *
     * @param tagName Tag name to check
     * @return Boolean
     */
    public static boolean isStyleTag(String tagName) {
        // Strip closing tag
        if(tagName.substring(0, 1).equals("/")) {
            tagName = tagName.substring(1);
        }

        for(String styleTag: styleTags) {
            if(styleTag.equals(tagName)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Builds a regex patter for all the possible alignment options.
     *
     * @return String A regex pattern for the alignment tags
     */
    public static String buildTagPattern() {
        if(StyleStack.tagPattern == null) {
            StringBuilder finalPattern = new StringBuilder();

            // Loop through all the tags to build the regex pattern
            for(int i = 0; i < StyleStack.alignments.length; i++) {
                finalPattern.append("|\\[").append(StyleStack.alignments[i]).append("\\]");
            }

            // Strip the first | character
            StyleStack.tagPattern = finalPattern.toString().substring(1);
        }

        return StyleStack.tagPattern;
    }

    public StyleStack popFont() {
        // Always keep the default entry at the bottom of the stack
        if(this.fontStack.length > 1) {
            this.fontStack = StyleStack.pop(this.fontStack);
        }
        return this;
    }

    /**
     * Set the text for this StyleStack instance.
     *
     * @param text Text to assign
     * @return Current StyleStack
     */
    public StyleStack setText(String text) {
        this.text = text;
        return this;
    }

    public StyleStack pushBold(byte[] newByte) {
        this.boldStack = StyleStack.push(this.boldStack, newByte);
        return this;
    }

    public StyleStack pushFont(byte[] newByte) {
        this.fontStack = StyleStack.push(this.fontStack, newByte);
        return this;
    }

    public byte[] peekBold() {
        return this.boldStack[this.boldStack.length - 1];
    }

    public StyleStack pushUnderline(byte[] newByte) {
        this.underlineStack = StyleStack.push(this.underlineStack, newByte);
        return this;
    }

    public byte[] peekFont() {
        return this.fontStack[this.fontStack.length - 1];
    }

    public StyleStack popUnderline(byte[] newByte) {
        // Check if the same byte array was added previously
        if(Arrays.equals(this.underlineStack[this.underlineStack.length - 1], newByte)) {
            this.underlineStack = StyleStack.pop(this.underlineStack);
        }

        return this;
    }

    public byte[] peekUnderline() {
        return this.underlineStack[this.underlineStack.length - 1];
    }

    public Document getOwner() {
        return this.owner;
    }

    public StyleStack popBold(byte[] newByte) {
        // Check if the same byte array was added previously
        if(Arrays.equals(this.boldStack[this.boldStack.length - 1], newByte)) {
            this.boldStack = StyleStack.pop(this.boldStack);
        }
        return this;
    }

    public StyledLine[] splitLines() {
        String[] lines = this.text.split("\n|\r\n");
        StyledLine[] returnLines = new StyledLine[lines.length];

        int index = 0;
        for(String line: lines)  {
            StyledLine newLine = new StyledLine(this, line);
            returnLines[index] = newLine;
            index++;
        }

        return returnLines;
    }
}
