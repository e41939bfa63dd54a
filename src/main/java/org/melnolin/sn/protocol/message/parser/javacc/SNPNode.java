/*
 * Tree node carrying extra state for the message protocol: a message id, a display text, an
 * optional parameter name and an access mode. toString returns the display text, which
 * DuplicateHandler rewrites to make repeated names unique. jjtAddChild inserts at an index instead
 * of overwriting it, pushing later children right.
 */
package org.melnolin.sn.protocol.message.parser.javacc;

import org.melnolin.sn.protocol.message.Variable;

@SuppressWarnings("serial")
public class SNPNode extends SimpleNode{



  /**
   * -1 means no message id has been set.
   */
  private int messageId = -1;
  /**
   * Stays null until setEntry, so toString returns null for a node that never got an entry.
   */
  private String contents;
  private String parameterName = null;
  /**
   * Every node starts read-only until setAccess changes it.
   */
  private Variable.Access access = Variable.Access.READ_ONLY;



  public SNPNode(int i) {
    super(i);
  }


  public SNPNode(Parser p, int i) {
    super(p, i);
  }


  /***
   * @return messageId
   */
  public int getID(){
    return messageId;
  }

  public void setID(int messageId){
    this.messageId=messageId;
  }

  /***
   * Sets the entry text returned by toString().
   * @param entry the new entry text
   */
  public void setEntry(String entry){
    contents=entry;
  }

  public Variable.Access getAccess(){
    return access;
  }

  public void setAccess(Variable.Access access){
    this.access=access;
  }

  public String getName(){
    return parameterName;
  }

  public void setName(String name ) {
    this.parameterName = name;
  }


  @Override
  public void jjtAddChild(Node n, int i) {
    if (children == null) {
      children = new Node[i + 1];
    } else if (i >= children.length || children[i] != null) {
      // grow the array and shift the occupied tail one slot to the right
      int len = children.length > i ? children.length +1 : i+1;
      Node c[] = new Node[len];
      System.arraycopy(children, 0, c, 0, children.length > i+1 ? i : children.length);
      if(children.length > i) System.arraycopy(children, i, c, i+1, c.length - (i+1));
      children = c;
    }
    children[i] = n;
  }

  @Override
  public String toString() {
    return contents;
  }

}
