package com.bumptech.glide.load;

import java.security.MessageDigest;

import unnamed.DefaultIndexedMap;
import unnamed.IndexedMap;

public final class Options implements Key {
    private final IndexedMap<Option<?>, Object> values = new DefaultIndexedMap<>();

    /**
     * Entries from other overwrite this map's entries for the same option.
     */
    public void a(Options other) {
        values.putAll(other.values);
    }

    public <T> Options a(Option<T> option, T value) {
        this.values.put(option, value);
        return this;
    }

    /**
     * Falls back to the option's default only when the option is absent. A stored null is returned
     * as null.
     */
    @SuppressWarnings("unchecked")
    public <T> T a(Option<T> option) {
        return values.containsKey(option) ? (T) values.get(option) : option.a();
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof Options) {
            Options other = (Options) o;
            return values.equals(other.values);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return values.hashCode();
    }

    /**
     * Each option's updater writes its key and value in map index order. Options with the default
     * updater contribute nothing to the key.
     */
    @Override
    public void updateDiskCacheKey(MessageDigest messageDigest) {
        for (int i = 0; i < values.size(); i++) {
            Option<?> key = values.keyAt(i);
            Object value = values.valueAt(i);

            a(key, value, messageDigest);
        }
    }

    @Override
    public String toString() {
        return "Options{"
                + "values=" + values
                + '}';
    }

    @SuppressWarnings("unchecked")
    // Values only enter the map paired with an option of their own type.
    private static <T> void a(Option<T> key, Object value, MessageDigest digest) {
        key.a((T) value, digest);
    }
}
