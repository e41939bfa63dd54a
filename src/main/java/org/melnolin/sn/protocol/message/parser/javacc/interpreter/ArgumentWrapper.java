/*
 * Tags a found argument so visits can tell it from ordinary results; type holds the argument
 * node's text.
 */
package org.melnolin.sn.protocol.message.parser.javacc.interpreter;

public class ArgumentWrapper{
  public final String type;
  public final Object value;
  ArgumentWrapper(String name, Object value){
    type=name;
    this.value=value;
  }
}
