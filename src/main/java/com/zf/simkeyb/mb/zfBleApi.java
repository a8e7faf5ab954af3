/*
 * Gives blocking access, returning 0 on success and 1 on failure, to bonded Bluetooth LE devices
 * that offer a serial characteristic. After initialize, SMK_EnumDevice records bonded devices by
 * name, SMK_Connect opens a GATT link to one recorded name, and SMK_CommandApi writes a request to
 * the characteristic and reads the reply back. Link turns each asynchronous GATT step into a wait
 * that its matching callback releases.
 */
package com.zf.simkeyb.mb;

import static android.bluetooth.BluetoothGatt.*;

import android.bluetooth.*;

import java.util.*;
import java.util.concurrent.*;

public class zfBleApi {
	private final static UUID SERVICE = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
	private final static UUID SERIAL = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
	/**
	 * Step codes stored in Link.wanted, so a callback for a different step cannot end the current
	 * wait.
	 */
	private final static int CONNECTED = 1, DISCOVERED = 2, WRITTEN = 3, READ = 4;
	private BluetoothAdapter mAdapter;
	private final HashMap<String, BluetoothDevice> mDevices = new HashMap<>();
	private final HashMap<String, Link> mLinks = new HashMap<>();

	private static class Link extends BluetoothGattCallback {
		BluetoothGatt gatt;
		BluetoothGattCharacteristic serial;
		CountDownLatch latch;
		int wanted;

		/**
		 * Arms a fresh latch under the lock before start runs, so even an early callback releases
		 * this wait. Returns false if start returns false or throws, or if no matching success
		 * arrives within 5 seconds.
		 */
		boolean call(int event, Callable<Boolean> start) {
			synchronized (this) {
				wanted = event;
				latch = new CountDownLatch(1);
			}
			try {
				return start.call() && latch.await(5, TimeUnit.SECONDS);
			} catch (Exception e) {
				return false;
			}
		}

		/**
		 * Failed or unrelated events are ignored, so the caller sees a failure only as the
		 * 5-second timeout.
		 */
		synchronized void done(int event, boolean success) {
			if (success && event == wanted)
				latch.countDown();
		}

		public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
			done(CONNECTED, newState == STATE_CONNECTED);
		}

		public void onServicesDiscovered(BluetoothGatt g, int status) {
			done(DISCOVERED, status == GATT_SUCCESS);
		}

		public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
			done(WRITTEN, status == GATT_SUCCESS);
		}

		public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
			done(READ, status == GATT_SUCCESS);
		}
	}

	public boolean initialize() {
		mAdapter = BluetoothAdapter.getDefaultAdapter();
		return mAdapter != null;
	}

	public boolean isBtEnabled() {
		return mAdapter != null && mAdapter.isEnabled();
	}

	public int SMK_EnumDevice(byte[] names, int[] len) {
		if (!isBtEnabled())
			return 1;
		mDevices.clear();
		int n = 0;
		for (BluetoothDevice device : mAdapter.getBondedDevices()) {
			String deviceName = device.getName();
			byte[] name = deviceName.getBytes();
			// The 2 reserves room for this name's 0 and the final 0. For example, after "Other" n
			// is 6, so "SimKey" needs 6 + 6 + 2 = 14 bytes, and a 13-byte buffer returns 1.
			if (n + name.length + 2 > names.length)
				return 1;
			System.arraycopy(name, 0, names, n, name.length);
			n += name.length;
			names[n++] = 0;
			mDevices.put(deviceName, device);
		}
		names[n] = 0;
		// The count includes the final 0, so "Other" and "SimKey" give 6 + 7 + 1 = 14.
		len[0] = n + 1;
		return 0;
	}

	public int SMK_Connect(String name) {
		BluetoothDevice device = mDevices.get(name);
		if (device == null)
			return 1;
		Link link = new Link();
		BluetoothGattService service;
		if (link.call(CONNECTED, () -> (link.gatt = device.connectGatt(null, false, link)) != null)
				&& link.call(DISCOVERED, link.gatt::discoverServices) && (service = link.gatt.getService(SERVICE)) != null
				&& (link.serial = service.getCharacteristic(SERIAL)) != null) {
			mLinks.put(name, link);
			return 0;
		}
		if (link.gatt != null)
			link.gatt.close();
		return 1;
	}

	public int SMK_DisConnect(String name) {
		Link link = mLinks.remove(name);
		if (link == null)
			return 1;
		link.gatt.disconnect();
		link.gatt.close();
		return 0;
	}

	public int SMK_CommandApi(String name, byte[] inBuf, int inLen, byte[] outBuf, int[] outLen) {
		Link link = mLinks.get(name);
		if (link == null)
			return 1;
		link.serial.setValue(Arrays.copyOf(inBuf, inLen));
		if (!link.call(WRITTEN, () -> link.gatt.writeCharacteristic(link.serial))
				|| !link.call(READ, () -> link.gatt.readCharacteristic(link.serial)))
			return 1;
		byte[] value = link.serial.getValue();
		// outLen[0] holds the capacity on entry and the reply length on return. On failure it is
		// left unchanged.
		if (value.length > outLen[0])
			return 1;
		System.arraycopy(value, 0, outBuf, 0, value.length);
		outLen[0] = value.length;
		return 0;
	}
}
