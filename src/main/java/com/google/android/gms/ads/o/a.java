package com.google.android.gms.ads.o;

/**
 * Default implementation with an empty method body, so callers can invoke it unconditionally.
 */
public class a {
    public void a() {
    }
}
