package com.google.android.gms.internal.ads;

public final class ll1 {
    /**
     * Returns the argument unchanged; null throws a NullPointerException with no message.
     */
    public static <T> T a(T t) {
        if (t == null) {
            throw null;
        }
        return t;
    }

    public static <T> T b(T t, String str) {
        if (t == null) {
            throw new NullPointerException(str);
        }
        return t;
    }

    /**
     * Only checks, returns nothing; the message is built from the class's canonical name.
     */
    public static <T> void c(T t, Class<T> cls) {
        if (t == null) {
            throw new IllegalStateException(String.valueOf(cls.getCanonicalName()).concat(" must be set"));
        }
    }
}
