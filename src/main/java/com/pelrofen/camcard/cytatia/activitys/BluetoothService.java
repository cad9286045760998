/*
 * Wraps the device's default Bluetooth adapter to trade one Message per RFCOMM connection with a
 * peer and reports everything through a BluetoothCallback. The constructor records whether
 * Bluetooth was already on, registers a state receiver, asks for the adapter to be enabled and,
 * when built as a server, starts a background accept loop. On a server connection the peer's
 * message is read first and then the reply from createMessage is written, while sendMessage writes
 * first and reads after, so each side knows who speaks first. close shuts the listening socket,
 * unregisters the receiver and turns the adapter off only if it was off when the service was
 * built.
 */
package com.pelrofen.camcard.cytatia.activitys;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

public class BluetoothService {

    Activity mActivity;
    BluetoothCallback mBluetoothCallback;
    /**
     * Adapter state at construction; close uses it to switch Bluetooth back off only when it was
     * off before this service started.
     */
    boolean mOldStateOn;
    boolean mBeServer;
    String mTmpDir;
    BluetoothAdapter mBTAdapter;
    BroadcastReceiver mReceiver;

    /**
     * Listening socket shared between the accept thread and close; closing it makes the blocked
     * accept throw, which ends the loop.
     */
    BluetoothServerSocket mServer;

    public BluetoothService(Activity context, BluetoothCallback bluetoothCallback, String dir, boolean beServer) {
        mActivity = context;
        mBluetoothCallback = bluetoothCallback;
        mTmpDir = dir;
        mBTAdapter = BluetoothAdapter.getDefaultAdapter();
        mOldStateOn = mBTAdapter.isEnabled();
        mBeServer = beServer;
        // The receiver is registered before the enable request so the STATE_ON broadcast that
        // follows is not missed.
        listenState();
        enableDevice();
        enalbeServer();
    }

    /**
     * Does nothing unless built as a server; otherwise starts a thread that loops forever, serving
     * one request and one reply per accepted connection.
     */
    public void enalbeServer() {
        if (mBeServer) {
            new Thread(new Runnable() {

                @Override
                public void run() {
                    try {
                        // Must be the same UUID that sendMessage connects to, or clients cannot
                        // find this service record.
                        UUID uuid = UUID.fromString("220f0187-eff2-47df-8992-98f690e18e5b");
                        BluetoothServerSocket server = mBTAdapter.listenUsingInsecureRfcommWithServiceRecord("name", uuid);
                        mServer = server;
                        while (true) {
                            // Blocks until a peer connects; an IOException here, including one
                            // caused by close, leaves the loop through the outer catch.
                            BluetoothSocket socket = server.accept();
                            try {
                                InputStream is = socket.getInputStream();
                                OutputStream os = socket.getOutputStream();
                                // A null message means nothing is delivered, but a reply is still
                                // offered to the peer.
                                Message msg = Message.readMessage(is, mTmpDir);
                                if (msg != null) {
                                    mBluetoothCallback.onReceiveMsg(msg);
                                }
                                // A null reply means nothing is written and the connection is
                                // simply closed.
                                msg = mBluetoothCallback.createMessage();
                                if (msg != null) {
                                    msg.writeTo(os);
                                }
                                msg = null;
                            } catch (IOException e) {
                                e.printStackTrace();
                            } finally {
                                try {
                                    socket.close();
                                } catch (IOException e1) {
                                    e1.printStackTrace();
                                }
                            }
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        try {
                            if (mServer != null) {
                                mServer.close();
                            }
                        } catch (IOException e1) {
                            e1.printStackTrace();
                        }
                        mServer = null;
                    }
                }
            }).start();
        }
    }

    public void enableDevice() {
        // When off, a system dialog asks the user, its result goes to the activity with request
        // code 100, and the actual turn-on is reported by the receiver.
        if (mBTAdapter.isEnabled() == false) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            mActivity.startActivityForResult(enableBtIntent, 100);
        } else {
            // Already on means no broadcast will arrive, so the state is reported here on a
            // background thread after a 100 ms pause rather than from inside the constructor.
            new Thread(new Runnable() {
                public void run() {
                    try {
                        Thread.sleep(100);
                        mBluetoothCallback.onStateChange(true);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        }
    }

    void listenState() {
        IntentFilter intent = new IntentFilter();
        intent.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                final String action = intent.getAction();
                if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                    // A missing extra gives -1, which matches neither branch, and the turning-on
                    // and turning-off states are ignored as well.
                    final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
                    NFCExUtil.log("BT State change " + state);
                    if (state == BluetoothAdapter.STATE_ON) {
                        mBluetoothCallback.onStateChange(true);
                        // Restarts the accept loop each time the adapter comes on.
                        enalbeServer();
                    } else if (state == BluetoothAdapter.STATE_OFF) {
                        mBluetoothCallback.onStateChange(false);
                    }
                }
            }
        };
        mActivity.registerReceiver(mReceiver, intent);
    }

    public static BluetoothService open(final Activity context, BluetoothCallback bluetoothCallback, String dir, boolean beServer) {
        return new BluetoothService(context, bluetoothCallback, dir, beServer);
    }

    public String getAddress() {
        return mBTAdapter.getAddress();
    }

    /**
     * Client side: each call opens its own connection on a new thread, writes msg, then reads one
     * response; any exception reports onError(-1).
     */
    public void sendMessage(final Message msg, final String adr) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                BluetoothSocket sk = null;
                try {
                    UUID uuid = UUID.fromString("220f0187-eff2-47df-8992-98f690e18e5b");
                    BluetoothDevice dev = mBTAdapter.getRemoteDevice(adr);
                    sk = dev.createInsecureRfcommSocketToServiceRecord(uuid);
                    sk.connect();
                    InputStream is = sk.getInputStream();
                    OutputStream os = sk.getOutputStream();
                    msg.writeTo(os);
                    Message response = Message.readMessage(is, mTmpDir);
                    if (response != null) {
                        mBluetoothCallback.onReceiveMsg(response);
                    }
                    // Closed and nulled on success so the finally block does not close it again.
                    sk.close();
                    sk = null;
                } catch (Exception e) {
                    e.printStackTrace();
                    mBluetoothCallback.onError(-1);
                } finally {
                    if (sk != null) {
                        try {
                            sk.close();
                        } catch (IOException e1) {
                            e1.printStackTrace();
                        }
                    }
                }
            }
        }).start();
    }

    /**
     * Call once: a second call would unregister a receiver already removed, which Android rejects
     * with an exception.
     */
    public void close() {
        try {
            if (mServer != null) {
                mServer.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        mActivity.unregisterReceiver(mReceiver);
        if (!mOldStateOn) {
            mBTAdapter.disable();
        }
    }

    /**
     * Apart from onStateChange when it comes from the receiver, these methods are called on worker
     * threads, so implementations must not touch views directly.
     */
    interface BluetoothCallback {
        Message createMessage();

        void onError(final int errorType);

        void onReceiveMsg(final Message msg);

        void onStateChange(final boolean turnOn);
    }

}
