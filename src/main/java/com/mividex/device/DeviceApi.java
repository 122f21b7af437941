package com.mividex.device;

import android.content.Context;

import java.util.List;

public interface DeviceApi {
	
	/**
	 * init method
	 * @param context The context created by application
	 * @param callback It is used to notify caller the result of asynchronous execution
	 */
	void init(Context context, ResultCallback<String, Void> callback);
	
	/**
	 * select a specific certificate to sign
	 * @param context The context created by application
	 * @param certInfo certificate to sign
	 * @param callback It is used to notify caller the result of asynchronous execution
	 */
	void selectCert(Context context, CertInfo certInfo, ResultCallback<String, Void> callback);
	
	/**
	 * @return get device SDK version
	 */
	String getVersion();
	
	/**
	 * release resources
	 */
	void release();
	
	/**
	 * connect smart key
	 * @param context The context created by application
	 * @param commType communication interface type
	 */
	void connect(Context context, CommType commType);
	
	/**
	 * verify PIN
	 * @param context The context created by application
	 * @param pin user PIN
	 * @param pinType pin type
	 * @param callback It is used to notify caller the result of asynchronous execution
	 */
	void verifyPin(Context context, String pin, int pinType, ResultCallback<String, Void> callback);
	
	/**
	 * query SMK sn info
	 * @param context The context created by application
	 * @param callback It is used to notify caller the result of asynchronous execution
	 */
	void getSerialNumber(Context context, ResultCallback<String, Void> callback);
	
	void close();
	
	/**
	 * enum all certificates in the SMK 
	 * @param context The context created by application
	 * @param callback It is used to notify caller the result of asynchronous execution
	 */
	void enumCerts(Context context, ResultCallback<String, List<CertInfo>> callback);
	
	/**
	 * @param context The context created by application
	 * @param pin user PIN
	 * @param certInfo certificate to sign
	 * @param signAlgorithm signAlgorithm to sign
	 * @param message msg to sign
	 * @param reverse reverse flag
	 * @param callback It is used to notify caller the result of asynchronous execution
	 */
	void sign(Context context, String pin, CertInfo certInfo, SignAlgorithm signAlgorithm, String message, boolean reverse, ResultCallback<String, Integer> callback);
	
	/**
	 * @param context The context created by application
	 * @param oldPin old PIN of SMK
	 * @param newPin new PIN of SMK
	 * @param callback It is used to notify caller the result of asynchronous execution
	 */
	void changePin(Context context, String oldPin, String newPin, ResultCallback<String, Integer> callback);
	
	/**
	 * @param context The context created by application
	 * @param callback It is used to notify caller the result of asynchronous execution
	 */
	void checkDefaultPin(Context context, ResultCallback<String,Void> callback);

	/**
	 * @param context The context created by application
	 * @param callback It is used to notify caller the result of asynchronous execution
	 */
	void queryDefaultPin(Context context, ResultCallback<String,Void> callback);
}
