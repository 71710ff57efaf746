package com.google.android.gms.internal.ads;

public final class o00 implements gl1 {
    /**
     * Stateless singleton; each get() constructs a new jb.
     */
    private static final o00 a = new o00();

    public static o00 a() {
        return a;
    }

    public static jb b() {
        return (jb) ll1.b(new jb(), "Cannot return null from a non-@Nullable @Provides method");
    }

    @Override
    public final Object get() {
        return b();
    }
}
