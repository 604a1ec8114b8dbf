/*
 * Orders setting levels from container (0) through virtual host (1) to context (2).
 */
package jeus.websocket.property;

public enum PropertyScope {
    SCOPE_CONTAINER(0),
    SCOPE_VIRTUAL_HOST(1),
    SCOPE_CONTEXT(2)
    ;

    private int value;

    PropertyScope(int v) {
        this.value = v;
    }

    public boolean canOverride(PropertyScope target) {
        // Example: CONTEXT(2) can override CONTAINER(0), but CONTAINER(0) cannot override
        // CONTEXT(2).
        return (this.value >= target.value);
    }
}
