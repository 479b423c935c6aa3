/*
 * The list is filled in two steps: the bonded devices are added on create, then each device the
 * ACTION_FOUND receiver reports while discovery runs. addDevice keeps devices and devicesAdapter
 * in step, so the position of a tapped row is also the index of its device. A tap stops discovery
 * and finishes with RESULT_OK. Destroying the activity stops discovery and unregisters the
 * receiver.
 */
package es.privotix.david.conect4;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;

/**
 * Lists the paired devices and the devices that discovery finds. The device tapped is handed back
 * to GameBT by its address and name.
 */
public class DeviceListActivity extends Activity {

	// Key names of the result
	public static final String EXTRA_DEVICE_ADDRESS = "device_address";
	public static final String EXTRA_DEVICE_NAME = "device_name";

	private BluetoothAdapter mBluetoothAdapter;
	/**
	 * The BluetoothDevice shown at each list position. It must only grow together with
	 * devicesAdapter, or a tapped position would point at the wrong device.
	 */
	private ArrayList<BluetoothDevice> devices = new ArrayList<BluetoothDevice>();
	private ArrayAdapter<String> devicesAdapter;

	// Adds each device that discovery finds
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The receiver is registered for ACTION_FOUND only, so each intent carries the found
			// device in EXTRA_DEVICE.
			addDevice((BluetoothDevice) intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE));
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.devicelist);

		devicesAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
		ListView lstDevices = (ListView) findViewById(R.id.lstDevices);
		lstDevices.setAdapter(devicesAdapter);
		lstDevices.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The position indexes devices directly, because addDevice adds to both lists in
				// the same order.
				selectDevice(devices.get(position));
			}
		});

		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		for (BluetoothDevice device : mBluetoothAdapter.getBondedDevices()) {
			addDevice(device);
		}

		// The receiver is registered before discovery starts, so a device found early in the
		// search is still listed.
		registerReceiver(mReceiver, new IntentFilter(BluetoothDevice.ACTION_FOUND));
		mBluetoothAdapter.startDiscovery();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Discovery runs on the adapter for every app, so it is stopped here too when the user
		// leaves without a pick.
		mBluetoothAdapter.cancelDiscovery();
		unregisterReceiver(mReceiver);
	}

	private void addDevice(BluetoothDevice device) {
		// BluetoothDevice equality compares addresses, so a paired device that discovery reports
		// again is not listed twice.
		if (!devices.contains(device)) {
			devices.add(device);
			devicesAdapter.add(device.getName() + "\n" + device.getAddress());
		}
	}

	/**
	 * Finishes with the address and the name of the device
	 * @param device The device tapped
	 */
	private void selectDevice(BluetoothDevice device) {
		// Discovery is stopped first, because the pick ends the search.
		mBluetoothAdapter.cancelDiscovery();

		Intent intent = new Intent();
		intent.putExtra(EXTRA_DEVICE_ADDRESS, device.getAddress());
		intent.putExtra(EXTRA_DEVICE_NAME, device.getName());
		// If the user leaves with Back instead, no result is set and the caller gets
		// RESULT_CANCELED.
		setResult(Activity.RESULT_OK, intent);
		finish();
	}

}
