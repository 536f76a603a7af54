package com.cyterex.Line_array;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Bound local service that holds the Bluetooth serial link to the DSP board. Every screen writes
 * its commands through it. Each reply line from the board goes out as a local "BT_response"
 * broadcast, and so do the link states: "/Y" connecting, "/G" connected, "/R" not connected.
 */
public class BT_Svc extends Service {

    /** Serial Port Profile. */
    static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    /** How long, in ms, a screen's read-back waits for the board's reply before it goes on. */
    static final int REPLY_TIMEOUT = 2000;

    private final IBinder mBinder = new Local_Service();
    /**
     * Set on the caller's thread and read by the connect thread; volatile so each sees the other's
     * latest socket.
     */
    private volatile BluetoothSocket mSocket;
    /**
     * Written by the connect thread once connected and read by write() on any thread, hence
     * volatile.
     */
    private volatile OutputStream mOut;

    public class Local_Service extends Binder {
        BT_Svc getService() {
            return BT_Svc.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * Opens the link to the paired device at address. The connect itself runs on its own thread,
     * which then reads the board's reply lines until the link ends.
     */
    public int Connect_to_BT(String address, Handler handler) {
        broadcast("/Y");
        final BluetoothSocket socket;
        try {
            // A malformed address makes getRemoteDevice throw IllegalArgumentException, so runtime
            // exceptions land here too and end as "/R".
            socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)
                    .createRfcommSocketToServiceRecord(SPP_UUID);
        } catch (IOException | RuntimeException e) {
            Log.e("BT_Svc", "no socket for " + address, e);
            broadcast("/R");
            return MainActivity.BT_NOT_CONNECTED;
        }
        // Stored before the thread starts, so a BT_off during a slow connect closes this very
        // socket and ends the attempt.
        mSocket = socket;
        new Thread() {
            public void run() {
                try {
                    socket.connect();
                    // Set only after connect succeeds; until then write() drops everything.
                    mOut = socket.getOutputStream();
                    broadcast("/G");
                    BufferedReader in = new BufferedReader(
                            new InputStreamReader(socket.getInputStream(), StandardCharsets.US_ASCII));
                    String line;
                    while ((line = in.readLine()) != null) broadcast(line);
                } catch (IOException e) {
                    Log.i("BT_Svc", "link ended: " + e.getMessage());
                }
                // After BT_off the socket is no longer ours, and BT_off has already said "/R".
                if (mSocket == socket) {
                    BT_off();
                }
            }
        }.start();
        return MainActivity.BT_CONNECTING;
    }

    /** Closes the link, if there is one, and says "/R". */
    public int BT_off() {
        // The fields are cleared before the close, so the reader thread, woken by it, finds
        // mSocket changed and does not send a second "/R".
        BluetoothSocket socket = mSocket;
        mSocket = null;
        mOut = null;
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                Log.i("BT_Svc", "close: " + e.getMessage());
            }
        }
        // Sent even when there was no link, so a caller always ends up with the red state.
        broadcast("/R");
        return MainActivity.BT_NOT_CONNECTED;
    }

    /** Sends the bytes to the board while the link is up; otherwise they are dropped. */
    public void write(byte[] bytes) {
        OutputStream out = mOut;
        if (out == null) return;
        try {
            out.write(bytes);
            out.flush();
        } catch (IOException e) {
            Log.i("BT_Svc", "write: " + e.getMessage());
        }
    }

    private void broadcast(String message) {
        Intent intent = new Intent("BT_response");
        intent.putExtra("message", message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
