/*
 * Turns interpreter parse nodes into HTML strings: each format overload receives a node and its
 * already-built text and returns markup, and formatTable renders tables of variables. Two switches
 * shape the output. addTags, fixed at construction, replaces the font-tag markup for assignments
 * and values with span elements that carry data-param attributes; streamMode, set through
 * setStreamMode, enlarges fonts. The freeTextWritten flag links calls: text parts set it, and the
 * next capital-T heading closes a paragraph before itself and clears the flag. prepend and append
 * write the page opening and closing around the formatted body.
 */
package org.melnolin.sn.protocol.message.parser.javacc.interpreter;

import java.io.IOException;
import java.io.OutputStream;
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
import org.melnolin.utilities.NumUtil;

public class HTMLFormat implements Format {
	/**
	 * Set by text parts and text entries and cleared by capital-T headings; it decides whether a
	 * heading first closes a paragraph.
	 */
	private boolean freeTextWritten = false;
	private boolean addTags;
	
	boolean streamMode = false;
	private String pStart = "<p>";
	private String pEnd = "</p>";
	/**
	 * Appended inside style attributes after the color, hence the leading semicolon.
	 */
	private String cssFont = "; font-size: 250%";
	String cssAssign = "<span style=\"font-size: 250%\">=</span>";
	String fontSizeModifier = "";
	protected String assign = "=";

	public HTMLFormat(boolean addTags) {
		this.addTags = addTags;
		// With tags on, paragraph boundaries are line breaks instead of p elements.
		if (addTags) {
			pStart = "<br>";
			pEnd = "<br>";
		}
	}
	
	@Override
	public void setStreamMode(boolean mode) {
    	streamMode = mode;
    	fontSizeModifier = mode ? " size=\"+3\"" : "";
    	assign = mode ? "<font size=\"+3\">=</font>" : "=";
    	cssAssign = mode ? "<font size=\"+3\">=</font>" : "=";
	}

	@Override
	public String format(TRDevice node, String entry) {
		return entry;
		
	}

	@Override
	public String formatTable(List<TableEntry> data, boolean vertical) {
		TableEntry.removeNaNEntries(data, vertical);
		
		StringBuilder sb = new StringBuilder("<table style=\"width:100%\">");
		if (vertical)
			formatVertical(data, sb);
		else
			formatHorizontal(data, sb);
		
		sb.append("</table>");
		return sb.toString();
	}

	/**
	 * Writes one row per entry: a header cell, then one cell per value. Vector variables get the
	 * value index appended to the full name, so the third value of vector v is addressed with the
	 * scope v2.
	 */
	private void formatHorizontal(List<TableEntry> data, StringBuilder sb) {
		for (TableEntry entry : data) {
			sb.append("<tr>");
			sb.append(formatHeaderValue(entry));
			int c = 0;
			for (TableEntry.TableValueEntry val : entry.getTableValues()) {
				sb.append("<td>");
				sb.append(formatExpressionValue(String.format("%s%s", entry.getFullName(), entry.isVectorVariable() ? Integer.toString(c) : ""), val.value, val.readOnly, val.pushOption));
				c++;
				sb.append("</td>");
			}
			sb.append("</tr>");
		}
	}

	/**
	 * Writes one header row, then row number count across all entries, stopping at the first index
	 * where no entry has a value; shorter entries get empty right-aligned cells. For entries with
	 * 3 values and 1 value, rows 0 to 2 are written, and row 3 ends the loop without being
	 * appended.
	 */
	private void formatVertical(List<TableEntry> data, StringBuilder sb) {
		sb.append("<tr>");
		for (TableEntry entry : data)
			sb.append(formatHeaderValue(entry));
		sb.append("</tr>");

		boolean rows = false;
		int count = 0;
		do {
			rows = false;
			StringBuilder buff = new StringBuilder();
			buff.append("<tr>");
			for (TableEntry entry : data) {
				if (entry.getTableValues().size() > count) {
					TableEntry.TableValueEntry val = entry.getTableValues().get(count);
					buff.append(getAlignment(val.value, val.listValue));
					buff.append(formatExpressionValue(String.format("%s%s", entry.getFullName(), entry.isVectorVariable() ? Integer.toString(count) : ""), val.value, val.readOnly, val.pushOption));
					rows = true;
				} else
					buff.append("<td align=\"right\">");
				buff.append("</td>");
			}
			buff.append("</tr>");
			// A row is kept only when at least one entry had a value at this index; the same flag
			// ends the loop.
			if (rows)
				sb.append(buff.toString());
			count++;
		} while (rows);
	}

