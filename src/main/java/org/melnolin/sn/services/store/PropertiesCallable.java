/*
 * Declares per-owner property operations: set, optionally appending to a list; get and delete with
 * query parameters; list property names; and delete all of an owner's properties.
 */
package org.melnolin.sn.services.store;

import java.util.Map;

public interface PropertiesCallable {

  public boolean setProperty(String ownerId, String propertyName, String data, boolean appendList);

  public boolean setProperty(String ownerId, String propertyName, String data);

  public String getProperty(String ownerId, String propertyName, Map<String, String> parameters);

  public String[] getPropertyList(String ownerId);

  public boolean deleteProperty(String ownerId, String propertyName, Map<String, String> parameters);

  public int deleteProperties(String ownerId);
}
