package com.google.android.gms.internal.ads;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

@zf
public final class ll implements x22 {
    private final Object a = new Object();
    private final HashSet<al> e = new HashSet<>();
    private final HashSet<Object> f = new HashSet<>();
    private final il d;
    private final tl b;
    private final kl c;

    public ll(String str, tl settings) {
        this.d = new il(str, settings);
        this.b = settings;
        this.c = new kl();
    }

    @Override
    public final void a(boolean z) {
        long now = com.google.android.gms.ads.internal.k.j().a();
        if (z) {
            // On the true path, a stored value older than the configured threshold is discarded
            // and replaced by -1; otherwise it is restored from settings.
            if (now - this.b.w() > r62.e().c(r1.E0).longValue()) {
                this.d.d = -1;
            } else {
                this.d.d = this.b.m();
            }
        } else {
            // On the false path, the current timestamp and value are persisted so the next true
            // call can test their age.
            this.b.k(now);
            this.b.p(this.d.d);
        }
    }

    public final Bundle b(Context context, jl callback) {
        HashSet<al> ads = new HashSet<>();
        // The pending set is copied and cleared atomically, so each ad is reported exactly once
        // and later additions go to the next bundle.
        synchronized (this.a) {
            ads.addAll(this.e);
            this.e.clear();
        }
        Bundle bundle = new Bundle();
        bundle.putBundle("app", this.d.c(context, this.c.b()));
        Bundle slots = new Bundle();
        // f is never populated in the code shown, so this loop normally does not run.
        Iterator<Object> iterator = this.f.iterator();
        if (iterator.hasNext()) {
            iterator.next();
            throw new NoSuchMethodError();
        }
        bundle.putBundle("slots", slots);
        ArrayList list = new ArrayList();
        for (al ad : ads) {
            list.add(ad.a());
        }
        bundle.putParcelableArrayList("ads", list);
        // The drained ads are handed to the callback, which may re-queue them through f(HashSet).
        callback.a(ads);
        return bundle;
    }

    public final al c(com.google.android.gms.common.util.c_2 clock, String str) {
        return new al(clock, this, this.c.a(), str);
    }

    public final void d(z52 item, long value) {
        synchronized (this.a) {
            this.d.a(item, value);
        }
    }

    public final void e(al ad) {
        synchronized (this.a) {
            this.e.add(ad);
        }
    }

    public final void f(HashSet<al> ads) {
        synchronized (this.a) {
            this.e.addAll(ads);
        }
    }

    public final void g() {
        synchronized (this.a) {
            this.d.d();
        }
    }

    public final void h() {
        synchronized (this.a) {
            this.d.e();
        }
    }
}
