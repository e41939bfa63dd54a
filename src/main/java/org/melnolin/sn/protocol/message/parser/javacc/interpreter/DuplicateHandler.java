/*
 * Makes repeated names unique by appending _0, _1 and so on in visit order, while
 * DependencyHandler does the traversal. Declarations are collected per data structure and renamed
 * whenever a nested structure begins or a structure ends, then cleared. Structure names are
 * collected over the whole device, keyed with the current scope, and renamed after the device has
 * been visited.
 */
package org.melnolin.sn.protocol.message.parser.javacc.interpreter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.melnolin.sn.protocol.message.parser.DeviceCallable;
import org.melnolin.sn.protocol.message.parser.javacc.SNPNode;
import org.melnolin.sn.protocol.message.parser.javacc.TRDataStructure;
import org.melnolin.sn.protocol.message.parser.javacc.TRDataStructureEnd;
import org.melnolin.sn.protocol.message.parser.javacc.TRDeclaration;
import org.melnolin.sn.protocol.message.parser.javacc.TRDevice;

public class DuplicateHandler extends DependencyHandler {

  /**
   * Declarations of the structure being visited, keyed by the text DependencyHandler's declaration
   * visit returns.
   */
  private Map<String, List<SNPNode>> structureParameters=new HashMap<>();
  /**
   * Structure name nodes for the whole device, keyed by scope-qualified name.
   */
  private Map<String, List<SNPNode>> dataStructures=new HashMap<>();

  public DuplicateHandler(DeviceCallable session) {
    super(session);
  }

  @Override
  public Object visit(TRDeclaration node, Object data) {
    String res=super.visit(node, data).toString();
    List<SNPNode> entry = structureParameters.containsKey(res) ? structureParameters.get(res) : new ArrayList<>();
    entry.add(node);
    structureParameters.put(res, entry);
    return res;
  }

  @Override
  public Object visit(TRDevice node, Object data) {
    Object res=super.visit(node, data);
    processEntries(dataStructures);
    return res;
  }

  @Override
  public Object visit(TRDataStructure node, Object data) {
    // Flushes declarations gathered before this nested structure, so they are not mixed with those
    // inside it.
    processEntries(structureParameters);
    structureParameters.clear();
    String prefix=node.jjtGetChild(0).toString();
    // Scoping the key means equal names in different scopes are not counted as duplicates: two
    // structures "a" in scope "s" share key "s.a".
    if(currentScope!=null) prefix=currentScope+"."+prefix;
    List<SNPNode> entry = dataStructures.containsKey(prefix) ? dataStructures.get(prefix) : new ArrayList<>();
    entry.add((SNPNode) node.jjtGetChild(0)); // 0-index is variable name
    dataStructures.put(prefix, entry);
    return super.visit(node, data);
  }

  @Override
  public Object visit(TRDataStructureEnd nodeDataStructureEnd, Object data) {
    Object res=super.visit(nodeDataStructureEnd, data);
    processEntries(structureParameters);
    structureParameters.clear();
    return res;
  }

  // appends an index suffix to every node whose name occurs more than once
  private void processEntries(Map<String, List<SNPNode>> map){
    for (Map.Entry<String, List<SNPNode>> entry : map.entrySet()) {
      String name = entry.getKey();
      List<SNPNode> list = entry.getValue();
      if(list.size()>1) {
        for (int i = 0; i < list.size(); i++) {
          SNPNode node = list.get(i);
          // Example: two nodes with entry "a" become "a_0" and "a_1"; a name seen once keeps its
          // text.
          node.setEntry(node.toString() + "_" + Integer.toString(i));
        }
      }
      
    }
  }
  
}
