/*
 * Turns an IBinder into an IAdvertisingIdService: null stays null, a binder from the same process
 * yields its local implementation, and any other binder is wrapped in a proxy that sends
 * transactions.
 */
package app.adid;

import android.os.IBinder;
import android.os.IInterface;

public abstract class AdvertisingIdServiceHelper extends PathConfig implements IAdvertisingIdService {

    private static final String DESCRIPTOR = "com.google.android.gms.ads.identifier.internal.IAdvertisingIdService";

    public static IAdvertisingIdService asInterface(IBinder binder) {
        if (binder == null) {
            return null;
        }

        IInterface local = binder.queryLocalInterface(DESCRIPTOR);
        if (local instanceof IAdvertisingIdService) {
            return (IAdvertisingIdService) local;
        }
        return new AdvertisingIdServiceProxy(binder);
    }
}
