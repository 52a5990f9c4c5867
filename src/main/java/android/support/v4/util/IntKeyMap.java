package android.support.v4.util;

/**
 * Maps int keys to values in two parallel arrays kept sorted by key. Only the first size slots are
 * live, and lookups binary-search that prefix.
 */
public class IntKeyMap<E> implements Cloneable {
    // Marks a removed slot until gc() compacts the arrays
    private static final Object DELETED;
    private int[] keys;
    private boolean needsGc;
    private int size;
    private Object[] values;

    static {
        // The marker is compared by identity, and being private it can never be passed in as a
        // stored value.
        DELETED = new Object();
    }

    public IntKeyMap() {
        this(10);
    }

    public IntKeyMap(int i) {
        this.needsGc = false;
        if (i == 0) {
            this.keys = ArrayHelper.EMPTY_INTS;
            this.values = ArrayHelper.EMPTY_OBJECTS;
        } else {
            i = ArrayHelper.idealIntArraySize(i);
            this.keys = new int[i];
            this.values = new Object[i];
        }
        this.size = 0;
    }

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
                    // The vacated slot past the new size is nulled so the moved value is not
                    // referenced twice.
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
        IntKeyMap<E> intKeyMap = null;
        try {
            intKeyMap = (IntKeyMap<E>) super.clone();
            // Both arrays are cloned so inserts into the copy leave this map untouched. The stored
            // values themselves are shared, because an array clone is shallow.
            intKeyMap.keys = (int[]) this.keys.clone();
            intKeyMap.values = (Object[]) this.values.clone();
        } catch (CloneNotSupportedException e) {
        }
        return intKeyMap;
    }

    public E get(int i) {
        return get(i, null);
    }

    @SuppressWarnings("unchecked")
    public E get(int i, E e) {
        i = ArrayHelper.binarySearch(this.keys, this.size, i);
        // A slot marked DELETED reads as absent, so the default is returned.
        return (i < 0 || this.values[i] == DELETED) ? e : (E) this.values[i];
    }

    public int size() {
        if (this.needsGc) {
            gc();
        }
        return this.size;
    }

    public void delete(int i) {
        i = ArrayHelper.binarySearch(this.keys, this.size, i);
        if (i >= 0 && this.values[i] != DELETED) {
            this.values[i] = DELETED;
            this.needsGc = true;
        }
    }

    public void put(int i, E e) {
        int index = ArrayHelper.binarySearch(this.keys, this.size, i);
        if (index >= 0) {
            this.values[index] = e;
            return;
        }
        // A miss comes back as the complemented insertion point; index ^ -1 equals ~index, so -3
        // becomes 2.
        index ^= -1;
        // A tombstone sitting at the insertion point is reused in place. Nothing shifts, and size
        // stays the same because that slot was already counted.
        if (index < this.size && this.values[index] == DELETED) {
            this.keys[index] = i;
            this.values[index] = e;
        } else {
            // Compacting only when full may free enough room to avoid growing. The insertion point
            // must be searched again because entries have moved.
            if (this.needsGc && this.size >= this.keys.length) {
                gc();
                index = ArrayHelper.binarySearch(this.keys, this.size, i) ^ -1;
            }
            if (this.size >= this.keys.length) {
                int idealIntArraySize = ArrayHelper.idealIntArraySize(this.size + 1);
                int[] newKeys = new int[idealIntArraySize];
                Object[] newValues = new Object[idealIntArraySize];
                System.arraycopy(this.keys, 0, newKeys, 0, this.keys.length);
                System.arraycopy(this.values, 0, newValues, 0, this.values.length);
                this.keys = newKeys;
                this.values = newValues;
            }
            // Entries from index onward shift right by one so keys stay sorted.
            if (this.size - index != 0) {
                System.arraycopy(this.keys, index, this.keys, index + 1, this.size - index);
                System.arraycopy(this.values, index, this.values, index + 1, this.size - index);
            }
            this.keys[index] = i;
            this.values[index] = e;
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

    public void remove(int i) {
        delete(i);
    }

    @Override
    public Object clone() {
        return copy();
    }

    /**
     * Takes a position from 0 to size() - 1, not a key. Compaction runs first so positions skip
     * deleted slots.
     */
    public int keyAt(int i) {
        if (this.needsGc) {
            gc();
        }
        return this.keys[i];
    }

    @SuppressWarnings("unchecked")
    public E valueAt(int i) {
        if (this.needsGc) {
            gc();
        }
        return (E) this.values[i];
    }

    @Override
    public String toString() {
        if (size() <= 0) {
            return "{}";
        }
        StringBuilder stringBuilder = new StringBuilder(this.size * 28);
        stringBuilder.append('{');
        for (int i = 0; i < this.size; i++) {
            if (i > 0) {
                stringBuilder.append(", ");
            }
            int keyAt = keyAt(i);
            stringBuilder.append(keyAt);
            stringBuilder.append('=');
            E valueAt = valueAt(i);
            // A map stored inside itself is printed as a label instead of recursing forever.
            if (valueAt != this) {
                stringBuilder.append(valueAt);
            } else {
                stringBuilder.append("(this Map)");
            }
        }
        stringBuilder.append('}');
        return stringBuilder.toString();
    }
}
