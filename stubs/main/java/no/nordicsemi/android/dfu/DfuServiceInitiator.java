// Stand-in for DfuServiceInitiator of Nordic Semiconductor's DFU library (no.nordicsemi.android:dfu).
// The library is served, but its androidx.core resources clash with the support library's in one
// aapt run, and the simulated watch does not speak its DFU protocol, so it cannot run here. This
// reads the firmware package from a raw resource and hands it on in 20-byte packets (a BLE write),
// one every 20 ms on the main thread, reporting the progress to the registered listeners, then
// completes. Nothing is sent over the air. An unreadable or empty package is reported as an error.
package no.nordicsemi.android.dfu;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;

public final class DfuServiceInitiator {

    static final int PACKET_SIZE = 20;
    static final long PACKET_INTERVAL_MS = 20;
    /** The library's error code for a package that cannot be read, and its error type "other". */
    static final int ERROR_FILE_IO_EXCEPTION = 4100, ERROR_TYPE_OTHER = 0;

    private final String deviceAddress;
    private int zipResId;

    public DfuServiceInitiator(String deviceAddress) {
        this.deviceAddress = deviceAddress;
    }

    public DfuServiceInitiator setZip(int rawResId) {
        zipResId = rawResId;
        return this;
    }

    public void start(Context context) {
        final Handler handler = new Handler(Looper.getMainLooper());
        final byte[] firmware;
        try (InputStream in = context.getResources().openRawResource(zipResId)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
            firmware = out.toByteArray();
            if (firmware.length == 0) throw new java.io.IOException("empty firmware package");
        } catch (final Exception e) {
            handler.post(new Runnable() {
                public void run() {
                    for (DfuProgressListenerAdapter l : new ArrayList<>(DfuServiceListenerHelper.listeners)) {
                        l.onError(deviceAddress, ERROR_FILE_IO_EXCEPTION, ERROR_TYPE_OTHER, e.getMessage());
                    }
                }
            });
            return;
        }
        final long started = System.currentTimeMillis();
        handler.post(new Runnable() {
            int sent = 0, percent = -1;

            public void run() {
                sent = Math.min(firmware.length, sent + PACKET_SIZE);
                int p = (int) (100L * sent / firmware.length);
                float speed = (float) PACKET_SIZE / PACKET_INTERVAL_MS;
                float avgSpeed = (float) sent / Math.max(1, System.currentTimeMillis() - started);
                for (DfuProgressListenerAdapter l : new ArrayList<>(DfuServiceListenerHelper.listeners)) {
                    if (p != percent) l.onProgressChanged(deviceAddress, p, speed, avgSpeed, 1, 1);
                    if (sent == firmware.length) l.onDfuCompleted(deviceAddress);
                }
                percent = p;
                if (sent < firmware.length) handler.postDelayed(this, PACKET_INTERVAL_MS);
            }
        });
    }
}
