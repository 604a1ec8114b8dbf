/*
 * Stand-in for the host's message registry: gives each catalogue entry a code unique across all
 * catalogues and registers its text.
 */
package jeus.util;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.concurrent.atomic.AtomicInteger;

import jeus.util.message.JeusMessageBundles;

public class ErrorMsgManager {

    private static final AtomicInteger NEXT_CODE = new AtomicInteger(1);

    public static void init(Class<?> catalogue) {
        for (Field field : catalogue.getDeclaredFields()) {
            int modifiers = field.getModifiers();
            if (field.getType() != int.class || !Modifier.isStatic(modifiers) || Modifier.isFinal(modifiers)
                    || !field.getName().matches("_\\d+")) {
                continue;
            }
            try {
                String text = (String) catalogue.getField(field.getName() + "_MSG").get(null);
                int code = NEXT_CODE.getAndIncrement();
                field.setInt(null, code);
                JeusMessageBundles.register(code, text);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
