/*
 * Keeps typed setting entries in a map keyed by property name, and mirrors each one in a public
 * field. initDefaultValue creates the entries with their defaults and registers them in the map.
 * init then uses reflection to point every public PropertyEntry field at the map entry for the
 * name found through nameKeyMap. After that it applies deployment user properties, skipping
 * unknown keys and keys whose entry scope cannot be overridden at currentScope. The copy
 * constructor clones the map but leaves the fields null until init binds them.
 */
package jeus.websocket.property;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;

import jeus.util.logging.JeusLogger;
import jeus.util.message.JeusMessageBundles;
import jeus.util.properties.JeusBootstrapPropertyValues;
import jeus.websocket.logger.message.JeusMessage_WebSocketContainer;
import jeus.xml.binding.jeusDD.PropertiesType;
import jeus.xml.binding.jeusDD.PropertyType;

@SuppressWarnings("rawtypes")
public class WebSocketProperties {
    private static final JeusLogger logger = (JeusLogger) JeusLogger.getLogger("jeus.websocket.property");

    /**
     * Maps public field names to property keys; init looks fields up here by name, and a name
     * missing from this map binds its field to null.
     */
    static public final HashMap<String, Object> nameKeyMap = new HashMap<>();

    static public final String WEBSOCKET_CLIENT_REQUEST_BUFFER_SIZE_NAME = "jeus.websocket.client.requestBufferSize";
    /**
     * The same object as the map entry under its key, so an update through either one shows in
     * both.
     */
    public PropertyEntryInteger WEBSOCKET_CLIENT_REQUEST_BUFFER_SIZE;

    static {
        nameKeyMap.put("WEBSOCKET_CLIENT_REQUEST_BUFFER_SIZE", WEBSOCKET_CLIENT_REQUEST_BUFFER_SIZE_NAME);
    }

    static public void initSystemProperty() {
        JeusBootstrapPropertyValues.getSystemProperty(WEBSOCKET_CLIENT_REQUEST_BUFFER_SIZE_NAME);
    }

    /**
     * Each instance owns its entries; the copy constructor clones them so that later changes here
     * leave the source map's entries untouched.
     */
    public final HashMap<String, PropertyEntry> properties = new HashMap<String, PropertyEntry>();

    /**
     * The level at which init applies user properties; it is compared against each entry's own
     * scope.
     */
    protected PropertyScope currentScope;

    public WebSocketProperties() {
    }

    public WebSocketProperties(HashMap<String, PropertyEntry> properties) {
        if (properties != null) {
            Iterator<Map.Entry<String, PropertyEntry>> wscEntryIter = properties.entrySet().iterator();
            while (wscEntryIter.hasNext()) {
                Map.Entry<String, PropertyEntry> wscEntry = wscEntryIter.next();
                // cloneEntry keeps scope and flags but shares the immutable value objects, so the
                // copy starts with identical settings.
                this.properties.put(wscEntry.getKey(), wscEntry.getValue().cloneEntry());
            }
        }
    }

    protected void initDefaultValue() {
        setWebSocketProperties();
    }

    private void setWebSocketProperties() {
        // Registers the client request buffer size with a default of 8192 and keeps the returned
        // entry in the field.
        WEBSOCKET_CLIENT_REQUEST_BUFFER_SIZE = makePropertyEntryInteger(WEBSOCKET_CLIENT_REQUEST_BUFFER_SIZE_NAME, 8192);    }

    /**
     * Each make helper puts the new entry into the map and returns that same instance, which keeps
     * the field and the map entry identical.
     */
    private PropertyEntryBoolean makePropertyEntryBoolean(String key, boolean value) {
        PropertyEntryBoolean propertyEntry = new PropertyEntryBoolean(key, value);
        properties.put(key, propertyEntry);
        return propertyEntry;
    }

    private PropertyEntryInteger makePropertyEntryInteger(String key, Integer value) {
        PropertyEntryInteger propertyEntry = new PropertyEntryInteger(key, value);
        properties.put(key, propertyEntry);
        return propertyEntry;
    }

    private PropertyEntryString makePropertyEntryString(String key, String value) {
        PropertyEntryString propertyEntry = new PropertyEntryString(key, value);
        properties.put(key, propertyEntry);
        return propertyEntry;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        for (Iterator iter = properties.values().iterator(); iter.hasNext(); ) {
            builder.append(iter.next());
            if (iter.hasNext()) {
                builder.append('\n');
            }
        }

        // The entry text goes after the default identity string, one entry per line and without a
        // trailing newline.
        return super.toString() + '\n'+ builder.toString();
    }

    public void init(PropertiesType userProperties) {
        final Class clazz = getClass();
        // getFields returns only public fields, including inherited ones, which is why the entry
        // fields are declared public.
        Field[] fields = clazz.getFields();
        for (int i=0; i<fields.length; i++) {
            if (PropertyEntry.class.isAssignableFrom(fields[i].getType())) {
                try {
                    // An entry missing from the map, for example if initDefaultValue never ran,
                    // sets the field to null.
                    fields[i].set(this, properties.get(nameKeyMap.get(fields[i].getName())));
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
            }
        }

        // Each user property is matched by its exact key against the map, not against field names.
        if (userProperties != null) {
            for (Iterator<PropertyType> iter = userProperties.getProperty().iterator(); iter.hasNext(); ) {
                PropertyType property = iter.next();
                String key = property.getKey();
                String value = property.getValue();

                PropertyEntry entry = properties.get(key);
                // Unknown keys are logged at FINER and ignored rather than added as new entries.
                if (entry == null) {
                    if (logger.isLoggable(Level.FINER)) {
                        logger.log(Level.FINER,
                                JeusMessageBundles.getMessage(JeusMessage_WebSocketContainer._0026,
                                        new Object[]{key, currentScope}));
                    }
                    continue;
                }

                // Example: with currentScope CONTAINER, an entry left at its default CONTEXT scope
                // is updated, while one scoped CONTAINER is updated only when currentScope is also
                // CONTAINER.
                if (!entry.entryScope.canOverride(currentScope)) {
                    if (logger.isLoggable(Level.FINER)) {
                        logger.log(Level.FINER,
                                JeusMessageBundles.getMessage(JeusMessage_WebSocketContainer._0026,
                                        new Object[]{key, value, entry.entryScope, currentScope}));
                    }
                    continue;
                }

                // Parsing happens on the shared entry, so the mirrored field sees the new value. A
                // malformed integer throws out of init, and the properties already handled keep
                // their new values.
                entry.convertAndSet(value);
            }
        }
    }
}
