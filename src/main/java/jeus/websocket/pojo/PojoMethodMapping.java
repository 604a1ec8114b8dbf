package jeus.websocket.pojo;

import javax.websocket.Decoder;
import javax.websocket.DeploymentException;

/**
 * The annotated methods of a POJO endpoint class, validated at deployment.
 */
public class PojoMethodMapping {

    public PojoMethodMapping(Class<?> clazzPojo, Class<? extends Decoder>[] decoderClazzes) throws DeploymentException {
        throw new UnsupportedOperationException();
    }
}
