/*
 * Keeps a single Bluetooth LE link to the watch and sends commands over it one at a time. A scan
 * matches advertised names against a model prefix and reports each address only once. Connecting,
 * service discovery and the notification descriptor write must all finish before the link counts
 * as ready. Commands wait in a FIFO queue with at most one in flight. The slot is freed by a reply
 * notification, by the write acknowledgement for api_set_sgcode, or by a time-out. Any failure
 * closes the link and reports noDevice.
 */
package com.lanralio.apps.spectre.managers;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.UUID;

/**
 * The one link to the watch over Bluetooth LE: scans for a model, connects, turns on the reply
 * notifications, then sends one command at a time and hands each reply back with the apiCode of
 * the write it answers. Every callback comes on the main thread.
 */
public class FreebeeManager {

    /**
     * Implemented by the screen last passed to setCallback: getDevice for each new scan match,
     * deviceReady once commands can go out, readApi for each reply, and noDevice on a failed or
     * lost link.
     */
    public interface FreebeeManagerCallback {
        void getDevice(BluetoothDevice device);
        void deviceReady();
        void readApi(int apiCode, byte[] data);
        void noDevice();
    }

    // The watch: one service, commands written to one characteristic, replies notified on another.
    public static final UUID SERVICE_UUID = UUID.fromString("5a6e0001-3c2b-4f6d-9a1e-7b2c4d8e0f10");
    public static final UUID WRITE_UUID = UUID.fromString("5a6e0002-3c2b-4f6d-9a1e-7b2c4d8e0f10");
    public static final UUID NOTIFY_UUID = UUID.fromString("5a6e0003-3c2b-4f6d-9a1e-7b2c4d8e0f10");
    /**
     * The descriptor that ready() writes with ENABLE_NOTIFICATION_VALUE; its write acknowledgement
     * is what makes the link ready.
     */
    public static final UUID CCC_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    // Each model advertises a name that starts with its prefix.
    public static final String NAME_BASIC = "FB-B", NAME_REVOLUTION = "FB-R", NAME_IMPULSE = "FB-I";

    /**
     * The apiCode values are never sent to the watch. They tag a queued command so its reply comes
     * back with the same code. Only api_check_confirm and api_set_sgcode change how the queue
     * treats a command.
     */
    public static final int api_set_time = 1;
    public static final int api_check_ver = 2;
    public static final int api_get_battery = 3;
    public static final int api_get_record_by_date = 4;
    public static final int api_get_record_now = 5;
    public static final int api_get_run_record_by_date = 6;
    public static final int api_get_run_record_now = 7;
    public static final int api_get_awakened = 8;
    public static final int api_set_second_timezone = 9;
    public static final int api_set_third_function = 10;
    public static final int api_get_water_record_by_date = 11;
    public static final int api_get_water_record_now = 12;
    public static final int api_set_time_1 = 13;
    public static final int api_set_time_2 = 14;
    public static final int api_set_stride = 15;
    public static final int api_set_sleep = 16;
    public static final int api_set_special = 17;
    public static final int api_set_settings = 18;
    public static final int api_set_step_goal = 19;
    public static final int api_set_alarm = 20;
    public static final int api_set_time_stopWatch = 21;
    public static final int api_set_sgcode = 22;
    public static final int api_check_confirm = 23;
    public static final int api_check_suspend = 24;
    public static final int api_set_water = 25;

    /**
     * Milliseconds. CONNECT_TIMEOUT covers connecting, discovery and notification set-up together;
     * REPLY_TIMEOUT waits for one reply, and CONFIRM_TIMEOUT for the reply to api_check_confirm.
     */
    private static final long CONNECT_TIMEOUT = 15000;
    private static final long REPLY_TIMEOUT = 10000;
    private static final long CONFIRM_TIMEOUT = 60000;

    private static FreebeeManager instance;

    private Context context;
    private BluetoothAdapter adapter;
    private Handler handler = new Handler(Looper.getMainLooper());
    private FreebeeManagerCallback callback;

