/*
 * Declares one visit overload per parse-tree node class so that a tree walker can act by node
 * type. A node's jjtAccept dispatches to the overload for its class, data travels down each call,
 * and whatever a visit returns travels back to the parent's visit. ArgumentInterpreter uses that
 * return path to stop a search once an ArgumentWrapper comes back.
 */
package org.melnolin.sn.protocol.message.parser.javacc;

public interface ParserVisitor{

  /**
   * Catch-all for nodes whose static type is the base SimpleNode; ArgumentInterpreter answers null
   * here, so such nodes never end its search.
   */
  public Object visit(SimpleNode node, Object data);

  public Object visit(TRDescription node, Object data);

  public Object visit(TRDataStructure node, Object data);

  public Object visit(TRAssignment node, Object data);

  public Object visit(TRUnit node, Object data);

  public Object visit(TRDataStructureEnd node, Object data);

  public Object visit(TRDeclaration node, Object data);

  public Object visit(TRGeneralExpression node, Object data);

  public Object visit(TRExpression node, Object data);

  public Object visit(TRTextFormat node, Object data);

  public Object visit(TRHyperLink node, Object data);

  public Object visit(TRTextSegment node, Object data);

  public Object visit(TREquation node, Object data);

  public Object visit(TRList node, Object data);

  public Object visit(TRCrossReference node, Object data);

  /**
   * Operator nodes from OR down to Power each get their own overload, so a visitor can evaluate
   * them or, as ArgumentInterpreter does, only scan their operands.
   */
  public Object visit(TROR node, Object data);

  public Object visit(TRXOR node, Object data);

  public Object visit(TRAND node, Object data);

  public Object visit(TRShift node, Object data);

  public Object visit(TRAdd node, Object data);

  public Object visit(TRMultiply node, Object data);

  public Object visit(TRPower node, Object data);

  public Object visit(TRDerivate node, Object data);

  public Object visit(TRFunction node, Object data);

  public Object visit(TRInteger node, Object data);

  public Object visit(TRFloat node, Object data);

  public Object visit(TRPrecision node, Object data);

  public Object visit(TRTextEntry node, Object data);

  public Object visit(TRTextEntryLite node, Object data);

  public Object visit(TRTextPart node, Object data);

  public Object visit(TRDataStructureBegin node, Object data);

  public Object visit(TRTextPartLite node, Object data);

  /**
   * Arguments are the leaves where message data is read; ArgumentInterpreter counts them in visit
   * order to find the wanted one.
   */
  public Object visit(TRArgument node, Object data);

  public Object visit(TROption node, Object data);

  /**
   * The device node serves as the root that ArgumentInterpreter starts from; a cross-reference
   * restarts a search from the session's root node.
   */
  public Object visit(TRDevice node, Object data);

}
