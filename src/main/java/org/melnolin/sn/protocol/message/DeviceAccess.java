/*
 * Builds Properties filter sets from the short keys advanced, development and hidden, each set to
 * the string true. The three getters differ only in how many of those keys they include, and
 * includeArgs reads the args key back.
 */
package org.melnolin.sn.protocol.message;

import java.util.Properties;

public class DeviceAccess {

    public static final String DEVICE_DISPLAY_FILTER_ADVANCED_FIELD = "device_display_filter_advanced";
    public static final String DEVICE_DISPLAY_FILTER_DEVELOPMENT_FIELD = "device_display_filter_development";
    public static final String DEVICE_DISPLAY_FILTER_HIDDEN_FIELD = "device_display_filter_hidden";

    public static final String ADVANCED_FILTER = "advanced";
    public static final String DEVELOPMENT_FILTER = "development";
    public static final String HIDDEN_FILTER = "hidden";

    public static final String USE_CACHE = "use_cache";
    public static final String ARGS = "args";

    public static final String TRUE = "true";
    public static final String FALSE = "false";

    /**
     * Includes all three filters, the same set DeviceManager builds by hand before asking a device
     * for its variable tree.
     */
    public static Properties getFullFilters(){
        Properties params = new Properties();
        params.put(ADVANCED_FILTER, TRUE);
        params.put(DEVELOPMENT_FILTER, TRUE);
        params.put(HIDDEN_FILTER, TRUE);

        return params;
    }

    public static Properties getAdvancedDevelopmentFilters(){
        Properties params = new Properties();
        params.put(ADVANCED_FILTER, TRUE);
        params.put(DEVELOPMENT_FILTER, TRUE);

        return  params;
    }

    public static Properties getAdvancedFilters(){
        Properties params = new Properties();
        params.put(ADVANCED_FILTER, TRUE);

        return  params;
    }

    /**
     * True only when params is non-null, holds args, and its value equals true ignoring case, so
     * TRUE or True also count; a null map or a missing key gives false.
     */
    public static boolean includeArgs(Properties params){
        return params != null
                && params.containsKey(ARGS)
                && params.getProperty(ARGS).equalsIgnoreCase(TRUE);
    }
}
