// Stand-in for the mobile ads library (not served by any registry): an ad service is not rebuilt.
package com.google.android.gms.ads;

import android.content.Context;

public final class MobileAds {
    private MobileAds() {
    }

    /** Loads nothing: there is no ad service here. */
    public static void initialize(Context context, String applicationId) {
    }
}