	private String getAlignment(String value, boolean list) {
		// List values and non-numeric text are centered; numbers are right-aligned.
		return (list || !NumUtil.isNumeric(value)) ? "<td align=\"center\">" : "<td align=\"right\">";
	}

	@Override
	public String format(TRTextSegment node, String entry) {
		if (entry == null || entry.length() == 0)
			return "";
		// "%th", in any letter case, draws a horizontal rule; any other non-empty segment becomes
		// a line break.
		if (entry.equalsIgnoreCase("%th"))
			return "<hr>";
		return  "<br>";
	}

	@Override
	public String format(TRTextFormat node, String entry, int errors, int warnings) {
		// Entries have one leading character, t or T at index 1, a style character at index 2,
		// then braces; the text is everything between the first brace and the last character. For
		// %T0{Title} the brace is at index 3, the text is Title, and the result is an h1 heading
		// colored by the error and warning counts.
		int inx = entry.indexOf('{');
		String text = entry.substring(inx + 1, entry.length() - 1);
		if (entry.length() > 3 && inx > 1 && (entry.charAt(1) == 't' || entry.charAt(1) == 'T')) {
			// Capital T produces real headings and closes an open paragraph if free text came
			// before; lower-case t produces sized font text and opens a paragraph after it
			// instead.
			String endpara = freeTextWritten && entry.charAt(1) == 'T' ? pEnd : "";
			String beginpara = freeTextWritten && entry.charAt(1) == 'T' ? pStart : "";
			if (entry.charAt(1) == 'T')
				freeTextWritten = false;
			char c = entry.charAt(2);
			switch(c) {
			case ('b') :
				return "<b>" + text + "</b>";
			case ('i') :
				return "<i>" + text + "</i>";
			case ('0') :
				return entry.charAt(1) == 'T' ? endpara + "<h1>" + getHeaderFontColor(text, errors, warnings) + "</h1>" : "<font size=\"7\">" + text + "</font>" + beginpara;
			case ('1') :
				return entry.charAt(1) == 'T' ? endpara + "<h2>" + text + "</h2>" : "<font size=\"6\">" + text + "</font>" + beginpara;
			case ('2') :
				return entry.charAt(1) == 'T' ? endpara + "<h3>" + text + "</h3>" : "<font size=\"5\">" + text + "</font>" + beginpara;
			case ('3') :
				return entry.charAt(1) == 'T' ? endpara + "<h4>" + text + "</h4>" : "<font size=\"4\">" + text + "</font>" + beginpara;
			// Any other style character returns the bare text, but for T the paragraph flag has
			// already been cleared.
			default :
				return text;
			}
		}
		
		// Entries that fail the shape checks are returned unchanged.
		return entry;
	}

	@Override
	public String format(TRHyperLink node, String entry) {
		String link = entry;
		String desc = link;
		int begin = 0;
		// Starting the colon search at index 6 skips the colon after http or https, so only a
		// later colon splits the link from the description; page:Docs gives the href page and the
		// text Docs.
		if (entry.startsWith("http://") || entry.startsWith("https://"))
			begin = 6;
		
		int inx = entry.indexOf(':', begin);
		// A colon with nothing after it leaves the whole entry as both link and text.
		if (inx >= 0 && entry.length() > inx + 1) {
			link = entry.substring(0, inx);
			desc = entry.substring(inx + 1);
		}

		return "<a href=\"" + link + "\">" + desc + "</a>";
	}

	@Override
	public String format(TRDescription node, String entry) {
		return entry + "<br>";
	}
	

	@Override
	public String format(TRGeneralExpression node, String entry) {
		// General expressions are always colored as read-only values with no push option.
		return getFontColorTag(entry, true, null) + entry + "</font></b>";
	}

	@Override
	public String format(TRUnit node, String entry) {
    	return "<font color=\"#191970\"" + fontSizeModifier + ">" + entry + "</font>";
	}

	@Override
	public String format(TRDeclaration node, String entry) {
		return "<i><b><font color=\"#228B22\"" + fontSizeModifier + ">" + entry + "</font></b></i>";
	}

