package pt.torvelio.pdv.printing.markup;

import java.util.Hashtable;

public class HtmlTag {
    private String name = "";
    private Hashtable<String, String> attributes = new Hashtable<>();
    private boolean closing = false;

    /**
     * Parses a string containing a single HTML tag and builds an HTML tag object. The string must start with a '<'
     * character and end with a '>' character.
     *
     * @param htmlTag The html tag to create an instance for
     */
    public HtmlTag(String htmlTag) {
        htmlTag = htmlTag.trim();

        // Make sure we were passed a tag and not some random text
        if(!htmlTag.substring(0, 1).equals("<") || !htmlTag.substring(htmlTag.length() - 1).equals(">")) {
            return;
        }

        int length = htmlTag.length();
        int openBracket = htmlTag.indexOf("<");
        int closeBracket = htmlTag.indexOf(">");
        int firstSpace = htmlTag.indexOf(" ");
        String remainder;

        // Check if this tag has attributes or not
        if(firstSpace == -1 || firstSpace >= closeBracket) {
            // Tag has no attributes
            name = htmlTag.substring(openBracket + 1, closeBracket).toLowerCase();
        } else {
            // Grab the tag name first, in lowercase
            name = htmlTag.substring(openBracket + 1, firstSpace).toLowerCase();

            // Grab the remainder, before the closing >
            remainder = htmlTag.substring(firstSpace, closeBracket);

            // Iterate over each attribute pair
            String previousRemainder;
            while(true) {
                previousRemainder = remainder.trim();

                // Check if we still have any attributes to parse
                if(!previousRemainder.contains("='")) {
                    break;
                }

                int breaker = previousRemainder.indexOf("='");
                int valueStart = breaker + 2;
                int valueEnd = previousRemainder.indexOf("'", valueStart);

                // A value whose quote is not closed runs to the end of the tag
                if(valueEnd < 0) {
                    valueEnd = previousRemainder.length();
                }

                // Grab the attribute name and value
                String attrName = previousRemainder.substring(0, breaker);
                String attrValue = previousRemainder.substring(valueStart, valueEnd);

                // Add to the attributes hashtable, if this is not a blank value
                if(!attrName.equals("")) {
                    this.attributes.put(attrName, attrValue);
                }

                // Remove the processed attribute pair from the string, so it doesn't get processed again
                remainder = previousRemainder.substring(Math.min(valueEnd + 1, previousRemainder.length()));
            }
        }

        // A leading slash in the name marks a closing tag
        if(this.name.substring(0, 1).equals("/")) {
            this.name = this.name.substring(1);
            this.closing = true;
        }
    }

    /**
     * Get the value of the attribute with the specified name, if it exists. Returns null if the attribute does not
     * exist in this tag.
     *
     * @param name The name of the attribute to get the value for
     * @return String containing the attribute's value, or null of it doesn't exist
     */
    public String getAttribute(String name) {
        return this.attributes.get(name);
    }

    /**
     * Get all the attributes in this tag.
     *
     * @return Hastble containing all attributes in this tag
     */
    public Hashtable<String, String> getAttributes() {
        return this.attributes;
    }

    public String getName() {
        return this.name;
    }

    /**
     * Check if this tag has an attribute with the specified name.
     *
     * @param name The name of the attribute to check for
     * @return True if an attribute exists, false otherwise
     */
    public boolean hasAttribute(String name) {
        return this.attributes.containsKey(name);
    }

    /**
     * Returns true if this is a closing tag.
     *
     * @return Boolean
     */
    public boolean isClosing() {
        return this.closing;
    }
}
