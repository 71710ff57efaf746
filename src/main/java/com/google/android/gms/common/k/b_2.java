package com.google.android.gms.common.k;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Binder;

import com.google.android.gms.common.util.j;

/**
 * Thin wrapper over the Context's permission and PackageManager queries.
 */
public class b_2 {
    private final Context a_4;

    public b_2(Context context) {
        this.a_4 = context;
    }

    public int a(String permission) {
        return this.a_4.checkCallingOrSelfPermission(permission);
    }

    public int b(String permission, String packageName) {
        return this.a_4.getPackageManager().checkPermission(permission, packageName);
    }

    public ApplicationInfo c(String packageName, int flags) throws PackageManager.NameNotFoundException {
        return this.a_4.getPackageManager().getApplicationInfo(packageName, flags);
    }

    public PackageInfo d(String packageName, int flags) throws PackageManager.NameNotFoundException {
        return this.a_4.getPackageManager().getPackageInfo(packageName, flags);
    }

    public boolean e() {
        // Calls from this process are judged by a.a on our own context instead of by a
        // package-name lookup.
        if (Binder.getCallingUid() == android.os.Process.myUid()) {
            return a.a(this.a_4);
        }
        // isInstantApp(String) exists only on newer platform levels; j.k() gates the call.
        if (j.k()) {
            String nameForUid = this.a_4.getPackageManager().getNameForUid(Binder.getCallingUid());
            // getNameForUid can return null for an unknown uid, which counts as not an instant
            // app.
            if (nameForUid != null) {
                return this.a_4.getPackageManager().isInstantApp(nameForUid);
            }
        }
        return false;
    }
}
