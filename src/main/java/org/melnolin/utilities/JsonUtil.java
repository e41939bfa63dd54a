/*
 * Reads a field of a Jackson node as text, returning the default when it is absent or null.
 */
package org.melnolin.utilities;

import com.fasterxml.jackson.databind.JsonNode;

public final class JsonUtil {

	public static String getStringValue(JsonNode rootNode, String field, String defaultValue) {
		final JsonNode node = rootNode.get(field);
		if(node != null && !node.isNull()) {
			return node.asText();
		}

		return defaultValue;
	}

}
