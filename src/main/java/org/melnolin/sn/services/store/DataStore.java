/*
 * Defines the storage contract for properties and log entries that concrete stores implement, plus
 * two shared helpers built only on those abstract calls. getFormattedPropertyList turns the
 * getPropertyList result into a JSON array string, and parseParameters turns request parameters
 * into typed QueryParameter filters, each with a comparison operator.
 */
package org.melnolin.sn.services.store;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.melnolin.sn.services.logging.LogEntry;

public abstract class DataStore implements PropertiesCallable {
  @Override
  public abstract boolean setProperty(String name, String value, String setProperties);
  @Override
  public abstract String getProperty(String resource_id, String name, Map<String, String> params);
  @Override
  public abstract String[] getPropertyList(String resource_id);
  
  // Custom methods
  public abstract long getPropertyCount();  // how many properties
  public abstract long getLogCount();   // how many stored log entries
  
  public abstract String getStorageStatus();  // return short description
  
  public abstract void saveLogs(LogEntry[] logs);
  public abstract LogEntry[] getLogs(long from, long to, int start, String category, String source, String target, String query);
  public abstract int deleteLogs(long from, long to);

  // Helpers
  public String getFormattedPropertyList(String resource_id) {
    String[] data=getPropertyList(resource_id);
    ObjectMapper mapper = new ObjectMapper();
    ArrayNode array=mapper.createArrayNode();
    for (String entry:data)
      array.add(entry);
    
    return array.toString();
  }
  
  public List<QueryParameter> parseParameters(Map<String, String> params) {
    ArrayList<QueryParameter> list = new ArrayList<QueryParameter>();
    
    for (Map.Entry<String, String> entry:params.entrySet()) {
      String value=entry.getValue();
      String name=entry.getKey();
      // A value such as "ge-10" becomes an operator filter: the first two characters are the
      // operator and everything after the dash is the operand. This branch is tested first, so a
      // prefixed "from" or "to" is handled here. The length check means "eq-" alone falls through.
      if (value.length()>3 && (value.startsWith("eq-") || value.startsWith("ne-")||
                               value.startsWith("gt-") || value.startsWith("ge-") ||
                               value.startsWith("lt-") || value.startsWith("le-"))) {
        String op=value.substring(0, 2);
        String val=value.substring(3);
        Serializable pval=val;
        // The operand is typed by trial: true or false in any case becomes a Boolean, then Long,
        // then Double, else it stays a String. So "ge-10" gives Long 10, "lt-2.5" gives Double
        // 2.5, and "eq-abc" gives "abc".
        if (val.equalsIgnoreCase("true") || val.equalsIgnoreCase("false"))
          pval=Boolean.parseBoolean(val);
        else {
          try {
            pval=Long.parseLong(val);
          }
          catch (NumberFormatException e) {
            try {
              pval=Double.parseDouble(val);
            }
            catch (NumberFormatException e1) {
            }
          }
        }
        list.add(new QueryParameter(entry.getKey(), pval, op));
      }
      else if (name.equals("from")) {
          // Without a prefix, from is a lower bound: "first" or "start" map to 0, an int is used
          // as is, and anything else is dropped.
          if (value.equals("first") || value.equals("start"))
            list.add(new QueryParameter(name, 0, "ge"));
          else {
            try {
              int parsed=Integer.parseInt(value);
              list.add(new QueryParameter(name, parsed, "ge"));
            }
            catch (NumberFormatException e) {
            }
        }
      }
      else if (name.equals("to")) {
        if (value.equals("last") || value.equals("end"))
          list.add(new QueryParameter(name, -1, "le"));
        else {
          try {
            int parsed=Integer.parseInt(value);
            list.add(new QueryParameter(name, parsed, "le"));
          }
          catch (NumberFormatException e) {
          }
        }
      }
      else if (name.equals("limit")) {
        // to and limit follow the same pattern ("last" or "end" give -1). Other unprefixed names
        // produce no parameter.
        try {
          int parsed=Integer.parseInt(value);
          list.add(new QueryParameter(name, parsed, "eq"));
        }
        catch (NumberFormatException e) {
        }
      }
    }
    
    return list;
  }
}
