/*
 * Drives FreebeeManager against SimulatedWatch, with the test itself as the manager's callback.
 * Each callback appends a line to events, and readApi also keeps the raw reply, so each test
 * asserts on the exact sequence the manager reported. The looper is idled in simulated seconds,
 * which is how timeouts are checked without real waiting. connected() brings a watch to the ready
 * state and clears events, so later assertions see only what follows it.
 */
package com.lanralio.apps.spectre.managers;

import static com.lanralio.apps.spectre.managers.FreebeeManager.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.os.Looper;

import com.lanralio.apps.spectre.sim.SimulatedWatch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FreebeeManagerTest implements FreebeeManager.FreebeeManagerCallback {
    static final String MAC = "C0:FF:EE:00:00:02";
    /**
     * Each line holds one of four things: "name address" for a found device, "ready", "none", or
     * the API code followed by the reply in hex.
     */
    final List<String> events = new ArrayList<>();
    final List<byte[]> replies = new ArrayList<>();
    FreebeeManager manager;

    public void getDevice(BluetoothDevice d) { events.add(d.getName() + " " + d.getAddress()); }
    public void deviceReady() { events.add("ready"); }
    public void readApi(int apiCode, byte[] data) {
        events.add(apiCode + " " + byteArrayToHexString(data));
        replies.add(data);
    }
    public void noDevice() { events.add("none"); }

    @Before
    public void setUp() {
        // The simulated layer is installed before the manager is fetched, and the callback is set
        // in each test so events land in this test's fresh lists.
        SimulatedWatch.install();
        manager = FreebeeManager.getInstance(RuntimeEnvironment.getApplication());
        manager.setCallback(this);
    }

    void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    SimulatedWatch connected() {
        SimulatedWatch watch = SimulatedWatch.add("Revolution", "FB-R 2", MAC);
        manager.retrieveDevice(MAC);
        idle(1);
        // One second after retrieveDevice, exactly one callback must have fired, and it must be
        // "ready".
        assertEquals(Arrays.asList("ready"), events);
        assertTrue(manager.isConnect());
        events.clear();
        return watch;
    }

    @Test
    public void eachModelsScanFindsOnlyItsWatches() {
        SimulatedWatch.add("Basic", "FB-B 1", "C0:FF:EE:00:00:01");
        SimulatedWatch.add("Revolution", "FB-R 2", MAC);
        SimulatedWatch.add("Impulse", "FB-I 3", "C0:FF:EE:00:00:03");
        // Each model has its own start and stop scan pair; the expected list shows each scan
        // reported only the one watch of its model, in scan order.
        manager.startScan();
        idle(1);
        manager.stopScan();
        manager.startScanRev();
        idle(1);
        manager.stopScanRev();
        manager.startScanImp();
        idle(1);
        manager.stopScanImp();
        assertEquals(Arrays.asList("FB-B 1 C0:FF:EE:00:00:01", "FB-R 2 " + MAC, "FB-I 3 C0:FF:EE:00:00:03"), events);
    }

    @Test
    public void repliesComeOneAtATimeWithTheirOwnApiCode() {
        SimulatedWatch watch = connected();
        SimulatedWatch.Day day = watch.day(3, 7);
        day.steps = 1200;
        day.stepTime = 900;
        day.calories = 45;
        day.distance = 800;
        day.sleep = 25200;
        day.awake = 600;
        watch.setBattery(77);
        // Four writes are queued back to back, but only three replies come back, in write order.
        // The sgcode write gets no readApi callback, and its payload is the second frame the watch
        // received.
        manager.writeApi(api_get_record_by_date, hexStringToByteArray("D30303075A"));
        manager.writeApi(api_set_sgcode, "sg1234".getBytes());
        manager.writeApi(api_get_battery, hexStringToByteArray("42-01-5A"));
        manager.writeApi(api_get_record_by_date, hexStringToByteArray("D30303085A"));
        idle(1);
        assertEquals(3, events.size());
        // byteArrayToInt counts hex-digit positions with the end excluded, so each field here is
        // four hex digits; for example, the 1200 steps sit at digits 4 to 8.
        byte[] record = replies.get(0);
        assertTrue(events.get(0).startsWith(api_get_record_by_date + " D30E"));
        assertEquals(1200, byteArrayToInt(record, 4, 8));
        assertEquals(900, byteArrayToInt(record, 8, 12));
        assertEquals(45, byteArrayToInt(record, 12, 16));
        assertEquals(800, byteArrayToInt(record, 16, 20));
        assertEquals(25200, byteArrayToInt(record, 20, 24));
        assertEquals(600, byteArrayToInt(record, 24, 28));
        assertTrue(events.get(1).startsWith(api_get_battery + " 42"));
        assertEquals(77, byteArrayToInt(replies.get(1), 6, 8));
        // The second date request, for a day not set up on the watch, is answered with FFFF after
        // the header.
        assertTrue(events.get(2).startsWith(api_get_record_by_date + " D30EFFFF"));
        assertEquals("sg1234", new String(watch.frames.get(1)));
    }

    @Test
    public void confirmWaitsForTheButton() {
        SimulatedWatch watch = SimulatedWatch.add("Basic", "FB-B 1", MAC);
        manager.retrieveDevice(MAC);
        idle(1);
        manager.writeApi(api_check_confirm, hexStringToByteArray("CA02015A"));
        // Fifty simulated seconds pass with no reply and no "none", so a pending confirm does not
        // time out within that span before the button is pressed.
        idle(50);
        assertEquals(Arrays.asList("ready"), events);
        watch.pressButton();
        idle(1);
        assertEquals(Arrays.asList("ready", api_check_confirm + " CA0301015A"), events);
    }

    @Test
    public void noWatchOrALostLinkEndsInNoDevice() {
        // With no watch added, retrieveDevice gives up within 30 simulated seconds and reports
        // "none".
        manager.retrieveDevice(MAC);
        idle(30);
        assertEquals(Arrays.asList("none"), events);
        events.clear();
        SimulatedWatch watch = connected();
        manager.writeApi(api_get_battery, hexStringToByteArray("42015A"));
        // Losing range while a battery request is pending also ends in "none", and the manager
        // then reports itself disconnected.
        watch.setInRange(false);
        idle(30);
        assertEquals(Arrays.asList("none"), events);
        assertFalse(manager.isConnect());
    }

    @Test
    public void disconnectIsQuietAndAtOnce() {
        // Disconnecting with nothing connected must neither fail nor call back.
        manager.disconnectDevice();
        connected();
        manager.writeApi(api_check_confirm, hexStringToByteArray("CA02015A"));
        manager.disconnectDevice();
        assertFalse(manager.isConnect());
        // Even 90 seconds after disconnecting with a confirm still pending, neither a reply nor
        // "none" arrives.
        idle(90);
        assertEquals(new ArrayList<String>(), events);
    }

    @Test
    public void hexHelpers() {
        // hexStringToByteArray skips dashes and takes either letter case, while
        // byteArrayToHexString writes upper case.
        assertArrayEquals(new byte[]{0x42, 0x01, 0x5A}, hexStringToByteArray("42-01-5a"));
        byte[] data = hexStringToByteArray("d30eFFFa01C8");
        assertEquals("D30EFFFA01C8", byteArrayToHexString(data));
        // In D30EFFFA01C8, digits 4 to 8 are FFFA = 65530, and digits 10 to 12 are C8 = 200.
        assertEquals(65530, byteArrayToInt(data, 4, 8));
        assertEquals(0x01C8, byteArrayToInt(data, 8, 12));
        assertEquals(0xC8, byteArrayToInt(data, 10, 12));
    }
}
