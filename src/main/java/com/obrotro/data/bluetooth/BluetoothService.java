/*
 * Keeps one RFCOMM connection to a paired scanner and forwards what it reads to the Handler
 * registered by the current screen. connect() picks the first bonded device that advertises the
 * SERIAL_PORT UUID. connect(address) closes any old socket and opens the new one on a worker
 * thread, which reads until the stream ends or fails. deliver and setScanHandler share the
 * instance lock, so a handler change never interleaves with a delivery.
 */
package com.obrotro.data.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.ParcelUuid;

import com.obrotro.data.base.TCObject;

import java.io.InputStream;
import java.util.Arrays;
import java.util.UUID;

/**
 * A paired Bluetooth barcode scanner over the serial port profile: whatever the scanner sends in
 * one read is handed to the scan handler as the "barcode" of a Message (several codes separated by
 * "\r").
 */
public class BluetoothService extends TCObject {
    private static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private static final BluetoothService instance = new BluetoothService();

    private Handler scanHandler;
    private BluetoothSocket socket;

    public static BluetoothService getInstance() {
        return instance;
    }

    /** The handler of the screen that takes scans; null unregisters. */
    public synchronized void setScanHandler(Handler handler) {
        scanHandler = handler;
    }

    /** Connects to the paired scanner: the first paired device that offers the serial port. */
    public void connect() {
        try {
            for (BluetoothDevice device : BluetoothAdapter.getDefaultAdapter().getBondedDevices()) {
                if (device.getUuids() != null && Arrays.asList(device.getUuids()).contains(new ParcelUuid(SERIAL_PORT))) {
                    connect(device.getAddress());
                    return;
                }
            }
        } catch (Exception e) {
            // no Bluetooth on the device, or no permission to see the paired devices
            log("no scanner: " + e.getMessage());
        }
    }

    /** Connects to the paired scanner with this address and reads from it on a worker thread. */
    public void connect(String address) {
        // Closing the previous socket first makes its reader thread's blocked read throw, which
        // ends that thread.
        stopServiceNow();
        new Thread(() -> {
            try {
                BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
                BluetoothSocket connected = device.createRfcommSocketToServiceRecord(SERIAL_PORT);
                // connect blocks until the link is up or fails, which is why it runs on the worker
                // thread.
                connected.connect();
                socket = connected;
                InputStream in = connected.getInputStream();
                byte[] buffer = new byte[1024];
                // Each read is one delivery, so a code split across two reads arrives as two
                // messages, and one delivery holds at most 1024 bytes.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    deliver(new String(buffer, 0, n, "UTF-8").trim());
                }
            } catch (Exception e) {
                log("scanner connection ended: " + e.getMessage());
            }
        }).start();
    }

    private synchronized void deliver(String barcodes) {
        // Data is dropped when no screen is registered; reads that were only whitespace are empty
        // after trimming and are not sent.
        if (scanHandler == null || barcodes.isEmpty()) return;
        Message message = scanHandler.obtainMessage();
        Bundle data = new Bundle();
        data.putString("barcode", barcodes);
        message.setData(data);
        scanHandler.sendMessage(message);
    }

    /**
     * Does nothing when no socket is open; errors while closing are only logged.
     */
    public void stopServiceNow() {
        try {
            if (socket != null) socket.close();
        } catch (Exception e) {
            log("close: " + e.getMessage());
        }
        socket = null;
    }
}
