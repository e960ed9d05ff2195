// Stand-in for the fitness watch itself (the Bluetooth LE device) under Robolectric. Each watch has
// a model, name and MAC, can be in or out of range, and holds a version, battery level, day
// records, suspend mode and a button. It answers the frames of WATCH.md from that state and keeps
// every frame written to it. Robolectric's Bluetooth shadows carry the link; ShadowWatchGatt
// passes the writes here.
package com.lanralio.apps.spectre.sim;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;

import com.lanralio.apps.spectre.managers.FreebeeManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.util.ReflectionHelpers;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SimulatedWatch {

    /** One day's figures as the watch keeps them (seconds, metres, counts). */
    public static class Day {
        public int steps, stepTime, calories, distance, sleep, awake;
        public int runSteps, runTime, runDistance, runCalories, water;
    }

    private static final Map<String, SimulatedWatch> watches = new HashMap<>();
    private static Object application;

    public final String model, name, mac;
    /** Every frame written to this watch, in order. */
    public final List<byte[]> frames = new ArrayList<>();
    private final Map<String, Day> days = new HashMap<>();
    private final BluetoothDevice device;
    private ScanResult scanResult;
    private String version = "SOLO-V03B";
    private int battery = 100;
    private boolean suspend, inRange, confirmPending;
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic notify;

    /** Starts a test (or the start class) with Bluetooth on and no watch about. */
    public static void install() {
        watches.clear();
        application = RuntimeEnvironment.getApplication();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    /** A new watch, in range. model is "Basic", "Revolution" or "Impulse"; the name must fit it. */
    public static SimulatedWatch add(String model, String name, String mac) {
        if (application != RuntimeEnvironment.getApplication()) install();
        SimulatedWatch watch = new SimulatedWatch(model, name, mac);
        watches.put(mac, watch);
        return watch.setInRange(true);
    }

    public static SimulatedWatch find(String mac) {
        return application == RuntimeEnvironment.getApplication() ? watches.get(mac) : null;
    }

    private SimulatedWatch(String model, String name, String mac) {
        String prefix = model.equals("Basic") ? FreebeeManager.NAME_BASIC
                : model.equals("Revolution") ? FreebeeManager.NAME_REVOLUTION : FreebeeManager.NAME_IMPULSE;
        if (!name.startsWith(prefix)) throw new IllegalArgumentException(model + " names start with " + prefix);
        this.model = model;
        this.name = name;
        this.mac = mac;
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::linkAsked);
    }

    /** In range, scans see the watch and links come up; going out of range drops the link. */
    public SimulatedWatch setInRange(boolean inRange) {
        this.inRange = inRange;
        ShadowBluetoothLeScanner scanner = shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner());
        if (inRange) {
            scanResult = new ScanResult(device, null, -60, System.nanoTime());
            scanner.addScanResult(scanResult);
            for (ScanCallback callback : new ArrayList<>(scanner.getScanCallbacks())) {
                callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, scanResult);
            }
        } else {
            ReflectionHelpers.<Set<ScanResult>>getField(scanner, "scanResults").remove(scanResult);
            if (gatt != null) {
                gatt = null;
                // 8: the link supervision time-out a lost link reports.
                shadowOf(device).simulateGattConnectionChange(8, BluetoothProfile.STATE_DISCONNECTED);
            }
        }
        return this;
    }

    public SimulatedWatch setVersion(String version) {
        this.version = version;
        return this;
    }

    public SimulatedWatch setBattery(int percent) {
        battery = percent;
        return this;
    }

    public SimulatedWatch setSuspend(boolean suspend) {
        this.suspend = suspend;
        return this;
    }

    /** The record of that day (month 1-12), made empty when there is none yet. */
    public Day day(int month, int day) {
        String key = month + "/" + day;
        if (!days.containsKey(key)) days.put(key, new Day());
        return days.get(key);
    }

    /** Today's record, by the phone's clock. */
    public Day today() {
        Calendar c = Calendar.getInstance();
        return day(c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH));
    }

    /** The user presses the watch's button: answers a pending pairing confirm. */
    public void pressButton() {
        if (confirmPending && gatt != null) {
            confirmPending = false;
            send(gatt, new byte[]{(byte) 0xCA, 0x03, 0x01, 0x01, 0x5A});
        }
    }

    /** The last frame written whose first byte is command, or null. */
    public byte[] last(int command) {
        for (int i = frames.size() - 1; i >= 0; i--) {
            if ((frames.get(i)[0] & 0xFF) == command) return frames.get(i);
        }
        return null;
    }

    // A new link to this watch: it offers its service, and comes up if the watch is in range.
    private void linkAsked(final BluetoothGatt g) {
        BluetoothGattService service = new BluetoothGattService(FreebeeManager.SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        final BluetoothGattCharacteristic n = new BluetoothGattCharacteristic(FreebeeManager.NOTIFY_UUID,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        n.addDescriptor(new BluetoothGattDescriptor(FreebeeManager.CCC_UUID, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(new BluetoothGattCharacteristic(FreebeeManager.WRITE_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        service.addCharacteristic(n);
        shadowOf(g).addDiscoverableService(service);
        shadowOf(g).allowCharacteristicNotification(n);
        new Handler(Looper.getMainLooper()).post(() -> {
            if (!inRange) return;
            gatt = g;
            notify = n;
            confirmPending = false;
            shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        });
    }

    /** A command written on link g; false when g is not this watch's open link. */
    boolean receive(BluetoothGatt g, BluetoothGattCharacteristic c) {
        if (g != gatt) return false;
        byte[] frame = c.getValue().clone();
        frames.add(frame);
        shadowOf(g).getGattCallback().onCharacteristicWrite(g, c, BluetoothGatt.GATT_SUCCESS);
        byte[] reply = answer(frame);
        if (reply != null) send(g, reply);
        return true;
    }

    private void send(final BluetoothGatt g, final byte[] reply) {
        new Handler(Looper.getMainLooper()).post(() -> {
            byte[] ccc = notify.getDescriptor(FreebeeManager.CCC_UUID).getValue();
            if (g != gatt || !Arrays.equals(ccc, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) return;
            notify.setValue(reply);
            shadowOf(g).getGattCallback().onCharacteristicChanged(g, notify, reply);
        });
    }

    private byte[] answer(byte[] f) {
        int cmd = f[0] & 0xFF;
        int len = f.length > 1 ? f[1] & 0xFF : 0;
        Day day = f.length > 3 ? days.get((f[2] & 0xFF) + "/" + (f[3] & 0xFF)) : null;
        Day today = days.get((Calendar.getInstance().get(Calendar.MONTH) + 1) + "/" + Calendar.getInstance().get(Calendar.DAY_OF_MONTH));
        switch (cmd) {
            case 's': // "sg1234": taken, not answered
                return null;
            case 0xBB:
                return frame(cmd, version.getBytes(StandardCharsets.US_ASCII));
            case 0x42:
                return frame(cmd, new byte[]{0, (byte) battery});
            case 0xD3:
                return record(cmd, day);
            case 0xB0:
                return record(cmd, today);
            case 0xD1:
                return run(cmd, day);
            case 0xB1:
                return run(cmd, today);
            case 0xC3:
                return today == null ? words(cmd, 65535, 65535) : words(cmd, today.sleep, today.awake);
            case 0x32:
                return frame(cmd, new byte[]{(byte) (day == null ? 255 : day.water)});
            case 0x31: // 31 02 00 5A asks today's water; 31 04 ... sets special mode
                return len == 2 ? words(cmd, today == null ? 65535 : today.water) : frame(cmd, new byte[0]);
            case 0xC5:
                return frame(cmd, new byte[]{(byte) (suspend ? 1 : 0)});
            case 0xCA: // CA 02 01 5A on a Basic waits for the button
                if (model.equals("Basic") && len == 2 && f[2] == 1) {
                    confirmPending = true;
                    return null;
                }
                return frame(cmd, new byte[0]);
            default: // time, settings, goals, alarm: kept as written, acknowledged
                return frame(cmd, new byte[0]);
        }
    }

    private byte[] record(int cmd, Day d) {
        return d == null ? words(cmd, 65535, 65535, 65535, 65535, 65535, 65535)
                : words(cmd, d.steps, d.stepTime, d.calories, d.distance, d.sleep, d.awake);
    }

    private byte[] run(int cmd, Day d) {
        return d == null ? words(cmd, 65535, 65535, 65535, 65535)
                : words(cmd, d.runSteps, d.runTime, d.runDistance, d.runCalories);
    }

    private static byte[] words(int cmd, int... values) {
        byte[] payload = new byte[values.length * 2];
        for (int i = 0; i < values.length; i++) {
            payload[i * 2] = (byte) (values[i] >> 8);
            payload[i * 2 + 1] = (byte) values[i];
        }
        return frame(cmd, payload);
    }

    // [cmd][len = bytes after len][payload][checksum = sum of the bytes before it][5A]
    private static byte[] frame(int cmd, byte[] payload) {
        byte[] f = new byte[payload.length + 4];
        f[0] = (byte) cmd;
        f[1] = (byte) (payload.length + 2);
        System.arraycopy(payload, 0, f, 2, payload.length);
        int sum = 0;
        for (int i = 0; i < f.length - 2; i++) sum += f[i] & 0xFF;
        f[f.length - 2] = (byte) sum;
        f[f.length - 1] = 0x5A;
        return f;
    }
}
