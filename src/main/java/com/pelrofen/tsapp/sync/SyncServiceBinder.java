/*
 * Keeps a static map from each caller's Context to its ServiceConnection, plus a static reference
 * to the connected SyncService. bindToService stores a connection holding the caller's listener
 * and binds with BIND_AUTO_CREATE. When the connection arrives, it saves the service, registers
 * the listener and reports an already running sync at once. unbindFromService removes that
 * listener, unbinds, and drops the reference when no contexts remain.
 */
package com.pelrofen.tsapp.sync;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.pelrofen.log4a.Log4A;
import com.pelrofen.log4a.Logger;

import java.util.HashMap;

public class SyncServiceBinder {
    static SyncService sService;
    private static HashMap<Context, ServiceBinder> sConnectionMap = new HashMap<Context, ServiceBinder>();
    
    public static boolean bindToService(Context context, SyncService.SyncListener l) {
        ServiceBinder binder = new ServiceBinder(l);
        sConnectionMap.put(context, binder);
        // The returned value is bindService's result; the listener is only registered later, in
        // onServiceConnected.
        return context.bindService(new Intent(context, SyncService.class), binder, Context.BIND_AUTO_CREATE);
    }
    
    /**
     * Unbinds the connection of the given context; sService is cleared
     * once no connection remains.
     */
    public static void unbindFromService(Context context) {
        ServiceBinder binder = sConnectionMap.remove(context);
        if(binder != null) {
            // sService is null until some connection has arrived.
            if(sService != null) {
                sService.removeSyncListener(binder.listener);
            }
            context.unbindService(binder);
        }
        if (sConnectionMap.isEmpty()) {
            // presumably there is nobody interested in the service at this point,
            // so don't hang on to the ServiceConnection
            sService = null;
        }
    }
    
    private static class ServiceBinder implements ServiceConnection{
        private static final String TAG = "ServiceBinder";
        Logger logger = Log4A.getLogger(TAG);
        SyncService.SyncListener listener;
        
        public ServiceBinder(SyncService.SyncListener l) {
            listener = l;
        }
        
        @Override
        public void onServiceDisconnected(ComponentName name) {
            logger.debug("onServiceDisconnected");
            
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast works because SyncService.onBind returns its LocalBinder.
            sService = ((SyncService.LocalBinder)service).getService();
            sService.setSyncListener(listener);
            int status = sService.getSyncStatus();
            // status 1: a sync is already running
            if (listener != null && status == 1) {
                // Calling onBegin here lets a listener that binds during a sync learn of it right
                // away.
                listener.onBegin(status);
            }
        }
        
    }
}
