/*
 * Exercises IntKeyMap, a map from int keys to values kept in key order, through its public calls
 * only: put, get, delete, remove, clear, indexed access, copy, clone and toString. The keys helper
 * reads entries by index, so each assertion on its output checks both which keys are live and that
 * they sit in ascending order.
 */
package android.support.v4.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class IntKeyMapTest {
    /**
     * Joins keyAt(0) through keyAt(size - 1) with spaces; trim drops the last separator, so an
     * empty map gives an empty string.
     */
    private static String keys(IntKeyMap<?> map) {
        StringBuilder keys = new StringBuilder();
        for (int i = 0; i < map.size(); i++) {
            keys.append(map.keyAt(i)).append(' ');
        }
        return keys.toString().trim();
    }

    @Test
    public void putGetDeleteAndClear() {
        IntKeyMap<String> map = new IntKeyMap<>();
        map.put(7, "seven");
        map.put(3, "three");
        // Putting an existing key replaces its value instead of adding an entry, so size stays 2
        // and index order is 3 then 7.
        map.put(7, "SEVEN");
        assertEquals("SEVEN", map.get(7));
        assertEquals("none", map.get(5, "none"));
        assertEquals(3, map.keyAt(0));
        assertEquals("SEVEN", map.valueAt(1));
        map.delete(3);
        assertNull(map.get(3));
        map.remove(7);
        assertEquals(0, map.size());
        map.put(1, "one");
        map.clear();
        assertEquals("{}", map.toString());
    }

    @Test
    public void growthKeepsEveryEntrySortedByKey() {
        // Capacity 0 and descending keys make every put insert at index 0, so the arrays must grow
        // repeatedly; 7 then lands between 6 and 8.
        IntKeyMap<Integer> map = new IntKeyMap<>(0);
        for (int key = 40; key > 0; key -= 2) {
            map.put(key, key * 10);
        }
        map.put(7, 70);
        assertEquals(21, map.size());
        assertEquals("2 4 6 7 8 10 12 14 16 18 20 22 24 26 28 30 32 34 36 38 40", keys(map));
        for (int i = 0; i < map.size(); i++) {
            assertEquals(Integer.valueOf(map.keyAt(i) * 10), map.get(map.keyAt(i)));
        }
    }

    @Test
    public void deletedSlotIsReusedAndCompactedBeforeGrowth() {
        IntKeyMap<String> map = new IntKeyMap<>(4);
        map.put(10, "a");
        map.put(20, "b");
        map.put(30, "c");
        map.delete(20);
        map.put(15, "d");
        assertEquals("10 15 30", keys(map));
        // With capacity 4 holding 10, 15, 30 and 40, deleting 10 and inserting 35 leaves no free
        // slot next to 30, yet the listing must show only live keys, in order.
        map.put(40, "e");
        map.delete(10);
        map.put(35, "f");
        assertEquals("15 30 35 40", keys(map));
        assertNull(map.get(10));
        assertEquals("{15=d, 30=c, 35=f, 40=e}", map.toString());
    }

    @Test
    public void copyAndCloneAreIndependent() {
        IntKeyMap<Object> map = new IntKeyMap<>();
        map.put(1, "one");
        IntKeyMap<Object> copy = map.copy();
        @SuppressWarnings("unchecked")
        IntKeyMap<Object> clone = (IntKeyMap<Object>) map.clone();
        copy.put(2, "two");
        clone.delete(1);
        assertEquals("{1=one}", map.toString());
        assertEquals("{1=one, 2=two}", copy.toString());
        // A map that holds itself prints "(this Map)" for that value instead of recursing into its
        // own toString.
        map.put(0, map);
        assertEquals("{0=(this Map), 1=one}", map.toString());
    }
}
