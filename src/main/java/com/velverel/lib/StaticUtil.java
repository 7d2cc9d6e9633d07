/*
 * Finds the first position of an item in an array, comparing by equality.
 */
package com.velverel.lib;

public class StaticUtil {
    /**
     * The index of the first item equal to value, or -1 when there is none.
     */
    public static int indexOfObject(Object[] array, Object value) {
        for (int i = 0; i < array.length; i++) {
            // A null slot matches only a null value, so searching ["a", null] for null gives 1.
            if (array[i] == null ? value == null : array[i].equals(value)) {
                return i;
            }
        }
        return -1;
    }
}
