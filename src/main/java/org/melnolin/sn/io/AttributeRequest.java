/*
 * Names an attribute to fetch, with the device and parameter names held under the two property
 * keys.
 */
package org.melnolin.sn.io;

import java.util.Properties;

public class AttributeRequest {
  public static final String DEVICE_NAME = "device_name";
  public static final String PARAMETER_NAME = "parameter_name";

  public String attribute;
  public Properties parameters = new Properties();

  public AttributeRequest(String attributeName) {
    attribute = attributeName;
  }
}
