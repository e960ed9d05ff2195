package com.lanralio.apps.spectre.adapters;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import java.util.ArrayList;

/**
 * The Impulse watches a scan found; rows as ConnectDeviceListAdapter shows them.
 */
public class ConnectDeviceListAdapterImpulse extends ConnectDeviceListAdapter {

    public ConnectDeviceListAdapterImpulse(Context context, ArrayList<BluetoothDevice> devices) {
        super(context, devices);
    }
}
