package com.zf.simkeym;

import android.util.Log;

import com.zf.simkeyb.mb.zfBleApi;

public class SimKeyCmd {
	private final static String TAG = "SimKeyCmd";
	/**
	 * Shared by all instances; each new SimKeyCmd calls initialize() again on the same object.
	 */
	private static zfBleApi mBleApi = null; 

	public SimKeyCmd() {
		Log.e(TAG,"new SimKeyCmd");
		initContext();
	}
	
	/**
	 * @brief Check the current phone is support Ble or not, and initial the Ble context.
	 * @return 0 on success, 1 if Ble is not available
	 */
	public int initContext() {
		if(null == mBleApi) {
			mBleApi = new zfBleApi();
		}
		if(!mBleApi.initialize()) {
			Log.e(TAG,"This Mobil Phone is not available for Ble function!");
			return 1;
		}
		return 0;
	}
	
	/**
	 * @brief Check whether Bluetooth is enabled.
	 * @return true if Bluetooth is enabled
	 */
	public boolean isBtEnabled() {
		return mBleApi.isBtEnabled();
	}

	public int enumDevice(byte[] Array_DeviceName, int[] DeviceName_Len) {
		return mBleApi.SMK_EnumDevice(Array_DeviceName, DeviceName_Len);	
	}

	public int openDevice(byte[] deviceName, byte[] device_Handle) {
		Log.i(TAG,"openDevice begin connect");
		int ret_val = 1;
		String strDeviceName = new String(deviceName);
		Log.i(TAG,strDeviceName);
		ret_val = mBleApi.SMK_Connect(strDeviceName);
		if(ret_val == 0)
		{
			Log.i(TAG,"SMK_Connect OK");
		}
		
		else
		{
			Log.e(TAG,"SMK_Connect Fail");
		}
		// The handle is the name bytes, copied even when connecting fails; device_Handle must be
		// at least as long as deviceName.
		System.arraycopy(deviceName, 0,device_Handle, 0,deviceName.length);
		Log.i(TAG,"openDevice end");

		return ret_val;
	}

	/**
	 * @brief Disconnect the Bluetooth device
	 * @param deviceHandle handle of the device
	 * @return 
	 */
	public int closeDevice(byte[] deviceHandle) {
		Log.i(TAG,"closeDevice begin");
		int ret_val = 1;
		String strDeviceName = new String(deviceHandle);
		ret_val = mBleApi.SMK_DisConnect(strDeviceName);
		if(ret_val == 0)
		{
			Log.i(TAG,"SMK_DisConnect OK");
		}
		
		else
		{
			Log.e(TAG,"SMK_DisConnect Fail");
		}
		Log.i(TAG,"closeDevice");
		return ret_val;
	}

	 /**
     * @brief Send a command to the device and receive the response
     * @param deviceHandle devhandle
     * @param inBuf input buffer
     * @param inLen input length
     * @param outBuf output buffer
     * @param outLen output length
     * @return the status word of the response, or the error code of the transfer
     */
	public int simkeyCommandApi(byte[] deviceHandle, byte[] inBuf,
			int inLen, byte[] outBuf, int[] outLen) {
		Log.i(TAG,"simkeyCommandApi begin");
		int ret_val = 1;
		
		// Reserves 16 bytes beyond the caller's capacity, while the transfer is told outLen[0] +
		// 4, e.g. 260 bytes for 256 requested.
		byte[] tempBufRx = new byte[outLen[0] + 16];
		int[] tempLen = new int[2];
		String strDeviceName = new String(deviceHandle);
		Log.i(TAG,"device name: "+strDeviceName);
		tempLen[0] = outLen[0]+4;
		ret_val = mBleApi.SMK_CommandApi(strDeviceName, inBuf, inLen, tempBufRx, tempLen);
		Log.i(TAG,"ret = "+ret_val);
		// Rejects a response too short for the two status bytes, longer than the receive buffer,
		// or whose data would overflow outBuf.
		if(ret_val == 0 && (tempLen[0] < 2 || tempLen[0] > tempBufRx.length || tempLen[0] - 2 > outBuf.length))
		{
			Log.e(TAG,"invalid response length: "+tempLen[0]);
			ret_val = 1;
		}
		else if(ret_val == 0)
		{
			// status word is in the last two bytes of the response
			ret_val = ((tempBufRx[tempLen[0]-2] & 0xff) << 8) | (tempBufRx[tempLen[0] - 1] & 0xff);
			if(0x9000 != ret_val)
			{
				Log.e(TAG,"commandapi");
				Log.e(TAG,"ret = "+ret_val);
				// A status word with high byte 0x61 still returns its data; any other status
				// but 0x9000 leaves outLen unchanged.
				if(0x61 == ((ret_val >> 8)&0xff))
				{
					outLen[0] =tempLen[0]-2;
					if(tempLen[0]>2)
					{
						System.arraycopy(tempBufRx, 0,outBuf, 0,tempLen[0]-2);	
					}

				}
				
			}
			else
			{
				if(tempLen[0]>2)
				{
					System.arraycopy(tempBufRx, 0,outBuf, 0,tempLen[0]-2);	
					outLen[0] =tempLen[0]-2;
				}
				else if(2 == tempLen[0])
				{
					outLen[0] =0;
				}

			}
		}
		else
		{
			Log.i(TAG,"SMK_CommandApi");
			Log.i(TAG,"ret = "+ret_val);
		}

		// A status word of 0x0000 would read as success, so 0 is never returned; callers must test
		// for 0x9000.
		if(ret_val == 0)
			ret_val = 1;

		Log.i(TAG, "simkeyCommandApi end");
		return ret_val;
	}
}
