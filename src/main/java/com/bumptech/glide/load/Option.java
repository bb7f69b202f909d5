package com.bumptech.glide.load;

import java.security.MessageDigest;

import unnamed.Checks;

/**
 * Identity is the key alone. Two options with the same key but different defaults or updaters are
 * equal.
 */
public final class Option<T> {

    private final T b;
    private final String key;
    private final a<T> c;
    /**
     * Key bytes are encoded on first use. A race may encode them twice, but both results hold the
     * same bytes.
     */
    private volatile byte[] e;

    public static <T> Option<T> a(String key) {
        return new Option<>(key, null, Option.<T>c());
    }

    public static <T> Option<T> a(String key, T defaultValue) {
        return new Option<>(key, defaultValue, Option.<T>c());
    }

    public static <T> Option<T> a(String key, T defaultValue, a<T> updater) {
        return new Option<>(key, defaultValue, updater);
    }

    private Option(String key, T defaultValue, a<T> updater) {
        this.key = Checks.notNull(key);
        this.b = defaultValue;
        this.c = Checks.notNull(updater);
    }

    public T a() {
        return b;
    }

    /**
     * The updater decides how the value enters the digest. The default updater adds nothing.
     */
    public void a(T value, MessageDigest messageDigest) {
        c.a(b(), value, messageDigest);
    }

    private byte[] b() {
        if (e == null) {
            e = key.getBytes(Key.CHARSET);
        }
        return e;
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof Option) {
            Option<?> other = (Option<?>) o;
            return key.equals(other.key);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return key.hashCode();
    }

    /**
     * A single no-op updater is shared by every type. This cast is sound because it never touches
     * the value.
     */
    @SuppressWarnings("unchecked")
    private static <T> a<T> c() {
        return (a<T>) a;
    }

    private static final a<Object> a = new a<Object>() {
        @Override
        public void a(byte[] keyBytes, Object value, MessageDigest messageDigest) {
            // Do nothing.
        }
    };

    public interface a<T> {
        void a(byte[] keyBytes, T value, MessageDigest messageDigest);
    }

    @Override
    public String toString() {
        return "Option{"
                + "key='" + key + '\''
                + '}';
    }
}
