// Stand-in for the watch's end of a Bluetooth LE link under Robolectric: a shadow of BluetoothGatt
// that hands each command written to it to the SimulatedWatch of that MAC, which answers it.
package com.lanralio.apps.spectre.sim;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothGatt;

@Implements(BluetoothGatt.class)
public class ShadowWatchGatt extends ShadowBluetoothGatt {

    @RealObject
    private BluetoothGatt realGatt;

    @Implementation
    @Override
    protected boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        SimulatedWatch watch = SimulatedWatch.find(realGatt.getDevice().getAddress());
        if (watch == null) return super.writeCharacteristic(characteristic);
        return watch.receive(realGatt, characteristic);
    }
}
