package com.lanralio.apps.spectre.adapters;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import java.util.ArrayList;

/**
 * The Revolution watches a scan found; rows as ConnectDeviceListAdapter shows them.
 */
public class ConnectDeviceListAdapterRevolution extends ConnectDeviceListAdapter {

    public ConnectDeviceListAdapterRevolution(Context context, ArrayList<BluetoothDevice> devices) {
        super(context, devices);
    }
}
