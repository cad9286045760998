/*
 * Base for Binder client proxies: it keeps the remote binder and the interface descriptor, builds
 * request parcels stamped with that descriptor, and sends them, so subclasses only write arguments
 * and read results.
 */
package app.adid;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract class AbstractRemoteProxy implements IInterface {

    private final IBinder remote;

    private final String descriptor;

    protected AbstractRemoteProxy(IBinder remote, String descriptor) {
        this.remote = remote;
        this.descriptor = descriptor;
    }

    @Override
    public IBinder asBinder() {
        return remote;
    }

    /**
     * The descriptor is written first because the receiving side expects the interface token
     * before any arguments.
     */
    protected final Parcel newInterfaceParcel() {
        Parcel p = Parcel.obtain();
        p.writeInterfaceToken(descriptor);
        return p;
    }

    // Recycles the request parcel; the caller owns and must recycle the returned reply.
    protected final Parcel transactAndRead(int code, Parcel data) throws RemoteException {
        Parcel reply = Parcel.obtain();
        try {
            remote.transact(code, data, reply, 0);
            // Turns any exception the remote side wrote into the reply into a thrown exception,
            // before the caller reads any results.
            reply.readException();
            return reply;
        } catch (RuntimeException | RemoteException e) {
            reply.recycle();
            throw e;
        } finally {
            data.recycle();
        }
    }
}
