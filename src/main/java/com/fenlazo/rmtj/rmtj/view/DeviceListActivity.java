/*
 * Lists Bluetooth devices so the user can pick one, and returns the chosen device's address to the
 * calling activity in a result Intent under EXTRA_DEVICE_ADDRESS. Paired devices are loaded when
 * the screen opens. Devices found by a scan are added later by a broadcast receiver. Every entry
 * is one string, the name, a newline, then the address. A tap recovers the address from the end of
 * that string. The receiver is registered in setupList during onCreate and unregistered in
 * onDestroy. Discovery is cancelled both when an item is tapped and when the activity is
 * destroyed.
 */
package com.fenlazo.rmtj.rmtj.view;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

import com.fenlazo.rmtj.rmtj.R;
import com.fenlazo.rmtj.rmtj.adapter.DeviceListAdapter;
import com.fenlazo.rmtj.rmtj.util.Logger;

import java.util.ArrayList;
import java.util.Set;

/**
 * It lists any paired devices and
 * devices detected in the area after discovery. When a device is chosen
 * by the user, the MAC address of the device is sent back to the parent
 * Activity in the result Intent.
 */
public class DeviceListActivity extends Activity implements
        View.OnClickListener {
    // Debugging
    private static final String TAG = DeviceListActivity.class.getSimpleName();
    // Return Intent extra
    public static String EXTRA_DEVICE_ADDRESS = "device_address";
    // Member fields
    private BluetoothAdapter bluetoothAdapter;
    private ListView listView;
    private Button scanButton;
    private ImageButton backButton;
    /**
     * Backing list shared by the adapter, the click listener and the receiver; entries follow the
     * "name\naddress" format that the click listener depends on.
     */
    private ArrayList<String> deviceList;
    private DeviceListAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Setup the window
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        // requestWindowFeature must run before setContentView, which is why it comes first; it
        // enables the progress indicator that startDiscovery and the receiver switch on and off.
        setContentView(R.layout.device_list);

        // bindViews must run before setupList, because setupList calls setAdapter on listView and
        // would fail on a null view.
        bindViews();
        setupList();
        setListeners();
    }

    /**
     * 绑定按钮等控件
     */
    private void bindViews() {
        this.scanButton = findViewById(R.id.button_scan);
        this.backButton = findViewById(R.id.back_img);
        this.listView = findViewById(R.id.device_list_view);
    }

    /**
     * 安装列表组件
     */
    private void setupList() {
        // Reuses the existing list and clears it, so paired devices are not listed twice if
        // setupList runs again.
        if (deviceList == null) {
            deviceList = new ArrayList<String>();
        }
        if (deviceList.size() > 0) {
            deviceList.clear();
        }
        if (adapter == null) {
            adapter = new DeviceListAdapter(this, deviceList);
        }
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {

				/* 关闭蓝牙扫描 */
                bluetoothAdapter.cancelDiscovery();

                // The bounds check skips a tap on a position the list no longer holds.
                if (DeviceListActivity.this.deviceList != null && DeviceListActivity.this.deviceList.size() > position) {
                    // A colon-separated MAC address is 17 characters, so the last 17 characters of
                    // the entry are the address, whatever the device name is.
                    String info = DeviceListActivity.this.deviceList
                            .get(position);
                    /* 获得选中项的 MAC 地址 */
                    String address = info.substring(info.length() - 17);

                    /* 创建放回地址的 Intent 对象 */
                    Intent intent = new Intent();
                    intent.putExtra(EXTRA_DEVICE_ADDRESS, address);
                    /* 设置方法的返回值并完成对活动的调用 */
                    DeviceListActivity.this.setResult(Activity.RESULT_OK, intent);
                    DeviceListActivity.this.finish();
                }
            }
        });

		/* 注册广播接收器，用来监听蓝牙扫描过程中的事件 */

		/* 注册Actvity来接收ACTION_FOUND消息 */
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        // One receiver instance is registered for both actions, so the single unregisterReceiver
        // in onDestroy removes both registrations.
        this.registerReceiver(mReceiver, filter);
		/* 注册Actvity来接收ACTION_DISCOVERY_FINISHED消息 */
        filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        this.registerReceiver(mReceiver, filter);

		/* 获得本地蓝牙设备实例 */
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		/* 获得已配对的蓝牙设备列表 */
        Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();

		/* 将已配对的蓝牙设备地址放入列表中 */
        if (pairedDevices.size() > 0) {
            for (BluetoothDevice device : pairedDevices) {
                // Paired devices use the same "name\naddress" format as scan results, so the
                // duplicate check in the receiver and the address extraction work for both.
                deviceList.add(device.getName() + "\n" + device.getAddress());
            }
        }
    }

    /**
     * 设置按钮监听器
     */
    private void setListeners() {
        this.scanButton.setOnClickListener(this);
        this.backButton.setOnClickListener(this);
    }

    /**
     * 开始查找蓝牙设备
     */
    private void startDiscovery() {
        Logger.info(TAG, "doDiscovery()");
        // Discovery runs asynchronously; the indicator stays visible until the receiver gets
        // ACTION_DISCOVERY_FINISHED.
        setProgressBarIndeterminateVisibility(true);

		/* 如果本地蓝牙设备存在正在查找的操作，则首先停止它 */
        if (bluetoothAdapter.isDiscovering()) {
            // A scan already in progress is cancelled first, so the new startDiscovery begins a
            // fresh scan.
            bluetoothAdapter.cancelDiscovery();
        }
		/* 开始扫描蓝牙设备，扫描的结果广播会发给mReceiver */
        bluetoothAdapter.startDiscovery();
    }

    // The on-click listener for the scan and back buttons
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_scan:
                startDiscovery();
                // The scan button is hidden once pressed, so only one scan can be started from
                // this screen.
                v.setVisibility(View.GONE);
                break;
            case R.id.back_img:
                finish();
                break;
        }
    }

    // The BroadcastReceiver that listens for discovered devices and
    // shows a message when discovery finishes without any device
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            /* 收到的广播类型 */
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                /* 获得发现的蓝牙设备对象 */
                BluetoothDevice device = intent
                        .getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // Paired devices are skipped because they are already listed, and so is a device
                // found again in the same scan.
                String info = device.getName() + "\n" + device.getAddress();
                // Duplicates are found by comparing whole strings, so the same address reported
                // under a different name counts as a new entry.
                if (device.getBondState() != BluetoothDevice.BOND_BONDED && !deviceList.contains(info)) {
                    deviceList.add(info);
                }
                adapter.notifyDataSetChanged();
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED
                    .equals(action)) {
                setProgressBarIndeterminateVisibility(false);
                // The toast appears only when the list is empty, paired devices included.
                if (DeviceListActivity.this.deviceList.size() == 0) {
                    String noDevice = DeviceListActivity.this.getResources()
                            .getText(R.string.none_found).toString();
                    Toast.makeText(DeviceListActivity.this, noDevice,
                            Toast.LENGTH_LONG).show();
                }
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // 当该活动强制关闭的时候应该停止蓝牙设备的扫描
        // 要保证没有该程序没有占用本地蓝牙设备，以供其他应用程序调用
        if (bluetoothAdapter != null) {
            bluetoothAdapter.cancelDiscovery();
        }
        // 注销广播接收器
        this.unregisterReceiver(mReceiver);
    }

}