	@Override
	public String format(TRAssignment node, String declaration, String value, String unit, String scope, boolean readOnly, String pushOption) {
		// With tags on, assignments become span markup instead of font tags.
		if (addTags)
			return formatAssignmentTag(node, declaration, value, unit, scope, readOnly, pushOption);
		
    	StringBuilder sb = new StringBuilder("<i><b><font color=\"#228B22\"");
    	sb.append(fontSizeModifier);
    	sb.append(">");
    	sb.append(declaration);
    	sb.append("</font></b></i>");
    	sb.append(assign);
    	sb.append(getFontColorTag(value, readOnly, pushOption));
    	// Modifiers and format characters are stripped before the push value is applied, while the
    	// color tag above still sees the raw value with any trailing ! or ~.
    	sb.append(Variable.formatWithPushValue(Variable.removeModifiersAndFormatCharacters(value), pushOption));
    	sb.append("</font></b>");
    	if (unit != null)
    		sb.append(" <font color=\"#191970\"").append(fontSizeModifier).append(">").append(unit).append("</font>");
    	return sb.toString();
	}

	private String formatAssignmentTag(TRAssignment node, String declaration, String value, String unit, String scope, boolean readOnly, String pushOption) {
    	// The outer span carries the scope as data-param-url; the name, the value and the unit sit
    	// in inner spans.
    	StringBuilder sb = new StringBuilder("<span data-param-url=\"");
    	sb.append(scope);
    	sb.append("\"><span data-param-name style=\"font-weight: bold; font-style: italic; color: #228B22");
    	if (streamMode)
    		sb.append(cssFont);
    	sb.append("\">");
    	sb.append(declaration);
    	sb.append("</span>");
    	sb.append(cssAssign);
    	sb.append(getValueTag(value, readOnly, pushOption));
    	if (unit != null)
    		sb.append(getUnitTag(unit));
    	sb.append(" </span>");
    	return sb.toString();
	}

	@Override
	public String format(TRTextPart node, String entry) {
		// Marks that free text was written, so the next capital-T heading closes the paragraph
		// first.
		freeTextWritten = true;
		return formatText(entry);
	}

	@Override
	public String format(TRTextEntry node, String entry) {
		freeTextWritten = true;
		return formatText(entry);
	}

	@Override
	public void prepend(OutputStream out, String entry, int option) {
		try {
			out.write("<html><head>".getBytes());
			out.write("</head><body>".getBytes());
		} catch (IOException e) {
		}
	}

	@Override
	public void append(OutputStream out, String entry, int option) {
		try {
			out.write("<br>".getBytes());
			out.write("</body></html>".getBytes());
		} catch (IOException e) {
		}
	}

	/**
	 * Table callers pass the scope, the full name plus any vector index, as structure.
	 */
	protected String formatExpressionValue(String structure, String value, boolean readOnly, String pushOption) {
		if (addTags)
			return formatExpressionTag(structure, value, readOnly, pushOption);
		return new StringBuilder(getParameterTag("", structure))
				.append(getFontColorTag(value, readOnly, pushOption))
				.append(getValueTag(Variable.removeModifiersAndFormatCharacters(value), readOnly, pushOption))
				.append("</font></b>").toString();
	}
	
	protected String formatExpressionTag(String structure, String value, boolean readOnly, String pushOption) {
		StringBuilder sb = new StringBuilder("<span data-param-url=\"");
    	sb.append(structure);
    	sb.append("\">");
		sb.append(getValueTag(value, readOnly, pushOption));
    	sb.append(" </span>");
    	return sb.toString();
	}
	
	protected String formatDeclarationValue(String structure, String declaration, String value, boolean readOnly) {
		return "<i><b><font color=\"#228B22\"" + fontSizeModifier + ">" + declaration + "</font></b></i>";
	}

	protected String formatHeaderValue(TableEntry entry) {
		StringBuilder sb = new StringBuilder("<th>");
		// A header, when present, comes before the variable name, and a unit follows it in
		// brackets.
		if (entry.getHeader() != null)
			sb.append(entry.getHeader()).append(" ");
		sb.append("<i><b><font color=\"#228B22\"").append(fontSizeModifier).append(">").append(entry.getName()).append("</font></b></i>");
		if (entry.getUnit() != null)
			sb.append("<font color=\"#191970\"").append(fontSizeModifier).append("> [").append(entry.getUnit())
					.append("]</font>");
		sb.append("</th>");
		return sb.toString();
	}

