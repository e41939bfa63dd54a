/*
 * Declares a configuration store organised around named presets, each keyed by a tag, that carry
 * communication settings and several per-preset on/off modes, beside free-standing misc values
 * addressed by a value tag. The misc getters take a default that callers get back when nothing is
 * stored, while the preset flag getters take none. Storage and lookup rules belong to whichever
 * class implements it.
 */
package org.melnolin.utilities.config;

import java.io.IOException;
import java.util.List;

import org.melnolin.sn.protocol.phy.SerialDriverSettings;

public interface PresetConfig {
    public String[] getPresets();
    /**
     * Returns only the serial driver settings for a preset key, whereas getPreset returns the
     * whole entry with its adapter.
     */
    public SerialDriverSettings getCommunicationPreset(String key);
    public PresetEntry getPreset(String key);
    public void setCommunicationPreset(SerialDriverSettings settings);
    public void addPreset(String tag, String port_name);
    public void setDumpSNPmode(String tag, boolean enabled);
    public boolean getDumpSNPmode(String tag);
    public void setDumpDataMode(String tag, boolean enabled);
    public boolean getDumpDataMode(String tag);
    public void setEchoMode(String tag, boolean enabled);
    public boolean getEchoMode(String tag);
    public void setCRCMode(String tag, boolean enabled);
    public boolean getCRCMode(String tag);
    public void setHeartbeatPingMode(String tag, boolean enabled);
    public boolean getHeartbeatPingMode(String tag);
    public void setAttachStreamProtocol(String tag, boolean enabled);
    public boolean getAttachStreamProtocol(String tag);
    public void setMiscIntegerValue(String value_tag, int value);
    public int getMiscIntegerValue(String value_tag, int default_value);
    public void setMiscStringValue(String value_tag, String value);
    public String getMiscStringValue(String value_tag, String default_value);
    public void setMiscArrayValue(String value_tag, String[] value_array);
    public void setMiscArrayValue(String value_tag, List<String> value_list);
    public String[] getMiscArrayValue(String value_tag, String default_value[]);
    public String getMiscNode(String value_tag);
    /**
     * The only setter declared to throw IOException, so callers must be ready for a failed write
     * here.
     */
    public void setMiscNode(String tag, String value_tag) throws IOException;
    public void setMiscBooleanValue(String value_tag, boolean value);
    public boolean getMiscBooleanValue(String value_tag, boolean def_value);
    public void setTimestamp(String value_tag, long value);
    public long getTimestamp(String value_tag);
    
    public void clearPresets();
    public void removePreset(String preset);
    public void setBoolean(String key, String key2, boolean value);
    /**
     * The last argument is passed in alongside the two keys, presumably as a fallback, matching
     * the default-taking misc getters.
     */
    public boolean getBoolean(String key, String key2, boolean value);
    public void setInteger(String key, String key2, int value);
    public int getInteger(String key, String key2, int value);
}
