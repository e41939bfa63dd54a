/*
 * Produces plain-text output for the interpreter. Assignments become "declaration=value [unit]",
 * text-format blocks lose everything up to their first brace and their final character, and device
 * output is trimmed and ends in a newline; most other nodes pass through unchanged. Tables use '|'
 * separators and left-aligned cells of one common width from getMaxValueLength. A horizontal table
 * has one row per entry and a vertical table has one column per entry. The stream-mode and row
 * output hooks do nothing here.
 */
package org.melnolin.sn.protocol.message.parser.javacc.interpreter;

import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;

import org.melnolin.sn.protocol.message.Variable;
import org.melnolin.sn.protocol.message.parser.javacc.TRAssignment;
import org.melnolin.sn.protocol.message.parser.javacc.TRDeclaration;
import org.melnolin.sn.protocol.message.parser.javacc.TRDescription;
import org.melnolin.sn.protocol.message.parser.javacc.TRDevice;
import org.melnolin.sn.protocol.message.parser.javacc.TRGeneralExpression;
import org.melnolin.sn.protocol.message.parser.javacc.TRHyperLink;
import org.melnolin.sn.protocol.message.parser.javacc.TRTextEntry;
import org.melnolin.sn.protocol.message.parser.javacc.TRTextFormat;
import org.melnolin.sn.protocol.message.parser.javacc.TRTextPart;
import org.melnolin.sn.protocol.message.parser.javacc.TRTextSegment;
import org.melnolin.sn.protocol.message.parser.javacc.TRUnit;

public class PlainFormat implements Format {

    public void setStreamMode(boolean mode) {
        /* row format not used */
    }
    
    public String formatTable(List<TableEntry> data, boolean vertical) {
        // NaN entries are dropped before the emptiness check, so a table holding only NaN values
        // produces an empty string.
        TableEntry.removeNaNEntries(data, vertical);
        if(data.isEmpty())
            return "";
        // Two leading newlines set the table apart from the preceding text.
        StringBuilder sb = new StringBuilder("\n\n");
        if(vertical)
            formatVertical(data, sb);
        else
            formatHorizontal(data, sb);
        sb.append("\n");
        return sb.toString();
    }
    
    private void formatHorizontal(List<TableEntry> data, StringBuilder sb) {
        int len = getMaxValueLength(data);
        // Value cells are padded to len and header cells to len+2: len 6 gives "%1$-6s|" and
        // "%1$-8s|".
        String format = "%1$-"+ len+"s|";
        String formatHeader = "%1$-" + (len+2)+"s|";
        // Each entry makes one row, its header followed by every value in order; an entry with
        // fewer values gives a shorter row.
        for(TableEntry entry : data) {
            sb.append("|");
            sb.append(String.format(formatHeader, getHeader(entry)));
            for(TableEntry.TableValueEntry val : entry.getTableValues()) {
                sb.append(String.format(format, val.value));
            }
            sb.append("\n");
        }
    }
    
    
    private void formatVertical(List<TableEntry> data, StringBuilder sb) {
        int len = getMaxValueLength(data);
        String format = "%1$-"+ len+"s|";
        sb.append("|"); /* Header row */
        for(TableEntry entry : data) {
            sb.append(String.format(format, getHeader(entry)));
        }
        sb.append("\n");
        // A dash separator under the header row, with one cell per entry in the same cell format,
        // so the columns line up.
        sb.append(fillLine('-',len, data.size(), format));
        boolean rows = false;
        int count = 0;
        // Row count takes the count-th value of each entry and pads entries that have run out with
        // spaces. The loop stops at the first index where no entry has a value, and that all-blank
        // row is not appended.
        do {
            rows = false;
            StringBuilder buff = new StringBuilder();
            buff.append("|");
            for(TableEntry entry : data) {
                if(entry.getTableValues().size() > count) {
                    TableEntry.TableValueEntry val = entry.getTableValues().get(count);
                    buff.append(String.format(format, val.value));
                    rows = true;
                } else {
                    buff.append(String.format(format, fill(' ', len)));
                }
            }
            buff.append("\n");
            if(rows)
                sb.append(buff.toString());
            count++;
        } while(rows);
    }
    