	protected String formatText(String text) {
		// Stream mode enlarges free text by +4, one step more than the +3 used for values.
		if (streamMode) {
			return new StringBuilder("<font size=\"+4\">").append(text).append("</font>").toString();
		}
		return text;
	}

	protected String getFontColorTag(String value, boolean readOnly, String pushOption) {
		// Color precedence for a non-empty value: a push option, then a trailing !, then a
		// trailing ~, then read-only. An empty value, or one that matches none of these, gets the
		// default blue.
		StringBuilder sb = new StringBuilder("<b><font color=");
		if (value.length() > 0) {
			char c = value.charAt(value.length() - 1);
			if (pushOption != null)
				sb.append("\"#800080\"");
			else if (c == '!')
				sb.append("\"#DC143C\"");
			else if (c == '~')
				sb.append("\"#DAA520\"");
			else if (readOnly)
				sb.append("\"#000000\"");
		}
		
		// The prefix is 15 characters long, so a length under 16 means no color was chosen.
		if (sb.length() < 16) {
			sb.append("#0000CD");
		}
		sb.append(fontSizeModifier);
		sb.append(">");
		return sb.toString();
	}
	
	/**
	 * Follows the same precedence as getFontColorTag but returns only the hex color, for use in
	 * style attributes.
	 */
	protected String getFontColor(String value, boolean readOnly, String pushOption) {
		if (value.length() > 0) {
			char c = value.charAt(value.length() - 1);
			if (pushOption != null)
				return "#800080";
			if (c == '!')
				return "#DC143C";
			else if (c == '~')
				return "#DAA520";
			else if (readOnly)
				return "#000000";
		}
		
		return "#0000CD";
	}

	/**
	 * Errors outrank warnings; with neither, the header is returned unwrapped.
	 */
	protected String getHeaderFontColor(String header, int errors, int warnings) {
		if (errors > 0)
			return new StringBuilder("<font color=\"#DC143C\"").append(fontSizeModifier).append(">").append(header).append("</font>").toString();
		else if (warnings > 0)
			return new StringBuilder("<font color=\"#DAA520\"").append(fontSizeModifier).append(">").append(header).append("</font>").toString();
		
		return header;
	}
	
	/**
	 * With tags on, wraps param in a param element whose data-url is the scope.
	 */
	protected String getParameterTag(String param, String scope) {
		if (addTags)
			return new StringBuilder("<param data-url=\"").append(scope).append("\">").append(param).append("</param>").toString();
		return param;
	}
	
	protected String getValueTag(String value, boolean readOnly, String pushOption) {
		if (!addTags)
			return value;
		
		// An accuracy suffix that starts with a space and a plus-minus sign is split off, so the
		// color is chosen from the value part alone; "3.2 ± 0.1" becomes the value "3.2" and the
		// accuracy " ± 0.1". A suffix at index 0 is not split.
		int inx = value.indexOf(" \u00B1");
		String acc = null;
		if (inx > 0) {
			acc = value.substring(inx);
			value = value.substring(0, inx);
		}
		String color = getFontColor(value, readOnly, pushOption);
    	StringBuilder sb = new StringBuilder("<span data-param-value style=\"font-weight: bold; color: ");
    	sb.append(color);
    	if (streamMode)
    		sb.append(cssFont);
    	sb.append("\">");
    	sb.append(Variable.formatWithPushValue(Variable.removeModifiersAndFormatCharacters(value), pushOption));
    	sb.append("</span>");
    	// The accuracy span reuses the color of the value.
    	if (acc != null) {
        	sb.append("<span data-param-accuracy style=\"font-weight: bold; color: ");
        	sb.append(color);
        	if (streamMode)
        		sb.append(cssFont);
        	sb.append("\">").append(acc).append("</span>");
    	}
    	return sb.toString();
	}

	private String getUnitTag(String unit) {
    	StringBuilder sb = new StringBuilder(" <span data-param-unit style=\"color: #191970 ");
    	if (streamMode)
    		sb.append(cssFont);
    	sb.append("\">");
    	sb.append(unit).append("</span>");
    	return sb.toString();
	}
	
}
