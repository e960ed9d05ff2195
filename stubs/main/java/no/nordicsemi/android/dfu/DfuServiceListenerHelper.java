// Stand-in for DfuServiceListenerHelper of Nordic Semiconductor's DFU library
// (no.nordicsemi.android:dfu): keeps the progress listeners that DfuServiceInitiator reports to.
package no.nordicsemi.android.dfu;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class DfuServiceListenerHelper {

    static final List<DfuProgressListenerAdapter> listeners = new ArrayList<>();

    public static void registerProgressListener(Context context, DfuProgressListenerAdapter listener) {
        if (!listeners.contains(listener)) listeners.add(listener);
    }

    public static void unregisterProgressListener(Context context, DfuProgressListenerAdapter listener) {
        listeners.remove(listener);
    }
}
