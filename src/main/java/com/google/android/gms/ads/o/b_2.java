package com.google.android.gms.ads.o;

/**
 * Exposes an error as a numeric code plus a string.
 */
public interface b_2 {
    int Q();

    String l();
}
