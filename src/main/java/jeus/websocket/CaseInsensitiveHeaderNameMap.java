/*
 * Wraps a header map so that names can be looked up regardless of letter case, while each name
 * keeps the spelling it was stored with. Exact-key lookups go straight to the backing map. On a
 * miss, the key is lower-cased and resolved through a second map from lower-cased name to stored
 * name. The mutators and the key and entry iterators keep that index in step with the backing map,
 * and they throw UnsupportedOperationException when the instance is built as unmodifiable. The
 * key, value and entry views are thin inner classes that delegate back to the outer map.
 */
package jeus.websocket;

import java.util.AbstractCollection;
import java.util.AbstractSet;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jeus.util.StringUtil;

public class CaseInsensitiveHeaderNameMap implements Map<String, List<String>> {

    /**
     * Backing map, kept as the reference the constructor receives, so writes made through this
     * wrapper land in the caller's map.
     */
    private final Map<String, List<String>> headers;

    /**
     * When true, put, remove, putAll, clear and iterator removal throw
     * UnsupportedOperationException, while reads still work.
     */
    private final boolean unmodifiable;

    // lower-cased header name -> header name as stored in headers
    private final Map<String, String> lowerCaseNameToRealNames;

    /**
     * Views are created lazily on first request and cached. They hold no state of their own, so a
     * second instance made by a racing call behaves the same.
     */
    private volatile InternalKeySet keySet;
    private volatile InternalValues values;
    private volatile InternalEntrySet entrySet;

    public CaseInsensitiveHeaderNameMap(Map<String, List<String>> headers, boolean unmodifiable) {
        this.headers = headers;
        this.unmodifiable = unmodifiable;

        // The index is built once from the names present now, and later changes made directly to
        // the backing map rather than through this class are not seen by it. If two stored names
        // differ only in case, the one iterated last wins.
        Map<String, String> lowerCaseNameToRealNames = new HashMap<>();
        for (String s : headers.keySet()) {
            lowerCaseNameToRealNames.put(StringUtil.toLowerCase(s), s);
        }
        this.lowerCaseNameToRealNames = lowerCaseNameToRealNames;
    }

    @Override
    public int size() {
        return headers.size();
    }

    @Override
    public boolean isEmpty() {
        return headers.isEmpty();
    }

    @Override
    public boolean containsKey(Object key) {
        // An exact match is tried first so the common case needs no lower-casing. For example,
        // with "Sec-WebSocket-Key" stored, containsKey("sec-websocket-key") misses here and then
        // finds "sec-websocket-key" in the index.
        if (headers.containsKey(key)) {
            return true;
        }
        String lowerCaseKey = StringUtil.toLowerCase(key.toString());
        return lowerCaseNameToRealNames.containsKey(lowerCaseKey);
    }

    @Override
    public boolean containsValue(Object value) {
        return headers.containsValue(value);
    }

    @Override
    public List<String> get(Object key) {
        List<String> values = headers.get(key);
        if (values == null) {
            // Falls back to the index only after an exact miss. "HOST" with "Host" stored
            // lower-cases to "host", resolves to "Host" and returns that list. The cast means the
            // key must be a String.
            String lowerCaseKey = StringUtil.toLowerCase((String) key);
            String realKey = lowerCaseNameToRealNames.get(lowerCaseKey);
            if (realKey != null) {
                values = headers.get(realKey);
            }
        }
        return values;
    }

    @Override
    public List<String> put(String key, List<String> values) {
        if (unmodifiable) {
            throw new UnsupportedOperationException();
        }
        List<String> prev = headers.put(key, values);
        // The index is touched only when the exact name is new. Putting "foo" after "Foo" adds a
        // second backing entry and points the index entry for "foo" at the newer spelling.
        if (prev == null) {
            String lowerCaseKey = StringUtil.toLowerCase(key);
            lowerCaseNameToRealNames.put(lowerCaseKey, key);
        }
        return prev;
    }

    @Override
    public List<String> remove(Object key) {
        if (unmodifiable) {
            throw new UnsupportedOperationException();
        }
        List<String> removed = headers.remove(key);
        String lowerCaseKey = StringUtil.toLowerCase((String) key);
        // Falls back to the lower-cased name only when the exact key is absent; either way the
        // index entry leaves with the stored header.
        if (removed == null) {
            String removedKey = lowerCaseNameToRealNames.remove(lowerCaseKey);
            if (removedKey != null) {
                removed = headers.remove(removedKey);
            }
        } else {
            // The two-argument remove drops the index entry only if it still points at this exact
            // spelling. So removing "Foo" leaves "foo" -> "foo" in place when another spelling
            // owns the index entry.
            lowerCaseNameToRealNames.remove(lowerCaseKey, key);
        }
        return removed;
    }

    @Override
    public void putAll(Map<? extends String, ? extends List<String>> m) {
        if (unmodifiable) {
            throw new UnsupportedOperationException();
        }
        for (Entry<? extends String, ? extends List<String>> entry : m.entrySet()) {
            // Routed through put so that each new name is also indexed.
            put(entry.getKey(), entry.getValue());
        }
    }

