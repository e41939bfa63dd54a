/*
 * Rendering contract for output built from the parse tree. Each format overload receives a node of
 * one kind with the text produced so far and returns the formatted text, while prepend and append
 * write to a stream instead of returning a string. formatTable builds one string from a list of
 * TableEntry columns, and setStreamMode switches the implementation between stream and non-stream
 * output.
 */
package org.melnolin.sn.protocol.message.parser.javacc.interpreter;

import java.io.OutputStream;
import java.util.List;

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

public interface Format{



  public String format(TRDevice node, String str);
  public String format(TRTextSegment node, String str);
  /**
   * start and end bound the part of str that the text format applies to.
   */
  public String format(TRTextFormat node, String str, int start, int end);
  public String format(TRHyperLink node, String str);
  public String format(TRDescription node, String str);
  public String format(TRGeneralExpression node, String str);
  public String format(TRUnit node, String str);
  public String format(TRDeclaration node, String str);
  /**
   * The assignment overload receives its pieces separately, along with a flag for spacing between
   * them.
   */
  public String format(TRAssignment node, String start, String param, String end, String derivate, boolean spaces, String str);
  public String format(TRTextPart node, String str);
  public String format(TRTextEntry node, String str);
  /**
   * count tells how many times str is written, before or after the content.
   */
  public void prepend(OutputStream out, String str, int count);
  public void append(OutputStream out, String str, int count);
  public String formatTable(List<TableEntry> columns, boolean headers);
  public void setStreamMode(boolean isStream);
}
