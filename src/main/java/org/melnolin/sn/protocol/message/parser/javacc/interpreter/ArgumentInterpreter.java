/*
 * Searches the parse tree for one argument of one message and returns its value. Visits descend in
 * child order while TRArgument nodes are counted and their bytes consumed from argIndex; the
 * argument whose count and message match comes back as an ArgumentWrapper, which every container
 * visit returns at once, ending the walk. A cross-reference starts a nested interpreter on the
 * session's root, linked through caller so that a reference loop ends with null. init must run
 * before a walk.
 */
package org.melnolin.sn.protocol.message.parser.javacc.interpreter;

import java.io.Serializable;

import org.melnolin.sn.protocol.message.parser.DeviceCallable;
import org.melnolin.sn.protocol.message.parser.javacc.SNPNode;
import org.melnolin.sn.protocol.message.parser.javacc.SimpleNode;
import org.melnolin.sn.protocol.message.parser.javacc.TRAND;
import org.melnolin.sn.protocol.message.parser.javacc.TRAdd;
import org.melnolin.sn.protocol.message.parser.javacc.TRArgument;
import org.melnolin.sn.protocol.message.parser.javacc.TRAssignment;
import org.melnolin.sn.protocol.message.parser.javacc.TRCrossReference;
import org.melnolin.sn.protocol.message.parser.javacc.TRDataStructure;
import org.melnolin.sn.protocol.message.parser.javacc.TRDataStructureEnd;
import org.melnolin.sn.protocol.message.parser.javacc.TRDeclaration;
import org.melnolin.sn.protocol.message.parser.javacc.TRDescription;
import org.melnolin.sn.protocol.message.parser.javacc.TRDevice;
import org.melnolin.sn.protocol.message.parser.javacc.TRExpression;
import org.melnolin.sn.protocol.message.parser.javacc.TRGeneralExpression;
import org.melnolin.sn.protocol.message.parser.javacc.TRMultiply;
import org.melnolin.sn.protocol.message.parser.javacc.TROR;
import org.melnolin.sn.protocol.message.parser.javacc.TRPrecision;
import org.melnolin.sn.protocol.message.parser.javacc.TRShift;
import org.melnolin.sn.protocol.message.parser.javacc.TRTextFormat;
import org.melnolin.sn.protocol.message.parser.javacc.TRTextSegment;
import org.melnolin.sn.protocol.message.parser.javacc.TRUnit;
import org.melnolin.sn.protocol.message.parser.javacc.TRXOR;

class ArgumentInterpreter extends MessageInterpreter{

  /**
   * Target message id and 1-based argument position within that message.
   */
  int msgNumber;
  int argNumber;

  /**
   * Arguments seen so far in the current description; reset at each description.
   */
  int currentArgNumber;

  /**
   * The interpreter whose cross-reference created this one; null for the outermost search.
   */
  private ArgumentInterpreter caller;

  /**
   * Walks the caller chain for an interpreter already looking for the same pair. Example: a search
   * for (3,2) that meets a reference to (5,1), which in turn refers to (3,2), finds the match and
   * gets null instead of recursing forever.
   */
  private boolean resolving(int msgId, int argId) {
    for(ArgumentInterpreter a=this; a!=null; a=a.caller) {
      if(a.msgNumber==msgId && a.argNumber==argId) return true;
    }
    return false;
  }

  /**
   * Obtain the specific argument from the given message.
   * @param session
   * @param msgNumber
   * @param argNumber
   */
  public void init(DeviceCallable session, int msgNumber, int argNumber) {
    sessionCB=session;
    this.msgNumber=msgNumber;
    this.argNumber=argNumber;
    argIndex=0;
    currentArgNumber=0;
    currentMsg=0;
  }

  @Override
  public Object visit(SimpleNode node, Object data) {
    return null;
  }

  @Override
  public Object visit(TRDevice node, Object data) {
    Object result;
    // Only description and data-structure children are visited; other device children cannot yield
    // the argument.
    for(int i=0; i<node.jjtGetNumChildren(); i++) {
      if(  node.jjtGetChild(i) instanceof TRDescription ||  node.jjtGetChild(i) instanceof TRDataStructure    ) {
        result=node.jjtGetChild(i).jjtAccept(this, data);
        if(result!=null && result instanceof ArgumentWrapper) return result;
      }
    }
    return null;
  }


  @Override
  public Object visit(TRDescription node, Object data) {
    Object result;
    int id=node.getID();
    // Tells the inherited setup which message is being read and whether it is the target one.
    this.initArgs(id, id==msgNumber, true,false);
    // Restarting the count here makes argNumber a position inside one message, not across the
    // device.
    currentArgNumber=0;

    for(int i=0; i<node.jjtGetNumChildren(); i++) {
      result=node.jjtGetChild(i).jjtAccept(this, data);
      if(result!=null && result instanceof ArgumentWrapper) return result;
    }
    return null;
  }
  @Override
  public Object visit(TRDataStructure node, Object data) {
    Object result;
    for(int i=0; i<node.jjtGetNumChildren(); i++) {
      result=node.jjtGetChild(i).jjtAccept(this, data);
      if(result!=null && result instanceof ArgumentWrapper) return result;
    }
    return null;
  }


  @Override
  public Object visit(TRAssignment node, Object data) {
    Object result;
    for(int i=0; i<node.jjtGetNumChildren(); i++) {
      result=node.jjtGetChild(i).jjtAccept(this, data);
      if(result!=null && result instanceof ArgumentWrapper) return result;
    }
    return null;
  }

  @Override
  public Object visit(TRUnit node, Object data) {
    // Unit, declaration, text-format, text-segment and structure-end nodes return null without
    // visiting children, so no argument below them is counted.
    return null;
  }

