/*
 * Pairs a preset name, fixed at construction, with a replaceable adapter entry, and builds such
 * pairs from JSON.
 */
package org.melnolin.utilities.config;

import com.fasterxml.jackson.databind.JsonNode;

import org.melnolin.sn.protocol.phy.AdapterEntry;

public class PresetEntry {
    private final String name;
    private AdapterEntry adapter;
    
    private static final String FIELD_COMM_SETTINGS = "comm_settings";

    public PresetEntry(String name, AdapterEntry adapter) {
        this.name = name;

        this.setAdapter(adapter);
    }

    public String getName() {
        return this.name;
    }

    public void setAdapter(AdapterEntry adapter) {
        this.adapter = adapter;
    }

    public AdapterEntry getAdapter() {
        return this.adapter;
    }
    
    /**
     * Reads the comm_settings child of the node and hands it to AdapterEntry.parseEntry; returns
     * null instead of an entry when that parse yields null.
     */
    public static PresetEntry parseEntry(String name, JsonNode node) {
        JsonNode parms_node = node.get(FIELD_COMM_SETTINGS);
        if (node != null) {
            AdapterEntry entry = AdapterEntry.parseEntry(parms_node);
            if (entry != null) {
                return new PresetEntry(name, entry);
            }
        }
        return null;
    }
}
