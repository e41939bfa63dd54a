/*
 * Adds header-based filtering to the printout: init sets up the base printout and then parses the
 * filter parameters. A text-format node whose text has 'T' and a digit at positions 1 and 2 counts
 * as a heading of that level. A heading rejected by isHeaderIncluded starts an excluded section,
 * which ends at an included heading of the same or a smaller level, and excluded nodes print
 * nothing.
 */
package org.melnolin.sn.protocol.message.parser.javacc.interpreter;

import java.io.OutputStream;
import java.util.Properties;

import org.melnolin.sn.protocol.message.parser.DeviceCallable;
import org.melnolin.sn.protocol.message.parser.javacc.TRTextFormat;

/** Printout interpreter */
public class PrintFilterInterpreter extends PrintInterpreter {

    /** Init the printout and parse the filter parameters. */
    public void init(DeviceCallable session, OutputStream out, Format form, String root, Properties params, int from, int to) {
        init(session, out, form, root, from, to);
        parseParameters(params);
    }
    
    /* (non-Javadoc)
     * @see org.melnolin.sn.protocol.message.parser.javacc.interpreter.MessageInterpreter#
     * visit(org.melnolin.sn.protocol.message.parser.javacc.TRTextFormat, java.lang.Object) */
    @Override
    public Object visit(TRTextFormat node, Object data) {
        String s = node.toString();
        boolean included = isHeaderIncluded(s);
        if(s.length() > 2 && s.charAt(1) == 'T' && Character.isDigit(s.charAt(2))) {    
            int digit = Character.digit(s.charAt(2),10);
            // The resume check runs before the exclude check, and level 9 marks no active
            // exclusion. After an excluded level 1 heading, level 2 headings stay hidden until an
            // included level 1 heading appears.
            if(excludeMode && digit <= headerLevel && included) {
                excludeMode = false;
                headerLevel = 9;
            }
            if(!included && (!excludeMode || digit <= headerLevel)) {
                excludeMode = true;
                headerLevel = digit;
            }
        }
        if(excludeMode)
            return null;
        return super.visit(node, data);
    }
    
}
