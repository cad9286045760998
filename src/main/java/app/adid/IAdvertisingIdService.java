/*
 * Calls a client can make on the advertising-id service; each can throw RemoteException when the
 * remote call fails.
 */
package app.adid;

import android.os.IInterface;
import android.os.RemoteException;

public interface IAdvertisingIdService extends IInterface {
    String getId() throws RemoteException;

    boolean zzb(boolean p0) throws RemoteException;

    boolean zzc() throws RemoteException;
}
