/*
 * Maps int keys to objects using two parallel arrays, kept sorted by key, so get, put and delete
 * find a slot by binary search over the first size entries. delete only swaps the value for the
 * DELETED sentinel and sets needsGc; the slot keeps its key, so the order holds for later
 * searches. size, keyAt and valueAt (and toString through them) run gc() first, so positions 0 to
 * size()-1 then name live entries only.
 */
package android.support.v4.util;

public class IntKeyMap<E> implements Cloneable {
    // Marks a removed slot until gc() compacts the arrays
    private static final Object DELETED;
    private int[] keys;
    private boolean needsGc;
    /**
     * Counts used slots, including those holding DELETED, until gc() runs.
     */
    private int size;
    private Object[] values;

    static {
        DELETED = new Object();
    }

    public IntKeyMap() {
        this(10);
    }

    public IntKeyMap(int initialCapacity) {
        this.needsGc = false;
        // A zero capacity shares the empty arrays, so the first put grows them, because size 0 is
        // not below length 0.
        if (initialCapacity == 0) {
            this.keys = ArrayHelper.EMPTY_INTS;
            this.values = ArrayHelper.EMPTY_OBJECTS;
        } else {
            initialCapacity = ArrayHelper.idealIntArraySize(initialCapacity);
            this.keys = new int[initialCapacity];
            this.values = new Object[initialCapacity];
        }
        this.size = 0;
    }

    /**
     * Copies each live pair down to the next free position in one pass: keys [1,3,4] with 3
     * deleted become [1,4] with size 2. Vacated value slots are nulled to drop references; stale
     * keys past the new size stay.
     */
    private void gc() {
        int count = this.size;
        int[] keys = this.keys;
        Object[] values = this.values;
        int newSize = 0;
        for (int i = 0; i < count; i++) {
            Object value = values[i];
            if (value != DELETED) {
                if (i != newSize) {
                    keys[newSize] = keys[i];
                    values[newSize] = value;
                    values[i] = null;
                }
                newSize++;
            }
        }
        this.needsGc = false;
        this.size = newSize;
    }

    @SuppressWarnings("unchecked")
    public IntKeyMap<E> copy() {
        IntKeyMap<E> copy = null;
        try {
            copy = (IntKeyMap<E>) super.clone();
            // The arrays are cloned, so puts on the copy leave this map's storage alone; the
            // stored values themselves are shared.
            copy.keys = this.keys.clone();
            copy.values = this.values.clone();
        } catch (CloneNotSupportedException e) {
        }
        return copy;
    }

    public E get(int key) {
        return get(key, null);
    }

    @SuppressWarnings("unchecked")
    public E get(int key, E valueIfKeyNotFound) {
        int index = ArrayHelper.binarySearch(this.keys, this.size, key);
        // A key that is found but holds DELETED counts as absent; no compaction is needed, because
        // deleted slots keep their keys.
        return (index < 0 || this.values[index] == DELETED) ? valueIfKeyNotFound : (E) this.values[index];
    }

    public int size() {
        if (this.needsGc) {
            gc();
        }
        return this.size;
    }

    public void delete(int key) {
        int index = ArrayHelper.binarySearch(this.keys, this.size, key);
        if (index >= 0 && this.values[index] != DELETED) {
            this.values[index] = DELETED;
            this.needsGc = true;
        }
    }

    public void put(int key, E value) {
        int index = ArrayHelper.binarySearch(this.keys, this.size, key);
        if (index >= 0) {
            this.values[index] = value;
            return;
        }
        // A miss comes back as the complemented insertion point, so -3 becomes 2.
        index = ~index;
        // A deleted slot at the insertion point takes the key with no shift, since the key lies
        // between its neighbours: keys [2,5,9] with 5 deleted, put(4) rewrites slot 1.
        if (index < this.size && this.values[index] == DELETED) {
            this.keys[index] = key;
            this.values[index] = value;
        } else {
            // Compacting when full may free room without growing, but it moves entries, so the
            // insertion point is searched again.
            if (this.needsGc && this.size >= this.keys.length) {
                gc();
                index = ~ArrayHelper.binarySearch(this.keys, this.size, key);
            }
            if (this.size >= this.keys.length) {
                int capacity = ArrayHelper.idealIntArraySize(this.size + 1);
                int[] newKeys = new int[capacity];
                Object[] newValues = new Object[capacity];
                System.arraycopy(this.keys, 0, newKeys, 0, this.keys.length);
                System.arraycopy(this.values, 0, newValues, 0, this.values.length);
                this.keys = newKeys;
                this.values = newValues;
            }
            // Entries from index upward move one place right: for keys [2,5,9], put(7) moves 9 to
            // slot 3 and writes 7 into slot 2.
            if (this.size - index != 0) {
                System.arraycopy(this.keys, index, this.keys, index + 1, this.size - index);
                System.arraycopy(this.values, index, this.values, index + 1, this.size - index);
            }
            this.keys[index] = key;
            this.values[index] = value;
            this.size++;
        }
    }

    public void clear() {
        int count = this.size;
        Object[] values = this.values;
        for (int i = 0; i < count; i++) {
            values[i] = null;
        }
        this.size = 0;
        this.needsGc = false;
    }

    public void remove(int key) {
        delete(key);
    }

    @Override
    public Object clone() {
        return copy();
    }

    /**
     * index counts live entries in key order and should lie in 0..size()-1.
     */
    public int keyAt(int index) {
        if (this.needsGc) {
            gc();
        }
        return this.keys[index];
    }

    @SuppressWarnings("unchecked")
    public E valueAt(int index) {
        if (this.needsGc) {
            gc();
        }
        return (E) this.values[index];
    }

    @Override
    public String toString() {
        // size() compacts here, so the loop can read this.size directly; 28 characters per entry
        // only sizes the builder.
        if (size() <= 0) {
            return "{}";
        }
        StringBuilder stringBuilder = new StringBuilder(this.size * 28);
        stringBuilder.append('{');
        for (int i = 0; i < this.size; i++) {
            if (i > 0) {
                stringBuilder.append(", ");
            }
            stringBuilder.append(keyAt(i));
            stringBuilder.append('=');
            E value = valueAt(i);
            // A map stored in itself prints as a placeholder, which keeps toString from recursing
            // into itself.
            if (value != this) {
                stringBuilder.append(value);
            } else {
                stringBuilder.append("(this Map)");
            }
        }
        stringBuilder.append('}');
        return stringBuilder.toString();
    }
}
