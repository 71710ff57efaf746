package com.google.android.gms.internal.ads;

import java.io.IOException;
import java.io.InputStream;

final class oo0 implements ep {
    oo0(fo0 owner) {
    }

    /**
     * Parses obj as an InputStream; any other type throws ClassCastException.
     */
    @Override
    public final bq a(Object obj) throws IOException {
        return kp.o(r41.c((InputStream) obj));
    }
}
