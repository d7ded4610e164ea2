/*
 * Lists the paired Bluetooth devices. On a tap, it stores the chosen device's address and name in
 * app storage and closes.
 */
package com.velletix.com.activity;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.velletix.com.utils.StorageAppInfoUtil;
import com.velletix.com.utils.ViewUtils;

import java.util.ArrayList;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ItemClick;
import org.androidannotations.annotations.ViewById;

import com.velletix.com.R;

/**
 * 列出已配对的蓝牙设备，点选后保存地址与名称并返回。
 */
@EActivity(R.layout.activity_bluetooth_select)
public class BluetoothSelectActivity extends BaseActivity {
	@ViewById
	TextView tv_title_des;
	@ViewById
	ListView lv_bluetooth;

	/**
	 * Filled in the same order as the displayed names, so one list position indexes both.
	 */
	List<BluetoothDevice> devices = new ArrayList<BluetoothDevice>();

	@AfterViews
	void init() {
		context = this;
		tv_title_des.setText("选择蓝牙设备");
		List<String> names = new ArrayList<String>();
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		// A device without Bluetooth has no default adapter, and the list then stays empty.
		if (adapter != null) {
			for (BluetoothDevice device : adapter.getBondedDevices()) {
				devices.add(device);
				// The address is shown under the name so devices with the same name can be told
				// apart.
				names.add(device.getName() + "\n" + device.getAddress());
			}
		}
		lv_bluetooth.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
	}

	@ItemClick(R.id.lv_bluetooth)
	void selectDevice(int position) {
		BluetoothDevice device = devices.get(position);
		StorageAppInfoUtil.putInfo(context, "bluetooth_address", device.getAddress());
		StorageAppInfoUtil.putInfo(context, "mName", device.getName());
		// The choice is passed on only through storage; finish() sets no result.
		finish();
	}

	@Click(R.id.ll_back)
	void back() {
		ViewUtils.overridePendingTransitionBack(this);
	}
}
