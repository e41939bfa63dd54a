/*
 * Renders interpreter output as HTML for a dark background by reusing HTMLFormat and replacing its
 * colors: light gray for read-only values and headers, sky blue as the default value color, lime
 * green declarations, wheat units, and a black page body in prepend. Declarations and values that
 * are not read-only become links of the form param:scope=value, while read-only values fall back
 * to the parent's formatting. Until setStreamMode is called, the assignment sign keeps the
 * parent's plain "=" default rather than the gray one.
 */
package org.melnolin.sn.protocol.message.parser.javacc.interpreter;

import java.io.IOException;
import java.io.OutputStream;

import org.melnolin.sn.protocol.message.Variable;
import org.melnolin.sn.protocol.message.parser.javacc.TRAssignment;
import org.melnolin.sn.protocol.message.parser.javacc.TRUnit;

public class HTMLDarkFormat extends HTMLFormat {
	
	public HTMLDarkFormat(boolean addTags) {
		super(addTags);
	}

	@Override
	public void setStreamMode(boolean mode) {
    	streamMode = mode;
    	fontSizeModifier = mode ? " size=\"+3\"" : "";
    	// In stream mode the gray equals sign also gets the +3 size, matching fontSizeModifier.
    	assign = mode ? "<font color=\"#D3D3D3\" size=\"+3\">=</font>" : "<font color=\"#D3D3D3\">=</font>";
    	cssAssign = mode ? "<font  color=\"#D3D3D3\" size=\"+3\">=</font>" : "<font color=\"#D3D3D3\">=</font>";
	}
	
	@Override
	public String format(TRAssignment node, String declaration, String value, String unit, String scope, boolean readOnly, String pushOption) {
		// The assignment is built as declaration, equals sign, value and an optional unit. Unlike
		// the parent, this override has no addTags branch, so the span markup of
		// formatAssignmentTag is not produced here.
		StringBuilder sb = new StringBuilder(formatDeclarationValue(scope, declaration, value, readOnly));
		sb.append("</font></b></i>");
		sb.append(assign);
		sb.append(formatExpressionValue(scope, value, readOnly, pushOption));
		if (unit != null)
			sb.append(" <font color=\"#F5DEB3\"").append(fontSizeModifier).append(">").append(unit).append("</font>");
		return sb.toString();
	}

	@Override
	protected String formatExpressionValue(String structure, String value, boolean readOnly, String pushOption) {
		// Read-only values go through the parent, which still honors addTags.
		if (readOnly)
			return super.formatExpressionValue(structure, value, readOnly, pushOption);
		// The link target carries the value with its push option applied, while the visible text
		// has modifiers and format characters removed.
		return new StringBuilder(getFontColorTag(value, readOnly, pushOption)).append("<a href=\"param:")
				.append(structure)
				.append("=")
				.append(Variable.formatWithPushValue(value, pushOption))
				.append("\" style=\"text-decoration:none\">")
				.append(Variable.removeModifiersAndFormatCharacters(value))
				.append("</a></font></b>").toString();
	}

	@Override
	protected String formatDeclarationValue(String structure, String declaration, String value, boolean readOnly) {
		if (readOnly)
			return "<i><b><font color=\"#00FF00\"" + fontSizeModifier + ">" + declaration + "</font></b></i>";
		return new StringBuilder("<i><b>").append("<a href=\"param:")
				.append(structure)
				.append("=")
				.append(value)
				.append("\" style=\"text-decoration:none\">")
				.append("<font color=\"#00FF00\"").append(fontSizeModifier).append(">").append(declaration).append("</font></a></b></i>").toString();
	}

	@Override
	public String format(TRUnit node, String unit) {
		return "<font color=\"#F5DEB3\"" + fontSizeModifier + ">" + unit + "</font>";
	}
	
	@Override
	protected String getFontColorTag(String value, boolean readOnly, String pushOption) {
		StringBuilder sb = new StringBuilder("<b><font color=");
		// An empty value skips every rule and takes the default color.
		if (value.length() > 0) {
			char c = value.charAt(value.length() - 1);
			if (pushOption != null)
				sb.append("\"#800080\"");
			else if (c == '!')
				sb.append("\"#DC143C\"");
			else if (c == '~')
				sb.append("\"#DAA520\"");
			else if (readOnly)
				sb.append("\"#D3D3D3\"");
		}
		
		// The prefix alone is 15 characters long, so a length under 16 means no rule above
		// appended a color, and sky blue is used.
		if (sb.length() < 16) {
			sb.append("#87CEEB");
		}
		sb.append(fontSizeModifier);
		sb.append(">");
		return sb.toString();
	}
	
	@Override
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
				return "#D3D3D3";
		}
		
		// Unlike getFontColorTag, the fallback here is light gray, not sky blue.
		return "#D3D3D3";
	}

	@Override
	protected String getHeaderFontColor(String header, int errors, int warnings) {
		// Errors take precedence over warnings; with neither, the header is still wrapped in light
		// gray, whereas the parent returns it bare.
		if (errors > 0)
			return new StringBuilder("<font color=\"#DC143C\"").append(fontSizeModifier).append(">").append(header).append("</font>").toString();
		else if (warnings > 0)
			return new StringBuilder("<font color=\"#DAA520\"").append(fontSizeModifier).append(">").append(header).append("</font>").toString();
		
		return new StringBuilder("<font color=\"#D3D3D3\"").append(fontSizeModifier).append(">").append(header).append("</font>").toString();
	}
	
	@Override
	public void prepend(OutputStream out, String entry, int option) {
		try {
			out.write("<html><head>".getBytes());
			// Sets a black background with light gray text and sky blue links; an IOException from
			// the stream is caught and ignored.
			out.write("</head><body bgcolor=\"black\" text=\"LightGray\" link=\"SkyBlue\" vlink=\"SkyBlue\" alink=\"SkyBlue\">".getBytes());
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
}
