/*
 * Stand-in for the Bluetooth SPP library that the app was built with, which no registry here
 * serves. It does the real work over android.bluetooth: an RFCOMM socket with the serial port UUID
 * to the device's address, a reader thread that splits the stream at 0x0D, and the listeners
 * called on the main thread.
 */
package app.akexorcist.bluetotohspp.library;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class BluetoothSPP {
    private static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    public interface BluetoothConnectionListener {
        void onDeviceConnected(String name, String address);

        void onDeviceDisconnected();

        void onDeviceConnectionFailed();
    }

    public interface BluetoothStateListener {
        void onServiceStateChanged(int state);
    }

    public interface OnDataReceivedListener {
        void onDataReceived(byte[] data, String message);
    }

    public interface AutoConnectionListener {
        void onAutoConnectionStarted();

        void onNewConnection(String name, String address);
    }

    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private BluetoothConnectionListener connectionListener;
    private BluetoothStateListener stateListener;
    private OnDataReceivedListener dataListener;
    private boolean serviceAvailable = false;
    private BluetoothSocket socket;
    private OutputStream output;
    private String deviceName;
    private String deviceAddress;

    public BluetoothSPP(Context context) {
    }

    public void setBluetoothConnectionListener(BluetoothConnectionListener listener) {
        connectionListener = listener;
    }

    public void setBluetoothStateListener(BluetoothStateListener listener) {
        stateListener = listener;
    }

    public void setOnDataReceivedListener(OnDataReceivedListener listener) {
        dataListener = listener;
    }

    /** This replacement connects only when asked, so the auto-connection listener is never called. */
    public void setAutoConnectionListener(AutoConnectionListener listener) {
    }

    public BluetoothAdapter getBluetoothAdapter() {
        return adapter;
    }

    public boolean isBluetoothEnabled() {
        return adapter != null && adapter.isEnabled();
    }

    public boolean enable() {
        return adapter.enable();
    }

    public boolean isServiceAvailable() {
        return serviceAvailable;
    }

    public void setupService() {
        serviceAvailable = true;
        setState(BluetoothState.STATE_NONE);
    }

    /**
     * This only reports STATE_LISTEN and ignores deviceType, while the library starts accepting
     * incoming connections here; nothing listens in this stub, so a link comes only from connect.
     */
    public void startService(int deviceType) {
        setState(BluetoothState.STATE_LISTEN);
    }

    public void stopService() {
        serviceAvailable = false;
        disconnect();
    }

    public String getConnectedDeviceName() {
        return deviceName;
    }

    public String getConnectedDeviceAddress() {
        return deviceAddress;
    }

    public void connect(Intent data) {
        connect(data.getStringExtra(BluetoothState.EXTRA_DEVICE_ADDRESS));
    }

    public void connect(String address) {
        disconnect();
        final BluetoothDevice device = adapter.getRemoteDevice(address);
        setState(BluetoothState.STATE_CONNECTING);
        new Thread(new Runnable() {
            @Override
            public void run() {
                BluetoothSocket connecting;
                InputStream input;
                try {
                    connecting = device.createRfcommSocketToServiceRecord(SERIAL_PORT);
                    connecting.connect();
                    input = connecting.getInputStream();
                    synchronized (BluetoothSPP.this) {
                        socket = connecting;
                        output = connecting.getOutputStream();
                        deviceName = device.getName();
                        deviceAddress = device.getAddress();
                    }
                } catch (IOException | RuntimeException e) {
                    setState(BluetoothState.STATE_NONE);
                    post(new Runnable() {
                        @Override
                        public void run() {
                            if (connectionListener != null) connectionListener.onDeviceConnectionFailed();
                        }
                    });
                    return;
                }
                setState(BluetoothState.STATE_CONNECTED);
                final String name = deviceName;
                final String address = deviceAddress;
                post(new Runnable() {
                    @Override
                    public void run() {
                        if (connectionListener != null) connectionListener.onDeviceConnected(name, address);
                    }
                });
                read(connecting, input);
            }
        }).start();
    }

    /**
     * Hands on each message up to 0x0D, without it, one char per byte.
     */
    private void read(BluetoothSocket connected, InputStream input) {
        ByteArrayOutputStream message = new ByteArrayOutputStream();
        try {
            int b;
            while ((b = input.read()) != -1) {
                if (b != 0x0D) {
                    message.write(b);
                    continue;
                }
                final byte[] data = message.toByteArray();
                message.reset();
                post(new Runnable() {
                    @Override
                    public void run() {
                        if (dataListener != null)
                            dataListener.onDataReceived(data, new String(data, StandardCharsets.ISO_8859_1));
                    }
                });
            }
        } catch (IOException ignored) {
            // the link is gone
        }
        lost(connected);
    }

    public void disconnect() {
        lost(socket);
    }

    /**
     * Ends the connection over this socket once, whether the device dropped it or disconnect did.
     */
    private void lost(BluetoothSocket ended) {
        synchronized (this) {
            if (ended == null || ended != socket) return;
            socket = null;
            output = null;
            deviceName = null;
            deviceAddress = null;
        }
        try {
            ended.close();
        } catch (IOException ignored) {
            // already closed
        }
        setState(BluetoothState.STATE_NONE);
        post(new Runnable() {
            @Override
            public void run() {
                if (connectionListener != null) connectionListener.onDeviceDisconnected();
            }
        });
    }

    public void send(byte[] data, boolean crlf) {
        OutputStream out;
        synchronized (this) {
            out = output;
        }
        if (out == null) return;
        try {
            out.write(data);
            if (crlf) out.write(new byte[]{0x0D, 0x0A});
            out.flush();
        } catch (IOException e) {
            lost(socket);
        }
    }

    private void setState(final int state) {
        post(new Runnable() {
            @Override
            public void run() {
                if (stateListener != null) stateListener.onServiceStateChanged(state);
            }
        });
    }

    private void post(Runnable runnable) {
        mainHandler.post(runnable);
    }
}
