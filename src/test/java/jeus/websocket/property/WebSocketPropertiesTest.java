/*
 * Checks that once default values are set and init runs with a null argument, the client request
 * buffer size entry holds 8192.
 */
package jeus.websocket.property;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class WebSocketPropertiesTest {

    @Test
    void initBindsTheEntryFieldToItsKey() {
        WebSocketProperties properties = new WebSocketProperties();
        properties.initDefaultValue();
        properties.init(null);
        assertEquals(Integer.valueOf(8192), properties.WEBSOCKET_CLIENT_REQUEST_BUFFER_SIZE.value);
    }
}
