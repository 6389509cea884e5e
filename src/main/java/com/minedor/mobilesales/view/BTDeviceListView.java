package com.minedor.mobilesales.view;

import android.Manifest;
import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.minedor.mobilesales.Global;
import com.minedor.mobilesales.R;
import com.minedor.mobilesales.permission.PermissionHelper;
import com.minedor.utils.ActivityBack;

import java.util.ArrayList;

/**
 * The paired Bluetooth devices to choose the receipt printer from (opened by PrinterSelectPreference).
 * The chosen one is kept in the settings as printer_name and printer_address.
 */
@SuppressLint("MissingPermission")
public class BTDeviceListView extends ActivityBack {

    private static final int REQUEST_ENABLE_BT = 1;

    private final ArrayList<BluetoothDevice> mDevices = new ArrayList<>();
    private ArrayAdapter<String> mAdapter;
    private TextView mEmptyView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.btdevice_list_view);

        ((TextView) findViewById(R.id.title)).setText(Global.preferences.getString("printer_name", Global.getResourceString(R.string.print)));
        mEmptyView = findViewById(R.id.text_view_empty);

        ListView list = findViewById(R.id.list);
        mAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<>());
        list.setAdapter(mAdapter);
        list.setEmptyView(mEmptyView);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectDevice(mDevices.get(position));
            }
        });

        // PrinterSelectPreference tells (Android 12+) whether the Bluetooth permissions are granted
        if (getIntent().getBooleanExtra("permission", true)) {
            fillDevices();
        } else {
            PermissionHelper.checkPermission(this, new String[]{Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN}, result -> {
                if (result == PermissionHelper.PERMISSION_GRANTED)
                    fillDevices();
                else
                    finish();
            });
        }
    }

    private void fillDevices() {
        mDevices.clear();
        mAdapter.clear();

        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null)
            return;

        if (!adapter.isEnabled()) {
            startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), REQUEST_ENABLE_BT);
            return;
        }

        for (BluetoothDevice device : adapter.getBondedDevices()) {
            mDevices.add(device);
            String name = device.getName();
            mAdapter.add((Global.isEmpty(name) ? "" : name + "\n") + device.getAddress());
        }
        mAdapter.notifyDataSetChanged();
    }

    private void selectDevice(BluetoothDevice device) {
        String name = device.getName();
        SharedPreferences.Editor editor = Global.preferences.edit();
        editor.putString("printer_name", Global.isEmpty(name) ? device.getAddress() : name);
        editor.putString("printer_address", device.getAddress());
        editor.apply();

        setResult(RESULT_OK);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_ENABLE_BT && resultCode == RESULT_OK)
            fillDevices();
    }
}
