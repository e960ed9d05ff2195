// Stand-in for DfuProgressListenerAdapter of Nordic Semiconductor's DFU library
// (no.nordicsemi.android:dfu): the progress events DfuActivityREV overrides, doing nothing unless
// overridden. See DfuServiceInitiator for why the library is not used here.
package no.nordicsemi.android.dfu;

public class DfuProgressListenerAdapter {

    public void onProgressChanged(String deviceAddress, int percent, float speed, float avgSpeed, int currentPart, int partsTotal) {
    }

    public void onDfuCompleted(String deviceAddress) {
    }

    public void onError(String deviceAddress, int error, int errorType, String message) {
    }
}
