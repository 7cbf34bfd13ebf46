package com.zenrenix.taxophone.utils;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Null-safe checks and conversions for lists and arrays. The array forms take varargs so that a
 * bare null argument resolves to the collection form.
 */
public final class CollectionUtils {

    private CollectionUtils() {
    }

    public static <T> boolean isEmpty(Collection<T> collection) {
        return collection == null || collection.isEmpty();
    }

    @SafeVarargs
    public static <T> boolean isEmpty(T... array) {
        return array == null || array.length == 0;
    }

    public static <T> boolean isNullOrEmpty(Collection<T> collection) {
        return isEmpty(collection);
    }

    @SafeVarargs
    public static <T> boolean isNullOrEmpty(T... array) {
        return array == null || array.length == 0;
    }

    public static <T> boolean isListEmpty(List<T> list) {
        return isEmpty(list);
    }

    public static <T> boolean isArrayEmpty(T[] array) {
        return array == null || array.length == 0;
    }

    public static <T> boolean isEmptyArray(T[] array) {
        return isArrayEmpty(array);
    }

    /** Whether the array holds an element equal to the item; false for a null array. */
    public static <T> boolean contains(T[] array, T item) {
        if (array == null) {
            return false;
        }
        for (T element : array) {
            if (element == null ? item == null : element.equals(item)) {
                return true;
            }
        }
        return false;
    }

    /** Reverses the array in place. */
    public static <T> void reverse(T[] array) {
        if (array == null) {
            return;
        }
        for (int i = 0, j = array.length - 1; i < j; i++, j--) {
            T tmp = array[i];
            array[i] = array[j];
            array[j] = tmp;
        }
    }

    /** Reverses the list in place. */
    public static <T> void reverse(List<T> list) {
        if (list != null) {
            Collections.reverse(list);
        }
    }

    /** A new modifiable list with the array's elements; empty for a null array. */
    public static <T> List<T> toMutableList(T[] array) {
        List<T> list = new ArrayList<>();
        if (array != null) {
            list.addAll(Arrays.asList(array));
        }
        return list;
    }

    public static <T> List<T> toList(T[] array) {
        return toMutableList(array);
    }

    /** The list's elements in a new array of the given element type; empty for a null list. */
    @SuppressWarnings("unchecked")
    public static <T> T[] toArray(Class<T> type, List<? extends T> list) {
        int size = list == null ? 0 : list.size();
        T[] array = (T[]) Array.newInstance(type, size);
        return size == 0 ? array : list.toArray(array);
    }

    /** The elements of first followed by those of second; a null part counts as empty. */
    public static <T> T[] concat(T[] first, T[] second) {
        if (first == null) {
            return second;
        }
        if (second == null) {
            return first;
        }
        T[] result = Arrays.copyOf(first, first.length + second.length);
        System.arraycopy(second, 0, result, first.length, second.length);
        return result;
    }
}
