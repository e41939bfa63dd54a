/*
 * Callback told which alias handler's alias list has just changed.
 */
package org.melnolin.sn.io;

public interface AliasChangeListener {
  void onAliasChange(AliasHandler source);
}
