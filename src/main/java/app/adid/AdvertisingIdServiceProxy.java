/*
 * Client side of the advertising-id service: each method builds a request carrying the descriptor,
 * sends it with a fixed transaction code through AbstractRemoteProxy, reads one value from the
 * reply and then recycles the reply.
 */
package app.adid;

import com.pelrofen.camcard.enterprise.util.FileUtil;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

public final class AdvertisingIdServiceProxy extends AbstractRemoteProxy implements IAdvertisingIdService {

    private static final String DESCRIPTOR = "com.google.android.gms.ads.identifier.internal.IAdvertisingIdService";


    AdvertisingIdServiceProxy(IBinder remote) {
        super(remote, DESCRIPTOR);
    }

    @Override
    public final String getId() throws RemoteException {
        // Code 1 sends no arguments, and the reply holds the id as a string, which may be null.
        Parcel reply = transactAndRead(1, newInterfaceParcel());
        String id = reply.readString();
        reply.recycle();
        return id;
    }

    // The argument is ignored; the request always carries true.
    @Override
    public final boolean zzb(boolean optOut) throws RemoteException {
        Parcel data = newInterfaceParcel();
        FileUtil.writeBoolean(data, true);
        // Code 2 carries the single boolean, and the reply is read back as one boolean.
        Parcel reply = transactAndRead(2, data);
        boolean result = FileUtil.readBoolean(reply);
        reply.recycle();
        return result;
    }

    @Override
    public final boolean zzc() throws RemoteException {
        // Code 6 sends only the interface token and reads a single boolean back.
        Parcel reply = transactAndRead(6, newInterfaceParcel());
        boolean result = FileUtil.readBoolean(reply);
        reply.recycle();
        return result;
    }
}