    @Override
    public void clear() {
        if (unmodifiable) {
            throw new UnsupportedOperationException();
        }
        // Both maps are emptied together so the index never points at names that are gone.
        lowerCaseNameToRealNames.clear();
        headers.clear();
    }

    @Override
    public Set<String> keySet() {
        InternalKeySet internalKeySet = this.keySet;
        if (internalKeySet == null) {
            internalKeySet = new InternalKeySet();
            this.keySet = internalKeySet;
        }
        return internalKeySet;
    }

    @Override
    public Collection<List<String>> values() {
        InternalValues internalValues = this.values;
        if (internalValues == null) {
            internalValues = new InternalValues();
            this.values = internalValues;
        }
        return internalValues;
    }

    @Override
    public Set<Entry<String, List<String>>> entrySet() {
        InternalEntrySet internalEntrySet = this.entrySet;
        if (internalEntrySet == null) {
            internalEntrySet = new InternalEntrySet();
            this.entrySet = internalEntrySet;
        }
        return internalEntrySet;
    }

    /**
     * Reads the index directly without lower-casing, so the caller must pass an already
     * lower-cased name.
     */
    boolean hasLowerCaseHeaderName(String lowerCaseName) {
        return lowerCaseNameToRealNames.containsKey(lowerCaseName);
    }

    /**
     * Key view: iteration walks the backing map's keys, while contains and remove use the
     * case-insensitive outer methods.
     */
    private final class InternalKeySet extends AbstractSet<String> {

        @Override
        public Iterator<String> iterator() {
            return new InternalIterator(headers.keySet().iterator(), true);
        }

        @Override
        public int size() {
            return CaseInsensitiveHeaderNameMap.this.size();
        }

        @Override
        public boolean contains(Object o) {
            return containsKey(o);
        }

        @Override
        public boolean remove(Object o) {
            return CaseInsensitiveHeaderNameMap.this.remove(o) != null;
        }

        @Override
        public void clear() {
            CaseInsensitiveHeaderNameMap.this.clear();
        }

    }

    /**
     * Values view over the backing map's lists; size, contains and clear go to the outer map.
     */
    private final class InternalValues extends AbstractCollection<List<String>> {

        @Override
        public Iterator<List<String>> iterator() {
            return new InternalIterator(headers.values().iterator(), false);
        }

        @Override
        public int size() {
            return CaseInsensitiveHeaderNameMap.this.size();
        }

        @Override
        public boolean contains(Object o) {
            return CaseInsensitiveHeaderNameMap.this.containsValue(o);
        }

        @Override
        public void clear() {
            CaseInsensitiveHeaderNameMap.this.clear();
        }

    }

    /**
     * Entry view: contains matches an entry whose key resolves case-insensitively and whose value
     * equals the stored list.
     */
    private final class InternalEntrySet extends AbstractSet<Entry<String, List<String>>> {

        @Override
        public Iterator<Entry<String, List<String>>> iterator() {
            return new InternalIterator(headers.entrySet().iterator(), true);
        }

        @Override
        public boolean contains(Object o) {
            if (!(o instanceof Entry<?, ?>)) {
                return false;
            }
            Entry<String, List<String>> e = (Entry<String, List<String>>)o;

            Object candidate = get(e.getKey());
            return ((candidate != null && candidate.equals(e.getValue())));
        }

        @Override
        public boolean remove(Object o) {
            if (!(o instanceof Entry<?, ?>)) {
                return false;
            }
            Entry<String, List<String>> e = (Entry<String, List<String>>)o;
            return CaseInsensitiveHeaderNameMap.this.remove(e.getKey()) != null;
        }


        @Override
        public int size() {
            return CaseInsensitiveHeaderNameMap.this.size();
        }

        @Override
        public void clear() {
            CaseInsensitiveHeaderNameMap.this.clear();
        }

    }

    /**
     * Raw iterator shared by all three views. For the key and entry views it remembers the last
     * element returned, so remove can drop the matching index entry.
     */
    private final class InternalIterator implements Iterator {

        private final Iterator realIterator;

        private final boolean isKeyIterator;

        /**
         * Holds a String for the key view and a Map.Entry for the entry view, and is left unset
         * for the values view.
         */
        private Object currentKey;

        private InternalIterator(Iterator realIterator, boolean isKeyIterator) {
            this.realIterator = realIterator;
            this.isKeyIterator = isKeyIterator;
        }

        @Override
        public boolean hasNext() {
            return realIterator.hasNext();
        }

        @Override
        public Object next() {
            Object next = realIterator.next();
            if (isKeyIterator) {
                currentKey = next;
            }
            return next;
        }

        @Override
        public void remove() {
            if (unmodifiable) {
                throw new UnsupportedOperationException();
            }
            // The backing iterator removes first, which also enforces its next-before-remove rule,
            // and then the index entry for the lower-cased name is dropped.
            realIterator.remove();
            if (isKeyIterator) {
                if (currentKey instanceof String) {
                    String lowerCaseKey = StringUtil.toLowerCase((String) currentKey);
                    lowerCaseNameToRealNames.remove(lowerCaseKey);
                } else {
                    String lowerCaseKey = StringUtil.toLowerCase((String) ((Entry<?, ?>) currentKey).getKey());
                    lowerCaseNameToRealNames.remove(lowerCaseKey);
                }
            }
        }

    }

}
