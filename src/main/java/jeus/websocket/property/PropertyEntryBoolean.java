/*
 * Boolean setting whose text form is parsed with Boolean.valueOf.
 */
package jeus.websocket.property;

public class PropertyEntryBoolean extends PropertyEntry<Boolean> {

    public PropertyEntryBoolean(String key, Boolean value) {
        super(key, value);
    }

    @Override
    public void convertAndSet(String value) {
        // Only "true", in any letter case, gives true; any other text, null included, gives false.
        this.value(Boolean.valueOf(value));
    }

    @Override
    public PropertyEntry<Boolean> cloneEntryInternal() {
        return new PropertyEntryBoolean(this.key, this.value);
    }
}
