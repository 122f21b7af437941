/*
 * Declares the JNI entry points into the native driver for the audio, Bluetooth and USB
 * transports, plus three helpers that each read one firmware info byte. The native methods can
 * only be called once their native library is loaded into the process. Many calls take arrays,
 * which the native side can write into to hand results back to the caller.
 */
package com.mividex.driver;

public class Native {
	public static native void AUDIOSetDrvReady(int flag);
		
	public static native void AudioCleanInsertCmd();
	
	public static native void AudioSetInsertCmd(byte[] ATR, int int32_AtrLen);
	
	public static native int AudioWaitStatus(boolean bCancel, byte[] pInfo, byte[] sStatus); 
	public static native int AudioConfig(int target, int[] in_out);
    public static native int AudioSendAPDU(byte[] pApCmd, int nApCmdCount, byte[] pApRes, int[] nType);
    
    
    public static native int AudioSendPPSRequest3(int inputOutput[]);
    
    
    public static native int AudioSetPPSParam3(int ppsParam[]);
    
    
    public static native void AudioSetAvailable(int cmd);
    
	/**
	 * The int array lets the native side write a value back that the caller reads after the call
	 * returns.
	 */
	public static native int BtSendApdu(byte[] commandApdu, int length, byte[] responseApdu, int[] responseApduLen);	
	public static native int UsbSendApdu(byte[] commandApdu, int length, byte[] responseApdu, int[] responseApduLen);
		
	public static native int AudioSendPPSTestRequest3(int in[], byte[] out, int length);

	public static native int esAudioDriverInitProvider();
	public static native int esAudioDriverDeinitProvider();
	public static native int esBTDriverInitProvider();
	public static native int esUsbDriverInitProvider();

	public static native void DriverEventFromJava(int strEvent);
	public static native int InitAudioProtocol(int nSampleRate, int nMethod, int nStations);
	public static native long ProcessRecSampleData(short[] sampleData, int nSampleRate);
	public static native void SetPhoneStateInterrupted();
	public static native void CleanPhoneStateInterrupted();
	
	public static native void AudioGetFirmwareInfo(byte[] data);
	
	/**
	 * Allocates a fresh 256-byte buffer, has the native side fill it and returns only byte 0,
	 * discarding the rest.
	 */
	public static byte getFirmwareByte0() {
		byte[] data = new byte[256];
		AudioGetFirmwareInfo(data);
		return data[0];
	}
	
	/**
	 * Works like getFirmwareByte0 but returns byte 1; each getter makes its own native call, so
	 * reading all three bytes costs three calls.
	 */
	public static byte getFirmwareByte1() {
		byte[] data = new byte[256];
		AudioGetFirmwareInfo(data);
		return data[1];
	}
	
	/**
	 * Returns byte 2 from a separate fill of a new buffer.
	 */
	public static byte getFirmwareByte2() {
		byte[] data = new byte[256];
		AudioGetFirmwareInfo(data);
		return data[2];
	}
}
