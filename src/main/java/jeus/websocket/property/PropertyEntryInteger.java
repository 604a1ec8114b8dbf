/*
 * Integer setting whose text form is parsed with Integer.valueOf.
 */
package jeus.websocket.property;

public class PropertyEntryInteger extends PropertyEntry<Integer> {

    public PropertyEntryInteger(String key, Integer value) {
        super(key, value);
    }

    @Override
    public void convertAndSet(String value) {
        // Non-numeric or null text throws NumberFormatException, and the old value stays.
        this.value(Integer.valueOf(value));
    }

    @Override
    public PropertyEntry<Integer> cloneEntryInternal() {
        return new PropertyEntryInteger(this.key, this.value);
    }
}
