/*
 * Declares the binder interface used to pass boxed objects between processes. It provides the
 * usual Stub and Proxy pair. The Stub constructor, the Proxy constructor and the lookup in
 * a(IBinder) all use the same descriptor string. That string must stay identical in all three
 * places, or in-process lookups stop finding the local object.
 */
package com.google.android.gms.dynamic;

import android.os.IBinder;
import android.os.IInterface;

import com.google.android.gms.internal.stable.zza;
import com.google.android.gms.internal.stable.zzb;

public interface IObjectWrapper extends IInterface {

    public static class Stub extends zzb implements IObjectWrapper {

        /**
         * Client-side wrapper around a binder from another process, tagged with the interface
         * descriptor.
         */
        public static class Proxy extends zza implements IObjectWrapper {
            Proxy(IBinder iBinder) {
                super(iBinder, "com.google.android.gms.dynamic.IObjectWrapper");
            }
        }

        public Stub() {
            super("com.google.android.gms.dynamic.IObjectWrapper");
        }

        // Returns the local implementation if the binder lives in this process, otherwise a proxy.
        public static IObjectWrapper a(IBinder iBinder) {
            // A null binder yields null rather than a proxy.
            if (iBinder == null) {
                return null;
            }
            IInterface queryLocalInterface = iBinder.queryLocalInterface("com.google.android.gms.dynamic.IObjectWrapper");
            if (queryLocalInterface instanceof IObjectWrapper) {
                return (IObjectWrapper) queryLocalInterface;
            }
            return new Proxy(iBinder);
        }
    }
}
