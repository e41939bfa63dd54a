/*
 * Holds one adapter configuration read from JSON: an adapter type plus every field of the JSON
 * object as a string parameter. parseEntry builds it, taking the type from the "type" field and
 * falling back to UART when that field is missing or unrecognized; accessors then read single
 * parameters such as the description.
 */
package org.melnolin.sn.protocol.phy;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AdapterEntry
{
    private static final String FIELD_ADAPTER_TYPE = "type";
    public static final String FIELD_DESCRIPTION = "description";
    private static final Logger logger = LogManager.getLogger(AdapterEntry.class);
    private final AdapterType type;
    private Map<String, String> adapterParameters;

    public AdapterEntry(AdapterType type, Map<String, String> parameters)
    {
        this.type = type;
        setParameters(parameters);
    }

    private static AdapterType parseType(JsonNode node)
    {
        JsonNode parametersNode = node.get(FIELD_ADAPTER_TYPE);
        if (parametersNode != null)
        {
            return AdapterType.parseType(parametersNode.asText());
        }
        return null;
    }

    /**
     * The "type" field is kept among the parameters as well, and an empty object yields null
     * instead of an entry. Example: {"type":"usb","description":"x"} gives USB with both fields as
     * parameters, while {"description":"x"} gives UART.
     */
    public static AdapterEntry parseEntry(JsonNode node)
    {
        Map<String, String> params = new HashMap<>();
        Iterator<Map.Entry<String, JsonNode>> nodes = node.fields();
        AdapterType type = parseType(node);

        if (type == null)
        {
            type = AdapterType.UART;
        }

        while (nodes.hasNext())
        {
            Map.Entry<String, JsonNode> entry = nodes.next();
            // Values are stored through asText, so a number such as 9600 is kept as "9600".
            params.put(entry.getKey(), entry.getValue().asText());
        }

        if (params.size() > 0)
        {
            return new AdapterEntry(type, params);
        }
        else
            return null;
    }

    public AdapterType getType()
    {
        return type;
    }

    public Map<String, String> getParameters()
    {
        return adapterParameters;
    }

    /**
     * The map is stored as given, so later changes to it show up in this entry.
     */
    public void setParameters(Map<String, String> params)
    {
        adapterParameters = params;
    }

    public String getParameter(String parameter)
    {
        return adapterParameters.get(parameter);
    }

    public String getDescription()
    {
        return adapterParameters.get(FIELD_DESCRIPTION);
    }

    @Override
    public String toString()
    {
        return "AdapterEntry{" + "type=" + type + ", adapterParameters=" + adapterParameters + '}';
    }
}
