/*
 * Process-wide holder for the primary DataStore, reached through the lazily created getInstance.
 * Registering a non-null store enables storage, and disabling clears it. getDataStoreStatus
 * reports the enabled flag and the current time in seconds as a JSON string.
 */
package org.melnolin.sn.services.store;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import org.melnolin.utilities.NumUtil;

public class StoreManager {

  private static StoreManager instance;

  public static StoreManager getInstance() {
    if (instance == null) {
      instance = new StoreManager();
    }
    return instance;
  }

  public boolean isDataStoreEnabled() {
    return enabled;
  }

  public void disableDataStore() {
    enabled = false;
    primary_store = null;
  }

  public void registerPrimaryDataStore(DataStore store) {
    // A null store is ignored, so the previous store and flag stay unchanged.
    if (store != null) {
      primary_store = store;
      enabled = true;
    }
  }

  public DataStore getPrimaryDataStore() {
    return primary_store;
  }

  private StoreManager() {
  }

  public String getDataStoreStatus() {
    ObjectMapper mapper = new ObjectMapper();
    ObjectNode root = mapper.createObjectNode();
    root.put("enabled", isDataStoreEnabled());
    root.put("time", NumUtil.formatNumber((double) System.currentTimeMillis() / 1000, 3, false));
    return root.toString();
  }
  private boolean enabled = false;
  private DataStore primary_store;
}
