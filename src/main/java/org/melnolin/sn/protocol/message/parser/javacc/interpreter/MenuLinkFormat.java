/*
 * Renders interpreted parameters as HTML in which declarations, values and table headers are
 * anchors with a "param:" href and no underline, so a menu can react to clicks. format chains
 * formatDeclarationValue, the inherited assign separator and formatExpressionValue, then adds an
 * optional unit. formatHeaderValue builds table header cells the same way, and every font tag
 * carries the inherited fontSizeModifier.
 */
package org.melnolin.sn.protocol.message.parser.javacc.interpreter;

import org.melnolin.sn.protocol.message.Variable;
import org.melnolin.sn.protocol.message.parser.javacc.TRAssignment;

/** Format the parameter information with HTML font color tags, like
 * {@code <font color="#FF0000">...</font>}, without any HTML quoting. Decorate
 * parameter expressions with HTML href tags, so these can be clicked. */
public class MenuLinkFormat extends HTMLFormat {
    /**
     * Constructor.
     * 
     * @param addTags
     *            true to add HTML font tags, or false for just formatting whitespace
     */
    public MenuLinkFormat(boolean addTags) {
        super(addTags);
    }

    @Override
    public String format(TRAssignment node,
                         String declaration,
                         String value,
                         String unit,
                         String scope,
                         boolean readOnly,
                         String pushOption) {
        // The scope argument becomes the href target, so a click on the declaration sends "param:"
        // followed by scope, "=" and the value.
        StringBuilder sb = new StringBuilder(formatDeclarationValue(scope, declaration, value, readOnly));
        /* close i,b,font */
        sb.append("</font></b></i>");
        sb.append(assign);
        // The same scope and value are linked again here, so both halves of the assignment point
        // to the same target.
        sb.append(formatExpressionValue(scope, value, readOnly, pushOption));
        // A null unit adds nothing; otherwise the unit follows the value after a space, in its own
        // font tag.
        if (unit != null) {
            sb.append(" <font color=\"#191970\"").append(fontSizeModifier).append(">").append(unit).append("</font>");
        }
        return sb.toString();
    }

    @Override
    protected String
    formatExpressionValue(String structure, String value, boolean readOnly, String pushOption) {
        // The href holds the value with the push option applied. The visible link text first has
        // modifiers and format characters removed, so a click still sends the full write form
        // while a cleaned display form is shown.
        return new StringBuilder(getFontColorTag(value, readOnly, pushOption)).append("<a href=\"param:")
                                                                              .append(structure) /* full name */
                                                                              .append("=")
                                                                              .append(Variable.formatWithPushValue(value, pushOption)) /* write value */
                                                                              .append("\" style=\"text-decoration:none\">")
                                                                              .append(Variable.formatWithPushValue(Variable.removeModifiersAndFormatCharacters(value), pushOption)) /* display value or valueid */
                                                                              .append("</a></font></b>")
                                                                              .toString();
    }

    @Override
    protected String
    formatDeclarationValue(String structure, String declaration, String value, boolean readOnly) {
        // The declaration link is italic and bold in a fixed color, with the declaration as its
        // text. The href is structure=value, with the value inserted unchanged, whereas
        // formatExpressionValue applies the push option.
        return new StringBuilder("<i><b>").append("<font color=\"#228B22\"").append(fontSizeModifier).append("><a href=\"param:")
                .append(structure)
                .append("=")
                .append(value)  /* structure + value */
                .append("\" style=\"text-decoration:none\">")
                .append(declaration)
                .append("</a></font></b></i>")
                .toString();
    }

    @Override
    protected String formatHeaderValue(TableEntry entry) {
        StringBuilder sb = new StringBuilder("<th>");
        if (entry.getHeader() != null) {
            sb.append(entry.getHeader()).append(" ");
        }
        // A header link carries only the full name, with no "=value" part, because a column header
        // names the parameter rather than one of its values.
        sb.append("<i><b><font color=\"#228B22\"").append(fontSizeModifier).append("><a href=\"param:").append(entry.getFullName());
        sb.append("\" style=\"text-decoration:none\">").append(entry.getName());
        sb.append("</a></font></b></i>");
        // The unit goes in brackets after the link: a name "Temp" with unit "C" shows "Temp [C]".
        if (entry.getUnit() != null) {
            sb.append("<font color=\"#191970\"").append(fontSizeModifier).append("> [").append(entry.getUnit()).append("]</font>");
        }
        sb.append("</th>");
        return sb.toString();
    }

}
