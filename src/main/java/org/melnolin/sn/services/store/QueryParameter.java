/*
 * Holds one filter condition, made of a field name, an expected value and an operator, and tests
 * stored values against it. compare(Object) supports eq and ne for Strings and Booleans, and eq,
 * ne, lt, le, gt and ge for Numbers. compare(Number, Number) orders mixed numeric types by
 * widening. A null input, mismatched types, an unknown operator or an unsupported number pair all
 * yield false.
 */
package org.melnolin.sn.services.store;

import java.io.Serializable;
import java.util.Comparator;

public class QueryParameter implements Comparator<Number> {

  public String param;
  public Serializable value;
  public String operator;

  public QueryParameter(String param, Serializable value, String operator) {
    this.param = param;
    this.value = value;
    this.operator = operator;
  }

  /**
   * The tested object is the left operand, so "lt" means object < value. Example: value 10,
   * operator "gt", object 12 gives compare(12, 10) > 0, so true.
   */
  public boolean compare(Object object) {
    if (object == null) {
      return false;
    }
    if (value instanceof String && object instanceof String) {
      boolean res = ((String) value).equals((String) object);
      return (operator.equals("eq") && res) || (operator.equals("ne") && !res);
    }
    if (value instanceof Boolean && object instanceof Boolean) {
      boolean res = ((Boolean) value).booleanValue() == ((Boolean) object).booleanValue();
      return (operator.equals("eq") && res) || (operator.equals("ne") && !res);
    }
    if (value instanceof Number && object instanceof Number) {
      try {
        int res = compare((Number) object, (Number) value);
        if ((operator.equals("eq") && res == 0)
                || (operator.equals("ne") && res != 0)
                || (operator.equals("lt") && res < 0)
                || (operator.equals("le") && res <= 0)
                || (operator.equals("gt") && res > 0)
                || (operator.equals("ge") && res >= 0)) {
          return true;
        } else {
          return false;
        }
      } catch (NumberFormatException e) {
        return false;
      }
    }
    return false;

  }

  @Override
  public int compare(Number o1, Number o2) {
    if (o1 instanceof Long && o2 instanceof Integer) {
      return ((Long) o1).compareTo(((Integer) o2).longValue());
    }
    if (o1 instanceof Long && o2 instanceof Long) {
      return ((Long) o1).compareTo((Long) o2);
    }
    if (o1 instanceof Long && o2 instanceof Double) {
      return Double.valueOf(((Long) o1).doubleValue()).compareTo((Double) o2);
    }
    if (o1 instanceof Integer && o2 instanceof Integer) {
      return ((Integer) o1).compareTo((Integer) o2);
    }
    if (o1 instanceof Integer && o2 instanceof Long) {
      return Long.valueOf(((Integer) o1).longValue()).compareTo((Long) o2);
    }
    if (o1 instanceof Float && o2 instanceof Float) {
      return ((Float) o1).compareTo((Float) o2);
    }
    if (o1 instanceof Double && o2 instanceof Double) {
      return ((Double) o1).compareTo((Double) o2);
    }
    if (o1 instanceof Double && o2 instanceof Integer) {
      return ((Double) o1).compareTo(((Integer) o2).doubleValue());
    }
    if (o1 instanceof Double && o2 instanceof Long) {
      return ((Double) o1).compareTo(((Long) o2).doubleValue());
    }
    throw new NumberFormatException("Wrong number combination:");
  }
}