    private BluetoothLeScanner scanner;
    private String scanPrefix;
    private HashSet<String> found = new HashSet<String>();

    /**
     * Volatile because isConnect reads gatt and ready from any thread. Every write to them happens
     * on the main thread, except the one in disconnectDevice.
     */
    private volatile BluetoothGatt gatt;
    private BluetoothGattCharacteristic writeCharacteristic;
    private volatile boolean ready;
    /**
     * Commands waiting to go out; current is the one written and not yet answered, and is null
     * when the slot is free.
     */
    private LinkedList<Request> requests = new LinkedList<Request>();
    private Request current;

    private static class Request {
        final int apiCode;
        final byte[] command;

        Request(int apiCode, byte[] command) {
            this.apiCode = apiCode;
            this.command = command;
        }
    }

    /**
     * One manager for the process. A new application context (a new process, or a new test) gets a
     * new one.
     */
    public static synchronized FreebeeManager getInstance(Context context) {
        // Compared by identity, so any other application context object replaces the instance.
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new FreebeeManager(context.getApplicationContext());
        }
        return instance;
    }

    private FreebeeManager(Context context) {
        this.context = context;
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        // adapter stays null when there is no Bluetooth. Then a scan only logs, while connect and
        // retrieveDevice report noDevice.
        adapter = manager == null ? null : manager.getAdapter();
    }

    public void setCallback(FreebeeManagerCallback callback) {
        this.callback = callback;
    }

    public void startScan() { onMain(() -> scan(NAME_BASIC)); }
    public void stopScan() { onMain(this::stopScanning); }
    public void startScanRev() { onMain(() -> scan(NAME_REVOLUTION)); }
    public void stopScanRev() { onMain(this::stopScanning); }
    public void startScanImp() { onMain(() -> scan(NAME_IMPULSE)); }
    public void stopScanImp() { onMain(this::stopScanning); }

    /** Pairing: connects to a device picked from a scan. */
    public void connectDevice(BluetoothDevice device) { onMain(() -> connect(device)); }

    /** Reconnecting to the stored watch once a scan has found it: the same link set-up. */
    public void connectDevice2(BluetoothDevice device) { connectDevice(device); }

    /** Connects to the stored MAC without a scan; an open link to it is ready at once. */
    public void retrieveDevice(final String mac) {
        onMain(() -> {
            // A ready link to the same address is reused; equalsIgnoreCase also matches a MAC
            // stored in lower case.
            if (isConnect() && gatt.getDevice().getAddress().equalsIgnoreCase(mac)) {
                deliver(() -> callback.deviceReady());
            } else if (adapter == null || mac == null || !BluetoothAdapter.checkBluetoothAddress(mac.toUpperCase())) {
                Log.i("FreebeeManager", "no device " + mac);
                deliver(() -> callback.noDevice());
            } else {
                connect(adapter.getRemoteDevice(mac.toUpperCase()));
            }
        });
    }

    public boolean isConnect() {
        return gatt != null && ready;
    }

    /** Drops the link and every pending request; never reported as noDevice. */
    public void disconnectDevice() {
        // Set before posting, so isConnect turns false at once even when called from another
        // thread. close then sets gatt to null before the disconnect event arrives. That event
        // fails the g != gatt test, so no noDevice is sent.
        ready = false;
        onMain(this::close);
    }

    /** Queues one command; the next goes out once the reply to this one is in. */
    public void writeApi(final int apiCode, final byte[] command) {
        onMain(() -> {
            // A command written before the link is ready stays queued and goes out after set-up.
            // connect() clears the queue, so only commands added after the connect call survive.
            requests.add(new Request(apiCode, command));
            next();
        });
    }

    public static byte[] hexStringToByteArray(String hex) {
        // Dashes are dropped first, so "01-2C" gives {0x01, 0x2C}. An odd trailing digit is
        // ignored, and a non-hex pair throws NumberFormatException.
        String s = hex.replace("-", "");
        byte[] data = new byte[s.length() / 2];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) Integer.parseInt(s.substring(i * 2, i * 2 + 2), 16);
        }
        return data;
    }

    public static String byteArrayToHexString(byte[] data) {
        StringBuilder sb = new StringBuilder();
        for (byte b : data) {
            sb.append(Character.toUpperCase(Character.forDigit((b >> 4) & 0xF, 16)));
            sb.append(Character.toUpperCase(Character.forDigit(b & 0xF, 16)));
        }
        return sb.toString();
    }

    /**
     * Reads hex positions from (inclusive) to to (exclusive) of the data as one unsigned number.
     * A field past the end of a short reply reads as 65535, "no data".
     */
    public static int byteArrayToInt(byte[] data, int from, int to) {
        String hex = byteArrayToHexString(data);
        // from and to count hex digits, two per byte. For {0x01, 0x2C}, from 0 to 4 reads "012C"
        // as 300, while a to of 6 is past the length of 4 and yields 65535.
        if (to > hex.length()) return 65535;
        return Integer.parseInt(hex.substring(from, to), 16);
    }

    private void onMain(Runnable r) {
        // Runs at once on the main thread and posts otherwise, so queue, scan and link state are
        // touched from one thread only.
        if (Looper.myLooper() == Looper.getMainLooper()) r.run();
        else handler.post(r);
    }

    private void deliver(final Runnable r) {
        // Always posted, even from the main thread, so the callback runs after the current step
        // ends; the null check happens when it runs.
        handler.post(() -> {
            if (callback != null) r.run();
        });
    }

    private void scan(String prefix) {
        stopScanning();
        scanner = adapter != null && adapter.isEnabled() ? adapter.getBluetoothLeScanner() : null;
        if (scanner == null) {
            Log.i("FreebeeManager", "bluetooth off, no scan");
            return;
        }
        scanPrefix = prefix;
        found.clear();
        scanner.startScan(scanCallback);
    }

    private void stopScanning() {
        if (scanner != null && adapter.isEnabled()) scanner.stopScan(scanCallback);
        scanner = null;
        scanPrefix = null;
    }

    private ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, final ScanResult result) {
            // Posted so that found, scanPrefix and callback are read on the main thread. found.add
            // is false for an address already reported in this scan, and a null prefix after a
            // stop drops late results.
            handler.post(() -> {
                BluetoothDevice device = result.getDevice();
                String name = device.getName();
                // Each watch of the scanned model once per scan, never one without a name.
                if (scanPrefix != null && name != null && name.startsWith(scanPrefix)
                        && found.add(device.getAddress()) && callback != null) {
                    callback.getDevice(device);
                }
            });
        }
    };

    private void connect(BluetoothDevice device) {
        stopScanning();
        close();
        if (adapter == null || !adapter.isEnabled()) {
            deliver(() -> callback.noDevice());
            return;
        }
        Log.i("FreebeeManager", "connect " + device.getAddress());
        gatt = Build.VERSION.SDK_INT >= 23
                ? device.connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_LE)
                : device.connectGatt(context, false, gattCallback);
        // A null gatt fails at once. Otherwise the time-out runs until the notification descriptor
        // write succeeds or the link is closed.
        if (gatt == null) fail("connectGatt");
        else handler.postDelayed(connectTimeout, CONNECT_TIMEOUT);
    }

    private Runnable connectTimeout = () -> fail("connect time-out");
    private Runnable replyTimeout = () -> fail("reply time-out");

    /**
     * Stops both timers, empties the queue and frees the slot before releasing gatt, so nothing
     * pending outlives the link; it sends no callback.
     */
    private void close() {
        handler.removeCallbacks(connectTimeout);
        handler.removeCallbacks(replyTimeout);
        requests.clear();
        current = null;
        ready = false;
        if (gatt != null) {
            gatt.disconnect();
            gatt.close();
            gatt = null;
        }
    }

    private void fail(String why) {
        Log.i("FreebeeManager", "no device: " + why);
        close();
        deliver(() -> callback.noDevice());
    }

    /**
     * Returns when the link is not ready, when a reply is awaited or when nothing is waiting, so
     * at most one command is ever in flight.
     */
    private void next() {
        if (!isConnect() || current != null || requests.isEmpty()) return;
        current = requests.poll();
        writeCharacteristic.setValue(current.command);
        writeCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
        // A false return means the command never left, and the whole link is failed.
        if (!gatt.writeCharacteristic(writeCharacteristic)) {
            fail("write");
            return;
        }
        // The reply timer starts only after a successful write. For example, api_check_confirm
        // waits 60 s and any other code 10 s before fail closes the link.
        handler.postDelayed(replyTimeout, current.apiCode == api_check_confirm ? CONFIRM_TIMEOUT : REPLY_TIMEOUT);
    }

    private void ready(BluetoothGatt g) {
        // Set-up needs the service, the write characteristic, and the notify characteristic with
        // its descriptor; missing any of them fails the link.
        BluetoothGattService service = g.getService(SERVICE_UUID);
        BluetoothGattCharacteristic notify = service == null ? null : service.getCharacteristic(NOTIFY_UUID);
        writeCharacteristic = service == null ? null : service.getCharacteristic(WRITE_UUID);
        BluetoothGattDescriptor ccc = notify == null ? null : notify.getDescriptor(CCC_UUID);
        if (writeCharacteristic == null || ccc == null || !g.setCharacteristicNotification(notify, true)) {
            fail("no watch service");
            return;
        }
        ccc.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        if (!g.writeDescriptor(ccc)) fail("notifications");
    }

    // Called on Bluetooth threads: each event goes to the main thread and counts only for this link.
    private BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(final BluetoothGatt g, final int status, final int newState) {
            handler.post(() -> {
                // Events from a link already closed or replaced are ignored by comparing g with
                // the current gatt.
                if (g != gatt) return;
                if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                    if (!g.discoverServices()) fail("discover");
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    fail("link lost " + status);
                }
            });
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt g, final int status) {
            handler.post(() -> {
                if (g != gatt) return;
                if (status == BluetoothGatt.GATT_SUCCESS) ready(g);
                else fail("services " + status);
            });
        }

        @Override
        public void onDescriptorWrite(final BluetoothGatt g, BluetoothGattDescriptor d, final int status) {
            handler.post(() -> {
                // The ready check lets only the first descriptor acknowledgement finish set-up.
                if (g != gatt || ready) return;
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    fail("notifications " + status);
                    return;
                }
                handler.removeCallbacks(connectTimeout);
                // ready is set before deviceReady runs, so a command written from that callback
                // goes out at once. next() then sends anything queued earlier.
                ready = true;
                Log.i("FreebeeManager", "ready");
                if (callback != null) callback.deviceReady();
                next();
            });
        }

        @Override
        public void onCharacteristicWrite(final BluetoothGatt g, BluetoothGattCharacteristic c, final int status) {
            handler.post(() -> {
                if (g != gatt || current == null) return;
                // For every code except api_set_sgcode, a successful write changes nothing here;
                // the slot stays taken until the reply notification or the time-out.
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    fail("write " + status);
                } else if (current.apiCode == api_set_sgcode) {
                    // The watch sends nothing back for this one.
                    handler.removeCallbacks(replyTimeout);
                    current = null;
                    next();
                }
            });
        }

        @Override
        public void onCharacteristicChanged(final BluetoothGatt g, BluetoothGattCharacteristic c) {
            // Copied on the Bluetooth thread, so the posted bytes are those of this event whatever
            // the characteristic holds later.
            final byte[] value = c.getValue().clone();
            handler.post(() -> {
                if (g != gatt || current == null) {
                    Log.i("FreebeeManager", "unasked " + byteArrayToHexString(value));
                    return;
                }
                // The code is read and the slot freed before readApi runs. A command queued from
                // readApi is therefore sent by its own next() call, and the next() after it finds
                // the slot taken.
                int apiCode = current.apiCode;
                handler.removeCallbacks(replyTimeout);
                current = null;
                if (callback != null) callback.readApi(apiCode, value);
                next();
            });
        }
    };
}
