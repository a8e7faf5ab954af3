/*
 * Exercises the SimKey command layer under Robolectric against two bonded fake devices, "Other"
 * and then "SimKey", which setUp enumerates and opens before each test.
 */
package com.zf.simkeym;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SimKeyCmdTest {
	private final byte[] name = "SimKey".getBytes(), handle = new byte[6], buf = new byte[14];
	private final int[] len = {0};
	private SimKeyCmd cmd;

	@Before
	public void setUp() {
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		SimKeyDevice.bond("Other");
		SimKeyDevice.bond("SimKey");
		cmd = new SimKeyCmd();
		// Fills buf with "Other\0SimKey\0\0" and sets len[0] to 14, and later checks read these
		// values.
		cmd.enumDevice(buf, len);
		cmd.openDevice(name, handle);
	}

	private String send(int... bytes) {
		byte[] in = new byte[bytes.length];
		for (int i = 0; i < in.length; i++)
			in[i] = (byte) bytes[i];
		// Packs the hex return code, len[0] and buf[0] into one string, for example "9000 2 1".
		return Integer.toHexString(cmd.simkeyCommandApi(handle, in, in.length, buf, len)) + " " + len[0] + " " + buf[0];
	}

	@Test
	public void initContext() {
		assertEquals(0, cmd.initContext());
		org.robolectric.shadows.ShadowBluetoothAdapter.setIsBluetoothSupported(false);
		assertEquals(1, cmd.initContext());
	}

	@Test
	public void isBtEnabled() {
		assertTrue(cmd.isBtEnabled());
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		assertFalse(cmd.isBtEnabled());
		assertEquals(1, cmd.enumDevice(buf, len));
	}

	@Test
	public void enumDevice() {
		assertEquals("Other\0SimKey\0\0", new String(buf, 0, len[0]));
		// 13 bytes is one short of the 14 that the two names need.
		assertEquals(1, cmd.enumDevice(new byte[13], len));
	}

	@Test
	public void openDevice() {
		assertEquals(0, cmd.openDevice(name, handle));
		assertEquals(1, cmd.openDevice("None".getBytes(), handle));
	}

	@Test
	public void closeDevice() {
		assertEquals(0, cmd.closeDevice(handle));
		// After closing, the command fails and buf and len keep what enumeration left: 14, and 79
		// for the 'O' of "Other".
		assertEquals("1 14 79", send(0x90, 0));
		assertEquals(1, cmd.closeDevice(handle));
	}

	@Test
	public void simkeyCommandApi() {
		assertEquals("9000 2 1", send(1, 2, 0x90, 0));
	}

	@Test
	public void statusWords() {
		assertEquals("6110 1 5", send(5, 0x61, 0x10));
		assertEquals("6a82 1 5", send(7, 7, 0x6A, 0x82));
		// A 0000 status and a one-byte reply both fail, leaving len and buf as the previous call
		// set them.
		assertEquals("1 1 5", send(0, 0));
		assertEquals("1 1 5", send(0x90));
	}
}
