/*
 * String setting whose text is stored without any conversion.
 */
package jeus.websocket.property;

public class PropertyEntryString extends PropertyEntry<String> {

    public PropertyEntryString(String key, String value) {
        super(key, value);
    }

    @Override
    public void convertAndSet(String value) {
        // No parsing step, so null or empty text is stored as given.
        this.value(value);
    }

    @Override
    public PropertyEntry<String> cloneEntryInternal() {
        return new PropertyEntryString(this.key, this.value);
    }
}
