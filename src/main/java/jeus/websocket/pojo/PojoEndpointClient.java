/*
 * Wraps a client-side POJO in an endpoint: the constructor fixes the instance, its method mapping
 * and empty path parameters, and onOpen passes straight to the shared open handling.
 */
package jeus.websocket.pojo;

import java.util.Collections;

import javax.websocket.Decoder;
import javax.websocket.DeploymentException;
import javax.websocket.EndpointConfig;
import javax.websocket.Session;

public class PojoEndpointClient extends PojoEndpointBase {

    public PojoEndpointClient(Object pojo, Class<? extends Decoder>[] decoders) throws DeploymentException {
        setPojo(pojo);
        // The mapping is built here from the POJO's own class and the given decoder classes, and
        // this can fail with DeploymentException.
        setMethodMapping(new PojoMethodMapping(pojo.getClass(), decoders));

        // Path parameters stay empty on this side, whereas the server endpoint reads them from
        // user properties.
        setPathParameters(Collections.emptyMap());
    }

    @Override
    public void onOpen(Session session, EndpointConfig config) {
        doOnOpen(session, config);
    }
}
