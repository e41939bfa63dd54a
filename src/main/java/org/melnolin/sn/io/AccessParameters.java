/*
 * Holds output option flags, a retry count and an optional attribute request, all off by default.
 */
package org.melnolin.sn.io;

public class AccessParameters {
  public boolean unit = false;
  public boolean accuracy = false;
  public boolean absolutePath = false;
  public boolean options = false;
  public int retry = 0;
  public AttributeRequest attributeRequest = null;
}
