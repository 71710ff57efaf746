// Stand-in for the mobile ads library's banner size.
package com.google.android.gms.ads;

public final class AdSize {
    public static final AdSize j = new AdSize();

    /**
     * Carries no width or height, unlike the library's sizes.
     */
    private AdSize() {
    }
}
