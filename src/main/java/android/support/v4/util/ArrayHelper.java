package android.support.v4.util;

/**
 * Array helpers for IntKeyMap: shared empty arrays, capacities and the search over the live
 * prefix of a sorted key array.
 */
class ArrayHelper {
    static final int[] EMPTY_INTS = new int[0];
    static final Object[] EMPTY_OBJECTS = new Object[0];

    /**
     * The smallest power of two, and at least 4, that holds need entries.
     */
    static int idealIntArraySize(int need) {
        // For need 5, highestOneBit(4) is 4 and the shift gives 8; need 0 or 1 gives 0, so the
        // floor of 4 applies.
        return Math.max(4, Integer.highestOneBit(need - 1) << 1);
    }

    /**
     * Searches the first size keys, which are sorted. Returns the key's index, or on a miss the
     * complement of the index where it would be inserted.
     */
    static int binarySearch(int[] keys, int size, int key) {
        int low = 0;
        int high = size - 1;
        while (low <= high) {
            // The unsigned shift keeps the midpoint right even when low + high overflows int.
            int mid = (low + high) >>> 1;
            if (keys[mid] < key) {
                low = mid + 1;
            } else if (keys[mid] > key) {
                high = mid - 1;
            } else {
                return mid;
            }
        }
        // ~low is negative even for insertion point 0, so a miss never looks like a hit.
        return ~low;
    }
}
