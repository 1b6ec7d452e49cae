/*
 * Calls ProvideConfig.init and checks two of the loaded properties, host and user, against fixed
 * expected values.
 */
package ods.einstein.common;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class ProvideConfigTest {

    @Test
    void loadsTheShippedConfig() {
        ProvideConfig.init();
        assertEquals("http://localhost:8080", ProvideConfig.getProperties().get("host"));
        assertEquals("tester", ProvideConfig.getProperties().get("user"));
    }
}
