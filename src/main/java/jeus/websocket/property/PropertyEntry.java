/*
 * Holds one named, typed setting with its current value, the scope that may override it, and
 * deprecated and open flags. Subclasses supply string parsing and a bare copy. The package-private
 * setters return this so that calls can be chained.
 */
package jeus.websocket.property;

public abstract class PropertyEntry<T> {
    public final String key;
    public T value;

    /**
     * Defaults to the widest level, so an entry with no explicit scope can be overridden at any
     * scope.
     */
    public PropertyScope entryScope = PropertyScope.SCOPE_CONTEXT;
    public boolean deprecated;
    public boolean open = true;

    public PropertyEntry(String key, T value) {
        this.key = key;
        this.value = value;
    }

    PropertyEntry<T> value(T value) {
        this.value = value;
        return this;
    }

    PropertyEntry<T> scope(PropertyScope scope) {
        this.entryScope = scope;
        return this;
    }

    PropertyEntry<T> deprecated(boolean deprecated) {
        this.deprecated = deprecated;
        return this;
    }

    PropertyEntry<T> open(boolean open) {
        this.open = open;
        return this;
    }

    public abstract void convertAndSet(String value);

    /**
     * The subclass copies only key and value, so the flags and scope are copied here afterwards.
     * The value object itself is shared, not duplicated.
     */
    public PropertyEntry<T> cloneEntry() {
        PropertyEntry<T> cloned = cloneEntryInternal();
        cloned.deprecated(this.deprecated);
        cloned.open(this.open);
        cloned.scope(this.entryScope);
        return cloned;
    }

    public abstract PropertyEntry<T> cloneEntryInternal();
}
