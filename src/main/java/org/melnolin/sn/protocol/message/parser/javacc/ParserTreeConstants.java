/*
 * Numbers every parse-tree node kind and names it through jjtNodeName, so a node built with one of
 * these ids can report its kind by looking up that array. The ids are what SNPNode's constructors
 * receive.
 */
package org.melnolin.sn.protocol.message.parser.javacc;

public interface ParserTreeConstants
{
  public int JJTDESCRIPTION = 0;
  public int JJTDATASTRUCTURE = 1;
  /**
   * Id 2 is named "void" and has no TR class among the visit overloads in ParserVisitor.
   */
  public int JJTVOID = 2;
  public int JJTASSIGNMENT = 3;
  public int JJTUNIT = 4;
  public int JJTDATASTRUCTUREEND = 5;
  public int JJTDECLARATION = 6;
  public int JJTGENERALEXPRESSION = 7;
  public int JJTEXPRESSION = 8;
  public int JJTTEXTFORMAT = 9;
  public int JJTHYPERLINK = 10;
  public int JJTTEXTSEGMENT = 11;
  public int JJTEQUATION = 12;
  public int JJTLIST = 13;
  public int JJTCROSSREFERENCE = 14;
  public int JJTOR = 15;
  public int JJTXOR = 16;
  public int JJTAND = 17;
  public int JJTSHIFT = 18;
  public int JJTADD = 19;
  public int JJTMULTIPLY = 20;
  public int JJTPOWER = 21;
  public int JJTDERIVATE = 22;
  public int JJTFUNCTION = 23;
  public int JJTINTEGER = 24;
  public int JJTFLOAT = 25;
  public int JJTPRECISION = 26;
  public int JJTTEXTENTRY = 27;
  public int JJTTEXTENTRYLITE = 28;
  public int JJTTEXTPART = 29;
  public int JJTDATASTRUCTUREBEGIN = 30;
  public int JJTTEXTPARTLITE = 31;
  public int JJTARGUMENT = 32;
  public int JJTOPTION = 33;
  public int JJTDEVICE = 34;


  /**
   * Position equals the constant's value. For example, jjtNodeName[JJTCROSSREFERENCE] is
   * jjtNodeName[14], "CrossReference", so a new id needs its name at the matching index.
   */
  public String[] jjtNodeName = {
    "Description",
    "DataStructure",
    "void",
    "Assignment",
    "Unit",
    "DataStructureEnd",
    "Declaration",
    "GeneralExpression",
    "Expression",
    "TextFormat",
    "HyperLink",
    "TextSegment",
    "Equation",
    "List",
    "CrossReference",
    "OR",
    "XOR",
    "AND",
    "Shift",
    "Add",
    "Multiply",
    "Power",
    "Derivate",
    "Function",
    "Integer",
    "Float",
    "Precision",
    "TextEntry",
    "TextEntryLite",
    "TextPart",
    "DataStructureBegin",
    "TextPartLite",
    "Argument",
    "Option",
    "Device",
  };
}
