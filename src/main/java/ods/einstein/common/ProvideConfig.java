/*
 * Loads key/value settings from config.properties in the working directory into a static map that
 * getProperties shares. init must run before readers expect entries; a missing or unreadable file
 * is only logged.
 */
package ods.einstein.common;

import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Properties;
import java.util.stream.Collectors;

import kernel.core.logger.engine.LogHelper;

public class ProvideConfig {

    private static final HashMap<String, String> propMap = new HashMap<>();

    public static HashMap<String, String> getProperties() {
        return propMap;
    }


    public static enum POST_PARAM {
        startDate,
        sentRatePerUnit,
        inboundRatePerUnit,
        unit,
        duration,
        extensions,
    }

    public static void init() {

        Properties properties = new Properties();
        FileReader reader = null;

        try {
            reader = new FileReader("config.properties");
            properties.load(reader);

        } catch (FileNotFoundException e) {
            // After either error, properties stays empty or partly loaded, so the following putAll
            // adds nothing or only the entries read so far.
            LogHelper.error("Cannot found properties file", e);
        } catch (IOException e) {
            LogHelper.error("Cannot load properties file", e);
        }

        // putAll adds to existing entries, so repeated init calls overwrite matching keys and keep
        // the rest.
        propMap.putAll(properties.entrySet().stream().collect(Collectors.toMap(e -> e.getKey().toString(), e -> e.getValue().toString())));

        LogHelper.debug("prop map:"+propMap);
    }
}