  @Override
  public Object visit(TRDeclaration node, Object data) {
    return null;
  }

  @Override
  public Object visit(TRGeneralExpression node, Object data) {
    // Only the first TRExpression child is visited, and its result is returned even when it is not
    // a wrapper.
    for(int i=0; i<node.jjtGetNumChildren(); i++) {
      if( node.jjtGetChild(i) instanceof TRExpression) return node.jjtGetChild(i).jjtAccept(this, data);
    }
    return null;
  }

  @Override
  public Object visit(TRExpression node, Object data) {
    Object result;
    for(int i=0; i<node.jjtGetNumChildren(); i++) {
      result=node.jjtGetChild(i).jjtAccept(this, data);
      if(result!=null && result instanceof ArgumentWrapper) return result;
    }
    return null;
  }

  @Override
  public Object visit(TRTextFormat node, Object data) {
    return null;
  }

  @Override
  public Object visit(TRTextSegment node, Object data) {
    return null;
  }

  @Override
  public Object visit(TRDataStructureEnd node, Object data) {
    return null;
  }



  @Override
  public Object visit(TRCrossReference node, Object data) {
    Object res, res2;
    // Child 0 gives the message id and child 1 the argument position; only Operands holding
    // Integers lead to a lookup, and a String result ends it with null.
    if( node.jjtGetNumChildren()<1 ) return null;

    res=node.jjtGetChild(0).jjtAccept(this, data);
    SNPNode root = sessionCB.getRootParseNode();

    if(res instanceof String) {
      return null;
    }

    if(res instanceof Operand  && ((Operand)res).getValue() instanceof Integer) {

      if(node.jjtGetNumChildren()>=2) {
        res2=node.jjtGetChild(1).jjtAccept(this, data);
        if(res2 instanceof Operand  && ((Operand)res2).getValue() instanceof Integer) {
          int msgId=(Integer)(((Operand)res).getValue());
          int argId=  (Integer) (((Operand)res2).getValue());
          // Example: children 4 and 2 start a fresh interpreter searching argument 2 of message 4
          // from the root. Its wrapper is unwrapped, so the outer search gets a plain value and
          // does not stop as if it had found its own target.
          if(!resolving(msgId, argId)) {
            ArgumentInterpreter argInter= new ArgumentInterpreter();
            argInter.caller=this;
            argInter.init(sessionCB, msgId, argId );
            Object result;
            if(root!=null) {
              result = root.jjtAccept(argInter, null);
              if (result instanceof ArgumentWrapper) return ((ArgumentWrapper) result).value;
              else return result;
            }
          }

        }
      }
    }
    return null;
  }


  /**
   * No arithmetic here; operands are visited only so that an argument inside an expression can
   * still be found.
   */
  @Override
  public Object visit(TROR node, Object data) {
    Object d;
    for(int i=0; i< node.jjtGetNumChildren(); i++) {
      d = node.jjtGetChild(i).jjtAccept(this, data);
      if(d instanceof ArgumentWrapper) return d;
    }
    return null;
  }
  @Override
  public Object visit(TRXOR node, Object data) {
    Object d;
    for(int i=0; i< node.jjtGetNumChildren(); i++) {
      d = node.jjtGetChild(i).jjtAccept(this, data);
      if(d instanceof ArgumentWrapper) return d;
    }
    return null;
  }
  @Override
  public Object visit(TRAND node, Object data) {
    Object d;
    for(int i=0; i< node.jjtGetNumChildren(); i++) {
      d = node.jjtGetChild(i).jjtAccept(this, data);
      if(d instanceof ArgumentWrapper) return d;
    }
    return null;
  }
  @Override
  public Object visit(TRShift node, Object data) {
    Object d;
    for(int i=0; i< node.jjtGetNumChildren(); i++) {
      d = node.jjtGetChild(i).jjtAccept(this, data);
      if(d instanceof ArgumentWrapper) return d;
    }
    return null;
  }
  @Override
  public Object visit(TRAdd node, Object data) {
    Object d;
    for(int i=0; i< node.jjtGetNumChildren(); i++) {
      d = node.jjtGetChild(i).jjtAccept(this, data);
      if(d instanceof ArgumentWrapper) return d;
    }
    return null;
  }
  @Override
  public Object visit(TRMultiply node, Object data) {
    Object d;
    for(int i=0; i< node.jjtGetNumChildren(); i++) {
      d = node.jjtGetChild(i).jjtAccept(this, data);
      if(d instanceof ArgumentWrapper) return d;
    }
    return null;
  }

  @Override
  public Object visit(TRArgument node, Object data) {
    currentArgNumber++;
    int len;

    // Length comes from the argument's own text, and the offset advances for every argument,
    // target or not, so later reads start at the right byte. Example: lengths 2 and 4 give reads
    // at 0 and then 2 for the second argument.
    len=argLength(node.toString());
    Serializable arg=fetchArg(argIndex, len, node.toString());
    argIndex+=len;
    double accuracy=Double.NaN;

    if(node.jjtGetNumChildren()>0) {
      // A leading precision child must return a Double; without one the accuracy stays NaN.
      if(node.jjtGetChild(0) instanceof TRPrecision) accuracy= (Double) node.jjtGetChild(0).jjtAccept(this, data);
    }

    // A null fetch is not a match, so the search goes on.
    if(currentArgNumber==argNumber && currentMsg==msgNumber &&  arg!=null) {
      // The timestamp of the match is taken from the session's last update for that message.
      argTimestamp=sessionCB.getLastUpdated(currentMsg);
      return new ArgumentWrapper(node.toString(), new Operand(arg,0.5, accuracy  ));
    }
    else return null;
  }


}
