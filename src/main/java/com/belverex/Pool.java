/*
 * Keeps released objects on a list used as a stack. obtain takes the most recently released item,
 * or a new one from the factory when the list is empty. release keeps an item only while fewer
 * than maxSize are stored.
 */
package com.belverex;

import java.util.ArrayList;
import java.util.List;

public class Pool<T> {
    private final List<T> items;
    private final Factory<T> factory;
    private final int maxSize;

    public Pool(Factory<T> factory, int maxSize) {
        this.factory = factory;
        this.maxSize = maxSize;
        this.items = new ArrayList<T>(maxSize);
    }

    public T obtain() {
        if (items.size() == 0) {
            return factory.create();
        } else {
            return items.remove(items.size() - 1);
        }
    }

    public void release(T item) {
        if (items.size() < maxSize) {
            items.add(item);
        }
    }

    public interface Factory<T> {
        public T create();
    }
}
