/*
 * Shows each string of the given list as one row in the platform's one-TextView list item layout,
 * backed directly by the caller's list.
 */
package com.fenlazo.rmtj.rmtj.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.ArrayList;

/**
 * 蓝牙设备列表，每行一个设备（名称\n地址）
 */
public class DeviceListAdapter extends ArrayAdapter<String> {

    public DeviceListAdapter(Context context, ArrayList<String> devices) {
        super(context, android.R.layout.simple_list_item_1, devices);
    }
}
