package com.prirotor.util;

/**
 * The framework's LruCache under the name the emoji code uses.
 */
public class LruCache<K, V> extends android.util.LruCache<K, V> {

    public LruCache(int maxSize) {
        super(maxSize);
    }
}
