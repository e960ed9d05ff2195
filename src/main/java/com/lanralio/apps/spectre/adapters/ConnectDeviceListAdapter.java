package com.lanralio.apps.spectre.adapters;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * The watches a scan found, a row each with the name and the address. The list is the caller's
 * own: it fills it and calls notifyDataSetChanged; clicks are the caller's too.
 */
public class ConnectDeviceListAdapter extends BaseAdapter {

    private final LayoutInflater inflater;
    private final ArrayList<BluetoothDevice> devices;

    public ConnectDeviceListAdapter(Context context, ArrayList<BluetoothDevice> devices) {
        this.inflater = LayoutInflater.from(context);
        this.devices = devices;
    }

    @Override
    public int getCount() {
        return devices.size();
    }

    @Override
    public Object getItem(int position) {
        return devices.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView != null ? convertView : inflater.inflate(android.R.layout.simple_list_item_2, parent, false);
        BluetoothDevice device = devices.get(position);
        ((TextView) v.findViewById(android.R.id.text1)).setText(device.getName());
        ((TextView) v.findViewById(android.R.id.text2)).setText(device.getAddress());
        return v;
    }
}
