/*
 * A growable list of objects backed by an array that starts at 10 slots and is enlarged on demand.
 * Removal shifts later elements left and nulls the freed slot, so the list no longer refers to the
 * removed object. remove and indexOf compare with equals and match null only against null
 * elements.
 */
package main;

public final class EventList {
    private Object[] elements;
    private int size;
    private static int defaultCapacity = 10;

    public EventList() {
        elements = new Object[defaultCapacity];
    }

    /**
     * When the array is full, capacity becomes len * 3 / 2 + 1, or the needed size if that is
     * larger; the 11th add grows 10 slots to 16. Always returns true.
     */
    public final boolean add(Object o) {
        int newSize = size + 1;
        int len = elements.length;
        if (newSize > len) {
            Object[] old = elements;
            int inc = len * 3 / 2 + 1;
            int newLen = inc < newSize ? newSize : inc;
            elements = new Object[newLen];
            System.arraycopy(old, 0, elements, 0, size);
        }
        elements[size++] = o;
        return true;
    }

    public final void clear() {
        for (int i = 0; i < size; i++) {
            elements[i] = null;
        }
        size = 0;
    }

    public final Object get(int index) {
        checkIndex(index);
        return elements[index];
    }

    /**
     * A given array with enough room is reused, and the slot after the last copied element is set
     * to null; otherwise a new Object array of exactly size elements is returned.
     */
    public final Object[] toArray(Object[] a) {
        if (a.length < size) {
            a = new Object[size];
        }
        System.arraycopy(elements, 0, a, 0, size);
        if (a.length > size) {
            a[size] = null;
        }
        return a;
    }

    /**
     * Example: with size 5, removing index 1 copies the 3 elements at 2 to 4 down to 1 to 3, then
     * nulls slot 4, and size becomes 4.
     */
    public final Object removeAt(int i) {
        checkIndex(i);
        Object o = elements[i];
        int len = size - i - 1;
        if (len > 0) {
            System.arraycopy(elements, i + 1, elements, i, len);
        }
        elements[--size] = null;
        return o;
    }

    /**
     * Only the first match is removed; false means no element matched.
     */
    public final boolean remove(Object o) {
        int i = 0;
        label0: {
            if (o != null) {
                while (i < size) {
                    if (!o.equals(elements[i])) {
                        i++;
                        continue;
                    }
                    fastRemove(i);
                    break label0;
                }
            } else {
                while (i < size) {
                    if (elements[i] != null) {
                        i++;
                        continue;
                    }
                    fastRemove(i);
                    break label0;
                }
            }
            return false;
        }
        return true;
    }

    private void fastRemove(int index) {
        int len = size - index - 1;
        if (len > 0) {
            System.arraycopy(elements, index + 1, elements, index, len);
        }
        elements[--size] = null;
    }

    public final int indexOf(Object o) {
        int i = 0;
        if (o == null) {
            while (i < size) {
                if (elements[i] != null) {
                    i++;
                    continue;
                }
                return i;
            }
        } else {
            while (i < size) {
                if (!o.equals(elements[i])) {
                    i++;
                    continue;
                }
                return i;
            }
        }
        return -1;
    }

    public final int size() {
        return size;
    }

    public final boolean contains(Object o) {
        int index = indexOf(o);
        return index >= 0;
    }

    private void checkIndex(int i) {
        if (i >= size) {
            throw new IndexOutOfBoundsException("Index: " + i + ", Size: "
                    + size);
        }
    }

    /**
     * Replaces an existing element only; any index outside 0 to size - 1 throws instead of growing
     * the list.
     */
    public final void set(int index, Object o) {
        if (index < size && index >= 0) {
            elements[index] = o;
        } else {
            throw new IndexOutOfBoundsException("Index: " + index + ", Size: "
                    + size);
        }
    }
}
