package com.google.android.gms.ads.o;

/**
 * Callback set; only the failure method receives an argument, either a b_2 object or a bare int
 * code.
 */
public interface d_2 {
    void C();

    void E0();

    void F();

    void F0(b_2 adError);

    void m0(int code);

    void q0();

    void t0();

    void v0();
}