    /**
     * Builds "header name [unit]" and leaves out the header or unit part when it is null, e.g.
     * "Max Temp [C]".
     */
    private String getHeader(TableEntry entry) {
        String name = entry.getName();
        if (entry.getHeader() != null)
            name = String.format("%s %s", entry.getHeader(), name);
        if (entry.getUnit() != null) 
            name = String.format("%s [%s]", name, entry.getUnit());
        return name;
    }
    
    private String fill(char c, int n) {
        char[] chars = new char[n];
        Arrays.fill(chars, c);
        return new String(chars);
    }

    private String fillLine(char c, int len, int n, String format) {
       StringBuilder sb = new StringBuilder("|");
       String fill = fill(c, len);
       for(int i=0; i<n; i++) {
           sb.append(String.format(format, fill));
       }
       sb.append("\n");
       return sb.toString();
    }

    private int getMaxValueLength(List<TableEntry> data) {
        // Width starts at 3 and gets one space of padding, so cells are at least 4 characters
        // wide. The longest header or value widens all columns alike: a header "Temp [C]" of
        // length 8 gives 9.
        int len = 3;
        for(TableEntry entry : data) {
            String h = getHeader(entry);
            if(h.length() > len)
                len = h.length();
            for(TableEntry.TableValueEntry val : entry.getTableValues()) {
                if(val.value.length() > len)
                    len = val.value.length();
            }
        }
        return len+1;
    }
    
    public String format(TRDevice node, String entry) {
        // trim removes surrounding whitespace, line ends included, so any non-empty entry ends
        // with a single added "\n"; an all-blank entry becomes empty.
        entry = entry.trim();
        if(entry.length()>0) {
            char c = entry.charAt(entry.length()-1);
            if(c!='\n' && c!='\r')
                entry = entry + "\n";
        }
        return entry;
    }
    public String format(TRTextSegment node, String entry) {
        return entry;
    }
    public String format(TRTextFormat node, String entry, int errors, int warnings) {
        // Keeps only the text between the first '{' and the final character, on a new line:
        // "X{abc}" gives "\nabc". Without a '{', inx is -1, so only the last character is dropped.
        int inx = entry.indexOf('{');
        return new StringBuilder("\n").append(entry.substring(inx+1, entry.length()-1)).toString();
    }
    public String format(TRHyperLink node, String entry) {
        return entry;
    }
    public String format(TRDescription node, String entry) {
        return entry;
    }
    public String format(TRGeneralExpression node, String entry) {
        // Removes modifiers and format characters from the value text, as the assignment output
        // below does.
        return Variable.removeModifiersAndFormatCharacters(entry);
    }
    public String format(TRUnit node, String entry) {
        return entry;
    }
    public String format(TRDeclaration node, String entry) {
        return entry;
    }
    public String format(TRAssignment node, 
            String declaration, 
            String value, 
            String unit, 
            String scope,
            boolean readOnly,
            String pushOption) {
        // The value is cleaned of modifiers and format characters, and scope, readOnly and
        // pushOption do not change plain output: "Speed=12 [km/h]".
        StringBuilder s = new StringBuilder(declaration).append("=").append(Variable.removeModifiersAndFormatCharacters(value));
        if(unit != null)
            s.append(" [").append(unit).append("]");
        return s.toString();
    }
    public String format(TRTextPart node, String entry) {
        return entry;
    }
    public String format(TRTextEntry node, String entry) {
        return entry;
    }
    
    public void prepend(OutputStream out, String entry, int option) {
        /* row format not used */
    }
    public void append(OutputStream out, String entry, int option) {
        /* row format not used */
    }
}
