// Stand-in for the SimKey device under Robolectric: bonded, it offers the serial service.
package com.zf.simkeym;

import static android.bluetooth.BluetoothGattCharacteristic.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.*;

import java.util.*;

public class SimKeyDevice {
	static void bond(String name) {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		Set<BluetoothDevice> bonded = new LinkedHashSet<>(adapter.getBondedDevices());
		String address = "00:00:00:00:00:0" + bonded.size();
		BluetoothDevice device = adapter.getRemoteDevice(address);
		shadowOf(device).setName(name);
		shadowOf(device).setGattConnectionInterceptor(gatt -> {
			BluetoothGattService service = new BluetoothGattService(UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb"), 0);
			service.addCharacteristic(new BluetoothGattCharacteristic(
					UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb"), PROPERTY_READ | PROPERTY_WRITE, 0));
			shadowOf(gatt).addDiscoverableService(service);
			shadowOf(gatt).notifyConnection(address);
		});
		bonded.add(device);
		shadowOf(adapter).setBondedDevices(bonded);
	}
}
